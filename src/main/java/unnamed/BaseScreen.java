/*
 * Base for game screens: it starts a worker thread, draws a loading screen and holds a static
 * bitmap-font renderer that all screens share. Each of the three fonts is an image strip of glyphs
 * side by side plus a character set. load reads the strip once and builds per-character offset and
 * width tables indexed by char code, and unload drops them. drawText clips to one glyph at a time
 * and draws the whole strip shifted so that only that glyph shows. wrapText splits a string into
 * lines that fit a width, and drawWrappedText stacks those lines with alignment. A font must be
 * loaded first; otherwise measuring returns 0 and drawing returns false.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseScreen implements Runnable
{
	public abstract void onEvent(int action, int data);
	public abstract void clearScreen(int scene);
	public abstract void update();
	public abstract void drawScreen(Graphics g);
	
	public int frame;
	public int screenId;
	public boolean locked;
	public boolean active;
	public Thread thread;
	
	private int dotIndex = 0;
	private String loadingText;
	
	/**
	 * Each call adds one dot to the label, and every fourth call restarts it, so the label cycles
	 * through zero to three dots.
	 */
	public final void drawLoading(Graphics g)
	{
		if (dotIndex == 0) {
			loadingText = GameResources.strings[20];
		}
		else {
			loadingText += ".";
		}
	
		// screen background
		fillScreen(g, 2849310);
	
		int barWidth = 90;
		int barHeight = getLineHeight(1) + 6;

		// The bar is 90 px wide and centred on the 132 px screen at x 21, with its bottom at y
		// 170; with font 1 it is 15 px tall and starts at y 155.
		int barY = 170 - barHeight;
	
		// loading bar background
		g.setColor(8829809);
		g.fillRect((132 - barWidth) / 2, barY, barWidth, barHeight);

		// With font 1 the text top lands at 158, 3 px above the bar's bottom, and the text is
		// centred at x 66.
		int textY = 170 - getLineHeight(1) - 3;

		drawText(1, loadingText, 66, textY, (Graphics.TOP | Graphics.HCENTER), g);

		dotIndex = ((dotIndex + 1) % 4);
	}
	
	/**
	 * Sets locked and runs run() on a new thread; run is empty here, so the thread does nothing
	 * unless a subclass overrides it.
	 */
	public final void start()
	{
		locked = true;
		thread = new Thread(this);
		thread.start();
		frame = 0;
	}
	
	public abstract void refresh();
	
	public void run() {}
	
	/**
	 * Resets the clip to the full 132x176 screen; a negative colour resets the clip without
	 * filling.
	 */
	public static final void fillScreen(Graphics g, int color)
	{
		g.setClip(0, 0, 132, 176);
		if (color >= 0) {
	        g.setColor(color);
			g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
		}
	}

	public static final void fillScreenRgb(Graphics g, int red, int green, int blue)
	{
		g.setClip(0, 0, 132, 176);
        g.setColor(red, green, blue);
		g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
	}
	
	/**
	 * In these tables the index is the font number: 0 is the title font, 1 the text font and 2 the
	 * numbers font.
	 */
	private static final String[] imageFiles = {
		"typ_title.png",
		"typ_text.png",
		"typ_numbers.png"
	};
	
	private static final int[] letterSpacings = {
		1,
		1,
		0
	};
	
	private static final int[] spaceWidths = {
		5,
		4,
		0
	};
	
	private static final int[] lineHeights = {
		12,
		9,
		10
	};

	private static final int[] lineGaps = {
		3,
		1,
		0
	};
	
	private static final boolean[] monospaced = {
		false,
		false,
		true
	};

	private static final Image[] fontImages = new Image[3];
	/**
	 * For each font, the glyph's x offset in the strip and its width, indexed by char code up to
	 * the highest char in the set; chars below that code but missing from the set stay 0.
	 */
	private static short[][] charOffsets = new short[3][];
	private static byte[][] charWidths = new byte[3][];
	private static final boolean isValidFont(int font)
	{
		return (font >= 0 && font < 3);
	}
	
	public static final boolean isLoaded(int font)
	{
		return (isValidFont(font) && fontImages[font] != null && charOffsets[font] != null && charWidths[font] != null);
	}

	private static final String getCharSet(int font)
	{
		String charSet = null;

		switch (font)
		{
		case 0: // title font
			charSet = "?¿!¡:.,-ABCDEFGHIJKLMNOPQRSTUVWXYZ'/#ÁÀÂÃÄÉÈÊËÍÌÎÏÓÒÔÕÖÚÙÛÜÇÑß0123456789@";
			break;
			
		case 1: // text font
			charSet = "?¿!¡:.,-ABCDEFGHIJKLMNOPQRSTUVWXYZ'/#ÁÀÂÃÄÉÈÊËÍÌÎÏÓÒÔÕÖÚÙÛÜÇÑß0123456789@+©";
			break;
			
		case 2:	// number font
			charSet = "0123456789+";
			break;
		}

		return charSet;
	}

	private static final byte[] getWidthTable(int font)
	{
		byte[] widthTable = null;

		switch (font)
		{
		case 0: // title font
			// Entry i is the width of the i-th char of the matching set.
			widthTable = new byte[] {
					6, 6, 2, 2, 2, 2, 3, 4, 5, 5, 5, 5, 5, 5, 5, 6, 2, 4, 6, 5, 9, 7, 5, 5, 6, 5, 5,
					6, 5, 6, 10, 7, 6, 6, 2, 5, 9, 5, 5, 5, 5, 5, 5, 5, 5, 5, 3, 3, 4, 5, 5, 5, 5, 5,
					5, 5, 5, 5, 5, 5, 7, 7, 5, 3, 5, 5, 5, 5, 5, 5, 5, 6, 10
			};
			break;
			
		case 1:	// text font
			widthTable = new byte[] {
					4, 4, 1, 1, 1, 1, 2, 3, 5, 5, 5, 5, 4, 4, 5, 5, 3, 5, 5, 4, 5, 5, 5, 5, 5, 5,
					5, 5, 5, 5, 5, 5, 5, 5, 1, 5, 5, 5, 5, 5, 5, 5, 4, 4, 4, 4, 3, 3, 3, 3, 5,
					5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 3, 5, 5, 5, 5, 5, 5, 5, 5, 5, 3, 7
			};
			break;
			
		case 2:	// number font
			// This font is monospaced, so only this one width is read.
			widthTable = new byte[] {
					8
			};
			break;
		}

		return widthTable;
	}
	
	/**
	 * Offsets are running sums of the widths in set order, so the glyphs must sit in the strip in
	 * the same order as the set; for example, widths 6, 6, 2 give offsets 0, 6, 12.
	 */
	private static final void buildCharTables(int font, byte[] widthTable, String charSet)
	{
		int charCount = charSet.length();
		boolean mono = monospaced[font];
		char maxChar = 0;

		if (!isValidFont(font)) {
			return;
		}

		for (int i = 0; i < charCount; i++)
		{
			char c;
			if ((c = charSet.charAt(i)) > maxChar) {
				maxChar = c;
			}
		}
		charOffsets[font] = new short[maxChar + 1];
		charWidths[font] = new byte[maxChar + 1];

		short curX = 0;

		for (int i = 0; i < charCount; i++)
		{
			char c = charSet.charAt(i);

			charOffsets[font][c] = curX;

			if (!mono)
			{
				charWidths[font][c] = widthTable[i];
				curX += widthTable[i];
			}
			else
			{
				charWidths[font][c] = widthTable[0];
				curX += widthTable[0];
			}
		}
	}

	public static final boolean load(int font)
	{
		if (!isValidFont(font)) {
			return false;
		}

		try
		{
			if (!isLoaded(font))
			{
				// Loads only if the font isn't loaded yet, so repeat calls cost nothing; a failed
				// read returns false and no tables are built.
				fontImages[font] = Image.createImage('/' + imageFiles[font]);
				buildCharTables(font, getWidthTable(font), getCharSet(font));
			}

			return true;
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}

	public static final boolean unload(int font)
	{
		if (!isValidFont(font)) {
			return false;
		}

		fontImages[font] = null;
		charOffsets[font] = null;
		charWidths[font] = null;

		return true;
	}

	public static final int getLetterSpacing(int font)
	{
		int value = -1;

		if (isValidFont(font)) {
			value = letterSpacings[font];
		}

		return value;
	}

	public static final int getSpaceWidth(int font)
	{
		int value = -1;

		if (isValidFont(font)) {
			value = spaceWidths[font];
		}

		return value;
	}

	public static final int getLineGap(int font)
	{
		int value = -1;

		if (isValidFont(font)) {
			value = lineGaps[font];
		}

		return value;
	}

	public static final int getLineHeight(int font)
	{
		int value = -1;

		if (isValidFont(font)) {
			value = lineHeights[font];
		}

		return value;
	}

	/**
	 * Looks the char up in the set string, so a space or any other char outside the set counts as
	 * absent and is drawn as a gap.
	 */
	public static final boolean hasChar(int font, char c)
	{
		return (isValidFont(font) && getCharSet(font).indexOf(c) >= 0);
	}

	public static final Image getImage(int font)
	{
		Image image = null;

		if (isLoaded(font)) {
			image = fontImages[font];
		}

		return image;
	}

	/**
	 * Callers check hasChar first, because a char above the highest one in the set would index
	 * past the table.
	 */
	public static final int getCharOffset(int font, char ch)
	{
		short value = -1;

		if (isLoaded(font)) {
			value = charOffsets[font][ch];
		}

		return value;
	}

	public static final int getCharWidth(int font, char ch)
	{
		byte value = -1;

		if (isLoaded(font)) {
			value = charWidths[font][ch];
		}

		return value;
	}

	/**
	 * Chars missing from the font's set, spaces among them, add the space width, and every other
	 * char adds its glyph width plus 1. This matches drawText's advance, so two 5 px glyphs measure
	 * 12. Returns 0 when the font isn't loaded.
	 */
	public static final int getStringWidth(int font, String str)
	{
		int value = 0;

		if (isLoaded(font))
		{
			for (int i = 0; i < str.length(); i++) {
				if (!hasChar(font, str.charAt(i))) {
					value += getSpaceWidth(font);
				} else {
					value += getCharWidth(font, str.charAt(i)) + 1;
				}
			}
		}

		return value;
	}

	/**
	 * Each word adds its width plus one space width to the current line. A new line starts when
	 * the next word would pass wrapWidth or the line ends with a newline followed by a space. For
	 * example, words measuring 12 with a space width of 4 each add 16, so a wrapWidth of 30 holds
	 * one word per line and 32 holds two. Every line keeps a trailing space.
	 */
	public static final String[] wrapText(int font, String string, int wrapWidth)
	{
		if (!isValidFont(font)) {
			return null;
		}

		if (string.length() == 0) {
			return new String[] { "" };
		}

		int curPos = 0;

		Vector wordList = new Vector();
		int lastIdx = 0;

		// The loop ends once indexOf finds no more spaces. A trailing space ends it with curPos at
		// the end, so no empty last word is added, while a double space adds an empty word.
		while (curPos < string.length() && curPos != -1)
		{
			if ((curPos = string.indexOf(' ', curPos)) != -1)
			{
				wordList.addElement(string.substring(lastIdx, curPos));
				lastIdx = curPos++ + 1;
			}
			else
			{
				wordList.addElement(string.substring(lastIdx, string.length()));
			}
		}

		int stringCount = 0;
		int stringCountOffset = 0;

		// There is at most one line per word, so this array is large enough; only the first
		// stringCount + 1 entries are returned.
		String[] wrappedText = new String[wordList.size()];
		for (int i = curPos = 0; i < wordList.size(); i++)
		{
			if (wrappedText[stringCountOffset] == null) {
				wrappedText[stringCountOffset] = "";
			}

			String curWord = (String)wordList.elementAt(i);
			curPos += getStringWidth(font, curWord) + getSpaceWidth(font);

			if (curPos > wrapWidth || wrappedText[stringCountOffset].endsWith("\n "))
			{
				if (!wrappedText[stringCountOffset].equals("")) {
					stringCountOffset++;
				}

				stringCount = stringCountOffset;
				curPos = getStringWidth(font, curWord) + getSpaceWidth(font);
				wrappedText[stringCountOffset] = curWord + ' ';
			}
			else
			{
				wrappedText[stringCountOffset] += curWord + ' ';
				stringCount = stringCountOffset;
			}
		}

		String[] returnArray = new String[stringCount + 1];
		System.arraycopy(wrappedText, 0, returnArray, 0, stringCount + 1);

		wordList.setSize(0);

		return returnArray;
	}

	public static final boolean drawWrappedText(int font, String[] lineArray, int originX, int originY, int startIndex, int lineCount, int anchor, Graphics g)
	{
		if (!isLoaded(font)) {
			return false;
		}

		// vertical alignment
		int totalHeight = lineCount * getLineHeight(font) + (lineCount - 1) * getLineGap(font);

		int offsetY = originY, offsetX = originX;

		if ((anchor & (Graphics.BOTTOM)) != 0) {
			offsetY -= totalHeight;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			offsetY -= totalHeight / 2;
		}

		// draw text
		int curX = offsetX, curY = offsetY;

		// Each line is aligned on its own width, and curX is then reset for the next line; indexes
		// past the array's end are skipped.
		for (int i = startIndex; i < lineArray.length && i < startIndex + lineCount; i++)
		{
			// horizontal alignment
			if ((anchor & Graphics.RIGHT) != 0) {
				curX -= getStringWidth(font, lineArray[i]);
			} else if ((anchor & Graphics.HCENTER) != 0) {
				curX -= getStringWidth(font, lineArray[i]) / 2;
			}

			drawText(font, lineArray[i], curX, curY, Graphics.TOP | Graphics.LEFT, g);

			curX = offsetX;
			curY += getLineHeight(font) + getLineGap(font);
		}

		return true;
	}

	public static final boolean drawText(int font, String string, int originX, int originY, int anchor, Graphics g)
	{
		if (!isLoaded(font)) {
			return false;
		}

		int offsetX = originX, offsetY = originY;

		// The caller's clip is saved and restored at the end, because each glyph replaces it.
		int oldClipX = g.getClipX(), oldClipY = g.getClipY();
		int oldClipWidth = g.getClipWidth(), oldClipHeight = g.getClipHeight();

		// vertical alignment
		if ((anchor & Graphics.BOTTOM) != 0) {
			offsetY -= getLineHeight(font);
		} else if ((anchor & Graphics.VCENTER) != 0) {
			offsetY -= getLineHeight(font) / 2;
		}

		// horizontal alignment
		if ((anchor & Graphics.RIGHT) != 0) {
			offsetX -= getStringWidth(font, string);
		} else if ((anchor & Graphics.HCENTER) != 0) {
			offsetX -= getStringWidth(font, string) / 2;
		}

		int charCount = string.length();

		for (int i = 0; i < charCount; i++)
		{
			char curChar = string.charAt(i);

			// draw a character
			if (hasChar(font, curChar))
			{
				g.setClip(offsetX, offsetY, getCharWidth(font, curChar), getLineHeight(font));
				// The whole strip is drawn shifted left by the glyph's offset, and the clip set
				// above lets only that glyph's cell show.
				g.drawImage(getImage(font), offsetX - getCharOffset(font, curChar), offsetY, Graphics.TOP | Graphics.LEFT);

				offsetX += getCharWidth(font, curChar) + getLetterSpacing(font);

				// The number font has a letter spacing of 0, so this adds the 1 px gap that
				// getStringWidth counts.
				if (font == 2) {
					offsetX++;
				}
			}
			// draw a space
			else
			{
				// Font 2 has a space width of 0, so chars outside its set take no room.
				offsetX += getSpaceWidth(font);
			}
		}

		g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

		return true;
	}
}
