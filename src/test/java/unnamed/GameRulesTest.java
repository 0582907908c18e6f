/*
 * Exercises the game rules directly on Ball and GameScreen objects that the tests build, without
 * the canvas frame loop. Fields are set and private methods are run through MidletTest's
 * reflection helpers. Positions, targets, scores and states are then compared with fixed numbers.
 * The tests cover the hit zones and bounces, scoring with the stage multiplier and cap, bonus
 * time, obstacles and the stage lift.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameRulesTest extends MidletTest
{
	/**
	 * Sets the ball's direction and height, then asks computeTargetY for the target a hit there
	 * gives.
	 */
	private static int target(Ball ball, boolean descending, int posY)
	{
		ball.descending = descending;
		ball.posY = posY;
		return ball.computeTargetY();
	}

	@Test
	public void theHitZoneGivesTheTargetThatTheBounceTurnsIntoTheNextHeight() throws Exception
	{
		Ball ball = new Ball();
		ball.start();
		// A descending ball gives -1, and so does a rising ball at 106, above the top zone.
		assertEquals(-1, target(ball, true, 130));
		assertEquals(-1, target(ball, false, 106));
		// Pairs of posY and the target it must give, probing zone edges: 134 gives 135 but 135
		// gives 140, and 143 gives 143.
		int[] zones = {107, 116, 116, 123, 123, 135, 134, 135, 135, 140, 139, 140, 140, 143, 143, 143};
		for (int i = 0; i < zones.length; i += 2)
			assertEquals("at " + zones[i], zones[i + 1], target(ball, false, zones[i]));

		// State 3 gives 135 even at 110, and states 5 and 7 give no target.
		ball.setState(3);
		assertEquals(135, target(ball, false, 110));
		ball.setState(5);
		assertEquals(-1, target(ball, false, 130));
		ball.setState(7);
		assertEquals(-1, target(ball, false, 130));

		// In state 6, applyBounce turns each hit into the next height. From 92, a 143 hit gives 97
		// and sets descending, and 123 gives 100. Two 135 hits keep 100 and a third gives 97. Then
		// 140, 116 and 116 give 110.
		ball.setState(6);
		ball.targetY = 92;
		ball.applyBounce(143);
		assertEquals(97, ball.targetY);
		assertTrue(ball.descending);
		ball.applyBounce(123);
		assertEquals(100, ball.targetY);
		ball.applyBounce(135);
		ball.applyBounce(135);
		assertEquals(100, ball.targetY);
		ball.applyBounce(135);
		assertEquals(97, ball.targetY);
		ball.applyBounce(140);
		ball.applyBounce(116);
		ball.applyBounce(116);
		assertEquals(110, ball.targetY);
		// With posY 60 above a target of 75, three 135 hits lower the target to 74 and bring posY
		// down to 75.
		ball.targetY = 75;
		ball.posY = 60;
		ball.applyBounce(135);
		ball.applyBounce(135);
		ball.applyBounce(135);
		assertEquals(74, ball.targetY);
		assertEquals(75, ball.posY);
	}

	/**
	 * Builds and starts a GameScreen apart from the canvas, so tests call its methods without
	 * stepping frames.
	 */
	private static GameScreen startedGame() throws Exception
	{
		GameScreen game = new GameScreen();
		game.start();
		return game;
	}

	@Test
	public void hitsScoreByZoneTimesTheStageMultiplierUpToTheCap() throws Exception
	{
		GameScreen game = startedGame();
		call(game, "setStage", Integer.valueOf(2));
		// Pairs of hit target and running score at stage 2: 135 adds 15, 123 adds 6, 140 adds 6,
		// 116 adds 3, 143 adds 3 and -1 adds nothing.
		int[] hits = {135, 15, 123, 21, 140, 27, 116, 30, 143, 33, -1, 33};
		for (int i = 0; i < hits.length; i += 2)
		{
			call(game, "addKeyBonus", Integer.valueOf(hits[i]));
			assertEquals(hits[i + 1], score(game));
		}
		set(game, "score", Integer.valueOf(999990));
		// From 999990, a 15-point hit is capped at 999999.
		call(game, "addKeyBonus", Integer.valueOf(135));
		assertEquals(999999, score(game));
	}

	@Test
	public void twentyKeysStartBonusTimeWhereThreePerfectHitsAttack() throws Exception
	{
		GameScreen game = startedGame();
		set(game, "bonusCounter", Integer.valueOf(19));
		// With bonusCounter at 19, one more key makes twenty, and updatePlaying then starts bonus
		// time.
		call(game, "handleKey", Integer.valueOf(116));
		call(game, "updatePlaying");
		assertEquals(true, get(game, "bonusTime"));
		// In bonus time, two 135 hits leave state 0 and the third switches to state 2.
		call(game, "handleKey", Integer.valueOf(135));
		call(game, "handleKey", Integer.valueOf(135));
		assertEquals(0, game.state);
		call(game, "handleKey", Integer.valueOf(135));
		assertEquals(2, game.state);
		int before = score(game);
		// Running state 2 to its end reaches state 6 and adds 100 points.
		while (game.state == 2)
			game.update();
		assertEquals(6, game.state);
		assertEquals(before + 100, score(game));

		set(game, "bonusCounter", Integer.valueOf(10));
		set(game, "bonusTime", Boolean.TRUE);
		// With bonusCounter at 10, updatePlaying ends bonus time.
		call(game, "updatePlaying");
		assertEquals(false, get(game, "bonusTime"));
	}

	@Test
	public void aPerfectHitCatchesTheWaitingObstacleThatThreeMoreKeysSendAway() throws Exception
	{
		GameScreen game = startedGame();
		Ball ball = (Ball) get(game, "player");
		set(game, "obstacleType", Integer.valueOf(1));
		// A 140 hit turns a waiting obstacle of type 1 into type 7.
		call(game, "handleKey", Integer.valueOf(140));
		assertEquals(7, get(game, "obstacleType"));

		set(game, "obstacleType", Integer.valueOf(1));
		// A 135 hit catches the obstacle instead: it flashes, shows a message, counts one hit and
		// lowers targetY from 92 to 82.
		ball.targetY = 92;
		call(game, "handleKey", Integer.valueOf(135));
		assertEquals(true, get(game, "flashing"));
		assertEquals(true, get(game, "messageVisible"));
		assertEquals(1, get(game, "obstacleHits"));
		assertEquals(82, ball.targetY);
		// Two more keys keep the type at 1, and the third sends it away as type 7 with
		// obstacleHits reset to -1.
		call(game, "handleKey", Integer.valueOf(140));
		call(game, "handleKey", Integer.valueOf(140));
		assertEquals(1, get(game, "obstacleType"));
		call(game, "handleKey", Integer.valueOf(140));
		assertEquals(7, get(game, "obstacleType"));
		assertEquals(-1, get(game, "obstacleHits"));
	}

	@Test
	public void aPendingLiftWaitsForAFreeDescentThenRaisesTheStage() throws Exception
	{
		GameScreen game = startedGame();
		Ball ball = (Ball) get(game, "player");
		set(game, "stageChangePending", Boolean.TRUE);
		// With a stage change pending and the ball descending at 120, bonus time keeps state 0.
		ball.posY = 120;
		ball.descending = true;
		set(game, "bonusTime", Boolean.TRUE);
		game.update();
		assertEquals(0, game.state);

		set(game, "bonusTime", Boolean.FALSE);
		ball.posY = 120;
		ball.descending = true;
		// Without bonus time, the same update starts the lift in state 3. The loop runs the lift
		// out, capped at 2000 ticks, and ends with stage 1, multiplier 2 and scrollY 0.
		game.update();
		assertEquals(3, game.state);
		int ticks = 0;
		while (game.state == 3 && ticks++ < 2000)
			game.update();
		assertEquals(6, game.state);
		assertEquals(1, get(game, "stage"));
		assertEquals(2, get(game, "multiplier"));
		assertEquals(0, GameScreen.scrollY);
	}
}
