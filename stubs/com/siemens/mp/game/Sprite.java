/*
 * Stand-in for the Siemens phone's com.siemens.mp.game.Sprite, written from the game's calls: a
 * one-bit picture (a set bit black, a clear bit white) with an optional mask (a set bit opaque)
 * at a position. The game only makes one-frame sprites, so frame 0 is the one drawn.
 */
package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite extends GraphicObject {

	private final Image picture;
	private int x;
	private int y;

	public Sprite(byte[] pixels, int pixelOffset, int width, int height, byte[] mask, int maskOffset, int frames) {
		picture = Image.createRGBImage(ExtendedImage.argb(pixels, pixelOffset, mask, maskOffset, width, height), width, height, true);
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getXPosition() {
		return x;
	}

	public int getYPosition() {
		return y;
	}

	void paint(Graphics graphics, int originX, int originY) {
		graphics.drawImage(picture, originX + x, originY + y, Graphics.TOP | Graphics.LEFT);
	}
}
