/*
 * Follows the start-up path: the sound question (screen 7, overlay 0), screen 1, the title screen
 * 2, and SELECT into the main menu.
 */
package unnamed;

import org.junit.Test;

public class StartTest extends MidletTest
{
	@Test
	public void soundQuestionThenLogoTitleAndMainMenu() throws Exception
	{
		assertScreen(0, 7, 0);
		press(DOWN);
		press(SELECT);
		step();
		assertScreen(0, 1, -1);
		stepUntil(() -> screen() == 2);
		press(SELECT);
		step();
		assertScreen(0, 3, 1);
	}
}
