package app.rider;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Opens the emulator's phone headless for the tests. start boots the MIDlet as the phone does,
 * with its game thread; load boots the phone alone and loads the game as run does in state 8, so
 * that a test plays the loop's part with no game thread running.
 */
final class TestPhone {

	static final int SELECT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, RED = -12;

	static RRKernel kernel;

	private static void emulator(String... midlet) {
		final String[] args = new String[4 + midlet.length];
		args[0] = "--appclassloader";
		args[1] = "system";
		args[2] = "--device";
		args[3] = "org/microemu/device/default/phone.xml";
		System.arraycopy(midlet, 0, args, 4, midlet.length);
		Thread phone = new Thread() {
			public void run() {
				Headless.main(args);
			}
		};
		phone.setDaemon(true);
		phone.start();
		if (midlet.length == 0) {
			try { phone.join(); } catch (InterruptedException e) { throw new IllegalStateException(e); }
		}
	}

	/** Starts RailRider the way the phone does and waits for its title screen. */
	static void start() {
		emulator("app.rider.RailRider");
		waitUntil("title screen", new Condition() { boolean met() { return RRKernel.MainState == 0 && RRKernel.menuEnabled; } });
	}

	/** Loads the game with no save file and shows the title, with no game thread. */
	static RRKernel load() {
		new File("save").delete();
		emulator();
		kernel = new RRKernel();
		kernel.init();
		RRKernel.MainFace();
		return kernel;
	}

	static void key(int code) {
		kernel.keyPressed(code);
		kernel.keyReleased(code);
	}

	/** A key on the phone's keypad, through the emulator, for a started MIDlet. */
	static void phoneKey(int code) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(code);
		display.keyReleased(code);
	}

	/** Opens the menu and selects the row that many rows down; help then opens as run does. */
	static void menu(int row) {
		key(SELECT);
		for (int i = 0; i < row; i++) key(DOWN);
		key(SELECT);
		if (RRKernel.MainState == 11) {
			RRKernel.menuEnabled = false;
			RRKernel.MainState = 12;
		}
	}

	/** Plays up to count frames of play as run does in state 1, without the frame pause. */
	static void frames(int count) {
		for (int i = 0; i < count && RRKernel.MainState == 1; i++) {
			if (RRKernel.xtreme) RRKernel.pickXtremeEvent();
			RRKernel.frameDelay = -100;
			RRKernel.gameFrame();
		}
	}

	/** Answers a prompt once it has been drawn twice, as run draws it in state 18. */
	static void answer(int code) {
		RRKernel.DrawGamePrompt();
		RRKernel.DrawGamePrompt();
		key(code);
	}

	/** Starts the level at index from the title, through the arcade intro and the level map. */
	static void startLevel(int index) {
		menu(0);
		while (RRKernel.MainState == 13) key(Canvas.KEY_NUM8);
		key(Canvas.KEY_NUM5);
		RRAssistant.currentLevel = (byte) index;
		menu(0);
		while (RRKernel.MainState == 15) key(Canvas.KEY_NUM8);
		key(Canvas.KEY_NUM5);
	}

	abstract static class Condition {
		abstract boolean met();
	}

	static void waitUntil(String what, Condition condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.met()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new IllegalStateException(e); }
		}
	}
}
