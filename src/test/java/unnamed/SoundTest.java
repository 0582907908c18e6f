/*
 * Checks SoundPlayer's player switching and where the sound setting is kept. It reads
 * SoundPlayer's static player by reflection, the javax.microedition.media Player state and the
 * first byte of record 1 in the JUGGLING_DB record store.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.ixrodex.j2me.MIDletController;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SoundTest extends MidletTest
{
	private static boolean storedSound() throws Exception
	{
		RecordStore db = RecordStore.openRecordStore("JUGGLING_DB", false);
		try
		{
			// The first byte of record 1 holds the sound setting, and any nonzero value means on.
			return db.getRecord(1)[0] != 0;
		}
		finally
		{
			db.closeRecordStore();
		}
	}

	private static String soundLabel()
	{
		// Label 2 of the overlay is the sound item.
		return ((String[]) get(get(canvas, "overlay"), "labels"))[2];
	}

	/** Asks for a sound and waits for the player thread to set up a player other than the current one. */
	private static Object play(int index) throws Exception
	{
		Object before = get(SoundPlayer.class, "player");
		MIDletController.getSoundPlayer().play(index);
		// Polls for up to two seconds for a new player, then waits 100 ms more so it can start.
		for (int i = 0; i < 200 && get(SoundPlayer.class, "player") == before; i++)
			Thread.sleep(10);
		Thread.sleep(100);
		return get(SoundPlayer.class, "player");
	}

	private static int state(Object player)
	{
		return ((Player) get(player, "player")).getState();
	}

	@Test
	public void anotherSoundClosesThePlayerItReplacesAndAStoppedSoundPlaysOnANewOne() throws Exception
	{
		// Sound is switched on and any playing sound stopped, so play sets up a new player.
		GameResources.setSoundOn(true);
		MIDletController.getSoundPlayer().stop();
		Object first = play(1);
		Object second = play(2);
		assertNotSame(first, second);
		assertEquals(Player.CLOSED, state(first));
		assertEquals(Player.STARTED, state(second));

		// stop closes the player, so the next play must build a new one.
		MIDletController.getSoundPlayer().stop();
		assertEquals(Player.CLOSED, state(second));
		Object third = play(2);
		assertNotSame(second, third);
		assertEquals(Player.STARTED, state(third));
	}

	@Test
	public void soundAtTheStartInTheMainMenuAndInThePauseMenuIsKeptInRms() throws Exception
	{
		// Item 0 of the overlay showing at this point turns sound on and stores it.
		choose(0);
		assertEquals(true, GameResources.isSoundOn());
		assertEquals(true, storedSound());

		toMainMenu();
		assertEquals("SOUND: ON", soundLabel());
		// Item 3 of the main menu switches sound off and stays on the main menu.
		choose(3);
		assertEquals(false, storedSound());
		assertEquals("SOUND: OFF", soundLabel());
		assertScreen(0, 3, 1);

		newGame();
		press(SOFT2);
		assertEquals(4, overlay());
		// In the pause menu, item 1 switches sound back on without leaving the menu.
		choose(1);
		assertEquals(true, storedSound());
		assertEquals("SOUND: ON", soundLabel());
		assertEquals(4, overlay());
	}
}
