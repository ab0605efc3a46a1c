package app.rider;

import com.siemens.mp.game.Sprite;

class ThrowAnimation extends SpriteAnimator {
	
	static Sprite[] throwSprites;
	int side;

    /**
     * Only allocates the array. loadSprites must run before draw or updatePositions, or the
     * entries are null.
     */
    public ThrowAnimation() {
		
		Runtime.getRuntime().gc();

		active = false;
		looping = false;

		throwSprites = new Sprite[4];
	}

    static void loadSprites() {
		throwSprites[0] = RRKernel.ReadSprite(true);
		throwSprites[1] = RRKernel.ReadSprite(true);
		throwSprites[2] = RRKernel.ReadSprite(true);
		throwSprites[3] = RRKernel.ReadSprite(true);
	}

    /**
     * Places only the sprite for the current frame. Side 1 moves leftward and side 2 rightward;
     * any other side leaves positions untouched.
     */
    void updatePositions() {

		if (active) {

			if (side == 1) {
				switch (frame) {
					case 0:
						// Frame 0 shifts by one pixel between its two ticks.
						if (flip) throwSprites[0].setPosition(40, 34);
						else throwSprites[0].setPosition(40, 33);
						break;
					case 1:
						throwSprites[1].setPosition(30, 33);
						break;
					case 2:
						throwSprites[2].setPosition(14, 32);
						break;
					case 3:
						throwSprites[3].setPosition(-11, 31);
						break;
				}
			} else if (side == 2) {
				switch (frame) {
					case 0:
						if (flip) throwSprites[0].setPosition(52, 35);
						else throwSprites[0].setPosition(53, 36);
						break;
					case 1:
						throwSprites[1].setPosition(55, 34);
						break;
					case 2:
						throwSprites[2].setPosition(63, 32);
						break;
					case 3:
						throwSprites[3].setPosition(71, 31);
						break;
				}
			}

		}
	}
}
