/*
 * Steps through four sprites supplied by each subclass. It tracks the current frame, whether the
 * run is active, and a flip flag that stretches frame 0 over two ticks.
 */
package app.rider;

import com.siemens.mp.game.Sprite;

/**
 * Plays a four-sprite sequence, advanced by one draw call per tick.
 */
class SpriteAnimator {
	
	int frame;
	boolean active;
	boolean looping;
	boolean flip;

    public SpriteAnimator() {
	}

    public void start() {
		frame  = 0;
		looping = false;
		active  = true;
		flip = false;
	}

    public void HideSprite(Sprite[] sprites) {
		
		active = false;
		frame  = 0;
		
		for (int i=0; i<4; i++) sprites[i].setVisible(false);
	}

    /**
     * Starting from start: tick 1 shows sprite 0, tick 2 only moves to frame 1, and ticks 3 to 5
     * show sprites 1 to 3 while hiding each predecessor. Tick 6 hides sprite 3, and tick 7
     * deactivates and returns true unless looping.
     */
    public boolean draw(Sprite[] sprites) {
		
		if (active) {							 // padariba nepabeidza
			
			if (frame == 4) {
				sprites[frame-1].setVisible(false);	//4. sprite diemžēl dzēš savu priekšgājēju
				frame = frame + 1;
			} else if (frame > 4) {				 // sasniegts gala stāvoklis
                active = false;                        // nav vairs aktīva
                frame = 0;
                if (!looping) return true;
			} else {
				// zīmēsim
				if (frame > 0 || (frame < 1 && !flip)) {
					if (frame < 4) sprites[frame].setVisible(true);        // *redzamība
					if (frame > 0) {
						sprites[frame-1].setVisible(false);
						frame = frame + 1;
					}
				} else {
					frame = frame + 1;
				}
				
				if (flip || frame > 0) {
					flip = false;
				} else {
					flip = true;
				}
			}
		}
		return false;
	}

    /**
     * Action 1 offsets the sprite now on screen, sprites[frame-1], because draw has already moved
     * frame past it; other actions offset sprites[frame].
     */
    void moveSprites(int y, int frameLimit, int action, int x, Sprite[] sprites) {
		
		int back = 0;
		
		if (active && frame < frameLimit) {
			if (action == 1) {
				if (frame == 0) back = 0;
				else back = 1;
			}
			int yPos = sprites[frame-back].getYPosition();
			int xPos = sprites[frame-back].getXPosition();
			sprites[frame-back].setPosition(xPos+x, yPos+y);
		}
	}
}
