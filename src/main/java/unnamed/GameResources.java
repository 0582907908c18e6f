/*
 * Static store for the game's shared resources: images, language text, saved settings and high
 * scores, plus a drawing helper. Images come from a fixed name table and are cached on first
 * request. Language text is parsed line by line from text resources, with empty lines dropped;
 * help, menu and about text are cut from a second file between marker lines made only of commas.
 * The sound flag, five high scores, player name and tag live in static fields and are persisted
 * together as one record in the JUGGLING_DB record store. drawRegionClipped converts an anchor to
 * a top-left origin and skips regions outside the clip before drawing.
 */
package unnamed;

import com.ixrodex.j2me.MIDletController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameResources
{

    // =========================================================================

    private static final String[] imageNames =
    {
    	/* 0*/ "logo.png",
    	/* 1*/ "background1.png",
    	/* 2*/ "background2.png",
    	/* 3*/ "background3.png",
    	/* 4*/ "background4.png",
    	/* 5*/ "background5.png",
    	/* 6*/ "target.png",
    	/* 7*/ "light.png",
    	/* 8*/ "presentation.png",
    	/* 9*/ "head.png",
    	/*10*/ "body.png",
    	/*11*/ "body_hit_head.png",
    	/*12*/ "kick_thigh.png",
    	/*13*/ "leg_right.png",
    	/*14*/ "leg_left.png",
    	/*15*/ "kick_legs.png",
    	/*16*/ "kick_back.png",
    	/*17*/ "kick_magic.png",
    	/*18*/ "kick_seat.png",
    	/*19*/ "kick_head.png",
    	/*20*/ "body_down.png",
    	/*21*/ "kick_knee.png",
    	/*22*/ "ball.png",
    	/*23*/ "hair.png",
    	/*24*/ "helice.png",
    	/*25*/ "scr_logo_ronaldinho.png",
    	/*26*/ "shadow.png",
    	/*27*/ "arrow.png",
    	/*28*/ "pattern.png",
    	/*29*/ "arrow_indication.png",
    	/*30*/ "cloud.png",
    	/*31*/ "body_high_score.png",
    	/*32*/ "legs_high_score.png",
    	/*33*/ "hair_high_score.png",
    	/*34*/ "pause_icon.png"
    };

    /**
     * Cache parallel to imageNames: slot i holds the decoded image for imageNames[i] once getImage
     * has loaded it, and clearImages resets every slot to null.
     */
    private static final Image[] images = new Image[imageNames.length];

    // =========================================================================

    private static String[] languageSuffixes = 
    {
		".txt"							//lang
        ,"_help.txt"					//lang_help
    };

    /**
     * Lines of the main language file in order, with empty lines dropped, so the str_ constants
     * index straight into it; null until a language loads.
     */
    public static String[] strings;

    /**
     * Base name of the last language that loaded without error; loadSection appends the help
     * suffix to it, so a language must be loaded before any help, menu or about text is requested.
     */
    private static String languageName;

    // =========================================================================

    private static boolean  soundOn = false;
    /**
     * Five entries kept highest first by addHighScore; the length also fixes how many ints the
     * stored record holds.
     */
    private static int[]    highScores   = new int[5];
    private static String   playerName = "";
    private static String	playerTag = "";
   
    // =========================================================================

    public static final InputStream openResource(String path)
    {
        // The leading "/" resolves the path from the jar root through the controller's class;
        // getResourceAsStream yields null when nothing is found, and openLanguageFile turns that
        // into an IOException.
        return MIDletController.getInstance().getClass().getResourceAsStream("/" + path);
    }

    public static final Image getImage(int rawIndex)
    {
        // Values of 5000 and above map back onto the same table by subtracting 5000, so 5003 and 3
        // both give imageNames[3].
        int index = rawIndex < 5000 ? rawIndex : rawIndex - 5000;

        try
        {
            // Images load lazily on first request; on IOException the trace is printed and the
            // slot stays null, so null is returned and the load is retried on the next call.
            if (images [index] == null)
                images[index] = Image.createImage("/" + imageNames[index]);
        }
        catch (IOException ie)
        {
            ie.printStackTrace();
        }

        return images[index];
    }

    public static final Image loadImage(int index)
    {
        Image img = null;
        
        try
        {
        	// Unlike getImage this bypasses the cache, decoding a fresh Image on every call and
        	// returning null if loading fails.
        	img = Image.createImage("/" + imageNames[index]);
        }
        catch (IOException ie)
        {
            ie.printStackTrace();
        }

        return img;
    }
    
    
    public static final void clearImages()
    {
    	for (int i = 0; i < images.length; i ++)
    		images[i] = null;
    	
    	// Dropping the references does not free the decoded images until the collector runs, which
    	// is why clearing the cache is followed by collectGarbage.
    	collectGarbage();
    }
    
    public static final void collectGarbage()
    {
    	for (int i = 0; i < 5; i ++)
    		System.gc();
    }
    
    
    public static final void drawRegionClipped(
            Graphics g, Image src,
            int sx, int sy, int sw, int sh,
            int transp,
            int dx, int dy, int anchor)
    {
        // Turns the anchor into a top-left origin for drawRegion. RIGHT moves dx back by sw - 1
        // and HCENTER by sw / 2, so dx 100 with sw 20 gives 81 for RIGHT and 90 for HCENTER;
        // BOTTOM and VCENTER treat dy and sh the same way.
        if ((anchor & Graphics.RIGHT) != 0)
            dx -= (sw - 1);
        else if ((anchor & Graphics.HCENTER) != 0)
            dx -= (sw / 2);

        if ((anchor & Graphics.BOTTOM) != 0)
            dy -= (sh - 1);
        else if ((anchor & Graphics.VCENTER) != 0)
            dy -= (sh / 2);

        int x = g.getClipX();    int y = g.getClipY();
        int w = g.getClipWidth();int h = g.getClipHeight();

        // Regions entirely outside the current clip are skipped before the draw call.
        if (!overlapsRect(dx, dy, sw, sh, x, y, w, h))
            return;

        try
        {
          g.drawRegion(src, sx, sy, sw, sh, transp, dx, dy, Graphics.TOP | Graphics.LEFT);
        }
        catch (Exception e)
        {
          // Any exception from drawRegion, such as a source rectangle lying outside the image, is
          // logged with the arguments and swallowed, so the caller carries on.
          System.out.println("drawRegion: source(" +sx+", "+sy+", "+sw+", "+sh + "), trans(" + transp + "), dest("+dx+", "+dy+")");
          e.printStackTrace();
        }
    }

    private static boolean overlapsRange(int pos1, int size1, int pos2, int size2)
    {
        // Edges are inclusive, so ranges that only touch count as overlapping: pos1 0 and size1 10
        // against pos2 10 and size2 5 give 0 <= 15 and 10 >= 10, which is true.
        return (pos1 <= pos2+size2) && (pos1+size1 >= pos2);
    }

    public static final boolean overlapsRect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        return overlapsRange(x1, w1, x2, w2) && overlapsRange(y1, h1, y2, h2);
    }

    // =========================================================================

    private static void loadLanguage(String language) throws IOException
    {
        // File 0 uses the ".txt" suffix and is read up to a line holding a single ".";
        // languageName is set only after reading succeeds, and the reader is closed even on
        // failure.
        Reader r = openLanguageFile(language, 0);
        try
        {
            readLanguage (r);
        }
        finally
        {
            r.close();
        }
        languageName = language;
    }

    public static final void loadDefaultLanguage() throws IOException
    {
        loadLanguage("lang");
    }

    private static void readLanguage(Reader r) throws IOException
    {
        strings = readLines(".", r);
    }

    public static final String[] formatHighScores()
    {
        // The scores are reloaded from the record store first, so the text shows saved scores
        // rather than only the in-memory ones.
        loadRecords();

        String[] highScoresText = new String[highScores.length];

        for (int i = 0; i < highScores.length; ++i)
        {
            String curScore = String.valueOf(highScores[i]);

            int curLen = curScore.length();
            // Left-pads with zeros to seven digits, so 4250 at index 0 becomes "1 - 0004250";
            // numbers of seven or more digits are left as they are.
            for (int l = curLen; l < 7; l++)
                curScore = "0" + curScore;

            highScoresText [i] = (i + 1) + " - " + curScore;
        }

        return highScoresText;
    }

    //--------------------------------------------------

    private static Reader openLanguageFile(String language, int file) throws IOException
    {
        InputStream is;
        if ((is = GameResources.openResource (language + languageSuffixes[file])) == null)
            throw (new IOException("Language file not found."));

        return new InputStreamReader(is);
    }

    private static String readLine(Reader r) throws IOException
    {
        // Reads one char at a time. Either '\r' or '\n' ends a line, so "\r\n" ends the line and
        // then yields an empty line that the check below skips.
        char[] c = new char[1];
        boolean ended = false;
        boolean eof = false;
        StringBuffer line = new StringBuffer();

        while (!ended)
        {
            if ((r.read (c, 0, 1)) == -1)
            {
                ended = true;
                eof = true;
            }
            else
            {
                if (c[0] == '\n' || c[0] == '\r')
                    ended = true;
                else
                    line.append(c[0]);
            }

            // An empty line is skipped and reading continues; null comes back only when the stream
            // ends with nothing collected, while a last line without a terminator is still
            // returned.
            if (ended && line.toString().equals(""))
            {
                if (eof)
                    return null; // nothing left to read
                ended = false; // skip empty lines
            }
        }

        return line.toString();
    }

    private static String[] readLines(String end, Reader r) throws IOException
    {
        Vector tempLines = new Vector();
        String line = readLine(r);
        // The end marker line is consumed but not stored; if the stream ends first, the list
        // simply ends, so a missing marker yields every remaining line.
        while ((line != null) && !(line.equals(end)))
        {
            tempLines.addElement(line);
            line = readLine(r);
        }

        String[] lines = new String[tempLines.size()];
        tempLines.copyInto(lines);

        return lines;
    }

    private static String[] readSection(String begin, String end, Reader r) throws IOException
    {
        String line = readLine(r);
        // Lines must equal the marker exactly, so ",,," does not match ",,,,". If the begin marker
        // is absent, the scan reaches end of stream and the result is an empty array.
        while ((line != null) && !(line.equals(begin)))
           line = readLine(r);

        return readLines(end, r);
    }

    public static final boolean isSoundOn()
    {
        return soundOn;
    }

    public static final void setSoundOn(boolean s)
    {
        soundOn = s;
        // Each setter persists at once, and saveRecords writes every field from memory, so
        // loadRecords should have run first or the stored scores and names get replaced by the
        // defaults.
        saveRecords();
    }

    public static final String getPlayerName()
    {
        return playerName;
    }

    public static final void setPlayerName(String name)
    {
        playerName = name;
        saveRecords();
    }

	public static final String getPlayerTag() {
		return playerTag;
	}

	public static final void setPlayerTag(String tag) {
		
		playerTag = tag;
		saveRecords();
	}
    
    // =========================================================================

    public static final void loadRecords()
    {
        RecordStore db  = null;

        try
        {
            db = RecordStore.openRecordStore("JUGGLING_DB", true);

            // Only record id 1 is read. Its layout is a boolean, then highScores.length ints, then
            // two UTF strings, and it must match the order saveRecords writes.
            if (db.getNumRecords() > 0)  // just one record
            {
                byte[] b = db.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream (b);
                DataInputStream dis = new DataInputStream (bais);

                soundOn = dis.readBoolean();

                for (int i = 0; i < highScores.length; ++i)
                    highScores [i] = dis.readInt();

                playerName = dis.readUTF();
                playerTag = dis.readUTF();

                dis.close();
            }
        }
        catch (Exception e)
        {
            // Any failure is printed and swallowed; fields read before the failure keep their new
            // values, and the rest keep what they had.
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (db != null)
                    db.closeRecordStore();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public static final boolean saveRecords()
    {
        RecordStore db = null;
        boolean success = false;

        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream      dos  = new DataOutputStream (baos);

            dos.writeBoolean (soundOn);

            for (int i = 0; i < highScores.length; ++i)
                dos.writeInt(highScores [i]);

            dos.writeUTF(playerName);
            dos.writeUTF(playerTag);

            byte[] record = baos.toByteArray();
            dos.close();

            // if record store already exists, replace
            db = RecordStore.openRecordStore ("JUGGLING_DB", true);

            // Record id 1 is overwritten when the store already holds a record; otherwise
            // addRecord creates the first record, which RMS numbers 1.
            if (db.getNumRecords() > 0)
                db.setRecord(1, record, 0, record.length);
            else
                db.addRecord (record, 0, record.length);

            // Reached only after the record was written; any exception leaves the result false.
            success = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (db != null)
                    db.closeRecordStore();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return success;
    }

    public static final String addHighScore(int score)
    {
        int oldScore  = score;
        int tempScore = 0;
        String pos    = null;

        for (int i = 0; i < highScores.length; ++i)
        {
            // Inserts by shifting: the first slot the score beats takes it, and each displaced
            // value carries down. With {900, 500, 300, 0, 0} and 600, slot 1 takes 600 and yields
            // "2 - 0000600", then 500, 300 and 0 shift down and the last 0 drops off. Ties do not
            // displace, and a score that beats nothing returns null.
            if (oldScore > highScores[i])
            {
                if (pos == null)
                {
                    String curScore = String.valueOf(score);
                    int curSize = curScore.length();
                    for (int l = curSize; l < 7; l++)
                        curScore = "0" + curScore;

                    pos = String.valueOf(i + 1) + " - " + curScore;
                }

                tempScore = highScores[i];
                highScores[i] = oldScore;
                oldScore  = tempScore;
            }
        }

        // The record is saved even when the table did not change.
        saveRecords();

        return pos;
    }

    public static final String[] loadSection(String begin, String end)
    {
        String[] lines = null;
        Reader r = null;
        try
        {
            // Each call reopens the "_help.txt" file and scans from the top; on any failure the
            // trace is printed and null is returned.
            lines = readSection(begin, end,
                    r = openLanguageFile(languageName, 1));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (r != null)
                    r.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return lines;
    }
    
    public static final String[] loadMenuText()
    {
        // Menu lines sit between a "," line and a ",," line, and the help sections use longer runs
        // of commas as their markers.
        return loadSection(",", ",,");
    }
    public static final String[] loadHelpText()
    {
        return loadSection(",,", ",,,");
    }
    
    public static final String[] getAboutText()
    {
    	// Every strings index used here must fall within the loaded language file; the version
    	// text comes from the MIDlet-Version application property.
    	String version = strings[str_version] + " " + MIDletController.getInstance().getAppProperty("MIDlet-Version");
    	
    	// One entry is the first help-file line after the nine-comma marker, and the "\n\n"
    	// strings are spacer entries between groups.
    	return new String[] 
	    {
    		strings[str_title],
    		version,
            "\n\n",
            strings[str_created_by],
            strings[str_techniques],
            "\n\n",
            strings[str_contact_us],
            strings[str_contact_name],
            strings[str_contact_mail],
            "\n\n",
            loadSection(",,,,,,,,,", ".")[0],
            "\n\n",
            strings[str_copyright]
    	};
    }
    
    public static final String getHelpPage(int page)
    {
    	String[] lines = null;
    	String helpText = "";
    	
    	// Page n, from 0 to 5, reads from the marker of n + 3 commas up to the marker of n + 4.
    	switch (page)
    	{
    		case 0:
    			lines = loadSection(",,,", ",,,,");
    			break;
    		case 1:
    			lines = loadSection(",,,,", ",,,,,");
    			break;
    		case 2:
    			lines = loadSection(",,,,,", ",,,,,,");
    			break;
    		case 3:
    			lines = loadSection(",,,,,,", ",,,,,,,");
    			break;
    		case 4:
    			lines = loadSection(",,,,,,,", ",,,,,,,,");
    			break;
    		case 5:
    			lines = loadSection(",,,,,,,,", ",,,,,,,,,");
    			break;
    	}
    	
    	// An unknown page leaves lines null, and a failed load also returns null; either makes this
    	// loop throw.
    	for (int i = 0; i < lines.length; i++)
    	{
    		// Each line is followed by a space, so lines "a" and "b" give "a b ".
    		helpText += lines[i];
    		helpText += " ";
    	}
    	
    	return helpText;
    }
    // =========================================================================

	public static final int str_title = 22;
	/**
	 * Positions in strings, counting only the non-empty lines of the language file.
	 */
	public static final int str_created_by = 35;
	public static final int str_contact_us = 34;
	public static final int str_copyright = 38;
	public static final int str_version = 32;
	public final static int str_techniques = 33;
	public final static int str_contact_name = 36;
	public final static int str_contact_mail = 37;
}
