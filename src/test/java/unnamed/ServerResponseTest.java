/*
 * Feeds hand-built replies to ServerConnection.handleResponse and checks the stored items, the
 * player's name and tag, the screen shown and MenuScreen's level. The first test writes a list
 * reply with DataOutputStream. The second checks that other statuses and empty or cut-off replies
 * give the generic error.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class ServerResponseTest extends MidletTest
{
	private static ServerConnection connection = ServerConnection.getInstance();

	/**
	 * Stores reply as the response body and passes status 200; one frame then lets the screen
	 * switch happen.
	 */
	private static void answer(byte[] reply) throws Exception
	{
		set(connection, "responseData", reply);
		connection.handleResponse(200);
		step();
	}

	@Test
	public void aListIsStoredAndShownAndTheServersTextIsPassedOn() throws Exception
	{
		toMainMenu();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Type 11 reply: the player's name and tag, a row count of 2, then per row a rank int,
		// own-row byte, name and score int.
		out.writeByte(11);
		out.writeUTF("ANA");
		out.writeUTF("AN");
		out.writeByte(2);
		out.writeInt(1);
		out.writeByte(0);
		out.writeUTF("BOB");
		out.writeInt(90);
		out.writeInt(7);
		out.writeByte(1);
		out.writeUTF("ANA");
		out.writeInt(5);
		set(MenuScreen.class, "level", Integer.valueOf(15));
		answer(bytes.toByteArray());
		// Each row adds rank, flag, name and the score as text to responseItems.
		assertEquals(Arrays.asList(new Object[] {Integer.valueOf(1), Byte.valueOf((byte) 0), "BOB", "90",
			Integer.valueOf(7), Byte.valueOf((byte) 1), "ANA", "5"}), connection.responseItems);
		assertEquals("ANA", GameResources.getPlayerName());
		assertEquals("AN", GameResources.getPlayerTag());
		assertScreen(0, 13, -1);
		press(SOFT1);
		assertScreen(0, 15, -1);
		// Row 1 of scoreRows holds the scores padded to seven digits.
		assertArrayEquals(new String[] {"0000090", "0000005"}, ((String[][]) get(MenuScreen.class, "scoreRows"))[1]);

		// A -1 reply with code 0xFA and the UTF text "NO" passes the text on and gives level -6.
		answer(new byte[] {-1, (byte) 0xFA, 0, 2, 'N', 'O'});
		assertEquals(Arrays.asList(new Object[] {"NO"}), connection.responseItems);
		assertScreen(0, 14, -1);
		assertEquals(-6, level());
	}

	@Test
	public void otherStatusesAndEmptyOrGarbledRepliesGiveTheGenericError() throws Exception
	{
		// Each reply paired with its expected level: -1 followed by 5 gives 5, while an empty
		// reply, a cut-off UTF string and type 7 give -1.
		byte[][] replies = {{-1, 5}, {}, {11, 0, 1, 'A'}, {7}};
		int[] levels = {5, -1, -1, -1};
		for (int i = 0; i < replies.length; i++)
		{
			toMainMenu();
			answer(replies[i]);
			assertScreen(0, 14, -1);
			assertEquals(levels[i], level());
			assertEquals(GameResources.strings[50], message());
		}
		toMainMenu();
		// A status other than 200 also gives level -1.
		connection.handleResponse(-3);
		step();
		assertEquals(-1, level());
	}
}
