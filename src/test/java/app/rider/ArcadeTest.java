/*
 * Walks arcade mode from the title on one loaded phone with no game thread, so each test calls the
 * game's key, menu and frame code itself and reads its static state. The tests build on each
 * other: a leaves the level map open, b sets the reached levels and opens level 3's text that c
 * starts, and e checks what d's finished level left, so NAME_ASCENDING order gives each test its
 * starting point.
 */
package app.rider;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Arcade from its intro to the last level, played in order as a player meets it, with the test playing the loop's part. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArcadeTest {

	@BeforeClass
	public static void load() {
		TestPhone.load();
	}

	@Test
	public void a_arcadeShowsItsIntroPagesThenThePictureThenTheLevelMap() {
		TestPhone.menu(0);
		assertEquals(13, RRKernel.MainState);
		assertEquals(2, RRKernel.helpType);
		// Two KEY_NUM8 presses page through the intro: the first to page 1, the second out of it
		// into state 17.
		TestPhone.key(Canvas.KEY_NUM8);
		assertEquals(1, RRKernel.helpPage);
		TestPhone.key(Canvas.KEY_NUM8);
		assertEquals(17, RRKernel.MainState);
		TestPhone.key(Canvas.KEY_NUM5);
		assertEquals(6, RRKernel.MainState);
		assertTrue(RRKernel.levelSelect);
		assertTrue(RRKernel.menuEnabled);
	}

	@Test
	public void b_levelMapMovesOverReachedLevelsOnlyAndStartsTheSelectedOne() {
		RRAssistant.advanceReached();              // levels 1 and 2 completed
		RRAssistant.currentLevel = 1;
		RRAssistant.advanceReached();
		TestPhone.key(TestPhone.UP);
		TestPhone.key(TestPhone.UP);
		TestPhone.key(TestPhone.UP);               // stops at the reached count
		assertEquals(2, RRAssistant.currentLevel);
		TestPhone.key(TestPhone.DOWN);
		assertEquals(1, RRAssistant.currentLevel);
		TestPhone.key('5');                        // level 5 is not reached
		assertEquals(1, RRAssistant.currentLevel);
		// Digit keys pick a level by its one-based number, so '1' is index 0 and '3' below is
		// index 2.
		TestPhone.key('1');
		assertEquals(0, RRAssistant.currentLevel);
		// drawLevelSelect flips blinkOn on every call, so comparing before and after proves one
		// draw happened without any timing.
		boolean blink = RRAssistant.blinkOn;
		RRKernel.drawLevelSelect();
		assertTrue(blink != RRAssistant.blinkOn);
		assertArrayEquals(new byte[] { 1, 7, 10, 12 }, RRKernel.menuStrIndex[2]);
		TestPhone.key('3');
		TestPhone.menu(0);                         // Start: level 3 has its intro first
		assertEquals(15, RRKernel.MainState);
		assertEquals(15, RRKernel.helpType);       // its own intro block first
		// KEY_NUM8 moves from the level's own intro in state 15 to its level text in state 16;
		// help type 24 is the text that f's Restart also reaches for this level.
		TestPhone.key(Canvas.KEY_NUM8);
		assertEquals(16, RRKernel.MainState);
		assertEquals(24, RRKernel.helpType);
	}

	@Test
	public void c_anyKeyAfterTheLevelTextStartsPlay() {
		TestPhone.key('0');
		assertEquals(1, RRKernel.MainState);
		assertEquals(2, RRAssistant.currentLevel);
		assertEquals(74, RRKernel.levelLength);
		assertEquals(3, RRKernel.lives);
		assertEquals(0, RRKernel.promptType);
		assertFalse(RRKernel.hardMode);
	}

	@Test
	public void d_playAnswersPromptsTakesCrystalsGivesALifeForFourAndOpensTheExit() {
		RRKernel.MainFace();
		TestPhone.startLevel(0);
		boolean exitSeen = false;
		while (RRKernel.MainState == 1 || RRKernel.MainState == 18) {
			if (RRKernel.MainState == 18) {
				assertFalse(RRKernel.menuEnabled);
				// Prompt type 5 takes KEY_NUM4 and every other type KEY_NUM6; answer draws the
				// prompt twice before the key, and play must be back in state 1 right after.
				TestPhone.answer(RRKernel.promptType == 5 ? Canvas.KEY_NUM4 : Canvas.KEY_NUM6);
				assertEquals(1, RRKernel.MainState);
			}
			// A crystal is taken with its side key once its animation is past frame 1.
			if (RRKernel.leftCrystal.active && RRKernel.leftCrystal.frame > 1) TestPhone.key(Canvas.KEY_NUM4);
			if (RRKernel.rightCrystal.active && RRKernel.rightCrystal.frame > 1) TestPhone.key(Canvas.KEY_NUM6);
			TestPhone.frames(1);
			exitSeen |= RRKernel.exitActive;
		}
		assertTrue(exitSeen);
		assertEquals(6, RRKernel.crystals);
		assertEquals(4, RRKernel.lives);
		assertEquals(10, RRKernel.MainState);
		assertEquals(3, RRKernel.helpType);
	}

	@Test
	public void e_levelCompleteScoresRecordsUnlocksMarksThenTheMapStartsTheNextLevel() {
		assertTrue(RRKernel.perfect);
		// The sum fits 100 per crystal, a perfect bonus of 500 and 500 per life: 6 × 100 + 500 + 4
		// × 500 = 3100, recorded as 31 hundreds in level 1's first rank.
		assertEquals(600 + 500 + 4 * 500, RRKernel.score);
		assertEquals(31, RRAssistant.SaveData[1]);
		assertEquals(2, RRAssistant.reachedCount);   // level 1 replayed: nothing more unlocked
		assertTrue(RRAssistant.levelCompleted[0]);
		// SaveData[56] is level 1's completed mark, set because the run was perfect.
		assertEquals(1, RRAssistant.SaveData[56]);
		TestPhone.key(Canvas.KEY_NUM8);            // past the text: the results
		assertEquals(5, RRKernel.MainState);
		TestPhone.key(Canvas.KEY_NUM5);            // past the results: the map
		assertEquals(6, RRKernel.MainState);
		for (int second = 0; second < 4; second++) {
			// Moving curtime back a second at a time lets the map's own timer run as if seconds
			// passed; by the fourth draw it has picked index 1 and opened that level's text.
			RRKernel.curtime -= 1000;
			RRKernel.drawLevelSelect();
		}
		assertEquals(1, RRAssistant.currentLevel);
		assertEquals(16, RRKernel.MainState);
		assertEquals(23, RRKernel.helpType);
	}

	@Test
	public void f_aLostLifePausesThenReplaysEightStepsAndTheLastOneEndsTheGame() {
		RRKernel.MainFace();
		TestPhone.startLevel(4);                   // an explosive at step 10, not jumped
		TestPhone.frames(40);
		assertEquals(7, RRKernel.MainState);
		assertEquals(2, RRKernel.lives);
		int lostAt = RRKernel.progress;
		// Six restart ticks end the pause, and play resumes eight steps before where the life was
		// lost.
		for (int tick = 0; tick < 6; tick++) RRKernel.restartFrame();
		assertEquals(1, RRKernel.MainState);
		assertEquals(lostAt - 8, RRKernel.progress);

		RRKernel.MainFace();
		TestPhone.startLevel(2);                   // a boulder at step 10 is fatal here
		TestPhone.frames(40);
		assertEquals(9, RRKernel.MainState);
		assertEquals(2, RRKernel.deathCause);
		// The game-over menu has three rows; row 0, Restart, returns to level 3's text, help type
		// 24 as in b.
		assertArrayEquals(new byte[] { 6, 10, 12 }, RRKernel.menuStrIndex[3]);
		TestPhone.menu(0);                         // Restart
		assertEquals(16, RRKernel.MainState);
		assertEquals(24, RRKernel.helpType);
	}

	@Test
	public void g_afterTheLastLevelTheEndingThenTheResultsThenTheTitle() {
		RRKernel.MainFace();
		TestPhone.startLevel(9);
		assertTrue(RRKernel.hardMode);
		// Setting progress to the level length makes the next frame end the level without playing
		// it.
		RRKernel.progress = RRKernel.levelLength;
		TestPhone.frames(1);
		assertEquals(10, RRKernel.MainState);
		assertEquals(12, RRKernel.helpType);       // the ending picture
		TestPhone.key(Canvas.KEY_NUM8);            // the final text, then the results
		assertEquals(21, RRKernel.helpType);
		assertEquals(5, RRKernel.MainState);
		TestPhone.key(Canvas.KEY_NUM8);
		assertEquals(0, RRKernel.MainState);
	}
}
