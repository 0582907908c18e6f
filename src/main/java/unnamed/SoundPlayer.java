package unnamed;

/**
 * Plays bundled MIDI resources on a separate thread each time so player creation never blocks the
 * caller.
 */
public final class SoundPlayer implements com.siemens.mp.media.PlayerListener, Runnable
{
    /**
     * Must stay the same length as soundFiles; both are indexed by the same sound index.
     */
    private static final int loopCounts[] = {1, 1, 1, 1, 1, 1};
    private static final String soundFiles[] = {"MSC01", "SND01", "SND03", "JNG02", "JNG01", "SND06"};
   
    private static int requestedIndex;
    private static int playingIndex;
    
    private static com.siemens.mp.media.Player player;
    /**
     * Every created player reports to this one listener, so END_OF_MEDIA resets the shared
     * requestedIndex whichever instance asked for the sound.
     */
    private static com.siemens.mp.media.PlayerListener listener = new SoundPlayer();

	public SoundPlayer()
	{
        requestedIndex = -1;
        playingIndex = -1;
	}
    
	// executes the specified sound as a thread
	public final void play(int index)
	{
        // Indexes outside 0..5 are ignored, as are all requests while sound is off in
        // GameResources.
        if ((GameResources.isSoundOn()) && (index < 6) && (index >= 0))
        {
    		try
    		{
                requestedIndex = index;

                new Thread(this).start();
    		}
    		catch (Exception e)
    		{
    		    e.printStackTrace();
    		}
        }
	}
    
	// stop a playing file
	public final void stop()
	{
        if (GameResources.isSoundOn())
        {
    		try
    		{
                requestedIndex = -1;
                // The player is closed below, so the next request of the same sound builds a new one.
                playingIndex = -1;
                player.stop(); 
                player.close();
    		}
    		catch (Exception e)
    		{
                player = null;
    		}
        }
	}

	// clear the requested sound when playback ends
	public final void playerUpdate(com.siemens.mp.media.Player player, String event, Object eventData)
	{
		if (event == com.siemens.mp.media.PlayerListener.END_OF_MEDIA)
            requestedIndex = -1;
	}

	// stop all sounds
	public final void stopAll()
	{
		// stop sounds/sound threads
		stop();
	}
    
	//MAIN
	// One player thread at a time, each with the index it read once: a later play or the end of
	// the last sound may change requestedIndex meanwhile, and -1 means the request was dropped.
	public final synchronized void run()
	{
		int index = requestedIndex;
		if (index < 0)
			return;
		try
		{
            // The current player is reused when the same sound is asked for again; it is rebuilt
            // only when the index changes, and the one it replaces is closed.
            if (playingIndex != index)
            {
                com.siemens.mp.media.control.VolumeControl vc = null;

                if (player != null)
                    player.close();
                player = com.siemens.mp.media.Manager.createPlayer(getClass().getResourceAsStream("/" + soundFiles[index] + ".mid"), "audio/midi");
                player.prefetch();
                player.addPlayerListener(listener);
                player.setLoopCount(loopCounts[index]);

                //VOLUME
                vc = (com.siemens.mp.media.control.VolumeControl)player.getControl("VolumeControl");
                vc.setLevel(100);

                // Recorded only after the player is fully set up, so a failed setup causes a
                // rebuild on the next request.
                playingIndex = index;
            }
    
			player.start();
		}
		catch (Exception e)
		{
		    e.printStackTrace();
		}
	}
}
