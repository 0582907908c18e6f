/*
 * Opens the high-score and help screens from the main menu and checks what they show. The current
 * scene's lines, itemLines, topIndex and listBounds are read by reflection. The help test walks
 * all four pages and checks their text and scrolling, checks that each tricks view fits its list
 * box, and returns with SOFT2 to the help menu and then the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends MidletTest
{
	private static Object menu()
	{
		return get(canvas, "currentScene");
	}

	@Test
	public void highScoresScreenListsTheStoredScores() throws Exception
	{
		// Stores 1234 before opening the high-score screen, item 1 of the main menu, which lists
		// it first and fills ranks up to five.
		GameResources.addHighScore(1234);
		toMainMenu();
		choose(1);
		assertScreen(0, 6, 8);
		String[] lines = (String[]) get(menu(), "lines");
		assertEquals("1 - 0001234", lines[0]);
		assertEquals("5 - 0000000", lines[4]);
		press(SOFT1);
		assertScreen(0, 3, 1);
	}

	@Test
	public void helpOpensItsFourPagesWithTheHelpFilesTextAndScrolls() throws Exception
	{
		toMainMenu();
		choose(4);
		assertScreen(0, 4, 7);

		choose(0);
		assertScreen(0, 18, 11);
		assertTrue(message().startsWith("KEEP THE BALL IN THE AIR"));
		// DOWN and UP move the page's topIndex by one line each.
		press(DOWN);
		assertEquals(1, get(menu(), "topIndex"));
		press(UP);
		assertEquals(0, get(menu(), "topIndex"));
		press(SOFT2);
		assertScreen(0, 4, 7);

		choose(1);
		assertScreen(0, 19, 12);
		assertTrue(message().startsWith("UP AND DOWN MOVE"));
		press(SOFT2);

		choose(2);
		step();
		assertScreen(0, 20, 13);
		String[][] items = (String[][]) get(menu(), "itemLines");
		String tricks = text(items);
		assertTrue(tricks.startsWith("LOW BALL:"));
		assertTrue(tricks.indexOf("ARROW BALL:") > 0);
		// Each view's two items, drawn from y 60, stay inside the list box: the first advances the
		// second, whose last line ends one line gap short of a full step.
		int[] box = (int[]) get(menu(), "listBounds");
		int gap = BaseScreen.getLineGap(1);
		for (int i = 0; i < 6; i += 2)
		{
			int second = 60 + ((Integer) call(menu(), "itemHeight", i)).intValue() + items[i].length * gap + 2;
			assertTrue("tricks view " + i / 2, second + items[i + 1].length * (BaseScreen.getLineHeight(1) + gap) - gap <= box[1] + box[3]);
		}
		press(DOWN);
		press(DOWN);
		press(DOWN);
		assertEquals(4, get(menu(), "topIndex"));
		press(SOFT2);

		choose(3);
		assertScreen(0, 21, 14);
		String about = message();
		// The about text is checked for its first line and for a later line inside it.
		assertTrue(about, about.startsWith("JUGGLING VERSION 1.0.0"));
		assertTrue(about, about.indexOf("A JUGGLING GAME FOR MIDP 2.0 PHONES.") > 0);
		press(SOFT2);
		assertScreen(0, 4, 7);
		press(SOFT2);
		assertScreen(0, 3, 1);
	}
}
