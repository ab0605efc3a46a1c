package app.rider;

import com.siemens.mp.game.Sprite;

class ManAnimation extends SpriteAnimator {
	
	static Sprite[] manpic;

	/**
	 * Unlike its siblings, the constructor never calls this. It must run before first use.
	 */
	public static void resetPositions() {

		manpic[0].setPosition(50, 37);
		manpic[1].setPosition(50, 38);
		manpic[2].setPosition(50, 40);
		manpic[3].setPosition(49, 43);

	}

	public ManAnimation() {

		active = false;
		looping = false;

		manpic = new Sprite[4];
		manpic[0] = RRKernel.ReadSprite(true);
		manpic[1] = RRKernel.ReadSprite(true);
		manpic[2] = RRKernel.ReadSprite(true);
		manpic[3] = RRKernel.ReadSprite(true);

	}

	void lowerFirstSprite() {

		if (active) {

			// On the second tick of frame 0 the first sprite drops one pixel, and resetPositions undoes
			// this.
			if (frame == 0 && flip) {
				manpic[0].setPosition(50, 38);
			}

		}
	}
}
