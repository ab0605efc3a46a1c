/*
 * Boots the real MIDlet in the emulator with its game thread running, so the tests press phone
 * keys and wait for the state to change. b and c act on the MIDlet that a started, which is why
 * the methods run in name order.
 */
package app.rider;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Start, hiding and exit on the MIDlet started as the phone starts it, with its game thread. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartExitTest {

	@Test
	public void a_startFillsTheLoadingBarThenShowsTheTitleWithItsBlinkingFlagAndMenu() {
		new File("save").delete();
		TestPhone.start();
		// Loading ends with the bar at 45 and the sounds made; the title's flag then shows as 0
		// and blinks as 2.
		assertEquals(45, RRKernel.loadProgress);
		assertNotNull(RRAssistant.sound[0]);
		TestPhone.waitUntil("flag shown", new TestPhone.Condition() { boolean met() { return RRKernel.MenuflagShow == 0; } });
		TestPhone.waitUntil("flag blinking", new TestPhone.Condition() { boolean met() { return RRKernel.MenuflagShow == 2; } });
	}

	@Test
	public void b_hiddenCanvasStopsDrawingUntilShownAgain() throws Exception {
		RRKernel canvas = (RRKernel) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
		canvas.hideNotify();
		// The pause lets any draw already under way finish; the flag holding still for a second
		// after that shows drawing has stopped.
		Thread.sleep(300);
		byte flag = RRKernel.MenuflagShow;
		Thread.sleep(1000);
		assertEquals(flag, RRKernel.MenuflagShow);
		canvas.showNotify();
		TestPhone.waitUntil("drawing again", new TestPhone.Condition() { final byte before = RRKernel.MenuflagShow; boolean met() { return RRKernel.MenuflagShow != before; } });
	}

	@Test
	public void c_exitFromTheMainMenuEndsTheGameThreadSavesAndDestroysTheMidlet() {
		TestPhone.phoneKey(TestPhone.SELECT);
		TestPhone.waitUntil("main menu", new TestPhone.Condition() { boolean met() { return RRKernel.MenuShow; } });
		// UP from Arcade wraps to Exit, the last row.
		TestPhone.phoneKey(TestPhone.UP);
		TestPhone.phoneKey(TestPhone.SELECT);
		TestPhone.waitUntil("MIDlet destroyed", new TestPhone.Condition() { boolean met() { return MIDletBridge.getCurrentMIDlet() == null; } });
		assertFalse(RRKernel.inGame);
		assertNull(RRKernel.gom);
		// 66 shorts at two bytes each make the 132-byte save.
		assertEquals(132, new File("save").length());
	}
}
