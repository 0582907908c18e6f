/*
 * Stand-in for the Siemens media API (com.siemens.mp.media): what a player's controls are asked of.
 */
package com.siemens.mp.media;

public interface Controllable
{
	Object getControl(String controlType);
}
