/*
 * Draws one cell of an image sheet cut into equal cells, with an anchor point and one of eight
 * orientations numbered like the MIDP Sprite transform constants. The constructor cuts the sheet
 * into frames row by row, setSequence picks the frame, and paint passes that cell, the orientation
 * and the top-left position to GameResources.drawRegionClipped. transformX and transformY map the
 * anchor under an orientation. setOrientation moves posX and posY so that the anchor stays on the
 * same screen point, and orientations 4 to 7 swap the displayed width and height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TiledSprite
{
	private boolean visible = true;

 	public Image image;
	public int frameCount;
	public int[] frameX;
	public int[] frameY;
	public int cellWidth;
	public int cellHeight;
	/**
	 * Maps a sequence index to a frame; it is built as the identity, so a sequence number is a
	 * frame number.
	 */
	public int[] frameOrder;
	private int sequence;
	private boolean identityOrder;

	public int anchorX;
	public int anchorY;
	public int posX;
	public int posY;
	public int clipX;
	public int clipY;
	public int clipWidth;
	public int clipHeight;
	public int displayWidth;
	public int displayHeight;

	public int orientation;

	private void setDisplaySize(int width, int height)
	{
		setDisplayWidth(width);
		setDisplayHeight(height);
	}
	
	private void initFrames(Image image, int width, int height, boolean reuseFrameLocations)
	{
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		// Cells run left to right, then top to bottom; for example, an 80x10 sheet with 10x10
		// cells gives 8 frames at x 0, 10, ..., 70.
		int framesX = imageWidth / width;
		int framesY = imageHeight / height;
		
		this.image = image;
		cellWidth = width;
		cellHeight = height;
		int numFrames = framesX * framesY;
		frameCount = numFrames;
		
		frameX = new int[numFrames];
		frameY = new int[numFrames];
		
		int i = 0;
		
		if (!reuseFrameLocations)
			sequence = 0;
		
		if (!identityOrder)
		{
			frameOrder = new int[numFrames];
		}
		
		for (int y = 0; y < imageHeight; y += height)
		{
			for (int x = 0; x < imageWidth; x += width)
			{
				frameX[i] = x;
				frameY[i] = y;
				
				if (!identityOrder)
					frameOrder[i] = i;
					
				i++;
			}
		}
	}
	
	private void resetClip()
	{
		clipX = 0;
		clipY = 0;
		clipWidth = displayWidth;
		clipHeight = displayHeight;
	}
	
	private void applyOrientation(int newOrientation)
	{
		// These are the anchor's offsets from the top-left under the new and the old orientation,
		// and moving by their difference keeps the anchor fixed on screen. For example, mirroring
		// a 10 px wide cell with anchor x 0 moves the anchor's offset from 0 to 9, so posX drops
		// by 9.
		int newAnchorX = transformX(anchorX, anchorY, newOrientation);
		int newAnchorY = transformY(anchorX, anchorY, newOrientation);
		int oldAnchorX = transformX(anchorX, anchorY, orientation);
		int oldAnchorY = transformY(anchorX, anchorY, orientation);
		
		posX += oldAnchorX - newAnchorX;
		posY += oldAnchorY - newAnchorY;
		
		updateDisplaySize(newOrientation);
		
		orientation = newOrientation;
	}
	private void updateDisplaySize(int orientation) {
		// orientations 4-7 swap width and height
		switch (orientation) {
			case 0:
			case 1:
			case 2:
			case 3:
				displayWidth = cellWidth;
				displayHeight = cellHeight;
				
				return;
			case 4:
			case 5:
			case 6:
			case 7:
				displayWidth = cellHeight;
				displayHeight = cellWidth;
				
				return;
			default:
				throw new IllegalArgumentException();
		}
	}
	public TiledSprite(Image image, int displayWidth, int displayHeight)
	{
		// Sizes are set before the check, so negative values fail inside setDisplayWidth or
		// setDisplayHeight; after that, the sheet must divide evenly into cells.
		setDisplaySize(displayWidth, displayHeight);
		
		// verify that it's an acceptable image
		if (displayWidth < 1 || displayHeight < 1
				|| image.getWidth() % displayWidth != 0
				|| image.getHeight() % displayHeight != 0)
			throw new IllegalArgumentException();
		
		initFrames(image, displayWidth, displayHeight, false);
		
		resetClip();
		
		// orientation starts at 0, so this shifts nothing and only sets the display size from the
		// cell size.
		applyOrientation(0);
	}
	public final void setPosition(int x, int y)
	{
		posX = x;
		posY = y;
	}
	public final int transformX(int x, int y, int orientation)
	{
		return transformXInSize(x, y, orientation, cellWidth, cellHeight);
	}
	
	public static final int transformXInSize(int x, int y, int orientation, int width, int height) {
		int out = 0;
		
		switch (orientation) {
			case 0:
			case 1:
				out = x;
				break;
			case 2:
			case 3:
				// Mirrors x: in a 10 px wide cell, x 0 becomes 9.
				out = (width - x - 1);
				break;
			case 4:
			case 6:
				out = y;
				break;
			case 5:
			case 7:
				out = (height - y - 1);
				break;
			default:
				throw new IllegalArgumentException();
		}
		return out;
	}
	public final int transformY(int x, int y, int orientation)
	{
		return transformYInSize(x, y, orientation, cellWidth, cellHeight);
	}
	public static final int transformYInSize(int x, int y, int orientation, int width, int height) {
		int out = 0;
		
		switch (orientation) {
			case 0:
			case 2:
				out = y;
				break;
			case 1:
			case 3:
				out = (height - y - 1);
				break;
			case 4:
			case 5:
				out = x;
				break;
			case 6:
			case 7:
				out = (width - x - 1);
				break;
			default:
				throw new IllegalArgumentException();
		}
		
		return out;
	}
	public final void setDisplayWidth(int width)
	{
		if (width < 0)
			throw new IllegalArgumentException();
		
		displayWidth = width;
	}
	public final void setDisplayHeight(int height)
	{
		if (height < 0)
			throw new IllegalArgumentException();
		
		displayHeight = height;
	}
	public final void setAnchor(int x, int y)
	{
		anchorX = x;
		anchorY = y;
	}
	public final void setAnchoredPosition(int x, int y)
	{
		// Shifts the top-left so that the oriented anchor lands on (x, y); getAnchoredX reverses
		// this.
		int offsetX = -transformX(anchorX, anchorY, orientation);
		int offsetY = -transformY(anchorX, anchorY, orientation);
		
		setPosition(x + offsetX, y + offsetY);
	}
	
	public final int getAnchoredX()
	{
		int abstractX = transformX(anchorX, anchorY, orientation);
		return posX + abstractX;
	}
	
	public final void setSequence(int sequenceNum)
	{
		// Valid sequence numbers run from 0 to frameCount - 1, since frameOrder has one entry per
		// frame.
		if (!(sequenceNum >= 0 && sequenceNum < frameOrder.length))
			throw new IndexOutOfBoundsException();
			
		sequence = sequenceNum;
	}
	public final void paint(Graphics g)
	{
		if (g == null)
			throw new NullPointerException();
		
		if (visible)
		{
			// The cell is drawn with its top-left at posX, posY, and drawRegionClipped applies the
			// orientation.
			GameResources.drawRegionClipped(g, image, frameX[frameOrder[sequence]], frameY[frameOrder[sequence]], cellWidth, cellHeight, orientation, posX, posY, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	public final void setOrientation(int newOrientation) {
		applyOrientation(newOrientation);
	}
}
