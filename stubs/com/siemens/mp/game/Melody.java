/*
 * Stand-in for the Siemens phone's com.siemens.mp.game.Melody: the notes a MelodyComposer built.
 * The phone's speaker is a device, so play is a plain stand-in that makes no sound.
 */
package com.siemens.mp.game;

public class Melody {

	final int bpm;
	final int[][] notes;

	Melody(int bpm, int[][] notes) {
		this.bpm = bpm;
		this.notes = notes;
	}

	public void play() {
	}
}
