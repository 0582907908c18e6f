/*
 * Drives the MIDlet's canvas with MidletTest's frame-stepping helpers to check scene queuing, the
 * key bits kept for one frame, held key bits, and the name and code entry screen. Each test sets a
 * scene with switchScene or requestScene and steps frames by hand. It then reads results through
 * getKeyState, MenuScreen's getters and fields read by reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CanvasTest extends MidletTest
{
	@Test
	public void startQueuedReturnsToThePreviousScreenButNeverToOneWithArgumentTwelve() throws Exception
	{
		toMainMenu();
		// After requestScene to screen 6 from the main menu, startQueued must bring back screen 3
		// with overlay 1.
		canvas.requestScene(0, 6, -1, true, false);
		step();
		assertEquals(6, screen());
		canvas.startQueued();
		step();
		assertScreen(0, 3, 1);

		// Passing through screen 12 before 14 shows that startQueued skips 12 and still lands on
		// the main menu.
		canvas.switchScene(0, 12, -1);
		step();
		canvas.switchScene(0, 14, -1);
		step();
		canvas.startQueued();
		step();
		assertScreen(0, 3, 1);
	}

	@Test
	public void eachKeySetsItsBitsForOneFrame()
	{
		canvas.switchScene(0, 12, -1);
		step();
		// Pairs of key code and the exact getKeyState(false) value for the frame it was pressed
		// in; some keys set two bits, e.g. UP gives 0x2 | 1 << 26.
		int[][] keys = {{SOFT1, 0x4000}, {SOFT2, 0x1000}, {-23, 1 << 13}, {SELECT, 0x100 | 1 << 30}, {UP, 0x2 | 1 << 26},
			{DOWN, 0x40 | 1 << 29}, {LEFT, 0x4 | 1 << 27}, {Canvas.KEY_STAR, 1 << 10}, {Canvas.KEY_POUND, 1 << 3}, {Canvas.KEY_NUM7, 1 << 22}};
		for (int i = 0; i < keys.length; i++)
		{
			canvas.keyPressed(keys[i][0]);
			canvas.keyReleased(keys[i][0]);
			assertEquals(keys[i][1], canvas.getKeyState(false));
			step();
			assertEquals(0, canvas.getKeyState(false));
		}
		// The mask checks only bit 20 and ignores any other bits set with it.
		canvas.keyPressed(Canvas.KEY_NUM5);
		assertEquals(1 << 20, canvas.getKeyState(false) & 1 << 20);
		step();
	}

	@Test
	public void releasingOneKeyClearsOnlyItsOwnHeldBits() throws Exception
	{
		set(canvas, "heldKeys", Integer.valueOf(0));
		// heldKeys is zeroed first so bits left by earlier tests don't count; pressing UP and 7,
		// then releasing 7, must leave UP's bits alone.
		canvas.keyPressed(UP);
		canvas.keyPressed(Canvas.KEY_NUM7);
		canvas.keyReleased(Canvas.KEY_NUM7);
		step();
		assertEquals(0x2 | 1 << 26, canvas.getKeyState(true));
		canvas.keyReleased(UP);
		step();
		assertEquals(0, canvas.getKeyState(true));
	}

	/**
	 * Codes 0 to 9 become KEY_NUM0 to KEY_NUM9, and other values such as LEFT are pressed as they
	 * are; each press steps two frames.
	 */
	private static void keys(int... codes)
	{
		for (int i = 0; i < codes.length; i++)
			press(codes[i] >= 0 && codes[i] < 10 ? Canvas.KEY_NUM0 + codes[i] : codes[i]);
	}

	@Test
	public void nameEntryCyclesLettersCommitsOnAnotherKeyOrTimeoutErasesAndKeepsItsLimits() throws Exception
	{
		canvas.switchScene(0, 11, 15);
		step();
		// Three presses of key 2 cycle A, B, C; a fourth gives the digit 2 and a fifth wraps back
		// to A.
		keys(2, 2, 2);
		assertEquals("C", MenuScreen.getName());
		keys(2);
		assertEquals("2", MenuScreen.getName());
		keys(2);
		assertEquals("A", MenuScreen.getName());
		keys(3);
		assertEquals("AD", MenuScreen.getName());
		// Waiting over a second commits the pending D, so the next 3 starts a new letter instead
		// of turning D into E.
		Thread.sleep(1100);
		step();
		keys(3);
		assertEquals("ADD", MenuScreen.getName());
		keys(LEFT);
		assertEquals("AD", MenuScreen.getName());
		keys(LEFT, LEFT, LEFT);
		assertEquals("", MenuScreen.getName());
		// Eight alternating keys give seven characters: the name stops at seven, and the last
		// key's letter takes the seventh place.
		keys(2, 3, 2, 3, 2, 3, 2, 3);
		assertEquals("ADADADD", MenuScreen.getName());

		// DOWN moves to the code field, where digits go in directly; seven digits give 123457, so
		// the code holds six and the seventh replaces the last.
		keys(DOWN, 1, 2, 3, 4, 5, 6, 7);
		assertEquals("123457", MenuScreen.getCode());
		keys(LEFT);
		assertEquals("12345", MenuScreen.getCode());
		keys(DOWN);
		// DOWN from the code field ends entry and sets entryMode back to 0.
		assertEquals(0, get(get(canvas, "currentScene"), "entryMode"));
	}
}
