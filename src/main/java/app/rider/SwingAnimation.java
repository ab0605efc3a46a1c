/*
 * Loads the four swing sprites into a static array and lays them along a path rising toward the
 * top-left, from (44, 21) to (16, 0).
 */
package app.rider;

import com.siemens.mp.game.Sprite;

class SwingAnimation extends SpriteAnimator {
	
	static Sprite[] swingSprites;

	public static void resetPositions() {

		swingSprites[0].setPosition(44, 21);
		swingSprites[1].setPosition(36, 14);
		swingSprites[2].setPosition(25, 4);
		swingSprites[3].setPosition(16, 0);

	}

	public SwingAnimation() {

		active = false;
		looping = false;

		swingSprites = new Sprite[4];
		swingSprites[0] = RRKernel.ReadSprite(true);
		swingSprites[1] = RRKernel.ReadSprite(true);
		swingSprites[2] = RRKernel.ReadSprite(true);
		swingSprites[3] = RRKernel.ReadSprite(true);

		resetPositions();
	}

	/**
	 * During the flip tick of frame 0, sprite 0 moves down one pixel to y 22.
	 */
	void lowerFirstSprite() {

		if (active) {

			if (frame == 0 && flip) {
				swingSprites[0].setPosition(44, 22);
			}

		}
	}
}
