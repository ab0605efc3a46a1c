/*
 * Loads the four run sprites into a static array and sets them at alternating heights, y 35 and
 * 34, stepping left from x 48 to 39.
 */
package app.rider;

import com.siemens.mp.game.Sprite;

class RunAnimation extends SpriteAnimator {
	
	static Sprite[] runSprites;

    public static void resetPositions() {

		runSprites[0].setPosition(48, 35);
		runSprites[1].setPosition(46, 34);
		runSprites[2].setPosition(43, 35);
		runSprites[3].setPosition(39, 34);

	}

    public RunAnimation() {

		active = false;
		looping = false;

		runSprites = new Sprite[4];
		runSprites[0] = RRKernel.ReadSprite(true);
		runSprites[1] = RRKernel.ReadSprite(true);
		runSprites[2] = RRKernel.ReadSprite(true);
		runSprites[3] = RRKernel.ReadSprite(true);

		resetPositions();
	}

    /**
     * Shifts sprite 0 from y 35 to 36 only on frame 0's second tick; resetPositions puts it back.
     */
    void lowerFirstSprite() {

		if (active) {

			if (frame == 0 && flip) {
				runSprites[0].setPosition(48, 36);
			}

		}
	}
}
