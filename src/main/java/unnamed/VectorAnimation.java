package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * VectorAnimation - class to encapsulate rendering and parsing of the animation
 * data stored in BVG files
 */
public final class VectorAnimation
{
	private int[][][]    frames;
	public int           currentFrame;
	private int          layerCount;
	private int[]        frameOrder;
	private int          lastIndex;
	private boolean      reverse;
	public int           frameDelay;
	private int          frameCounter;
	private Image[][]    images;
	private int          offsetX = 0;
	private int          offsetY = 0;

	
	/** 
	 * Constructs a VectorAnimation from a BVG file, with a frame delay of 1
     * @param path File path to parse
     * @throws java.lang.IllegalArgumentException if the file cannot be read or parsed
   	 */
	public VectorAnimation(String path) throws IllegalArgumentException
	{ 
		this(path, 1);
	}
	 

	/**
	 * Constructs a VectorAnimation from a BVG file
	 * @param path File path to parse
	 * @param delay amount of frames to remain on the current frame before advancing
	 * @throws java.lang.IllegalArgumentException if the file cannot be read or parsed
	 */
	public VectorAnimation(String path, int delay) throws IllegalArgumentException
	{  
		try
		{
		  frameDelay = delay;
		  frameCounter = delay;
		  reverse = false;
		  currentFrame = 0;

		  InputStream in = null;
		  ByteArrayOutputStream out = null; 
		  byte data[] = null;  
		  int databyte = 0; 

		  in = GameResources.openResource(path);  
		  out = new ByteArrayOutputStream(); 
			
		  while((databyte = in.read()) != -1)
		  {
			out.write(databyte);
          }
		  data = out.toByteArray();
		  
		  if(in != null) 
		  {
			in.close(); 
          } 
		  out.close();  
          
          // Byte 3 holds the version as two nibbles: 0x14 is 1.4, and other values are reported as
          // high.low.
          byte version = data[3]; 
          
          if(version != 0x14)
          {
              throw new IllegalArgumentException("Incorrect file version on " + path + "Version " + "1.4" + " expected, but file is version " + (version >> 4) + "." + (version & 0xF));
          }
		  
          int layerTable = 0;
          int currentLayer = 0;
          int shapeCount = 0;
      	  int layerSize = 0;
  		  int tmp = 0;
  		  int index = 0;
  		  
  		  // Byte 4 is the layer count; each layer is one animation frame, so the default frame
  		  // order runs 0 to layerCount-1.
  		  layerCount = unsigned(data[4]);

  		  setFrameOrder(null);

		  frames = new int[layerCount][][];
		  images = new Image[layerCount][];
		  currentLayer = 0;
		  while (currentLayer < layerCount)
		  { 
			// skip the blocks of the previous layers
			layerTable = 5;  
			// Each layer block has a 16-bit length at offset 0, a shape count at 2, then its
			// shapes. The table is walked from byte 5, adding length + 3 per earlier layer.
			tmp = readInt16(data[5], data[6]);
            for(int x = 0; x < currentLayer; x++)
            {
              layerTable += tmp + 3;
              tmp = readInt16(data[layerTable], data[layerTable + 1]);
            }
          
            // Shapes start after the 3-byte layer header.
            index = layerTable + 3;
   
  		    Vector imageList = new Vector();
  		    shapeCount = unsigned(data[layerTable + 2]);
      		frames[currentLayer] = new int[shapeCount][];
		    for (int shape = 0; shape < shapeCount; shape++)
            {
                // The first byte of each shape is its type code and decides the record size in
                // layerSize.
                byte type = data[index];
                switch (type)
                {
                    case 65: // outlined arc
                    case 66: // filled arc
                    {
						layerSize = 15;
						frames[currentLayer][shape] = new int[8];
						frames[currentLayer][shape][0] = type;
						frames[currentLayer][shape][1] = readInt16(data[index + 1], data[index + 2]);
						frames[currentLayer][shape][2] = readInt16(data[index + 3], data[index + 4]);
						frames[currentLayer][shape][3] = readInt16(data[index + 5], data[index + 6]);
						frames[currentLayer][shape][4] = readInt16(data[index + 7], data[index + 8]);
						frames[currentLayer][shape][5] = readInt24(data[index + 9], data[index + 10], data[index + 11]);
						// 12-bit start and arc angles packed into three bytes.
						int[] angles = unpackPair(data[index + 12], data[index + 13], data[index + 14]);
						frames[currentLayer][shape][6] = angles[0];
						frames[currentLayer][shape][7] = angles[1];
                    }
					break;
	
					case 73: // whole image
						layerSize = 8;
						frames[currentLayer][shape] = new int[5];
						frames[currentLayer][shape][0] = type;
						frames[currentLayer][shape][1] = readInt16(data[index + 1], data[index + 2]);
						frames[currentLayer][shape][2] = readInt16(data[index + 3], data[index + 4]);
						frames[currentLayer][shape][3] = unsigned(data[index + 5]);
						// Stores the index of the image within this layer's image list, not the
						// resource ID.
						frames[currentLayer][shape][4] = imageList.size();
						imageList.addElement(GameResources.getImage(readInt16(data[index + 6], data[index + 7])));
					break;
					
					case 74: // image region
						layerSize = 12;
						frames[currentLayer][shape] = new int[9];
						frames[currentLayer][shape][0] = type;
						frames[currentLayer][shape][1] = readInt16(data[index + 1], data[index + 2]);
						frames[currentLayer][shape][2] = readInt16(data[index + 3], data[index + 4]);
						frames[currentLayer][shape][3] = unsigned(data[index + 5]);
						frames[currentLayer][shape][4] = imageList.size();
						tmp = readInt16(data[index + 6], data[index + 7]);
						frames[currentLayer][shape][5] = unsigned(data[index + 8]);
						frames[currentLayer][shape][6] = unsigned(data[index + 9]);
						frames[currentLayer][shape][7] = unsigned(data[index + 10]);
						frames[currentLayer][shape][8] = unsigned(data[index + 11]);
						imageList.addElement(GameResources.getImage(tmp));
					break;

                    case 76: // polyline
                    {
                    	int points = unsigned(data[index + 1]);
						// Type byte, count byte, 4 bytes per point and a 3-byte colour; 3 points
						// give 5 + 12 = 17 bytes.
						layerSize = 5 + 4 * points;
						// Holds type, count, x/y per point and the colour last; 3 points give 9
						// ints.
						tmp = 3 + 2 * points;
						frames[currentLayer][shape] = new int[tmp];
						frames[currentLayer][shape][0] = type;
						frames[currentLayer][shape][1] = points;
						for (int p = 0; p < points; p++) 
                        {
							frames[currentLayer][shape][p * 2 + 2] = readInt16(data[index + p * 4 + 2], data[index + p * 4 + 3]);
							frames[currentLayer][shape][p * 2 + 3] = readInt16(data[index + p * 4 + 4], data[index + p * 4 + 5]);
						}
						frames[currentLayer][shape][tmp - 1] = readInt24(data[index + layerSize - 3], data[index + layerSize - 2], data[index + layerSize - 1]);
                    }
					break;
	
					case 82: // outlined rectangle
					case 83: // filled rectangle
						layerSize = 12;
						frames[currentLayer][shape] = new int[6];
						frames[currentLayer][shape][0] = type;
						frames[currentLayer][shape][1] = readInt16(data[index + 1], data[index + 2]);
						frames[currentLayer][shape][2] = readInt16(data[index + 3], data[index + 4]);
						frames[currentLayer][shape][3] = readInt16(data[index + 5], data[index + 6]);
						frames[currentLayer][shape][4] = readInt16(data[index + 7], data[index + 8]);
						frames[currentLayer][shape][5] = readInt24(data[index + 9], data[index + 10], data[index + 11]);
					break;

					default: 
						// Unknown types consume one byte and are stored as -1, which draw skips.
						layerSize = 1;
						frames[currentLayer][shape] = new int[1];
                        frames[currentLayer][shape][0] = -1;
                    break;
                }// switch
				index += layerSize;
            }// for
	            
			images[currentLayer] = new Image[imageList.size()];
			for(int x = 0; x < images[currentLayer].length; x++)
			{
	          images[currentLayer][x] = (Image) imageList.elementAt(x);
            }
       		currentLayer += 1;
		  } // end while
		}catch(ArrayIndexOutOfBoundsException exc){
	            throw new  IllegalArgumentException("Layer does not exist in the bvg file");
	    	} catch (IOException exc) {
                throw new IllegalArgumentException("I/O problems with the BVG file");
            }
	} // end constructor


	/**
	 * Should be an inline operation, used to process unsigned bytes
	 * @param b individual byte; e.g. if value is 0xFF, result is 255, NOT -1
	 * @return unsigned byte value
	 */
	private static int unsigned(byte b)
	{
		return b & 0xFF;
	}

	
	/**
	 * Unpacks two 12-bit values from three bytes
     * @param b1 first byte
     * @param b2 second byte
     * @param b3 third byte
     * @return int array of two: the upper and the lower 12 bits
	 */
	private static int[] unpackPair(byte b1, byte b2, byte b3)
	{
		int[] array = new int[2];
		// The upper 12 bits come from b1 and the high nibble of b2; bytes 0x12,0x34,0x56 give
		// 0x123 and 0x456.
		int i = (b1 << 4 & 0xFFF) + (b2 >> 4 & 0xF);
		int j = ((b2 & 0xF) << 8) + (b3 & 0xFF);
		array[0] = i;
		array[1] = j;
		return array;

	}

	
	/**
	 * Read a 16-bit, big-endian integer from two bytes
     * @param arg1 the high byte
     * @param arg2 the low byte
     * @return The 16-bit integer as a signed value
	 */
	private static int readInt16(byte arg1, byte arg2)
	{
		// Normalize (convert -128..127 signed to 0..255 unsigned)
		return (short) (((arg1 & 0xFF) << 8) + (arg2 & 0xFF));
	}

	
	/**
	 * Read a 24-bit big-endian signed integer from three bytes
     * @param b1 the first (high) byte
     * @param b2 the second byte
     * @param b3 the third (low) byte
     * @return The 24-bit integer as a signed integer
	 */
	private static int readInt24(byte b1, byte b2, byte b3)
	{
		// Normalize (convert -128..127 signed to 0..255 unsigned)
		int i2 = b2;
		int i3 = b3;
		if (i2 < 0)
		{
			i2 += 256;
		}
		if (i3 < 0)
		{
			i3 += 256;
		}
		// b1 stays signed, so the high byte sign-extends; 0xFF,0x00,0x00 gives -65536.
		return (b1 << 16) + (i2 << 8) + i3;
	}

	
	/**
	 * Used to offset the drawing a certain number of px.
     * @param x number of x pixels to offset
     * @param y number of y pixels to offset
	 */
	public final void setOffset(int x, int y)
	{
		offsetX = x;
		offsetY = y;
	}

	
    /**
     * Sets the current frame
     * @param frame index of the frame to set (zero-based; e.g. the first frame is zero)
     * @throws IndexOutOfBoundsException if frame number is not valid
     */
    public final void setFrame(int frame)
    {
		// Bounds are checked against the sequence length, not the layer count.
		if (frame < 0 || frame >= frameOrder.length)
        {
            throw new IndexOutOfBoundsException();
        }
		currentFrame = frame;
    }

    
	/**
     * Returns the total number of frames in the animation after sequencing
	 * @return the total number of frames
	 */
    public final int getFrameCount()
    {
        return frameOrder.length;
    }

    
    /**
     * Sets a custom sequence of frames (if one is needed); null restores the
     * natural order of the frames
     * @param array of integers, it's the frame sequence set
     * @throws java.lang.ArrayIndexOutOfBoundsException if the list contains an invalid frame index
     * @throws java.lang.IllegalArgumentException if the array is empty
     */
    public final void setFrameOrder(int[] array)
    {
        if (array == null)
        {
            currentFrame = 0;
            frameOrder = new int[layerCount];
            for (int i = 0; i < layerCount; i++)
            {
				frameOrder[i] = i;
            }
        }
        else
        {
            if (array.length < 1)
            {
                throw new IllegalArgumentException();
            }
            for (int i = 0; i < array.length; i++)
            {
                if (array[i] < 0 || array[i] >= layerCount)
                {
                    throw new ArrayIndexOutOfBoundsException();
                }
            }

            currentFrame = 0;
            frameOrder = new int[array.length];
            System.arraycopy(array, 0, frameOrder, 0, array.length);
        }
        // lastIndex always tracks the current sequence length minus 1.
        lastIndex = frameOrder.length - 1;
    }


    /**
     * Advances the animation once the frame delay has passed
     * @return true if the animation was on its last frame and wraps around
     */
    public final boolean advance()
    {
        boolean endReached = false;
        // With a delay of 1 the frame moves on every call; a delay of 0 makes the counter go
        // negative, so it stops advancing.
        if(frameCounter == 0)
        {
            if(reverse)
            {
                if (currentFrame == 0)
                {
                    endReached = true;
                }
                if (currentFrame > 0)
                {
                    currentFrame--;
                }
                else
                {
                    currentFrame = lastIndex;
                }
            }
            else
            {
            	// Reports the wrap on the call that leaves the last frame, then restarts at 0.
            	if (currentFrame == lastIndex)
                {
                    endReached = true;
                }
                if (currentFrame < lastIndex)
                {
                    currentFrame++;
                }
                else
                {
                    currentFrame = 0;
                }
            }
            frameCounter = frameDelay;
        }
        frameCounter--;
        return endReached;
    }

    
	/**
	 * Draws current frame with the offset set by setOffset
	 * @param g graphics to use for drawing
	 */
	public final void draw(Graphics g)
	{
		// for each shape of the current frame:
        int index = frameOrder[currentFrame];
		for (int shape = 0; shape < frames[index].length; shape++)
		{
			switch (frames[index][shape][0])
			{
				case 65:
				case 66: {
					int x = frames[index][shape][1];
					int y = frames[index][shape][2];
					// width in x
					int x2 = frames[index][shape][3];
					// height in y
					int y2 = frames[index][shape][4];
					int startAngle = frames[index][shape][6];
					int arcAngle = frames[index][shape][7];
					g.setColor(frames[index][shape][5]);
					if (frames[index][shape][0] == 65)
					{
						g.drawArc(x + offsetX, y + offsetY, x2, y2, startAngle, arcAngle);
					}
					else
					{
						g.fillArc(x + offsetX, y + offsetY, x2, y2, startAngle, arcAngle);
					}
				} break;

				case 73: {
					int x = frames[index][shape][1] + offsetX;
					int y = frames[index][shape][2] + offsetY;
					int transFlags = frames[index][shape][3];
					int imageID = frames[index][shape][4];
					int x2 = images[index][imageID].getWidth();
					int y2 = images[index][imageID].getHeight();
					// The whole image is drawn through the region call with source origin 0,0.
					GameResources.drawRegionClipped(g, images[index][imageID], 0, 0, x2, y2, transFlags, x, y, 0);
				}break;
				
				case 74: {
					int x = frames[index][shape][1] + offsetX;
					int y = frames[index][shape][2] + offsetY;
					int transFlags = frames[index][shape][3];
					int imageID = frames[index][shape][4];
					int x2 = frames[index][shape][5];
					int y2 = frames[index][shape][6];
					int x3 = frames[index][shape][7];
					int y3 = frames[index][shape][8];
					GameResources.drawRegionClipped(g, images[index][imageID], x2, y2, x3, y3, transFlags, x, y, 0);
				} break;

				case 76:
				{
				  int totalPolyLines = frames[index][shape][1];
				  g.setColor(frames[index][shape][frames[index][shape].length - 1]);
				  // Draws count-1 segments that join consecutive points; a single point draws
				  // nothing.
				  for (int p = 0; p < totalPolyLines - 1; p++)
				  {
					int x = frames[index][shape][2 + p * 2];
					int y = frames[index][shape][3 + p * 2];
					int x2 = frames[index][shape][4 + p * 2];
					int y2 = frames[index][shape][5 + p * 2];
					g.drawLine(x + offsetX, y + offsetY, x2 + offsetX, y2 + offsetY);
				  }
				} break;

				case 82:
				case 83: {
					int x = frames[index][shape][1];
					int y = frames[index][shape][2];
					// width in x
					int x2 = frames[index][shape][3];
					// height in y
					int y2 = frames[index][shape][4];
					g.setColor(frames[index][shape][5]);
					if (frames[index][shape][0] == 82)
					{
						g.drawRect(x + offsetX , y + offsetY , x2, y2);
					}
					else
					{
						g.fillRect(x + offsetX , y + offsetY , x2, y2);
					}
				} break;

			} // switch
		} // for shape
	} // end method draw
	
} // end of class VectorAnimation
