/*
 * Runs the ranking screens against a RankingServer started on a free local port for the whole
 * class, typing names and codes with multitap key presses. Registration, login with the player's
 * own row flagged, a wrong code, a taken name, a blank code, an unreachable server and sending a
 * game's score are each driven through the menus. Screen ids, MenuScreen's level and the message
 * text are then checked. serverUrl is static, so each test sets it before sending.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ranking.RankingServer;

public class RankingTest extends MidletTest
{
	private static HttpServer server;
	private static String url;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Port 0 lets the system pick a free port; url points at that server's /ranking path.
		server = RankingServer.start(0);
		url = "http://localhost:" + server.getAddress().getPort() + "/ranking";
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop(0);
	}

	/**
	 * The characters each number key cycles through, in order; keys 0 and 1 hold only their digit.
	 */
	private static final String[] KEYS = {"0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};

	/** Types a name with multitap (consecutive letters from different keys), or a code's digits. */
	static void type(String text)
	{
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			for (int key = 0; key < KEYS.length; key++)
			{
				// A letter needs its index plus one presses of the key that holds it, e.g. C is
				// index 2 on key 2, so three presses; a digit needs one press of its own key.
				int index = Character.isDigit(c) ? (key == c - '0' ? 0 : -1) : KEYS[key].indexOf(c);
				for (int p = 0; p <= index; p++)
					press(Canvas.KEY_NUM0 + key);
			}
		}
	}

	/** Ranking → entry screen → new player: name, code, send; waits for the answer. */
	private static void register(String name, String code) throws Exception
	{
		// Clears the stored name and tag so each registration starts from empty fields.
		GameResources.setPlayerName("");
		GameResources.setPlayerTag("");
		toMainMenu();
		choose(2);
		assertScreen(0, 8, -1);
		press(SOFT1);
		assertScreen(0, 10, -1);
		// Four DOWN presses reach the new-player choice, and SOFT1 opens name entry on screen 11.
		for (int i = 0; i < 4; i++)
			press(DOWN);
		press(SOFT1);
		assertEquals(11, screen());
		type(name);
		press(DOWN);
		type(code);
		press(SOFT1);
		assertEquals(12, screen());
		// Screen 12 shows while the request runs, and the wait ends when the answer switches away
		// from it.
		stepUntil(() -> screen() != 12);
	}

	/** On the entry screen with the stored name filled in: the code, then send. */
	private static void logIn(String code) throws Exception
	{
		assertEquals(10, screen());
		type(code);
		press(SOFT1);
		stepUntil(() -> screen() != 12);
	}

	private static String[] rankedNames()
	{
		// Row 0 of scoreRows holds the ranked names.
		return ((String[][]) get(MenuScreen.class, "scoreRows"))[0];
	}

	@Test
	public void aNewPlayerIsRegisteredAndTheRankingShowsThem() throws Exception
	{
		ServerConnection.serverUrl = url;
		register("ADAM", "123");
		assertScreen(0, 13, -1);
		assertEquals("ADAM", GameResources.getPlayerName());
		press(SOFT1);
		assertScreen(0, 15, -1);
		assertTrue(Arrays.asList(rankedNames()).contains("ADAM"));
	}

	@Test
	public void aRegisteredPlayerLogsInAndSeesTheRankingWithTheirOwnRow() throws Exception
	{
		ServerConnection.serverUrl = url;
		register("BEN", "42");
		toMainMenu();
		choose(2);
		// After registering, the ranking entry screen comes back with the stored name filled in,
		// so logIn types only the code.
		assertEquals("BEN", MenuScreen.getName());
		logIn("42");
		assertScreen(0, 15, -1);
		String[] names = rankedNames();
		byte[] flags = (byte[]) get(MenuScreen.class, "rankFlags");
		int own = Arrays.asList(names).indexOf("BEN");
		// The player's own row is marked with flag 1.
		assertEquals(1, flags[own]);
	}

	@Test
	public void aWrongCodeOrATakenNameShowsTheMessageScreen() throws Exception
	{
		ServerConnection.serverUrl = url;
		register("CID", "7");
		toMainMenu();
		choose(2);
		logIn("8");
		assertScreen(0, 14, -1);
		// A wrong code gives level -5 with string 58.
		assertEquals(-5, level());
		assertEquals(GameResources.strings[58], message());

		// Registering a name already taken gives level -6 and shows the server's own text; SOFT2
		// then goes back to name entry.
		register("CID", "9");
		assertScreen(0, 14, -1);
		assertEquals(-6, level());
		assertEquals("SERVER SAYS:THE NAME CID IS TAKEN.", message());
		press(SOFT2);
		assertEquals(11, screen());
	}

	@Test
	public void aBlankFieldIsNotSentAndShowsTheCheckYourEntryMessage() throws Exception
	{
		ServerConnection.serverUrl = url;
		GameResources.setPlayerName("DORA");
		GameResources.setPlayerTag("DORA");
		toMainMenu();
		choose(2);
		// With a name and tag stored but no code typed, SOFT1 sends nothing and shows level -7
		// with string 58.
		press(SOFT1);
		assertScreen(0, 14, -1);
		assertEquals(-7, level());
		assertEquals(GameResources.strings[58], message());
	}

	@Test
	public void anUnreachableServerShowsTheGenericMessage() throws Exception
	{
		// Binding and then closing a socket leaves a port with nothing listening.
		ServerSocket closed = new ServerSocket(0);
		ServerConnection.serverUrl = "http://localhost:" + closed.getLocalPort() + "/ranking";
		closed.close();
		register("EVA", "1");
		assertScreen(0, 14, -1);
		assertEquals(GameResources.strings[50], message());
	}

	@Test
	public void theScoreIsSentAfterAGameAndTheRankingListsIt() throws Exception
	{
		ServerConnection.serverUrl = url;
		register("FAY", "55");
		newGame();
		hit(135);
		// After a 9-point game, item 0 of the game-over menu sends the score. Logging in ends on
		// screen 17, with sequence 9 and the server's answer holding "9".
		loseAndWaitForGameOverMenu();
		choose(0);
		logIn("55");
		assertScreen(0, 17, -1);
		assertEquals(9, ServerConnection.sequence);
		assertTrue(ServerConnection.getInstance().responseItems.contains("9"));
		press(SOFT1);
		assertScreen(0, 3, 1);
	}
}
