/*
 * Stand-in for the Siemens phone's com.siemens.mp.game.Light, the display backlight: a device,
 * so both calls do nothing here.
 */
package com.siemens.mp.game;

public class Light {

	public static void setLightOn() {
	}

	public static void setLightOff() {
	}
}
