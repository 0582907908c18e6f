package com.ixrodex.j2me;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.MainCanvas;
import unnamed.ServerConnection;
import unnamed.SoundPlayer;

/**
 * MIDlet entry point that owns the display, the main canvas and a frame loop driven by
 * Display.callSerially rather than a dedicated loop thread.
 */
public class MIDletController extends MIDlet implements Runnable
{
	private static MIDletController instance;
	public static Display display;
	private boolean paused = false;
	
	public MainCanvas mainCanvas;
	private Thread gameThread;
	private boolean gameRunning;
	/** A frame of the loop is queued or running; cleared when a frame ends without queuing the next. */
	private boolean frameQueued;
    
    private static SoundPlayer soundPlayer;
	
	//GET INSTANCE
	public static final MIDletController getInstance()
	{
		return instance;
	}
    
    //START APP
    public final void startApp() throws MIDletStateChangeException
    {
    	// The platform calls startApp again after a pause, so setup runs only once and later calls
    	// just resume the game loop.
    	if (instance == null)
    	{
    		//INITIALIZE DATA
    		instance = this;
    		paused = false;
			display = Display.getDisplay(this);
			
			//GET MIDLET PARAMS
            if (super.getAppProperty("param_1") != null && super.getAppProperty("param_2") != null && super.getAppProperty("param_3") != null)
			{
				ServerConnection.gameId = Integer.parseInt(super.getAppProperty("param_1").trim());
				ServerConnection.playerId = Integer.parseInt(super.getAppProperty("param_2").trim());
				ServerConnection.serverUrl = super.getAppProperty("param_3").trim();
			}
            else
			{
				ServerConnection.gameId = 5;
				ServerConnection.playerId = 1;
				ServerConnection.serverUrl = "http://game-server.example/app/Receiver.do";
			}
    		
			//INITIALIZE GAME LOOP
			instance.mainCanvas = new MainCanvas();
			
			instance.mainCanvas.switchScene(0, 7, -1);
			
			// Creates the shared sound player early so its static state is set before any scene
			// plays a sound.
			MIDletController.getSoundPlayer();
			
			display.setCurrent(instance.mainCanvas);
			instance.startGameThread();
    	}
    	else
    		instance.resumeGame();
    }
    
    //PAUSE APP
    public final void pauseApp()
    {
    	pauseGame();
    }
    
    public final synchronized void pauseGame()
    {
    	if (!paused)
    	{
    		//STORE STATUS INFO
    		paused = true;
    		
			// Clearing input here keeps a key held at pause time from acting as still pressed
			// after resume.
			instance.mainCanvas.resetInput();
			
			//STOP GAME LOOP
			instance.stopGameThread();
    	}
    }
    
	public final synchronized void resumeGame()
    {
    	if (paused)
		{
			paused = false;
			
			instance.mainCanvas.onBack();
			
			//START GAME LOOP, unless the frame queued before the pause has yet to run: it goes on
			if (instance.frameQueued)
				instance.gameRunning = true;
			else
				instance.startGameThread();
		}
    }
    
    //DESTROY APP
    public final void destroyApp(boolean unconditional)
    {
    }
    
    //QUIT APP
    public final void quit()
    {
        notifyDestroyed();
    }
	
	//GAME THREAD
	private void startGameThread()
	{
		instance.gameThread = new Thread(instance);
		instance.gameRunning = true;
		instance.frameQueued = true;
		instance.gameThread.start();
	}
	
	/**
	 * Only clears the running flag; the frame already queued finishes and then stops scheduling
	 * the next one, unless resumeGame has set the flag again by then.
	 */
	private void stopGameThread()
	{
    	instance.gameThread = null;
    	instance.gameRunning = false;
    }
	
	/**
	 * One frame per call: update, render, flush, then wait out the rest of a 76 ms budget before
	 * queuing itself again. A frame taking 50 ms sleeps 26 ms; one taking 90 ms only yields.
	 */
	public final void run()
	{
		
		try
		{
			//SET FRAME START TIME VARIABLE
			long startTime = System.currentTimeMillis();
			long updateTime;
			
			//UPDATE & RENDER LOGIC
			mainCanvas.update();
			mainCanvas.render();
			
			mainCanvas.flushGraphics();
			
			// A frame that runs after pausing does not reschedule itself, so resumeGame must start
			// the loop again.
			if (!paused)
			{
				//FRAME TIME CONTROLING (76 ms per frame)
				if ((updateTime = System.currentTimeMillis() - startTime) < 76L)
					Thread.sleep(76L - updateTime);
				else
					Thread.yield();
			}
			
			// Decided under the lock that pauseGame and resumeGame hold, so a resume either sees
			// this frame queue the next one or starts the loop itself, never both.
			synchronized (this)
			{
				//CALL NEXT FRAME
				if (frameQueued = !paused && instance.gameRunning)
					display.callSerially(this);
			}
		}
		catch(Exception ex)
		{
			frameQueued = false;
			ex.printStackTrace();
		}
	}
    
    
    public static final SoundPlayer getSoundPlayer()
    {
        if (soundPlayer == null)
            soundPlayer = new SoundPlayer();
        
        return soundPlayer;
    }
}
