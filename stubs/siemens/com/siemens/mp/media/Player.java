/*
 * Stand-in for the Siemens media API (com.siemens.mp.media): a player that hands every call on to
 * the host's MMAPI player and passes its events on to the Siemens listener.
 */
package com.siemens.mp.media;

import javax.microedition.media.MediaException;

public final class Player implements javax.microedition.media.PlayerListener
{
	private final javax.microedition.media.Player player;
	private PlayerListener listener;

	Player(javax.microedition.media.Player player)
	{
		this.player = player;
	}

	public void prefetch() throws MediaException
	{
		player.prefetch();
	}

	public void addPlayerListener(PlayerListener listener)
	{
		// Only the last listener is kept; MMAPI-style players notify every listener added.
		this.listener = listener;
		player.addPlayerListener(this);
	}

	public void setLoopCount(int count)
	{
		player.setLoopCount(count);
	}

	public void start() throws MediaException
	{
		player.start();
	}

	public void stop() throws MediaException
	{
		player.stop();
	}

	public void close()
	{
		player.close();
	}

	public Object getControl(String controlType)
	{
		javax.microedition.media.Control control = player.getControl(controlType);
		return control instanceof javax.microedition.media.control.VolumeControl
			? new com.siemens.mp.media.control.VolumeControl((javax.microedition.media.control.VolumeControl) control)
			: null;
	}

	public void playerUpdate(javax.microedition.media.Player source, String event, Object eventData)
	{
		listener.playerUpdate(this, event, eventData);
	}
}
