/*
 * Checks one rule per test by calling the game's code directly on the loaded phone: score ranks,
 * the save file, level files, obstacle animation, scoring, lives, hits and dodges, Xtreme's
 * pattern choice and mirrored pictures. Before each test the title is shown and all 66 save
 * entries are zeroed; playOnly then puts a level in play with a single event at step 0, so each
 * rule is seen on its own.
 */
package app.rider;

import static org.junit.Assert.*;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that play rests on, each group through the game's own code. */
public class RulesTest {

	@BeforeClass
	public static void load() {
		TestPhone.load();
	}

	@Before
	public void title() {
		RRKernel.MainFace();
		for (int i = 0; i < 66; i++) RRAssistant.SaveData[i] = 0;
	}

	/** Puts the level at index into play with only the given event, at step 0. */
	private static void playOnly(int index, int event) {
		RRAssistant.currentLevel = (byte) index;
		RRKernel.startLevel();
		// Clearing after startLevel removes whatever events the level came with, so the given
		// event is the only one.
		RRKernel.clearEvents();
		RRKernel.levelEvents[0] = (byte) event;
	}

	@Test
	public void highScoresInsertAtTheFirstRankMetAndShiftTheRestDown() {
		short[] table = { 50, 40, 30, 20, 10 };
		System.arraycopy(table, 0, RRAssistant.SaveData, 1, 5);
		// 3500 is 35 hundreds: it beats 30, so it takes rank 3, 30 and 20 move down and 10 drops
		// off.
		RRKernel.score = 3500;
		RRAssistant.recordScore();
		assertEquals(3, RRKernel.newEntryRank);
		assertArrayEquals(new short[] { 50, 40, 35, 30, 20 }, slice(1));
		RRKernel.score = 5099;                     // equal to the top, in hundreds
		RRAssistant.recordScore();
		assertEquals(1, RRKernel.newEntryRank);
		assertArrayEquals(new short[] { 50, 50, 40, 35, 30 }, slice(1));
		RRKernel.score = 900;
		RRAssistant.recordScore();
		assertEquals(0, RRKernel.newEntryRank);
		assertArrayEquals(new short[] { 50, 50, 40, 35, 30 }, slice(1));
	}

	private static short[] slice(int from) {
		short[] part = new short[5];
		System.arraycopy(RRAssistant.SaveData, from, part, 0, 5);
		return part;
	}

	@Test
	public void saveDataRoundTripsLittleEndianAndRestoresWithItsClamps() {
		// i × 301 puts values over 255 in most entries, so both bytes of each short must survive
		// the round trip; the marks at 56 to 58 are set to 1, 0 and 2.
		for (int i = 0; i < 66; i++) RRAssistant.SaveData[i] = (short) (i * 301);
		RRAssistant.SaveData[0] = 10;
		RRAssistant.SaveData[56] = 1;
		RRAssistant.SaveData[57] = 0;
		RRAssistant.SaveData[58] = 2;
		short[] saved = RRAssistant.SaveData.clone();
		RRAssistant.SaveGame();
		for (int i = 0; i < 66; i++) RRAssistant.SaveData[i] = 0;
		RRAssistant.ReadGame();
		assertArrayEquals(saved, RRAssistant.SaveData);
		RRAssistant.levelCompleted[1] = true;
		RRAssistant.levelCompleted[2] = true;
		// Reached count 10 makes index 9 current; marks 1 and 0 set and clear levelCompleted, and
		// any other value leaves it alone.
		RRAssistant.applySaveData();
		assertEquals(10, RRAssistant.reachedCount);
		assertEquals(9, RRAssistant.currentLevel);
		assertTrue(RRAssistant.levelCompleted[0]);
		assertFalse(RRAssistant.levelCompleted[1]);
		assertTrue(RRAssistant.levelCompleted[2]);   // neither 0 nor 1: unchanged
		RRAssistant.advanceReached();
		assertEquals(10, RRAssistant.reachedCount);   // capped
		assertEquals(10, RRAssistant.SaveData[0]);
		new File("save").delete();
	}

	@Test
	public void aSaveThatCannotBeWrittenShowsItsMessageForFiveSeconds() {
		File save = new File("save");
		save.delete();
		// A directory named save makes the write fail, and the test times the failure message at
		// 5000 ms or more.
		assertTrue(save.mkdir());
		long start = System.currentTimeMillis();
		RRAssistant.SaveGame();
		assertTrue(System.currentTimeMillis() - start >= 5000);
		assertTrue(save.delete());
	}

	@Test
	public void levelFileGivesEventsLengthAndTargetOfTheLevelAskedForAndEveryEventCode() {
		Set<Byte> codes = new HashSet<Byte>();
		// Loading from level 10 down to 1 leaves level 1's values for the asserts below; clearing
		// before each load keeps a longer level's leftover events out of the count of codes.
		for (int level = 10; level >= 1; level--) {
			RRKernel.clearEvents();
			RRKernel.loadLevel(level);
			for (int step = 0; step < RRKernel.levelLength - 12; step++) if (RRKernel.levelEvents[step] != 0) codes.add(RRKernel.levelEvents[step]);
		}
		assertEquals(1, RRKernel.levelEvents[10]);
		assertEquals(15, RRKernel.levelEvents[12]);
		assertEquals(78, RRKernel.levelLength);
		assertEquals(6, RRKernel.crystalTarget);
		assertEquals(15, codes.size());
	}

	@Test
	public void obstaclesStepThroughFourSpritesOverSixTicksThenEndOnceUnlessLooping() {
		ManAnimation boulder = RRKernel.boulder;
		boulder.start();
		int[] frames = { 0, 1, 2, 3, 4, 5 };
		for (int tick = 0; tick < 6; tick++) {
			// Six draws show frames 0 to 5 while still running; the seventh returns true once and
			// stops the animation.
			assertFalse(boulder.draw(ManAnimation.manpic));
			assertEquals("tick " + tick, frames[tick], boulder.frame);
		}
		assertTrue(boulder.draw(ManAnimation.manpic));
		assertFalse(boulder.active);
		boulder.start();
		boulder.looping = true;
		for (int tick = 0; tick < 7; tick++) assertFalse(boulder.draw(ManAnimation.manpic));
		assertFalse(boulder.active);
	}

	@Test
	public void levelEndScoresWithoutThePerfectBonusWhenACrystalWasMissed() {
		// Level 1 with no events and one crystal short of its target of 6: ending it gives 5 × 100
		// + 3 × 500 = 2000 with no perfect bonus, and level 1's mark stays 0.
		playOnly(0, 0);
		RRKernel.crystals = 5;
		RRKernel.progress = RRKernel.levelLength;
		TestPhone.frames(1);
		assertFalse(RRKernel.perfect);
		assertEquals(500 + 3 * 500, RRKernel.score);
		assertEquals(0, RRAssistant.SaveData[56]);
	}

	@Test
	public void everyFourthCrystalGivesALifeAndPlaySpeedsUp() {
		playOnly(0, 0);
		// With the counter already at 4, a single frame grants the life, resets the counter to 0
		// and cuts 40 from the delay.
		RRKernel.crystalsForLife = 4;
		RRKernel.gameFrame();                      // at the real pace, from 600
		assertEquals(560, RRKernel.frameDelay);
		assertEquals(4, RRKernel.lives);
		assertEquals(0, RRKernel.crystalsForLife);
	}

	@Test
	public void hitsAreFatalOnlyWhereTheLevelOrHardModeSaysSo() {
		playOnly(1, 2);                            // boulder on level 2: a shake and a slow-down
		TestPhone.frames(8);
		assertEquals(1, RRKernel.MainState);
		assertEquals(3, RRKernel.lives);
		assertFalse(RRKernel.perfect);
		assertEquals(0, RRKernel.shakeCount);
		playOnly(2, 2);
		TestPhone.frames(8);
		assertEquals(9, RRKernel.MainState);
		assertEquals(2, RRKernel.deathCause);
		// A fatal hit records its event's kind in deathCause: event 3 on level 7 gives 3, and in
		// hard mode event 13 gives 4, while event 5 gives 5 and sets girlHit.
		playOnly(6, 3);
		TestPhone.frames(8);
		assertEquals(3, RRKernel.deathCause);
		playOnly(3, 4);                            // a low ceiling costs a life
		TestPhone.frames(8);
		assertEquals(7, RRKernel.MainState);
		assertEquals(2, RRKernel.lives);
		playOnly(8, 13);                           // hard mode: an explosive is fatal
		TestPhone.frames(8);
		assertEquals(4, RRKernel.deathCause);
		playOnly(8, 5);
		TestPhone.frames(8);
		assertEquals(5, RRKernel.deathCause);
		assertTrue(RRKernel.girlHit);
		playOnly(4, 1);                            // a missed crystal on level 5
		TestPhone.frames(8);
		assertEquals(9, RRKernel.MainState);
		assertEquals(1, RRKernel.deathCause);
		playOnly(0, 1);
		TestPhone.frames(8);
		assertEquals(1, RRKernel.MainState);
	}

	@Test
	public void jumpsAndDucksDodgeAndTurnsNeedTheirSideKey() {
		// Each key comes a few frames after the event starts: KEY_NUM2 clears the level 3 boulder
		// and KEY_NUM8 clears event 3 on level 7.
		playOnly(2, 2);
		TestPhone.frames(3);
		TestPhone.key(Canvas.KEY_NUM2);
		TestPhone.frames(8);
		assertEquals(1, RRKernel.MainState);
		playOnly(6, 3);
		TestPhone.frames(3);
		TestPhone.key(Canvas.KEY_NUM8);
		TestPhone.frames(8);
		assertEquals(1, RRKernel.MainState);
		// Event 6 is passed with KEY_NUM4, and leftTurn is off again by the end; event 7 met with
		// KEY_NUM4 costs a life, and on level 9 with no key it is fatal with cause 7.
		playOnly(1, 6);
		TestPhone.frames(2);
		TestPhone.key(Canvas.KEY_NUM4);
		TestPhone.frames(10);
		assertEquals(3, RRKernel.lives);
		assertFalse(RRKernel.leftTurn);
		playOnly(1, 7);
		TestPhone.frames(2);
		TestPhone.key(Canvas.KEY_NUM4);            // the wrong side
		TestPhone.frames(10);
		assertEquals(7, RRKernel.MainState);
		assertEquals(2, RRKernel.lives);
		playOnly(8, 7);
		TestPhone.frames(10);
		assertEquals(7, RRKernel.deathCause);
	}

	@Test
	public void xtremeNeverRepeatsAPatternOrItsMirror() {
		int last = RRKernel.lastPattern;
		for (int i = 0; i < 500; i++) {
			// Zeroing the countdown makes every call choose a new pattern, so 500 calls test 500
			// choices.
			RRKernel.eventCountdown = 0;
			RRKernel.pickXtremeEvent();
			int pattern = RRKernel.lastPattern;
			assertTrue(pattern != last);
			assertFalse(pattern + last == 9 && (pattern == 0 || last == 0));
			assertFalse(pattern + last == 11 && (pattern == 1 || last == 1));
			last = pattern;
		}
	}

	@Test
	public void rightTurnPicturesAreTheLeftOnesMirrored() {
		byte[] left = new byte[1040];
		byte[] right = new byte[1040];
		// Rows are 13 bytes (104 pixels, 80 rows in 1040 bytes): 0x03 at the right of row 0's
		// first byte lands as 0xC0 at the left of its last byte, and 0x80 in row 1's byte 12
		// becomes 0x01 in byte 0.
		left[0] = 0x03;
		left[13 + 12] = (byte) 0x80;
		RRKernel.mirror(left, right);
		assertEquals((byte) 0xC0, right[12]);
		assertEquals(0x01, right[13]);
		// Each call overwrites left, so after the loop it holds frame 4's mirror, which must match
		// the right turn's frame 4.
		for (int i = 0; i < 5; i++) RRKernel.mirror(RRKernel.leftTurnAnim.frames[i], left);
		assertArrayEquals(left, RRKernel.rightTurnAnim.frames[4]);
	}
}
