/*
 * Checks BaseScreen's text measuring and wrapping with bitmap fonts 1 and 2 loaded and unloaded by
 * the test. Widths in pixels and wrapped lines are compared with fixed values.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TextTest extends MidletTest
{
	@Test
	public void stringWidthAddsEachGlyphPlusOneAndTheSpaceWidthForCharsMissingFromTheFont()
	{
		BaseScreen.load(1);
		// In font 1, "AB" is 12 and "A B" is 16, so the space adds 4; "!" is 2.
		assertEquals(12, BaseScreen.getStringWidth(1, "AB"));
		assertEquals(16, BaseScreen.getStringWidth(1, "A B"));
		assertEquals(2, BaseScreen.getStringWidth(1, "!"));
		// a char missing from the set advances by the space width, as drawText draws it
		assertEquals(10, BaseScreen.getStringWidth(1, "aB"));
		BaseScreen.load(2);
		assertEquals(18, BaseScreen.getStringWidth(2, "1+"));
		assertEquals(9, BaseScreen.getStringWidth(2, "1A"));
		BaseScreen.unload(1);
		// After unload, font 1 measures every string as 0.
		assertEquals(0, BaseScreen.getStringWidth(1, "AB"));
	}

	@Test
	public void wrapTextBreaksPastTheWidthOnNewlinesAndKeepsLongWordsWhole()
	{
		BaseScreen.load(1);
		// Each word keeps a trailing space; "AB AB " is 12 + 4 + 12 + 4 = 32, so it fits in 32 but
		// not 31.
		assertArrayEquals(new String[] {"AB AB ", "AB "}, BaseScreen.wrapText(1, "AB AB AB", 32));
		assertArrayEquals(new String[] {"AB ", "AB ", "AB "}, BaseScreen.wrapText(1, "AB AB AB", 31));
		assertArrayEquals(new String[] {"A\n ", "B "}, BaseScreen.wrapText(1, "A\n B", 100));
		// A word wider than the limit stays whole on its own line.
		assertArrayEquals(new String[] {"ABCDEFGH ", "A "}, BaseScreen.wrapText(1, "ABCDEFGH A", 10));
		assertArrayEquals(new String[] {"A ", " ", "B "}, BaseScreen.wrapText(1, "A  B", 8));
		assertArrayEquals(new String[] {""}, BaseScreen.wrapText(1, "", 10));
		// Font 3, never loaded here, gives null.
		assertNull(BaseScreen.wrapText(3, "A", 10));
	}
}
