/*
 * Plays whole games through the canvas with MidletTest's frame-stepping helpers. The tests cover
 * scoring and high-score storage, the new-record ending, the pause and quit menus, and a platform
 * pause through hideNotify and showNotify. The last test blocks the display's event thread with a
 * latch and counts the MIDlet's frames queued in MicroEmulator's event dispatcher, to check that
 * one frame loop remains.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import com.ixrodex.j2me.MIDletController;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class GameTest extends MidletTest
{
	@Test
	public void perfectHitsScoreMissesEmptyTheGaugeAndGameOverStoresTheHighScore() throws Exception
	{
		GameScreen game = newGame();
		Ball ball = (Ball) get(game, "player");
		// Two perfect 135 hits score 10 and set the next target to 92.
		hit(135);
		hit(135);
		assertEquals(10, score(game));
		assertEquals(92, ball.targetY);

		// Left unhit, the ball reaches 143, and one more frame sets its target to 97.
		stepUntil(() -> ball.posY == 143);
		step();
		assertEquals(97, ball.targetY);
		// State 5 is game over; the final score of 14 becomes the top high score and
		// ServerConnection.sequence.
		stepUntil(() -> game.state == 5);
		// each of the four dropped balls scores 1
		assertEquals("1 - 0000014", game.highScoreLine);
		assertEquals("1 - 0000014", GameResources.formatHighScores()[0]);
		assertEquals(14, ServerConnection.sequence);

		loseAndWaitForGameOverMenu();
		choose(1);
		// Item 1 of the game-over menu starts a new game: a different GameScreen in state 0 under
		// overlay 6.
		stepUntil(() -> overlay() == 6 && game() != null && game().state == 0);
		assertNotSame(game, game());
	}

	@Test
	public void aNewRecordPlaysTheEndingBeforeTheGameOverMenuAndAnyOtherScoreDoesNot() throws Exception
	{
		set(GameResources.class, "highScores", new int[5]);
		GameScreen game = newGame();
		hit(135);
		// With all high scores at zero, a 9-point game ends in state 4 with overlay 9, the record
		// ending.
		stepUntil(() -> game.state == 4);
		assertEquals("1 - 0000009", game.highScoreLine);
		assertEquals(9, overlay());
		// The ending must last more than 130 frames before the game-over overlay 5, with the wait
		// bounded at 1000 frames.
		long ticks = 0;
		for (; overlay() != 5 && ticks < 1000; ticks++)
			step();
		assertEquals(5, overlay());
		assertEquals(true, ticks > 130);

		set(GameResources.class, "highScores", new int[] {90, 80, 70, 60, 50});
		// With stored scores of 50 and above, a game with no hits sets no high score line and
		// stays in state 5 until overlay 5 shows.
		GameScreen next = newGame();
		stepUntil(() -> next.state == 5);
		assertNull(next.highScoreLine);
		stepUntil(() -> {
			assertEquals(5, next.state);
			return overlay() == 5;
		});
	}

	@Test
	public void pauseKeyOpensThePauseMenuThatContinuesOrQuitsAfterTheQuestion() throws Exception
	{
		GameScreen game = newGame();
		// SOFT2 pauses the game: overlay 4 and state 1. Item 0 resumes it.
		press(SOFT2);
		assertEquals(4, overlay());
		assertEquals(1, game.state);
		choose(0);
		assertEquals(6, overlay());
		assertEquals(0, game.state);

		// Item 2 asks the quit question on overlay 3. Its item 1 goes back to the pause menu, and
		// item 0 quits to the main menu and clears the game scene's screen.
		press(SOFT2);
		choose(2);
		assertEquals(3, overlay());
		choose(1);
		assertEquals(4, overlay());
		assertEquals(1, game.state);
		choose(2);
		choose(0);
		stepUntil(() -> overlay() == 1);
		assertScreen(0, 3, 1);
		assertNull(game());
	}

	@Test
	public void platformPauseDuringAGameOpensThePauseMenu() throws Exception
	{
		GameScreen game = newGame();
		// A hide followed by a show of the canvas during a game opens the pause menu.
		canvas.hideNotify();
		canvas.showNotify();
		assertEquals(4, overlay());
		assertEquals(1, game.state);
		MIDletController.getInstance().pauseApp();
		Thread.sleep(300);
	}

	@Test
	public void aPauseAndResumeWhileAFrameIsQueuedKeepsOneFrameLoop() throws Exception
	{
		MIDletController midlet = MIDletController.getInstance();
		// Resume, pause and resume again, so a second loop could start while the first one's frame
		// is still queued.
		midlet.resumeGame();
		Thread.sleep(300);
		midlet.pauseApp();
		midlet.resumeGame();
		Thread.sleep(300);
		// Holds the event thread, so that each running frame loop queues its next frame behind it.
		final CountDownLatch gate = new CountDownLatch(1);
		MIDletController.display.callSerially(() -> {
			try
			{
				gate.await();
			}
			catch (InterruptedException e) {}
		});
		Thread.sleep(300);
		int frames = 0;
		// Walks the dispatcher's event list under its lock and counts the RunnableEvents whose
		// runnable is the MIDlet.
		Object dispatcher = get(MIDletController.display, "eventDispatcher");
		synchronized (dispatcher)
		{
			for (Object event = get(dispatcher, "head"); event != null; event = get(event, "next"))
				if (event.getClass().getSimpleName().equals("RunnableEvent") && get(event, "runnable") == midlet)
					frames++;
		}
		gate.countDown();
		// Releasing the gate lets the queued frame run, and pauseApp then stops the loop again for
		// the following tests.
		midlet.pauseApp();
		Thread.sleep(300);
		assertEquals(1, frames);
	}
}
