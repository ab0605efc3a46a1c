/*
 * Runs the game as a MIDlet. The kernel becomes the current screen and runs on its own thread,
 * while startApp spins until that thread ends or inGame drops, then closes the data stream, saves
 * and exits.
 */
package app.rider;

import com.siemens.mp.game.Light;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RailRider extends MIDlet {
	
	protected void destroyApp(boolean force) {
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
		Light.setLightOff();
	}
	
	protected void pauseApp() {
		notifyPaused();
	}
	
	protected void startApp() {
		RRKernel RRgame = new RRKernel();
		Display.getDisplay(this).setCurrent(RRgame);	
		Thread gameThread = new Thread(RRgame); 
		gameThread.start();
		
		while( gameThread.isAlive() && RRKernel.inGame ) {
		}
		
		System.gc();
		try {
			RRKernel.indata.close();
		} catch (Exception e) {}
		// Saving is skipped when SaveData was never allocated.
		if (RRAssistant.SaveData != null) {
			RRAssistant.SaveGame();
		}
		Display.getDisplay(this).setCurrent(null);
		RRgame.getDefaultOffset();
		RRgame.releaseObjects();
		destroyApp(true);
	}
	
	public RailRider() {
		System.gc();
	}
}
