/*
 * Stand-in for the Siemens media API (com.siemens.mp.media). END_OF_MEDIA is the host's own
 * constant, so the event string that reaches a listener is the same object it is compared with.
 */
package com.siemens.mp.media;

public interface PlayerListener
{
	String END_OF_MEDIA = javax.microedition.media.PlayerListener.END_OF_MEDIA;

	void playerUpdate(Player player, String event, Object eventData);
}
