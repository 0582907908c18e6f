/*
 * Checks GameResources' high-score table and its language-file reader, calling private readers by
 * reflection on StringReader input and comparing the strings loaded from the bundled text.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;

import org.junit.Test;

public class ResourcesTest extends MidletTest
{
	@Test
	public void addHighScoreInsertsBelowTiesDropsTheLastAndGivesTheRankText() throws Exception
	{
		set(GameResources.class, "highScores", new int[] {50, 40, 30, 20, 10});
		// 45 goes in at rank 2, and a second 40 goes below the first at rank 4. After those two
		// inserts the last score is 30, so 20 gives null.
		assertEquals("2 - 0000045", GameResources.addHighScore(45));
		assertEquals("4 - 0000040", GameResources.addHighScore(40));
		assertNull(GameResources.addHighScore(20));
		assertArrayEquals(new int[] {50, 45, 40, 40, 30}, (int[]) get(GameResources.class, "highScores"));
		// A score wider than seven digits prints in full.
		assertEquals("1 - 12345678", GameResources.addHighScore(12345678));

		set(GameResources.class, "highScores", new int[5]);
		assertArrayEquals(new String[] {"1 - 12345678", "2 - 0000050", "3 - 0000045", "4 - 0000040", "5 - 0000040"},
			GameResources.formatHighScores());
	}

	@Test
	public void theLanguageReaderSkipsEmptyLinesStopsAtTheEndLineAndReadsSections() throws Exception
	{
		// readLines stops at the end line ".", drops empty lines and removes the \r of a CRLF
		// ending.
		assertArrayEquals(new String[] {"A", "B"},
			(String[]) call(GameResources.class, "readLines", ".", new StringReader("A\r\n\nB\n.\nC\n")));
		// Without an end line, reading runs to the end of the input.
		assertArrayEquals(new String[] {"A"}, (String[]) call(GameResources.class, "readLines", ".", new StringReader("\n\nA")));
		// readSection keeps only the lines between the ",," and ",,," lines; the lone "," does not
		// open it, and empty lines are dropped.
		assertArrayEquals(new String[] {"Y", "Z"},
			(String[]) call(GameResources.class, "readSection", ",,", ",,,", new StringReader(",\nX\n,,\nY\n\nZ\n,,,\nW\n")));
		// With no start line the section is an empty array.
		assertEquals(0, ((String[]) call(GameResources.class, "readSection", ",,", ",,,", new StringReader(",\nX\n"))).length);

		assertEquals(63, GameResources.strings.length);
		assertEquals("YOUR SCORE HAS BEEN SENT TO THE ONLINE RANKING.", GameResources.strings[62]);
		assertEquals(2, GameResources.loadMenuText().length);
		assertEquals("ARROW BALL: THE ARROW SHOWS THE WAY UP FOR A WHILE. ", GameResources.getHelpPage(5));
		assertEquals("A JUGGLING GAME FOR MIDP 2.0 PHONES.", GameResources.getAboutText()[10]);
	}
}
