/*
 * Stand-in for the Siemens phone's com.siemens.mp.game.Vibrator: a device, so it does nothing
 * here.
 */
package com.siemens.mp.game;

public class Vibrator {

	public static void triggerVibrator(int duration) {
	}
}
