/*
 * Checks the exit question from the main menu. Item 1 returns to the menu with the MIDlet still
 * current, and item 0 ends it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.ixrodex.j2me.MIDletController;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends MidletTest
{
	@Test
	public void yesToTheExitQuestionEndsTheMidlet() throws Exception
	{
		toMainMenu();
		press(SOFT2);
		assertScreen(0, 5, 2);
		choose(1);
		assertScreen(0, 3, 1);
		assertEquals(MIDletController.getInstance(), MIDletBridge.getCurrentMIDlet());

		press(SOFT2);
		choose(0);
		assertNotSame(MIDletController.getInstance(), MIDletBridge.getCurrentMIDlet());
	}
}
