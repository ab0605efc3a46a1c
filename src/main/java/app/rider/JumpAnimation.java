/*
 * Loads the four jump sprites into a static array and places them rising up and to the left; the
 * last one sits at y -17, partly above the screen.
 */
package app.rider;

import com.siemens.mp.game.Sprite;

class JumpAnimation extends SpriteAnimator {
	
	static Sprite[] sprites;

    public static void resetPositions() {

		sprites[0].setPosition(48, 27);
		sprites[1].setPosition(46, 21);
		sprites[2].setPosition(39, 2);
		sprites[3].setPosition(31, -17);

	}

    public JumpAnimation() {

		active = false;
		looping = false;

		sprites = new Sprite[4];
		sprites[0] = RRKernel.ReadSprite(true);
		sprites[1] = RRKernel.ReadSprite(true);
		sprites[2] = RRKernel.ReadSprite(true);
		sprites[3] = RRKernel.ReadSprite(true);

		resetPositions();
	}

    /**
     * Moves sprite 0 down a pixel, from y 27 to 28, during frame 0's second tick.
     */
    void lowerFirstSprite() {

		if (active) {

			if (frame == 0 && flip) {
				sprites[0].setPosition(48, 28);
			}

		}
	}
}
