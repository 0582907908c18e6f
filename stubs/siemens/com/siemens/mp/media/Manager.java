/*
 * Stand-in for the Siemens media API (com.siemens.mp.media), which no registry serves. It holds
 * only what SoundPlayer calls and hands the work on to the host's MMAPI (javax.microedition.media).
 */
package com.siemens.mp.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.MediaException;

public final class Manager
{
	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException
	{
		return new Player(javax.microedition.media.Manager.createPlayer(stream, type));
	}
}
