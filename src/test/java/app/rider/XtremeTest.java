/*
 * Unlocks Xtreme by advancing all ten levels, plays it with up to 300 fast frames until game over,
 * and checks that its result goes to high-score table 10.
 */
package app.rider;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Xtreme, once all ten levels are reached. */
public class XtremeTest {

	@Test
	public void xtremeRunsEndlessRandomEventsAndItsGameOverScoresIntoTheLastTable() {
		TestPhone.load();
		for (int level = 0; level < 10; level++) {
			RRAssistant.currentLevel = (byte) level;
			RRAssistant.advanceReached();
		}
		TestPhone.menu(1);
		assertEquals(16, RRKernel.MainState);
		assertEquals(32, RRKernel.helpType);
		TestPhone.key(Canvas.KEY_NUM5);
		assertEquals(1, RRKernel.MainState);
		assertTrue(RRKernel.xtreme);
		assertTrue(RRKernel.hardMode);
		assertEquals(10, RRAssistant.currentLevel);

		TestPhone.frames(300);
		assertEquals("cause " + RRKernel.deathCause + " lives " + RRKernel.lives, 9, RRKernel.MainState);
		assertEquals(0, RRKernel.progress);
		// Twelve crystals give 1200, plus 500 per saved life, stored in hundreds at SaveData[51],
		// which is 1 + 10 × 5.
		RRKernel.crystals = 12;
		TestPhone.key(Canvas.KEY_NUM5);
		assertEquals(5, RRKernel.MainState);
		assertEquals(10, RRKernel.highScoreIndex);
		assertEquals((1200 + RRKernel.savedLives * 500) / 100, RRAssistant.SaveData[51]);
		TestPhone.key(Canvas.KEY_NUM5);
		assertEquals(0, RRKernel.MainState);
	}
}
