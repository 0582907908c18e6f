package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ixrodex.j2me.MIDletController;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless host, with the Siemens-key device and the
 * project's JAD, stops its frame loop and steps the program's own MainCanvas by hand.
 */
public abstract class MidletTest
{
	/**
	 * Key codes of the Siemens device loaded in startMidlet; the soft and arrow keys are negative.
	 */
	static final int SOFT1 = -1, SOFT2 = -4, SELECT = -26, UP = -59, DOWN = -60, LEFT = -61;

	static MainCanvas canvas;
	private static final ByteArrayOutputStream errors = new ByteArrayOutputStream();

	@BeforeClass
	public static void startMidlet() throws Exception
	{
		// All test classes share one MIDlet, started once per JVM; later classes reuse its canvas.
		if (canvas != null)
			return;
		final PrintStream err = System.err;
		// Copies stderr into errors as well as to the console, so noExceptions can fail the test
		// on any logged exception.
		System.setErr(new PrintStream(new OutputStream() {
			public void write(int b)
			{
				errors.write(b);
				err.write(b);
			}
		}, true));
		Headless.main(new String[] {"--usesystemclassloader", "--device", "siemens/device.xml",
			"com.ixrodex.j2me.MIDletController", "--propertiesjad", "target/juggling.jad"});
		canvas = MIDletController.getInstance().mainCanvas;
		// The host shows the canvas on its own thread; the frame loop stops once that is done.
		while (get(canvas, "currentScene") == null)
			Thread.sleep(10);
		Thread.sleep(300);
		// Stopping the frame loop lets the tests drive frames themselves with step.
		MIDletController.getInstance().pauseApp();
		Thread.sleep(300);
	}

	/** No exception may show but the missing audio line of this machine. */
	@After
	public void noExceptions()
	{
		String[] lines = errors.toString().split("\n");
		// Cleared each time, so a test fails only on what it logged itself.
		errors.reset();
		for (int i = 0; i < lines.length; i++)
			if (lines[i].indexOf("Exception") >= 0 && lines[i].indexOf("MidiUnavailable") < 0 && lines[i].indexOf("No line matching") < 0)
				fail(lines[i]);
	}

	static void step()
	{
		// One frame: update first, then render.
		canvas.update();
		canvas.render();
	}

	/** One frame reads the key, the next one carries out the scene switch it may request. */
	static void press(int keyCode)
	{
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
		step();
		step();
	}

	interface Condition
	{
		boolean holds() throws Exception;
	}

	static void stepUntil(Condition condition) throws Exception
	{
		// Gives up after 20 seconds; the short sleep lets other threads run between frames.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
				fail("timed out");
			step();
			Thread.sleep(2);
		}
	}

	/** The screen id of the active scene: MenuScreen's screen, or GameScene's last event. */
	static int screen()
	{
		return ((BaseScreen) get(canvas, "currentScene")).screenId;
	}

	static int scene()
	{
		return ((Integer) get(canvas, "activeScene")).intValue();
	}

	/** The overlay's state, or -1 when no overlay shows. */
	static int overlay()
	{
		// overlay is read only while effectActive is set.
		return ((Boolean) get(canvas, "effectActive")).booleanValue() ? ((Integer) get(get(canvas, "overlay"), "state")).intValue() : -1;
	}

	static void toMainMenu() throws Exception
	{
		canvas.switchScene(0, 3, -1);
		stepUntil(() -> scene() == 0 && screen() == 3 && overlay() == 1);
	}

	/** Moves the overlay's cursor to item index and chooses it with the select key. */
	static void choose(int index)
	{
		Object menu = get(canvas, "overlay");
		// selections holds the overlay's cursor for each of its states.
		int[] selections = (int[]) get(menu, "selections");
		int state = ((Integer) get(menu, "state")).intValue();
		while (selections[state] != index)
			press(DOWN);
		press(SELECT);
	}

	/** Starts a new game from the main menu and waits out its loading screen. */
	static GameScreen newGame() throws Exception
	{
		toMainMenu();
		choose(0);
		stepUntil(() -> overlay() == 6 && !((Boolean) get(canvas, "inTransition")).booleanValue());
		return game();
	}

	/** Waits for the falling ball to reach the hit zone that gives this target, then hits it. */
	static void hit(int target) throws Exception
	{
		final Ball ball = (Ball) get(game(), "player");
		// Only on the way up, with the same computeTargetY the hit is judged by.
		stepUntil(() -> !ball.descending && ball.computeTargetY() == target);
		press(SELECT);
	}

	/** Lets the ball drop until the gauge is empty, then waits for the game-over menu. */
	static void loseAndWaitForGameOverMenu() throws Exception
	{
		stepUntil(() -> overlay() == 5);
	}

	/** MenuScreen's return screen or result code. */
	static int level()
	{
		return ((Integer) get(MenuScreen.class, "level")).intValue();
	}

	/** Wrapped lines, or arrays of them, joined. */
	static String text(Object lines)
	{
		StringBuffer all = new StringBuffer();
		Object[] array = (Object[]) lines;
		for (int i = 0; i < array.length; i++)
			all.append(array[i] instanceof String[] ? text(array[i]) : array[i]);
		return all.toString();
	}

	/** The wrapped lines of the current menu screen, joined. */
	static String message()
	{
		return text(get(get(canvas, "currentScene"), "lines")).trim();
	}

	static int score(GameScreen game)
	{
		return ((Integer) get(game, "score")).intValue();
	}

	static GameScreen game()
	{
		// The game is the screen field of scene 1.
		return (GameScreen) get(((Object[]) get(canvas, "scenes"))[1], "screen");
	}

	static Object get(Object target, String name)
	{
		try
		{
			return field(target, name).get(target);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	static void set(Object target, String name, Object value) throws Exception
	{
		field(target, name).set(target, value);
	}

	private static Field field(Object target, String name) throws NoSuchFieldException
	{
		// Takes an object or a class, for static fields, and walks up the superclasses; the last
		// NoSuchFieldException is rethrown.
		for (Class c = target instanceof Class ? (Class) target : target.getClass(); ; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			}
			catch (NoSuchFieldException e)
			{
				if (c.getSuperclass() == null)
					throw e;
			}
		}
	}

	static Object call(Object target, String name, Object... args) throws Exception
	{
		Class c = target instanceof Class ? (Class) target : target.getClass();
		// Searches only the class's own declared methods by name and argument count, invoking the
		// first match, with no receiver when given a class.
		for (Method m : c.getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
			{
				m.setAccessible(true);
				return m.invoke(target instanceof Class ? null : target, args);
			}
		throw new NoSuchMethodException(name);
	}

	static void assertScreen(int scene, int screen, int overlay)
	{
		assertEquals("scene", scene, scene());
		assertEquals("screen", screen, screen());
		assertEquals("overlay", overlay, overlay());
	}
}
