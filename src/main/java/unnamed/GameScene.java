package unnamed;

import com.ixrodex.j2me.MIDletController;

import javax.microedition.lcdui.Graphics;

/**
 * Scene that owns the game screen and forwards scene events and frame calls to it.
 */
public final class GameScene extends BaseScreen
{
	/** Game screen (if already created) */
	private GameScreen screen;


	/**
	 * Initializes the game screen, if neded, or sends and event to it
	 * @param action event to sent to the game screen
	 * @param data information about the event
	 */
	public final void onEvent(int action, int data)
	{
		// Set before dispatch so update and drawScreen skip the screen while the event is handled;
		// cleared at the end unless locked.
		active = true;
		screenId = action;

		load(1);
		unload(0);
		switch (screenId)
		{
			case 0: // recreate or start the game screen, then play effect 6
				if (data == 1)
				{
					// Data 1 builds a fresh screen, data 2 starts a game on the existing one, and
					// other values leave it as is.
					recreateScreen();
				}
				else if (data == 2)
				{
					// Dereferences the screen without a null check, so a screen must already
					// exist.
					screen.restorePreviousState();
				}
				MIDletController.getInstance().mainCanvas.playEffect(6);
			break;
			case 1:
			  MIDletController.getInstance().mainCanvas.playEffect(3);
			break;
			case 2:
				if (screen != null)
				{
					screen.openMenu();
				}
			break;
			case 3:
				MIDletController.getSoundPlayer().play(3);
				MIDletController.getInstance().mainCanvas.playEffect(9);
				// Needs an existing screen, unlike event 2 which tolerates none.
				screen.setState(4);
			break;
			case 5:
				MIDletController.getInstance().mainCanvas.playEffect(5);
			break;
		}
		// While locked, active stays true until run finishes, which keeps update and drawScreen
		// idle.
		if (!locked)
		{
			active = false;
		}
	} // end method onEvent

	
	/**
	 * Run and flush the game screen's tasks
	 */
	public final void run()
	{
		// Needs a screen; active is cleared only after the task completes.
		screen.start();
		active = false;
	}

	
	/**
	 * Clear any data from the game screen,
	 * and reset the game's next arguments
	 * @param scene ID of the scene to switch to
	 */
	public final void clearScreen(int scene)
	{
		if (screen != null)
		{
			screen.release();
			screen = null;
		}

		// Unloads font 1 and then font 0, so neither stays loaded once the game scene is left.
		unload(1);
		unload(0);
	}
	

	/**
	 * Updates the game screen
	 */
	public final void update()
	{
		if (active)
		{
			return;
		}
		// Needs a screen here, while drawScreen tolerates null.
		screen.update();
	}

	
	/**
	 * Draw the game screen
	 * @param g Graphics object to use for draw operations
	 */
	public final void drawScreen(Graphics g)
	{
		if (active)
		{
			return;
		}
		
		if (screen != null)
		{
			screen.render(g);
		}
	}


	/**
	 * Create the game screen
	 */
	private void createScreen()
	{
		screen = new GameScreen();
		// The scene thread starts after the field is assigned, so run sees the new screen.
		start();
	}

	
	/**
	 * Recreate the game screen
	 */
	private void recreateScreen()
	{
		if (screen != null)
		{
			// The old screen is disposed before the new one is built, so both never live at once.
			screen.release();
			screen = null;
		}
		createScreen();
	}
	

	/**
	 * Pauses the game screen while a game is in progress
	 */
	public final void refresh()
	{
		// Pauses only after a type 0 event, and only when the screen state is not -1.
		if (screen != null && screenId == 0 && screen.state != -1)
		{
			screen.pauseGame();
		}
	} 


} // end of class GameScene
