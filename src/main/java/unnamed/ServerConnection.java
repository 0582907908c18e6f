/*
 * Encodes the player and menu data into a binary request, posts it over HTTP on a background
 * thread, and turns the reply into responseItems for the screens to read. send builds the message
 * and starts the thread; run calls postRequest, which uses openConnection; handleResponse then
 * decodes the reply. A decoded player list goes to MenuScreen.navigateAfterSave, and any status or
 * failure goes to reportState. The state byte lets only one request be in flight at a time, and
 * gameId, playerId and serverUrl must be set before the first send, as MIDletController.startApp
 * does.
 */
package unnamed;

import com.ixrodex.j2me.MIDletController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ServerConnection implements Runnable
{
    public static int gameId;
    public static int playerId;
    public static String serverUrl;
    /**
     * Written into every request; setSequence replaces it.
     */
    public static int sequence = 0;
    
    private static ServerConnection instance;
    
    /**
     * Holds the encoded message from send until postRequest takes it. It stays null if encoding
     * threw, and postRequest then throws, which run records as -2.
     */
    private byte[] pendingRequest;
    private byte[] responseData;
    /**
     * 0 means idle and 10 means a request is in flight.
     */
    private byte state = 0;
    
    /**
     * Sent in the request and, after a type 11 reply, passed inverted to
     * MenuScreen.navigateAfterSave.
     */
    private boolean login;
    
    /**
     * After a 0xFA status this holds one String. After a type 11 reply it holds four entries per
     * record, in order: Integer, Byte, String, String.
     */
    public Vector responseItems;

    public static final ServerConnection getInstance()
    {
        if (instance == null)
            instance = new ServerConnection();

        return instance;
    }
    
    public final void send(boolean login)
    {
    	byte[] networkMessage = null;
    	
    	// State 10 marks a request in flight; calls made before the response is handled are
    	// dropped, flag and all. Every path through handleResponse resets it to 0.
    	if (state == 0)
    	{
	    	this.login = login;
	    	
	    	//STORE MESSAGE DATA ON OBJECT STREAM
	    	state = 10;
    		ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
    		DataOutputStream dataOutput = new DataOutputStream(byteOutput);
	    	
			try
	    	{
    			//HEADER
    			dataOutput.writeByte (1);
	        	dataOutput.writeInt (7);
	    		dataOutput.writeByte (1);
    			dataOutput.writeByte (10);
    			
    			//PAYLOAD
    			dataOutput.writeUTF (GameResources.getPlayerName());
	    		// writeUTF prefixes each string with a two-byte length, so the server can split
	    		// the three strings.
	    		dataOutput.writeUTF (MenuScreen.getName());
	    		dataOutput.writeUTF (MenuScreen.getCode());
	    		dataOutput.writeInt (playerId);
	    		dataOutput.writeInt (gameId);
    			dataOutput.writeInt (0x0E);
	    		dataOutput.writeBoolean (login);
	    		dataOutput.writeInt (sequence);
    			dataOutput.writeByte (3);
    			dataOutput.writeByte (3);
	    		
    			//STORE NETWORK QUEUE MESSAGE
    			networkMessage = byteOutput.toByteArray();
			 	
	    		//CLOSE DATA STREAMS
	    		dataOutput.close();
	    		byteOutput.close();
	    	}
	    	catch (Exception e)
	    	{
	    		e.printStackTrace();
	    	}
	        
	        this.pendingRequest = networkMessage;
	        
	        //START THREAD
	        new Thread(this).start();
    	}
    }
    
    public final void run()
    {
        int responseCode = 0;

        for (int i = 0; i < 2; ++i)
        {
            try
            {
                // The break follows any returned code, including non-2xx and -3, so only a thrown
                // exception leads to the second attempt, and the last attempt's code is the one
                // kept.
                responseCode = postRequest();
                break;
            }
            catch (IOException e)
            {
                //CONNECTION FAILED
                responseCode = -1;
            }
            catch (Exception e)
            {
                //SOME OTHER EXCEPTION CAUGTH
                responseCode = -2;
            }
        }

        // Use the responseCode and the received server
        // answer (stored in this.responseData) in order to
        // determine if the request was successful.
        handleResponse(responseCode);
    }

    private int postRequest() throws IOException
    {
        HttpConnection httpConn = null;
        OutputStream output = null;
        InputStream responseStream = null;
        ByteArrayOutputStream outStream = null;

        // Take the pending request and clear it.
        byte[] data = this.pendingRequest;
        // Cleared before sending, so a later send builds a fresh message instead of reusing this
        // one.
        this.pendingRequest = null;

        int byteCount = 0;
        int responseCode;

        // Locking on this serializes posts made by threads that overlap.
        synchronized (this)
        {
            try
            {
                httpConn = this.openConnection(data.length);

                // Write whole data to the output stream.
                output = httpConn.openOutputStream();
                output.write(data);
                output.close();
                output = null;

                // The code is tested against 2xx below, and the body is read only on success.
                responseCode = httpConn.getResponseCode();

                if (this.isSuccess(responseCode))
                {
                    // Read response from the input stream.
                    responseStream = httpConn.openDataInputStream();
                    outStream = new ByteArrayOutputStream();

                    // Reads one byte at a time until read returns -1; the cast keeps the low eight
                    // bits of each value.
                    while ((byteCount = responseStream.read()) != -1)
                        outStream.write((byte) byteCount);

                    this.responseData = outStream.toByteArray();

                    // responseData is still set to the empty array, but -3 makes handleResponse
                    // reject it.
                    if (this.responseData.length == 0)
                        // Server sent back an empty response.
                        responseCode = -3;
                }
            }
            finally
            {
                if (output != null)
                    output.close();

                if (responseStream != null)
                    responseStream.close();

                if (outStream != null)
                    outStream.close();

                if (httpConn != null)
                    httpConn.close();
            }
        }

        return responseCode;
    }

    /**
     * Tries up to three times and sleeps 3 s after each failure, so three failures wait about 9 s
     * and then throw an IOException.
     */
    private HttpConnection openConnection(int contentLength) throws IOException
    {
        HttpConnection connection = null;

        for (int i = 0; i < 3; ++i)
        {
            try
            {
                connection = (HttpConnection) Connector.open(serverUrl, Connector.READ_WRITE);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Length", String.valueOf(contentLength));

                if (connection != null)
                    break;

                try
                {
                    Thread.sleep(3000);
                }
                catch (InterruptedException e)
                {
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();

                try
                {
                    Thread.sleep(3000);
                }
                catch (InterruptedException e1)
                {
                }
            }
        }

        if (connection == null)
            throw new IOException("Erro ao tentar estabelecer conexao");

        return connection;
    }
    
    public static final void setSequence(int sequence)
    {
        ServerConnection.sequence = sequence;
    }
    
    private boolean isSuccess(int responseCode)
    {
        // Accepts 200 to 299: for example, 200 and 204 pass and 302 fails.
        return responseCode >= 200 && responseCode < 300;
    }
    
    public final void handleResponse(int responseCode)
    {
    	// The negative codes would also fail isSuccess; every branch ends with state reset to 0.
    	if (responseData != null && responseCode != -1 && responseCode != -2 && responseCode != -3 && isSuccess(responseCode))
    	{
	    	ByteArrayInputStream inStream = new ByteArrayInputStream(responseData);
	        DataInputStream dataInput = new DataInputStream(inStream);
	        
	        try
	        {
	        	//HEADER
	        	byte messageType;
	        	byte connectionStatus;
	        	
	        	// A negative first byte marks a status reply, whose second byte is the status
	        	// handed to reportState.
	        	if ((messageType = dataInput.readByte()) < 0)
	        	{
	        		connectionStatus = dataInput.readByte();
	        		state = 0;

	        		// (byte) 0xFA is -6; only this status carries a UTF message, stored as the
	        		// sole item.
	        		if (connectionStatus == (byte) 0xFA)
	        		{
	        			responseItems = new Vector(1);
						
	        			responseItems.addElement(dataInput.readUTF());

	        			responseItems.trimToSize();
					}
	        		
	        		reportState(connectionStatus);
	        	}
	        	else
	        	{
	        		// Type 11 carries the player name, the tag, a byte count and then the records;
	        		// any other non-negative type is reported as 0xFF.
	        		if (messageType == 11)
					{
	        			//PAYLOAD
	        			byte itemCount;
						
						//READ PLAYER INFO DATA
						GameResources.setPlayerName(dataInput.readUTF());
						GameResources.setPlayerTag(dataInput.readUTF());

						//PLAYER NUMBER SENDED
		        		itemCount = dataInput.readByte();

		        		// Four slots per record: a count of 3 gives 12. A negative count makes the
		        		// Vector constructor throw, which falls into the catch below.
		        		responseItems = new Vector(itemCount * 4);
						
						//READ MESSAGES DATA
		        		for (int i = 0; i < itemCount; ++i)
		        		{
		        			//ADD ELEMENTS
							responseItems.addElement(new Integer(dataInput.readInt()));
							responseItems.addElement(new Byte(dataInput.readByte()));
		        			responseItems.addElement(dataInput.readUTF());
		        			responseItems.addElement(String.valueOf(dataInput.readInt()));
						}

		        		responseItems.trimToSize();

		        		state = 0;
						// state is cleared before navigating, so the next screen can call send
						// again at once.
						MenuScreen.navigateAfterSave(!login);
					}
					else
						reportState((byte) 0xFF);
	        	}
	        }
	        catch (Exception e)
	        {
	        	// A truncated or malformed body ends here through an EOFException or a similar
	        	// error, and is reported as 0xFF.
	        	state = 0;
	            reportState((byte) 0xFF);
	        }
    	}
    	else
    	{
    		state = 0;
            reportState((byte) 0xFF);
    	}
    }

    private void reportState(byte connectionStatus)
    {
    	//RESET STATE
        state = 0;

    	// state is reset here as well, so callers that skip their own reset still free the
    	// connection for the next send.
    	MIDletController.getInstance().mainCanvas.requestScene(0, 14, connectionStatus, true, false);
    }
}
