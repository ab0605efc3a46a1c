/*
 * Keeps the four crouch sprites in a static array, loaded in turn from RRKernel and set to fixed
 * screen positions; the inherited draw reveals them one per tick.
 */
package app.rider;

import com.siemens.mp.game.Sprite;

class CrouchAnimation extends SpriteAnimator {
	
	static Sprite[] crouchSprites;

    public static void resetPositions() {

		crouchSprites[0].setPosition(43, 37);
		crouchSprites[1].setPosition(40, 38);
		crouchSprites[2].setPosition(34, 38);
		crouchSprites[3].setPosition(29, 38);

	}

    public CrouchAnimation() {

		active = false;
		looping = false;

		crouchSprites = new Sprite[4];
		crouchSprites[0] = RRKernel.ReadSprite(true);
		crouchSprites[1] = RRKernel.ReadSprite(true);
		crouchSprites[2] = RRKernel.ReadSprite(true);
		crouchSprites[3] = RRKernel.ReadSprite(true);

		resetPositions();
	}

    /**
     * Moves sprite 0 down one pixel, from y 37 to 38, while frame 0 waits out its second tick.
     */
    void lowerFirstSprite() {

		if (active) {

			if (frame == 0 && flip) {
				crouchSprites[0].setPosition(43, 38);
			}

		}
	}
}
