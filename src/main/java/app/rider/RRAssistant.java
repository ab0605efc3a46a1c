/*
 * Holds the level map, music, save data and high scores. init loads the map assets, ReadGame fills
 * SaveData from the 132-byte save file, and applySaveData copies it into reachedCount,
 * currentLevel and levelCompleted. The selection methods move the blinking cursor and redraw the
 * map, while recordScore and advanceReached write back into SaveData for SaveGame. SaveData holds
 * 66 shorts: index 0 is the reached count, level L's five best scores sit at L*5+1 to L*5+5, and
 * indices 56 to 65 are the completion flags.
 */
package app.rider;

import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;
import com.siemens.mp.game.Sprite;
import com.siemens.mp.io.File;

import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;

class RRAssistant {
	
	static short[] SaveData;
	static byte[] mapBackground;
	static boolean[] levelCompleted;
	static byte currentLevel;               
	static int reachedCount;   
	static boolean blinkOn;
	static Image reachedImage;
	static Image lockedImage;
	static Sprite selector;
	static Melody[] sound;
	static int[][] markerPositions; // zīmju koordinātas

    /**
     * The stream holds a melody count byte, then for each melody a note count and a BPM as
     * unsigned shorts, followed by two bytes per note for appendNote. A read error ends loading
     * without any report and leaves later entries null.
     */
    static void ReadMusicData() {
		
		byte MelodyCount;
		short NoteCount;
		MelodyComposer Composer = new MelodyComposer();
		DataInputStream Input;
		
		try {
			Input = Connector.openDataInputStream("resource:a\\res\\music.dat");
			
			MelodyCount = (byte) Input.readUnsignedByte();
			sound = new Melody[MelodyCount];
			
			for (int i=0; i<MelodyCount; i++) {
				Composer.resetMelody();
				NoteCount = (short) Input.readUnsignedShort();
				Composer.setBPM(Input.readUnsignedShort());
				for (int j=0; j<NoteCount; j++) {
					Composer.appendNote(Input.readUnsignedByte(), Input.readUnsignedByte());
				}
				sound[i] = Composer.getMelody();
			}
			
			Input.close();
			Input = null; System.gc();
			
		} catch(Exception c) {}
	}

    static void drawLevelIcons() {
		
		// The 832 bytes are 104 by 64 pixels at one bit each; redrawing the background first wipes
		// the previous icons and selector position.
		RRKernel.ExScreenImg.setPixels(mapBackground, 0,0,104,64);
		
		for (int i=0; i<reachedCount; i++) {
			// Levels below reachedCount get the completed or reached icon. Anchor 20 is TOP|LEFT,
			// so markerPositions are top-left corners.
			if (levelCompleted[i]) RRKernel.Exg.drawImage(RRKernel.completedImage,markerPositions[i][0],markerPositions[i][1],20);
			else RRKernel.Exg.drawImage(reachedImage,markerPositions[i][0],markerPositions[i][1],20);
			
			if (currentLevel == i) {  	// ja pieskrasu kursoram
				if (blinkOn) {
					// The selector sits 2 pixels up and left of the icon so it frames it; every
					// other call hides it, which makes it blink.
					selector.setPosition(markerPositions[i][0]-2,markerPositions[i][1]-2);
					selector.setVisible(true);
				}
				else selector.setVisible(false);
			}
		}
		for (int i=reachedCount; i<10; i++) {
			RRKernel.Exg.drawImage(lockedImage,markerPositions[i][0],markerPositions[i][1],20);
			if (currentLevel == i) {  	// ja pieskrasu kursoram
				if (blinkOn) {
					selector.setPosition(markerPositions[i][0]-2,markerPositions[i][1]-2);
					selector.setVisible(true);
				}
				else selector.setVisible(false);
			}
		}
		
		if (blinkOn) blinkOn = false;
		else blinkOn = true;
	}

    private static void initMarkerPositions() {
		
		markerPositions[0][0] = 52; markerPositions[0][1] = 46;
		markerPositions[1][0] = 22; markerPositions[1][1] = 48;
		markerPositions[2][0] = 18; markerPositions[2][1] = 37;
		markerPositions[3][0] = 40; markerPositions[3][1] = 31;
		markerPositions[4][0] = 58; markerPositions[4][1] = 29;
		markerPositions[5][0] = 75; markerPositions[5][1] = 27;
		markerPositions[6][0] = 74; markerPositions[6][1] = 12;
		markerPositions[7][0] = 53; markerPositions[7][1] = 19;
		markerPositions[8][0] = 33; markerPositions[8][1] = 10;
		markerPositions[9][0] = 16; markerPositions[9][1] = 14;
	}

    static void init() {
		
		markerPositions = new int[10][2];
		initMarkerPositions();
		
		levelCompleted = new boolean[10]; // JO reachedCount vēl nav zināms
		blinkOn = true;
		for (int i=0; i<10; i++) levelCompleted[i] = false;
		
		mapBackground = new byte[832];
		// Each read takes the next item from RRKernel's data, so this order must match the
		// resource layout.
		RRKernel.ReadInData(mapBackground);
		selector = RRKernel.ReadSprite(true);
		reachedImage = RRKernel.ReadImage();
		lockedImage = RRKernel.ReadImage();
	}
	
	static void selectNextLevel() {
		// The cursor can reach index reachedCount, one past the last reached icon, and that index
		// is drawn as locked; it never goes past 9. With reachedCount 3, indices 0 to 3 are
		// allowed.
		if ((currentLevel < reachedCount) && (currentLevel < 9)) {
			currentLevel++;
			drawLevelIcons();
		}
	}
	
	static void selectPreviousLevel() {
		if (currentLevel > 0) {
			currentLevel--;
			drawLevelIcons();
		}
	}

	public static void applySaveData() {
		
		// reachedCount runs from 0 to 10. The cursor starts on index reachedCount, the level whose
		// completion raises the count, or on 9 once all ten are reached.
		reachedCount = SaveData[0]; // vai jaokruo?
		
		if (reachedCount < 10) currentLevel = (byte)reachedCount;   // pēdējā sasniegtā zīme aktīvā
		else currentLevel = 9; 	// kursoru uz pēdējās
		
		for (int i=0; i<10; i++) {
			// Flag values other than 0 or 1 leave the entry as it was.
			if (SaveData[56+i] == 0)  levelCompleted[i] = false;
			else if (SaveData[56+i] == 1)  levelCompleted[i] = true;
		}
	}

    public static void advanceReached() {
	
		// Only the newest reached level unlocks the next one; a replayed level unlocks nothing.
		// Capped at 10, which means all levels are reached.
		if (reachedCount<=9 && currentLevel == reachedCount) reachedCount++; //10 - pēdējā level atslēgas reachedCount
		// Written back so that SaveGame keeps the new count.
		SaveData[0] = (short) reachedCount;
	}
	
	static void recordScore() {
		
		int score;
		int i;
		
		// Scores are kept in hundreds, so 12345 points are stored as 123 and shown later as 12300.
		score = (RRKernel.score/100);
		RRKernel.newEntryRank = 0;
		
		// Scores are kept in descending order. This finds the first rank 1..5 that the score meets
		// or beats, and i = 6 ends the loop. newEntryRank stays 0 when no rank is beaten.
		for (i=1; i<6; i++) {
			if (score >= SaveData[currentLevel*5+i]) {
				RRKernel.newEntryRank = i;
				i = 6;
			}
		}
		
		// With ranks 500, 400, 300, 200, 100 and a score of 350, the rank is 3. Slots 5 and 4 take
		// 200 and 300, the old 100 drops off, and slot 3 gets 350. A tie ranks above the older
		// score.
		if (RRKernel.newEntryRank > 0) {
			for (i=5; i>RRKernel.newEntryRank; i--) {
				SaveData[currentLevel*5+i] = SaveData[currentLevel*5+i-1];
			}
			SaveData[currentLevel*5+RRKernel.newEntryRank] = (short) score;
		}
	}

    static void ReadGame() {
		
		short High;
		short Low = 0;
		File jfile;
		int fp;
		// The file holds 66 shorts as 132 little-endian bytes.
		byte[] TempData = new byte[132];
		
		try {
			jfile = new File();
			fp = jfile.open("save");
			// An empty file means there is no save yet, so every field starts at 0.
			if (jfile.length(fp)==0) for (int i=0; i<66; i++) SaveData[i] = 0;
			else {
				jfile.read(fp, TempData, 0, 132);
				for (int i=0; i<66; i++) {
					Low = TempData[i*2];
					// Adding 256 turns Java's signed bytes back into 0..255, so bytes 44 and 1
					// give 1*256 + 44 = 300.
					if (Low<0) Low += 256;
					High = TempData[i*2+1];
					if (High<0) High += 256;
					SaveData[i] = (short) (High*256 + Low);
				}
			}
			jfile.close(fp);
			jfile = null; fp = 0; TempData = null; System.gc();
		} catch (Exception a) {}
	}

    static void SaveGame() {
		
		byte[] TempData = new byte[132];
		
		for (int i=0; i<66; i++) {
			// The low byte goes first, as ReadGame expects, so 300 is written as 44 and then 1.
			TempData[i*2] = (byte)(SaveData[i] & 0xff);
			TempData[i*2+1] = (byte)(SaveData[i] / 256);
		}
		
		File file = new File();
		int fp = -1;
		try {
        	fp = file.open("save");
			file.write(fp, TempData, 0, 132);
			file.close(fp);
			
			file = null; TempData = null; System.gc();
			
		} catch (Exception a) {
			// Any failure during open or write closes the file if it was opened, shows this
			// message for 5 seconds and then carries on unsaved.
			try { file.close(fp); } catch (Exception q) {}
			RRKernel.drawWallFrame();
			RRKernel.DrawTxtString("NOT ENOUGH SPACE FOR",10,20);
			RRKernel.DrawTxtString("THE SAVE GAME FILE",12,30);
			RRKernel.DrawTxtString("PLEASE FREE 200 BYTES",9,40);
			RRKernel.ExScreenImg.blitToScreen(0,0);
			try { Thread.sleep(5000); } catch (Exception q) {}
		}
	}

    static void DrawHighScore() {
		RRKernel.drawWallFrame();
//      aktīvais fons un score krāsā
		if ((RRKernel.newEntryRank == 1) && RRKernel.highScoreIndex == RRKernel.lastLevel) RRKernel.Exg.drawImage(RRKernel.newEntryImage,26,30,20);
		RRKernel.DrawTxtString("1",32,30);
		// Multiplying by 100 restores the scale that recordScore divided away.
		RRKernel.DrawTxtString(""+(SaveData[RRKernel.highScoreIndex*5+1]*100),43,30);
		if ((RRKernel.newEntryRank == 2) && RRKernel.highScoreIndex == RRKernel.lastLevel) RRKernel.Exg.drawImage(RRKernel.newEntryImage,5,40,20);
		RRKernel.DrawTxtString("2",11,40);
		RRKernel.DrawTxtString(""+(SaveData[RRKernel.highScoreIndex*5+2]*100),22,40);
		if ((RRKernel.newEntryRank == 3) && RRKernel.highScoreIndex == RRKernel.lastLevel) RRKernel.Exg.drawImage(RRKernel.newEntryImage,51,40,20);
		RRKernel.DrawTxtString("3",57,40);
		RRKernel.DrawTxtString(""+(SaveData[RRKernel.highScoreIndex*5+3]*100),68,40);
		if ((RRKernel.newEntryRank == 4) && RRKernel.highScoreIndex == RRKernel.lastLevel) RRKernel.Exg.drawImage(RRKernel.newEntryImage,5,50,20);
		RRKernel.DrawTxtString("4",11,50);
		RRKernel.DrawTxtString(""+(SaveData[RRKernel.highScoreIndex*5+4]*100),22,50);
		if ((RRKernel.newEntryRank == 5) && RRKernel.highScoreIndex == RRKernel.lastLevel) RRKernel.Exg.drawImage(RRKernel.newEntryImage,51,50,20);
		RRKernel.DrawTxtString("5",58,50);
		RRKernel.DrawTxtString(""+(SaveData[RRKernel.highScoreIndex*5+5]*100),68,50);
		RRKernel.Exg.drawImage(RRKernel.MenuArrow,  92,58, 20); // bultiņa
		// Indices 0 to 9 print as LEVEL 1 to 10; any higher index shows the extreme table.
		if (RRKernel.highScoreIndex<10) RRKernel.DrawTxtString("LEVEL "+(RRKernel.highScoreIndex+1),32,8);
		else 	RRKernel.DrawTxtString("XTREME LEVEL",26,8);
		RRKernel.ExScreenImg.blitToScreen(0,0);
	}
}
