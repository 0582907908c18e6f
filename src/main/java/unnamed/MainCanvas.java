package unnamed;

import com.ixrodex.j2me.MIDletController;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * MainCanvas - class that encapsulates booting the scenes
 */
public final class MainCanvas extends GameCanvas
{
	/**
	 * Key bitmasks: pressed covers one update, held persists until release, and released is
	 * applied after each update.
	 */
	private int pressedKeys, nextPressedKeys, heldKeys, releasedKeys;
	private BaseScreen currentScene;
	private int[][] eventQueue;
	
	private boolean requestHandled, inTransition, notifyOnSwitch;
	/**
	 * Scene IDs index scenes: 0 is the menu and 1 is the game; -1 means none is active yet.
	 */
	private int queueIndex, activeScene, requestedScene;
	private int lastArg1, requestArg1, lastArg2, requestArg2;
	private boolean switchPending, updating;
	
	private BaseScreen[] scenes;
	private Overlay overlay;
	
	/** If an effect is in progress, that is, an overlay is being drawn. */
	private boolean effectActive;
	
	/** The graphics object of the canvas, obtained once in the constructor. */
	private Graphics graphics;


	/** Constructor. */
	public MainCanvas()
	{
		super(false);
		setFullScreenMode(true);
		
		// Records and the default language load before any scene exists; a language failure quits
		// and leaves the canvas without scenes.
		GameResources.loadRecords();

		try
		{
			GameResources.loadDefaultLanguage();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			MIDletController.getInstance().quit();
			return;
		}

		overlay = new Overlay();
	
		initScenes();
		switchPending = false;
        activeScene = -1;
        stopEffect();

        graphics = getGraphics();
	}
	
	/** Initializes the scenes (menu and game). */
	private void initScenes()
	{
		// Two slots holding scene, arg1 and arg2; a scene of -1 marks an empty slot.
		eventQueue = new int[2][3];
		// At -1 the first enqueue moves to slot 0.
		queueIndex = -1;
		for (int i = 0; i < 2; i++)
		{
			eventQueue[i][0] = -1; // i.e. no valid scene to the queue
		}
		
		scenes = new BaseScreen[2];
		scenes[1] = new GameScene();
		scenes[0] = new MenuScreen();
	}
	
	
	/** Logic routine. */
	public final void update()
	{
		nextPressedKeys = 0;
		// Presses arriving during the update are routed to nextPressedKeys, so they are not
		// cleared before the next frame.
		updating = true;
		
		if (switchPending)
		{
			// stop any effect if we're switching scenes
			stopEffect();
			
			// Clearing and garbage collection run only on a real change of scene, not when the
			// same scene is re-requested.
			if (currentScene != null && activeScene != requestedScene)
			{
				if (notifyOnSwitch)
				{
					currentScene.clearScreen(requestedScene);
				}
				
				GameResources.collectGarbage();
			}

			if (!requestHandled)
			{
				// Records the outgoing scene and its arguments so startQueued can return to it;
				// startQueued sets requestHandled to skip this.
				enqueue(activeScene, lastArg1, lastArg2);
			}
			
			lastArg1 = requestArg1;
			lastArg2 = requestArg2;
			
			activeScene = requestedScene;
			currentScene = scenes[activeScene];
			// The new scene receives the requested arguments as its event and data.
			currentScene.onEvent(lastArg1, lastArg2);
			
			switchPending = false;
		}
		else if (!inTransition)
		{
			currentScene.update();
			
			// if an effect is in progress, update its frame
			if (effectActive)
            {
                overlay.handleInput();
            }
		}
		
		if (!switchPending)
		{
			if (inTransition)
			{
				// Steps the transition frame through 0 to 3.
				currentScene.frame = ++currentScene.frame % 4;
			}
			
			if (currentScene.thread != null)
			{
				if (currentScene.thread.isAlive())
				{
					try
					{
						// Blocks the update loop about 76 ms per frame while the scene thread
						// runs; the transition ends only after the thread finishes.
						Thread.sleep(76); // wait while the scene's thread is still running
					}
					catch (InterruptedException e) {}
				}
				else
				{
					currentScene.thread = null;
					currentScene.locked = false;
					inTransition = false;
				}
			}
			else
			{
				inTransition = false;
			}
		}
		
		// Presses from this update become visible on the next frame. Holding keyPressed's lock keeps
		// a press from landing in pressedKeys between these lines and being overwritten.
		synchronized (this)
		{
			updating = false;
			pressedKeys = nextPressedKeys;
			nextPressedKeys = 0;
		}
		applyReleases();
	} // end method update

	
	/** Drawing routine. */
	public final void render()
	{
		try
		{
			// Clip of 132 by 176 pixels, applied before every draw.
			graphics.setClip(0, 0, 132, 176);
			if (currentScene != null)
			{
				if (inTransition)
				{
					currentScene.drawLoading(graphics);
				}
				else
				{
					currentScene.drawScreen(graphics);
				}
			}
			
			if(effectActive && !inTransition)
            {
                overlay.paint(graphics);
            }
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	
	/**
	 * Switch directly to a scene
	 * @param scene ID of the scene to switch to
	 * @param arg1 argument for the scene
	 * @param arg2 2nd argument for the scene
	 */
	public final void switchScene(int scene, int arg1, int arg2)
	{
		requestScene(scene, arg1, arg2, false, false);
	}

	
	/**
	 * Request to switch scenes
	 * @param scene ID of the scene to switch to
	 * @param arg1 first argument for the scene
	 * @param arg2 second argument for the scene
	 * @param deferred true: let the current scene clear its data before switching
	 * @param immediate true: draw the scene's transition while its thread runs
	 */
	public final void requestScene(int scene, int arg1, int arg2, boolean deferred, boolean immediate)
	{
		// Only scene IDs 0 and 1 are accepted; other values are ignored silently.
		if (scene < 0 || scene >= 2)
		{
			return;
		}
	    
		requestedScene = scene;
		requestArg1 = arg1;
		requestArg2 = arg2;
		switchPending = true;
		requestHandled = false;
		// With immediate set, update skips the scene and overlay, and render draws the transition
		// until the scene thread ends.
		inTransition = immediate;
		notifyOnSwitch = deferred;
	}

	
	/**
	 * Handle any switches in the queue that were not handled
	 */
	public final void startQueued()
	{
		int[] args;
		// Pops the most recent entry; a -1 scene means the slot was empty and nothing is switched.
		if ((args = dequeue())[0] != -1)
		{
			switchScene(args[0], args[1], args[2]);
		}
		// Set after switchScene, which cleared it, so the pending switch does not queue the
		// current scene again.
		requestHandled = true;
	}
	

	/**
	 * Handle a key press
	 * @param keyCode the key's MIDP/CLDC KEY_* code
	 */
	public final synchronized void keyPressed(int keyCode)
	{
		int state = 0;
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
		{
			// Digit keys take bits 15 to 24 (KEY_NUM0 + 15 onward).
			state = 1 << (keyCode - KEY_NUM0 + 15);
			heldKeys |= state;
			// Keys 2, 4, 6 and 8, plus 5, also set their game action bit.
			if (keyCode % 2 == 0 && keyCode > KEY_NUM0 || keyCode == KEY_NUM5)
			{
				int action = 1 << getGameAction(keyCode);
				state |= action;
				heldKeys |= action;
			}
		}
		else if (keyCode == KEY_STAR || keyCode == KEY_POUND)
		{
			// Star (42) maps to bit 10 and pound (35) to bit 3.
			state = 1 << (keyCode - 0x20);
            heldKeys |= state;
		}
        // special device key codes
        else if (keyCode == -23)
        {
            state = 1 << 13;
            heldKeys |= state;
        }
        else if (keyCode == -1)
        {
            state = 1 << 14;
            heldKeys |= state;
        }
        else if (keyCode == -4)
        {
            state = 1 << 12;
            heldKeys |= state;
        }
		else
		{
			int gameAction = getGameAction(keyCode);
			state = 1 << gameAction;
			heldKeys |= 1 << gameAction;
			if (gameAction >= 1 && gameAction <= 8)
            {
                // Game actions 1 to 8 also set a bit from 26 upward; 1 << 26 + n parses as 1 <<
                // (26 + n), so action 2 gives bit 27.
                state |= 1 << 26 + (gameAction >> 1);
                heldKeys |= 1 << 26 + (gameAction >> 1);
            }
		}

		if (updating)
		{
			nextPressedKeys |= state;
		}
		else
		{
			pressedKeys |= state;
		}
	} // end method keyPressed

	
	/**
	 * Handle a key release
	 * @param keyCode the key's MIDP/CLDC KEY_* code
	 */
	public final void keyReleased(int keyCode)
	{
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
		{
			releasedKeys |= 1 << (keyCode - KEY_NUM0 + 15);
			if (keyCode % 2 == 0 && keyCode > KEY_NUM0 || keyCode == KEY_NUM5)
			{
				releasedKeys |= 1 << getGameAction(keyCode);
			}
		}
		else if (keyCode == KEY_STAR || keyCode == KEY_POUND)
		{
			releasedKeys |= 1 << keyCode - 0x20;
		}
        else if (keyCode == -23)
        {
            releasedKeys |= 1 << 13;
        }
        else if (keyCode == -1)
        {
            releasedKeys |= 1 << 14;
        }
        else if (keyCode == -4)
        {
            releasedKeys |= 1 << 12;
        }
		else
		{
			int gameAction = getGameAction(keyCode);
			releasedKeys |= 1 << gameAction;
			if(gameAction >= 1 && gameAction <= 8)
            {
                releasedKeys |= 1 << 26 + (gameAction >> 1);
            }
		}
	}

	
	/**
	 * Update held keys for released keys
	 */
	private void applyReleases()
	{
		// Holds are cleared only here, after update, so a key pressed and released in one frame
		// still shows as held for that frame.
		heldKeys &= ~releasedKeys;
		releasedKeys = 0;
	}
	

	/** Reset input and key states. */
	public final void resetInput()
	{
		MIDletController.getSoundPlayer().stopAll();
		pressedKeys = 0;
		applyReleases();
	}
	

	/** Refresh the current scene and reset input */
	public final void onBack()
	{
		currentScene.refresh();
		pressedKeys = 0;
		applyReleases();
	}
	

	/**
	 * When the canvas is shown, set the application to the foreground
	 */
	public final void showNotify()
	{
		if (MIDletController.getInstance() != null)
		{
			MIDletController.getInstance().resumeGame();
		}
	}
	

	/**
	 * When the canvas is hidden, put the application to the background
	 */
	public final void hideNotify()
	{
		if (MIDletController.getInstance() != null)
		{
			MIDletController.getInstance().pauseGame();
		}
	}

	
	/**
	 * Store a scene request in the queue (unless its first argument is 12)
	 * @param scene ID of the scene
	 * @param arg1 first argument for the scene
	 * @param arg2 second argument for the scene
	 */
	private void enqueue(int scene, int arg1, int arg2)
	{
		// Requests with arg1 12 are never stored, so they cannot be returned to.
		if (arg1 == 12)
		{
			return;
		}
		// The index advances before writing; with two slots a third store overwrites the oldest.
		queueIndex = wrap(queueIndex);
		eventQueue[queueIndex][0] = scene;
		eventQueue[queueIndex][1] = arg1;
		eventQueue[queueIndex][2] = arg2;
	}

	
	/**
	 * Take the most recent scene request from the queue
	 * @return scene ID and its two arguments; the ID is -1 if the slot was empty
	 */
	private int[] dequeue()
	{
		int[] args = new int[3];
		args[0] = eventQueue[queueIndex][0];
		args[1] = eventQueue[queueIndex][1];
		args[2] = eventQueue[queueIndex][2];
		eventQueue[queueIndex][0] = -1;
		// Steps back to the earlier entry, so repeated calls read newest first.
		queueIndex = back(queueIndex);

		return args;
	}
	
	
	/**
	 * Step a queue index backwards, wrapping around
	 * @param index current index
	 * @return previous index
	 */
	private int back(int index)
	{
		// Moves 1 to 0 and 0 to 1; -1 also goes to 1.
		return index > 0 ? (index - 1) : 1;
	}

	
	/**
	 * Step a queue index forwards, wrapping around
	 * @param index current index
	 * @return next index
	 */
	private int wrap(int index)
	{
		// Moves -1 to 0, 0 to 1 and 1 to 0.
		return index < 1 ? (index + 1) : 0;
	}

	
	/**
	 * Return a pressed or held key state
	 * @param held false: get the currently pressed key, true: get currently held key(s)
	 * @return currently pressed or held keys.
	 */
	public final int getKeyState(boolean held)
	{
		return held ? heldKeys : pressedKeys;
	}
	
	
	/**
	 * Start an overlay effect and clear the pressed keys
	 * @param effect ID of the effect
	 */
	public final void playEffect(int effect)
	{
		// Clearing the pressed keys keeps the press that triggered the effect from acting again.
		pressedKeys = 0;
	    // Effects 3, 4 and 5 use setStateHighlighted with true; all others use plain setState, the
	    // unhighlighted form.
	    if (effect != 4 && effect != 3 && effect != 5)
        {
            overlay.setState(effect);
        }
	    else
	    {
	        overlay.setStateHighlighted(effect, true);
	    }
		effectActive = true;
	}
	
	
	/** Stop the current overlay effect, if it is in progress. */
	public final void stopEffect()
	{
		// Only hides the overlay; its own state is not reset.
		effectActive = false;
	}
	
	
} // end of class MainCanvas
