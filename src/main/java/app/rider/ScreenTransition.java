/*
 * Plays a five-frame transition by copying one stored bitmap per drawNext call into RRKernel's
 * off-screen image. start rewinds it, and the call after the fifth frame clears active.
 */
package app.rider;

class ScreenTransition {
	
	/**
	 * Each frame is 1040 bytes, which matches 104 by 80 pixels at one bit each, as the full-screen
	 * setPixels uses.
	 */
	byte[][] frames = new byte[5][1040];
	boolean clipToRegion;
	boolean active;
	byte frameIndex;

    public ScreenTransition() {
	}

    public void loadFrames() {
		
		for (int i=0; i<5; i++) {
			RRKernel.ReadInData(frames[i]);
		}
	}

    public void start() {
		active = true;
		frameIndex = 0;
	}

    public void drawNext() {
		
		if( !active )
			return;
		
		if( frameIndex >= 5 ) {
			active = false;
			return;
		}
		
		if (clipToRegion) {
			// Each frameRects row gives x, y, width and height for that frame.
			RRKernel.ExScreenImg.setPixels(frames[frameIndex],
					RRKernel.frameRects[frameIndex][0], RRKernel.frameRects[frameIndex][1],
					RRKernel.frameRects[frameIndex][2], RRKernel.frameRects[frameIndex][3]);
		} else {
			RRKernel.ExScreenImg.setPixels(frames[frameIndex],0,0,104,80);
		}
		frameIndex++;
	}
}
