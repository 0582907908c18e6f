package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SoundTest extends MidletTest
{
	private static boolean storedSound() throws Exception
	{
		RecordStore db = RecordStore.openRecordStore("JUGGLING_DB", false);
		try
		{
			return db.getRecord(1)[0] != 0;
		}
		finally
		{
			db.closeRecordStore();
		}
	}

	private static String soundLabel()
	{
		return ((String[]) get(get(canvas, "overlay"), "labels"))[2];
	}

	@Test
	public void soundAtTheStartInTheMainMenuAndInThePauseMenuIsKeptInRms() throws Exception
	{
		choose(0);
		assertEquals(true, GameResources.isSoundOn());
		assertEquals(true, storedSound());

		toMainMenu();
		assertEquals("SOUND: ON", soundLabel());
		choose(3);
		assertEquals(false, storedSound());
		assertEquals("SOUND: OFF", soundLabel());
		assertScreen(0, 3, 1);

		newGame();
		press(SOFT2);
		assertEquals(4, overlay());
		choose(1);
		assertEquals(true, storedSound());
		assertEquals("SOUND: ON", soundLabel());
		assertEquals(4, overlay());
	}
}
