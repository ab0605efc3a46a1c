/*
 * Checks the main menu and the screens its rows open, each test starting at the title that
 * MainFace shows before it. menu(row) presses SELECT, DOWN row times and SELECT again, so row
 * numbers count from Arcade at 0.
 */
package app.rider;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu and what its rows open: help, about, high scores, locked Xtreme, sound and vibrator. */
public class MenuTest {

	@BeforeClass
	public static void load() {
		TestPhone.load();
	}

	@Before
	public void title() {
		RRKernel.MainFace();
	}

	@Test
	public void mainMenuOffersItsEightRowsAndWrapsAtBothEnds() {
		// Eight entries, one per row; the sound and vibrator entries change with their setting, as
		// the sound test shows.
		assertArrayEquals(new byte[] { 0, 8, 3, 5, 9, 11, 13, 12 }, RRKernel.menuStrIndex[0]);
		TestPhone.key(TestPhone.SELECT);
		assertTrue(RRKernel.MenuShow);
		TestPhone.key(TestPhone.UP);           // wraps to Exit
		TestPhone.key(TestPhone.DOWN);         // wraps back to Arcade
		TestPhone.key(TestPhone.SELECT);
		assertFalse(RRKernel.MenuShow);
		assertEquals(13, RRKernel.MainState);
	}

	@Test
	public void helpAndAboutPageOnAndBackAndReturnPastTheLastPage() {
		// Row 5 is help type 0: KEY_NUM8, KEY_NUM5 and KEY_NUM6 page on, KEY_NUM4 pages back, and
		// paging on from page 2 returns to the title.
		TestPhone.menu(5);
		assertEquals(0, RRKernel.helpType);
		TestPhone.key(Canvas.KEY_NUM2);        // first page: stays
		assertEquals(0, RRKernel.helpPage);
		TestPhone.key(Canvas.KEY_NUM8);
		TestPhone.key(Canvas.KEY_NUM5);
		assertEquals(2, RRKernel.helpPage);
		TestPhone.key(Canvas.KEY_NUM4);
		assertEquals(1, RRKernel.helpPage);
		TestPhone.key(Canvas.KEY_NUM6);
		TestPhone.key(Canvas.KEY_NUM6);        // past the last page
		assertEquals(0, RRKernel.MainState);

		TestPhone.menu(6);
		assertEquals(1, RRKernel.helpType);
		assertEquals(2, RRKernel.helpPageCount);
	}

	@Test
	public void soundAndVibratorRowsToggleAndShowTheSetting() {
		// Each select of row 2 toggles sound and swaps its entry between 2 (off) and 3 (on); two
		// selects leave it as it was.
		TestPhone.menu(2);
		assertFalse(RRKernel.SoundOn);
		assertEquals(2, RRKernel.menuStrIndex[0][2]);
		TestPhone.menu(2);
		assertTrue(RRKernel.SoundOn);
		assertEquals(3, RRKernel.menuStrIndex[0][2]);
		TestPhone.menu(3);
		assertFalse(RRKernel.VibratorOn);
		assertEquals(4, RRKernel.menuStrIndex[0][3]);
		TestPhone.menu(3);
		assertTrue(RRKernel.VibratorOn);
	}

	@Test
	public void highScoresFlipThroughElevenTablesAndLeaveWithSelect() {
		TestPhone.menu(4);
		assertEquals(4, RRKernel.MainState);
		assertEquals(0, RRKernel.highScoreIndex);
		// With eleven tables, LEFT from 0 wraps to 10 and two RIGHTs go 10, 0, 1.
		TestPhone.key(TestPhone.LEFT);
		assertEquals(10, RRKernel.highScoreIndex);
		TestPhone.key(TestPhone.RIGHT);
		TestPhone.key(TestPhone.RIGHT);
		assertEquals(1, RRKernel.highScoreIndex);
		TestPhone.key(TestPhone.SELECT);
		assertEquals(0, RRKernel.MainState);
	}

	@Test
	public void lockedXtremeExplainsWhyAndReturnsToTheTitleEvenAfterInGameHelp() {
		TestPhone.startLevel(0);
		// During play, row 3 opens help, and KEY_NUM8 pages it until play resumes in state 1; row
		// 1 of the in-game menu then leads to the title.
		TestPhone.menu(3);                     // in-game Help
		while (RRKernel.MainState != 1) TestPhone.key(Canvas.KEY_NUM8);
		TestPhone.menu(1);                     // Main menu
		TestPhone.menu(1);                     // Xtreme
		assertEquals(20, RRKernel.helpType);
		assertFalse(RRKernel.xtreme);
		TestPhone.key(Canvas.KEY_NUM8);
		assertEquals(0, RRKernel.MainState);
	}
}
