/*
 * Stand-in for the Siemens phone's com.siemens.mp.game.GraphicObject: something that
 * GraphicObjectManager paints while it is visible.
 */
package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;

public abstract class GraphicObject {

	private boolean visible = true;

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	boolean isVisible() {
		return visible;
	}

	abstract void paint(Graphics graphics, int x, int y);
}
