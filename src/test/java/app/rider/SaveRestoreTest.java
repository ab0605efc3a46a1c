package app.rider;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Saving and the red key: the save file is read at start and written at the end. */
public class SaveRestoreTest {

	@Test
	public void nextStartRestoresReachedLevelsMarksAndScoresAndTheRedKeySavesThemAgain() throws Exception {
		byte[] saved = new byte[132];
		saved[0] = 3;                  // reached count 3
		saved[2] = 0x2c; saved[3] = 1; // level 1, rank 1: 300 hundreds, low byte first
		saved[2 * 57] = 1;             // level 2 completed
		FileOutputStream out = new FileOutputStream("save");
		out.write(saved);
		out.close();

		TestPhone.start();
		assertEquals(3, RRAssistant.reachedCount);
		assertEquals(3, RRAssistant.currentLevel);
		assertEquals(300, RRAssistant.SaveData[1]);
		assertTrue(RRAssistant.levelCompleted[1]);
		assertFalse(RRAssistant.levelCompleted[0]);

		TestPhone.phoneKey(TestPhone.RED);
		TestPhone.waitUntil("MIDlet destroyed", new TestPhone.Condition() { boolean met() { return MIDletBridge.getCurrentMIDlet() == null; } });
		byte[] written = new byte[132];
		FileInputStream in = new FileInputStream("save");
		assertEquals(132, in.read(written));
		in.close();
		assertTrue(Arrays.equals(saved, written));
		new File("save").delete();
	}
}
