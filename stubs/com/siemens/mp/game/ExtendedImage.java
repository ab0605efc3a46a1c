/*
 * Stand-in for the Siemens phone's com.siemens.mp.game.ExtendedImage, written from the game's
 * calls: a one-bit picture over a MIDP Image (a set bit black, a clear bit white) that is put on
 * the phone's screen by blitToScreen. In MicroEmulator the screen is the device display image.
 */
package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

public class ExtendedImage {

	private final Image image;

	static {
		// DrawMenu draws on the screen outside paint, as the phone allows; the emulator window
		// shows that only when it repaints, so it is refreshed regularly.
		Thread refresher = new Thread() {
			public void run() {
				while (true) {
					refreshScreen();
					try { Thread.sleep(100); } catch (InterruptedException e) { return; }
				}
			}
		};
		refresher.setDaemon(true);
		refresher.start();
	}

	public ExtendedImage(Image image) {
		this.image = image;
	}

	public Image getImage() {
		return image;
	}

	/** Rows of width / 8 bytes, most significant bit leftmost. */
	public void setPixels(byte[] pixels, int x, int y, int width, int height) {
		image.getGraphics().drawRGB(argb(pixels, 0, null, 0, width, height), 0, width, x, y, width, height, false);
	}

	/**
	 * Turns one-bit rows into ARGB: a set pixel bit black, a clear one white, and a clear mask bit
	 * transparent; no mask means every pixel is opaque.
	 */
	static int[] argb(byte[] pixels, int pixelOffset, byte[] mask, int maskOffset, int width, int height) {
		int rowBytes = width / 8;
		int[] argb = new int[width * height];
		for (int row = 0; row < height; row++) {
			for (int column = 0; column < width; column++) {
				int index = row * rowBytes + column / 8;
				int shift = 7 - column % 8;
				boolean opaque = mask == null || ((mask[maskOffset + index] >> shift) & 1) == 1;
				boolean black = ((pixels[pixelOffset + index] >> shift) & 1) == 1;
				argb[row * width + column] = !opaque ? 0 : black ? 0xff000000 : 0xffffffff;
			}
		}
		return argb;
	}

	/** Sets every byte of the picture to pattern. */
	public void clear(byte pattern) {
		int width = image.getWidth();
		int height = image.getHeight();
		byte[] pixels = new byte[(width / 8) * height];
		for (int i = 0; i < pixels.length; i++) pixels[i] = pattern;
		setPixels(pixels, 0, 0, width, height);
	}

	public void blitToScreen(int x, int y) {
		MutableImage screen = screenImage();
		if (screen == null) return;
		screen.getGraphics().drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		refreshScreen();
	}

	private static MutableImage screenImage() {
		try {
			return DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		} catch (RuntimeException e) {
			return null; // no device or no window yet
		}
	}

	private static void refreshScreen() {
		if (screenImage() == null) return;
		DeviceDisplay display = DeviceFactory.getDevice().getDeviceDisplay();
		display.repaint(0, 0, display.getFullWidth(), display.getFullHeight());
	}
}
