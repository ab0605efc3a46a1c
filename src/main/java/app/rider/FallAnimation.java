/*
 * Loads the four fall sprites into a static array without placing them, so one of the two pose
 * methods must run before they are shown.
 */
package app.rider;

import com.siemens.mp.game.Sprite;

class FallAnimation extends SpriteAnimator {
	
	static Sprite[] fallSprites;

    public FallAnimation() {
		
		active = false;
		looping = false;

		fallSprites = new Sprite[4];
		fallSprites[0] = RRKernel.ReadSprite(true);
		fallSprites[1] = RRKernel.ReadSprite(true);
		fallSprites[2] = RRKernel.ReadSprite(true);
		fallSprites[3] = RRKernel.ReadSprite(true);
	}

    public static void setFirstPose() {
		fallSprites[0].setPosition(44, 34);
		fallSprites[1].setPosition(37, 30);
		fallSprites[2].setPosition(33, 27);
		fallSprites[3].setPosition(19, 23);
	}

    /**
     * Uses the same heights as the first pose, but the sprites spread right (x 54 to 68) instead
     * of left (x 44 to 19).
     */
    public static void setSecondPose() {
		fallSprites[0].setPosition(54, 34);
		fallSprites[1].setPosition(57, 30);
		fallSprites[2].setPosition(59, 27);
		fallSprites[3].setPosition(68, 23);
	}
}
