/*
 * Stand-in for the Siemens media API (com.siemens.mp.media.control): sets the volume through the
 * host's MMAPI volume control.
 */
package com.siemens.mp.media.control;

public final class VolumeControl
{
	private final javax.microedition.media.control.VolumeControl control;

	public VolumeControl(javax.microedition.media.control.VolumeControl control)
	{
		this.control = control;
	}

	public int setLevel(int level)
	{
		return control.setLevel(level);
	}
}
