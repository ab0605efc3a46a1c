/*
 * Stand-in for the Siemens phone's com.siemens.mp.game.MelodyComposer: collects notes (a note
 * number and a length each) at a tempo and hands them on as a Melody.
 */
package com.siemens.mp.game;

import java.util.Vector;

public class MelodyComposer {

	private int bpm;
	private Vector notes = new Vector();

	public void resetMelody() {
		notes = new Vector();
	}

	public void setBPM(int bpm) {
		this.bpm = bpm;
	}

	public void appendNote(int note, int length) {
		notes.addElement(new int[] { note, length });
	}

	public Melody getMelody() {
		int[][] copy = new int[notes.size()][];
		notes.copyInto(copy);
		return new Melody(bpm, copy);
	}
}
