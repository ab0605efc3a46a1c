/*
 * Runs a mine-cart action game on a Canvas. The run loop dispatches on the static MainState on
 * each tick, draws into the 104x80 offscreen ExtendedImage ExScreenImg and blits it, while
 * keyPressed and keyReleased change the same static fields between ticks. On the first tick (state
 * 8), init and init2 read packed one-bit images one after another from a single resource stream,
 * help text from a second resource and, per level, an event table from a third. During play (state
 * 1), gameFrame advances progress one step per frame and starts the event stored for that step, or
 * in Xtreme mode the one chosen by pickXtremeEvent. It then resolves the dodges that key handlers
 * set, draws tunnel, sprites and HUD, and busy-waits to pace the frame. Menus, help pages,
 * prompts, results, level select, restart and game-over screens are further states reached through
 * SelectMenu, advance, startEvent and loseLife.
 */
package app.rider;

import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.GraphicObjectManager;
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Sprite;
import com.siemens.mp.game.Vibrator;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so run can drive the game on its own thread; paint only records the Graphics
 * it is given, and almost all output goes through ExScreenImg.blitToScreen, except the options
 * menu, which DrawMenu draws on that recorded Graphics.
 */
class RRKernel extends Canvas implements Runnable
{
        /**
         * Current screen state read by run and the key handlers. Values used here: 0 title, 1
         * play, 3 quit, 4 high scores, 5 results, 6 level select, 7 pause after a lost life, 8
         * loading, 9 game over, 10 level-complete text, 11 and 12 help viewer, 13 arcade text, 15
         * level intro, 16 pre-level text, 17 intro picture, 18 action prompt, 25 waits for key -4
         * to quit.
         */
        static int MainState;
        /**
         * Graphics of the offscreen image; boxes, strings and glyphs drawn here appear only after
         * ExScreenImg.blitToScreen.
         */
        static Graphics Exg;
        public static GraphicObjectManager gom;
        static ExtendedImage ExScreenImg;
        /**
         * 104x64 one-bit picture: 104 / 8 = 13 bytes per row × 64 rows = 832 bytes. Redrawn by the
         * title screen and both loading screens.
         */
        static byte TitleLogo[];
        static byte MenuFlag[];
        /**
         * Flipped by every DrawGamePrompt call, so the prompt alternates between its text and the
         * blanked arrow of the expected key.
         */
        static boolean PromptHide;
        static byte promptUpImage[];
        static byte promptSidesImage[];
        static byte promptDownImage[];
        /**
         * Counts prompt redraws up to 2; keyPressed ignores prompt answers until it is above 1 and
         * sets it back to 0 on every key it tests.
         */
        static byte promptTicks;
        static byte wrongWayImage[];
        /**
         * Set at turn step 5 when no correct direction key was pressed; the next step turns it
         * into a lost life.
         */
        static boolean wrongWay;
        static boolean leftTurn;
        static boolean rightTurn;
        /**
         * Frame counter of the current turn, 0..9; the direction keys count only while it is below
         * 6.
         */
        static byte turnStep;
        /**
         * Frames left on the pause screen after a lost life; loseLife sets 5, and key -4 in state
         * 7 cuts it to 0.
         */
        static byte restartDelay = 0;
        /**
         * Current level step: indexes levelEvents and is compared with levelLength. It is advanced
         * only outside Xtreme mode, and restartFrame moves it back 8 steps after a lost life.
         */
        static int progress;
        static ManAnimation boulder;
        static ThrowAnimation leftCrystal;
        static ThrowAnimation rightCrystal;
        static JumpAnimation ceiling;
        static RunAnimation girl;
        static SwingAnimation lowCeiling;
        static FallAnimation turn;
        static CrouchAnimation explosive;
        static Sprite leftHand[];
        static Sprite rightHand[];
        /**
         * Set by a key press that answers the obstacle or turn on screen. gameFrame lets an
         * obstacle pass and clears it once an obstacle goes past frame 4, and the turn code clears
         * it when the turn animation starts.
         */
        static boolean dodged;
        /**
         * Shake phase: gameFrame sets 3 on a survivable hit and steps it down through 2, 1 and 0
         * within that same frame.
         */
        static byte shakeCount;
        static boolean inGame = true;
        static boolean jumping;
        static boolean ducking;
        /**
         * Step 0..3 of the current jump or duck; each step maps to a fixed vertical offset in
         * updateMove.
         */
        static int moveStep;
        static Sprite cart;
        /**
         * Milliseconds used both as run's sleep and as the base of gameFrame's frame time
         * (frameDelay + 100). Play starts at 600 and is lowered in 40 ms steps; hits and the level
         * end raise it.
         */
        static int frameDelay;
        static short crystals;
        static short lives;
        /**
         * Lives at the start of the current frame, kept because a death changes lives before the
         * Xtreme score is computed in keyPressed.
         */
        static short savedLives;
        /**
         * Crystals caught since the last bonus life; at 4 gameFrame adds a life and resets it.
         */
        static byte crystalsForLife = 0;
        static Random rand;
        /**
         * Scratch value shared by the random cart jolt and the Xtreme pattern choice.
         */
        static int randomValue;
        /**
         * Time mark for the one-second ticks of the results and level select screens.
         */
        static long curtime = System.currentTimeMillis();
        /**
         * Frames since the last speed-up or hit; at 20 gameFrame may lower frameDelay by 40.
         */
        static int speedTicks = 0;
        static boolean SoundOn = true;
        static boolean VibratorOn = true;
        /**
         * Set by hideNotify and cleared by showNotify; while true run does no state work and only
         * sleeps.
         */
        static boolean hidden = false;
        /**
         * Vertical shift of the current jump step (positive) or duck step (negative), applied
         * before painting and undone by restoreObjects afterwards.
         */
        static int moveOffset = 0;
        static int score;
        /**
         * State that a help text opened from a menu returns to after its last page.
         */
        static int previousState = 0;
        static byte lastLevel;
        /**
         * High score table 0..10 shown by state 4; set to the level just played, or 10 after
         * Xtreme, and stepped with wrap-around by the arrow keys.
         */
        static byte highScoreIndex;
        /**
         * Cleared by a hit, a lost life, falling short of crystalTarget, or by starting Xtreme; if
         * still set when the level ends, 500 points are added and the level is marked complete.
         */
        static boolean perfect;
        /**
         * Crystals needed for a perfect level, read from the level header by loadLevel.
         */
        static int crystalTarget;
        /**
         * Steps in the level, read by loadLevel; it must stay within the 400 entries of
         * levelEvents, since progress indexes that array until it reaches levelLength.
         */
        static int levelLength;
        /**
         * Step 0..6 of the left catch animation; animateLeftHand ends it on step 6.
         */
        static int leftHandStep;
        static boolean leftHandActive;
        static int rightHandStep;
        static boolean rightHandActive;
        /**
         * True from startExit until the next level or reset; blocks jumps and ducks and makes
         * gameFrame draw the exit.
         */
        static boolean exitActive;
        /**
         * Frames since startExit: steps 0..2 draw the exit opening, later steps cycle three exit
         * pictures.
         */
        static int exitStep;
        /**
         * Event code per level step, 0 for none; cleared by clearEvents and filled sparsely by
         * loadLevel.
         */
        static byte levelEvents[];
        /**
         * Makes the game-over and restart screens add the girl picture; cleared when play resumes.
         */
        static boolean girlHit;
        static int newEntryRank;
        /**
         * Endless mode: level index 10, events from pickXtremeEvent, progress frozen, game over
         * leads to results.
         */
        static boolean xtreme;
        static boolean showTunnel;
        /**
         * Tunnel picture y: -17 at rest, moved with moveOffset while jumping or ducking.
         */
        static int tunnelY;
        static int tunnelX;
        /**
         * Tunnel picture 0..2. It holds 3 from just after picture 2 is drawn until the next
         * drawTunnel call, which gameFrame uses to time the exit.
         */
        static int tunnelFrame;
        /**
         * Alternates the 'Level complete' banner on and off each frame during the last steps of a
         * level.
         */
        static boolean blink = true;
        /**
         * Sequential stream over the packed image resource: each ReadInData call consumes the next
         * entry, so the order of reads fixes the layout it expects. Closed and set to null near
         * the end of init.
         */
        static InputStream indata;
        static boolean MenuShow = false;
        static boolean menuEnabled = false;
        /**
         * True while keyPressed runs; run skips its state work on any tick that starts while it is
         * set.
         */
        static boolean keyBusy = false;
        /**
         * Width of the loading bar fill, grown by 2 per DrawLoadProgress call from 1 up to 45.
         */
        static byte loadProgress = 1;
        /**
         * frameDelay at the moment the options menu opened; SelectMenu restores it.
         */
        static int savedDelay;
        static boolean previousMenuEnabled;
        /**
         * Set by advance on the last help page; handleKey then restores previousState and
         * previousMenuEnabled and clears it.
         */
        static boolean returnFromHelp;
        /**
         * Whole seconds counted on the results and level select screens.
         */
        static byte seconds = 0;
        /**
         * While set, the results and level select screens move on by themselves after a few
         * seconds.
         */
        static boolean autoAdvance = false;
        /**
         * Lets the crystal count text blink together with its icon after a catch.
         */
        static boolean showCrystals = true;
        static byte crystalBlink = 0;
        static boolean showLives = true;
        static byte livesBlink = 0;
        /**
         * True when level select was opened from the menu and takes level keys; false when it
         * follows a finished level and only waits or starts.
         */
        static boolean levelSelect = true;
        /**
         * Set by a key on level select after a finished level; drawLevelSelect starts the level on
         * its next one-second tick.
         */
        static boolean startRequested = false;
        static byte loadBarY = 46;
        /**
         * Counts title redraws; the flag picture is added on every third one.
         */
        static byte MenuflagShow;
        static boolean crystalMissed = false;
        /**
         * Reason shown on the game-over screen: 1 missed crystal, 2 boulder, 3 and 6 ceiling, 4
         * explosion, 5 girl, 7 wrong way; 0 shows no reason.
         */
        static byte deathCause;
        /**
         * Set for level indexes 8 and 9 and for Xtreme; turns most hits into an immediate game
         * over.
         */
        static boolean hardMode;
        /**
         * Event that starts in this Xtreme frame, or 0; cleared at the start of each
         * pickXtremeEvent call.
         */
        static byte xtremeEvent;
        /**
         * Event chosen by the last pick, to fire when eventCountdown runs out.
         */
        static byte pendingEvent;
        /**
         * Frames until pendingEvent fires.
         */
        static byte eventCountdown;
        /**
         * Pattern 0..10 of the last pick, which the next pick must avoid together with its paired
         * pattern.
         */
        static int lastPattern;
        static final byte frameRects[][] = {
        {
        40, 25, 24, 13
        }, {
        40, 20, 24, 28
        }, {
        32, 10, 40, 40
        }, {
        24, 5, 56, 45
        }, {
        8, 0, 88, 60
        }
        };
        /**
         * Horizontal strip of glyphs, 4 pixels apart, read by loadFont.
         */
        static Image fontImage;
        /**
         * 5x7 scratch image into which each character is cut from the font strip before it is
         * drawn to Exg.
         */
        static Image glyphImage;
        static Graphics glyphGraphics;
        /**
         * Page of the loaded help block now shown.
         */
        static int helpPage;
        public static byte helpPagesRead;
        /**
         * Byte offset of each help block in the help resource, filled by ReadHelpInfo.
         */
        public static short helpLoc[];
        /**
         * Start of each page inside helpData; room for 7 pages.
         */
        public static short helpPageOffsets[] = new short[7];
        /**
         * Bytes of the loaded help block: page count, 2-byte page offsets, then the pages; a block
         * of more than 1100 bytes does not fit.
         */
        public static byte helpData[] = new byte[1100];
        /**
         * Number of the loaded help block; drawHelpPage and drawBackground also use it to pick the
         * layout and picture.
         */
        public static byte helpType;
        public static byte helpPageCount;
        /**
         * Width in pixels of the entry last read by ReadInData.
         */
        static int dataWidth;
        static int dataHeight;
        /**
         * Pixel bytes of the last entry read without a target; ReadSprite and ReadImage pass them
         * on and then drop the reference.
         */
        static byte spriteData[];
        static byte spriteMask[];
        /**
         * Replaced on every DrawTxtString call by the string's bytes.
         */
        static byte textBytes[] = new byte[30];
        /**
         * Turn start frames, shared by both turn directions.
         */
        static ScreenTransition turnStartAnim;
        static ScreenTransition leftTurnAnim;
        static ScreenTransition rightTurnAnim;
        static Sprite crystalIcon;
        static Sprite lifeIcon;
        static Image tunnelImage0;
        static Image tunnelImage1;
        static Image tunnelImage2;
        static Image MenuArrow;
        static byte endingImage[];
        static byte introImage[];
        static byte background1[];
        static byte background2[];
        static byte background3[];
        static byte background4[];
        static byte background5[];
        static byte gameOverBackground[];
        static byte girlImage[];
        static Image completedImage;
        static Image newEntryImage;
        static byte exitOpenLeft0[];
        static byte exitOpenLeft1[];
        static byte exitOpenLeft2[];
        static byte exitLeft0[];
        static byte exitLeft1[];
        static byte exitLeft2[];
        static byte exitOpenRight0[];
        static byte exitOpenRight1[];
        static byte exitOpenRight2[];
        static byte exitRight0[];
        static byte exitRight1[];
        static byte exitRight2[];
        static byte helpBar[];
        static byte frameBottomLeft[];
        static byte frameTopLeft[];
        static byte frameBottomRight[];
        static byte frameTopRight[];
        static byte frameLeftSide[];
        static byte frameRightSide[];
        static byte frameEdge[];
        /**
         * Graphics passed to the last paint call; DrawMenu draws directly on it rather than into
         * ExScreenImg.
         */
        static Graphics g;
        /**
         * Row of menuStrIndex that the options menu shows, 0..3.
         */
        private static byte menuGroup;
        private static byte menuIndex;
        /**
         * One row per menu group, listing menuStr indexes in display order: 0 title (Arcade,
         * Xtreme, Sound, Vibrator, Highscores, Help, About, Exit), 1 in play, 2 level select, 3
         * game over. SelectMenu rewrites row 0 items 2 and 3 to flip between on and off labels.
         */
        static byte menuStrIndex[][] = {
        {
        0, 8, 3, 5, 9, 11, 13, 12
        }, {
        7, 10, 12, 11
        }, {
        1, 7, 10, 12
        }, {
        6, 10, 12
        }
        };
        /**
         * Entry count per group; it must equal the row lengths in menuStrIndex, because MenuUp,
         * MenuDown and DrawMenu wrap by it.
         */
        static byte menuCount[] = {
        8, 4, 4, 3
        };
        private static final String menuStr[] = {
        "Arcade", "Start", "Sound is off", "Sound is on", "Vibrator is off", "Vibrator is on", "Restart", "Cancel", "Xtreme", "Highscores", "Main menu", "Help",
        "Exit", "About"
        };
        /**
         * Expected answer while state 18 shows a prompt: 1 key 2, 2 key 8, 3 and 5 key 4, 4 and 6
         * keys 5 or 6; 0 when no prompt is up.
         */
        static byte promptType;

        /**
         * Opens the packed image resource, creates the 104x80 offscreen image and reads the title
         * picture first, so the loading screens can be drawn. It then sets state 8, in which run
         * calls init on its first tick.
         */
        public RRKernel()
        {
                try
                {
                        lastLevel = 0;
                        highScoreIndex = 0;
                        frameDelay = 0;
                        indata = Connector.openInputStream("resource:a\\res\\big.bin");
                        ExScreenImg = new ExtendedImage(Image.createImage(104, 80));
                        Exg = ExScreenImg.getImage().getGraphics();
                        TitleLogo = new byte[832];
                        ReadInData(TitleLogo);
                        MainState = 8;
                }
                catch(Exception exception) { }
        }

        /**
         * Loads the rest of the game on run's first tick and advances the loading bar between
         * steps. Every read of indata here and in init2 takes the next entry of the stream, so
         * these calls must keep their order. It returns true even when loading throws, because the
         * exception is only printed.
         */
        boolean init()
        {
                try
                {
                        System.getProperty("com.siemens.IMEI");
                        gom = new GraphicObjectManager();
                        DrawLoadProgress();
                        rand = new Random();
                        Runtime.getRuntime().gc();
                        RRAssistant.init();
                        init2();
                        DrawLoadProgress();
                        RRAssistant.ReadMusicData();
                        loadFont();
                        DrawLoadProgress();
                        girl = new RunAnimation();
                        boulder = new ManAnimation();
                        DrawLoadProgress();
                        leftCrystal = new ThrowAnimation();
                        // Side 1 for the left throw and 2 for the right, the same values
                        // startEvent sets before each start.
                        leftCrystal.side = 1;
                        rightCrystal = new ThrowAnimation();
                        rightCrystal.side = 2;
                        ThrowAnimation.loadSprites();
                        ceiling = new JumpAnimation();
                        DrawLoadProgress();
                        explosive = new CrouchAnimation();
                        lowCeiling = new SwingAnimation();
                        DrawLoadProgress();
                        turn = new FallAnimation();
                        DrawLoadProgress();
                        // Rest position (0,56) of the cart; updateMove, resetPositions and
                        // restoreObjects all work from this base.
                        cart = ReadSprite(true);
                        cart.setPosition(0, 56);
                        leftHand = new Sprite[4];
                        leftHand[0] = ReadSprite(true);
                        DrawLoadProgress();
                        leftHand[1] = ReadSprite(true);
                        leftHand[2] = ReadSprite(true);
                        DrawLoadProgress();
                        leftHand[3] = ReadSprite(true);
                        // Entry 3 is the resting hand at (20,54); entries 0..2 are the catch
                        // frames that animateLeftHand places.
                        leftHand[3].setPosition(20, 54);
                        leftHandStep = 0;
                        leftHandActive = false;
                        DrawLoadProgress();
                        rightHand = new Sprite[4];
                        rightHand[0] = ReadSprite(true);
                        DrawLoadProgress();
                        rightHand[1] = ReadSprite(true);
                        rightHand[2] = ReadSprite(true);
                        DrawLoadProgress();
                        rightHand[3] = ReadSprite(true);
                        rightHand[3].setPosition(54, 54);
                        rightHandStep = 0;
                        rightHandActive = false;
                        // Sizes follow width / 8 × height: the flag is 24x8 (3 × 8 = 24 bytes),
                        // the arrows 16x10 and 40x10, and wrongWayImage 56x38 (7 × 38 = 266
                        // bytes).
                        MenuFlag = new byte[24];
                        ReadInData(MenuFlag);
                        promptUpImage = new byte[20];
                        ReadInData(promptUpImage);
                        promptSidesImage = new byte[50];
                        ReadInData(promptSidesImage);
                        promptDownImage = new byte[20];
                        ReadInData(promptDownImage);
                        wrongWayImage = new byte[266];
                        ReadInData(wrongWayImage);
                        // From here on no image entry can be read from indata.
                        indata.close();
                        indata = null;
                        System.gc();
                        DrawLoadProgress();
                        // Allocated before any loadLevel or clearEvents call, both of which write
                        // into it.
                        levelEvents = new byte[400];
                        ReadHelpInfo();
                        // 66 entries; gameFrame writes completion flags at 56..65, one per level
                        // index 0..9.
                        RRAssistant.SaveData = new short[66];
                        RRAssistant.ReadGame();
                        RRAssistant.applySaveData();
                        DrawLoadProgress();
                }
                catch(Exception exception)
                {
                        System.out.println("Load Test Screen Exception: " + exception);
                }
                return true;
        }

        /**
         * Reads the font strip as the next image entry and creates the 5x7 glyph buffer that
         * DrawTxtByte cuts each character into.
         */
        public static void loadFont()
        {
                fontImage = ReadImage();
                glyphImage = Image.createImage(5, 7);
                glyphGraphics = glyphImage.getGraphics();
        }

        /**
         * Draws count characters from text, starting at index start, into Exg 4 pixels apart from
         * x. Digits map to glyphs 0..9, A..Z to 10..35 and a few punctuation marks to 36..48.
         * Bytes above '9' that are not capitals, such as lowercase letters, are skipped but still
         * leave their 4-pixel gap. Example: 'B' (66) gives glyph 11, so the strip is drawn at x
         * -44.
         */
        public static void DrawTxtByte(byte text[], int start, int count, int x, int y)
        {
                for(int index = start; index < start + count; index++)
                {
                        int glyph;
                        if(text[index] == 32)
                        {
                                glyph = 36;
                        } else
                        if(text[index] == 46)
                        {
                                glyph = 37;
                        } else
                        if(text[index] == 33)
                        {
                                glyph = 39;
                        } else
                        if(text[index] == 63)
                        {
                                glyph = 40;
                        } else
                        if(text[index] == 44)
                        {
                                glyph = 41;
                        } else
                        if(text[index] == 39)
                        {
                                glyph = 42;
                        } else
                        if(text[index] == 45)
                        {
                                glyph = 43;
                        } else
                        if(text[index] == 58)
                        {
                                glyph = 45;
                        } else
                        if(text[index] == 60)
                        {
                                glyph = 46;
                        } else
                        if(text[index] == 62)
                        {
                                glyph = 47;
                        } else
                        if(text[index] == 43)
                        {
                                glyph = 48;
                        } else
                        if(text[index] <= 57)
                        {
                                glyph = text[index] - 48;
                        } else
                        if(text[index] >= 65 && text[index] <= 90)
                        {
                                glyph = (text[index] - 65) + 10;
                        } else
                        {
                                continue;
                        }
                        // copy the 4 pixel wide glyph out of the font strip
                        glyphGraphics.drawImage(fontImage, -4 * glyph, 0, 20);
                        // The column comes from the position in the run, not from how many glyphs
                        // were drawn. Anchor 20 is Graphics.TOP | Graphics.LEFT.
                        Exg.drawImage(glyphImage, x + (index - start) * 4, y, 20);
                }

        }

        /**
         * Reads the help resource's index: one count byte, then that many big-endian unsigned
         * 16-bit offsets, stored in helpLoc. A failure leaves helpLoc unchanged.
         */
        public static final void ReadHelpInfo()
        {
                try
                {
                        DataInputStream stream = Connector.openDataInputStream("resource:a\\res\\h");
                        byte count = (byte)stream.readUnsignedByte();
                        helpLoc = new short[count];
                        for(int i = 0; i < count; i++)
                        {
                                helpLoc[i] = (short)stream.readUnsignedShort();
                        }

                        stream.close();
                }
                catch(Exception exception) { }
                Runtime.getRuntime().gc();
        }

        /**
         * Loads block helpType. It reopens the resource, skips helpLoc[helpType] bytes from its
         * start (the index included), reads a 16-bit length and that many bytes into helpData. It
         * then unpacks the page count and the big-endian page offsets that begin the block.
         */
        static void ReadHelp()
        {
                try
                {
                        DataInputStream stream = Connector.openDataInputStream("resource:a\\res\\h");
                        stream.skip(helpLoc[helpType]);
                        int length = stream.readUnsignedShort();
                        stream.read(helpData, 0, length);
                        stream.close();
                        System.gc();
                        int offset = 0;
                        helpPagesRead = helpData[offset++];
                        for(int page = 0; page < helpPagesRead; page++)
                        {
                                // Masking each signed byte with 0xff keeps it in 0..255; example:
                                // bytes 0x01 and 0x2C give page start 256 + 44 = 300.
                                helpPageOffsets[page] = (short)(((helpData[offset] & 0xff) << 8) + (helpData[offset + 1] & 0xff));
                                offset += 2;
                        }

                }
                catch(Exception exception) { }
        }

        /**
         * Uses the string's bytes in the default encoding; the character count comes from
         * s.length(), which matches the byte count for the ASCII text passed here.
         */
        static void DrawTxtString(String s, int x, int y)
        {
                textBytes = s.getBytes();
                DrawTxtByte(textBytes, 0, s.length(), x, y);
        }

        static void drawHelpPage()
        {
                int textX;
                int textY;
                if(helpType >= 3 && helpType <= 19)
                {
                        if(helpType == 12)
                        {
                                ExScreenImg.setPixels(endingImage, 0, 0, 104, 64);
                                ExScreenImg.blitToScreen(0, 0);
                                return;
                        }
                        textX = 7;
                        textY = 47;
                        Exg.setColor(1);
                        Exg.fillRect(0, 44, 101, 20);
                        drawBackground();
                        drawHelpBar();
                } else
                {
                        textX = 10;
                        textY = 8;
                        drawWallFrame();
                }
                int offset = helpPageOffsets[helpPage];
                byte lines = helpData[offset++];
                for(int line = 0; line < lines; line++)
                {
                        short length = (short)(helpData[offset++] & 0xff);
                        // An empty line draws nothing but still takes its 7-pixel row, because y
                        // comes from the line number.
                        if(length != 0)
                        {
                                DrawTxtByte(helpData, offset, length, textX, textY + line * 7);
                                // Framed pages are blitted after each line, so their text appears
                                // one line at a time.
                                if(helpType < 3 || helpType > 19)
                                {
                                        ExScreenImg.blitToScreen(0, 0);
                                }
                                offset += length;
                        }
                }

                ExScreenImg.blitToScreen(0, 0);
        }

        /**
         * Must run before drawHelpPage or the paging methods, which read helpPage and
         * helpPageCount.
         */
        static void LoadHelp(byte helpType)
        {
                RRKernel.helpType = helpType;
                ReadHelp();
                helpPageCount = helpPagesRead;
                helpPage = 0;
        }

        /**
         * At the first page it stays put without redrawing.
         */
        static void previousHelpPage()
        {
                helpPage--;
                if(helpPage < 0)
                {
                        helpPage = 0;
                } else
                {
                        drawHelpPage();
                }
        }

        /**
         * At the last page it stays put without redrawing; handleKey calls advance instead when
         * the last page is already shown.
         */
        static void nextHelpPage()
        {
                helpPage++;
                if(helpPage >= helpPageCount)
                {
                        helpPage = helpPageCount - 1;
                } else
                {
                        drawHelpPage();
                }
        }

        /**
         * Reads the next entry, with its mask when the entry has one, into a new hidden Sprite.
         * When asked, it registers the sprite with gom so gom.paint draws it once shown. It
         * returns null if reading or construction fails.
         */
        static Sprite ReadSprite(boolean addToManager)
        {
                Sprite sprite = null;
                try
                {
                        boolean masked = ReadInData(null);
                        int width = dataWidth;
                        int height = dataHeight;
                        if(masked)
                        {
                                sprite = new Sprite(spriteData, 0, width, height, spriteMask, 0, 1);
                        } else
                        {
                                sprite = new Sprite(spriteData, 0, width, height, null, 0, 1);
                        }
                        sprite.setVisible(false);
                        if(addToManager)
                        {
                                gom.addObject(sprite);
                        }
                        spriteData = null;
                        spriteMask = null;
                        System.gc();
                }
                catch(Exception exception)
                {
                        System.out.println("Load Sprite Exception: " + exception);
                }
                return sprite;
        }

        /**
         * Reads one entry from indata: a 5-byte header (little-endian width, little-endian height,
         * mask flag) and then width / 8 × height pixel bytes. With a target, the pixels go there.
         * Without one, they go to a new spriteData, plus a same-sized spriteMask when the flag is
         * 1; the result tells whether a mask was read. Example: header 104,0,64,0 gives 13 × 64 =
         * 832 bytes.
         */
        public static boolean ReadInData(byte target[])
        {
                boolean masked = false;
                try
                {
                        // header: width (2 bytes), height (2 bytes), mask flag
                        byte header[] = new byte[5];
                        indata.read(header);
                        int widthLow = header[0];
                        int widthHigh = header[1];
                        int heightLow = header[2];
                        int heightHigh = header[3];
                        // Java bytes are signed; adding 256 turns a raw value such as -56 back
                        // into 200.
                        if(widthLow < 0)
                        {
                                widthLow += 256;
                        }
                        if(widthHigh < 0)
                        {
                                widthHigh += 256;
                        }
                        if(heightLow < 0)
                        {
                                heightLow += 256;
                        }
                        if(heightHigh < 0)
                        {
                                heightHigh += 256;
                        }
                        dataWidth = (widthHigh << 8) | widthLow;
                        dataHeight = (heightHigh << 8) | heightLow;
                        // One bit per pixel, 8 per byte: a 48-wide entry uses 6 bytes a row, so
                        // 48x36 is 216 bytes.
                        int size = (dataWidth >> 3) * dataHeight;
                        if(target != null)
                        {
                                // Only the pixel bytes are read in this branch; header[4] is not
                                // checked.
                                indata.read(target, 0, size);
                        } else
                        {
                                spriteData = new byte[size];
                                indata.read(spriteData);
                                if(header[4] == 1)
                                {
                                        masked = true;
                                        spriteMask = new byte[size];
                                        indata.read(spriteMask);
                                }
                        }
                        System.gc();
                }
                catch(Exception exception)
                {
                        System.out.println("\" Exception: please copy the sprite-files from \\res to your class-files directory (CLASSPATH)!\n" + exception);
                }
                return masked;
        }

        /**
         * Converts the next entry into an Image of its own size by writing its pixels through a
         * new ExtendedImage, then drops the pixel array.
         */
        static Image ReadImage()
        {
                ReadInData(null);
                ExtendedImage extendedimage = new ExtendedImage(Image.createImage(dataWidth, dataHeight));
                extendedimage.setPixels(spriteData, 0, 0, dataWidth, dataHeight);
                spriteData = null;
                return extendedimage.getImage();
        }

        /**
         * level is 1-based; startLevel passes currentLevel + 1. Each record has an 8-byte header
         * (entry count in bytes 0-1, level length in 4-5, crystal target in 6-7, all
         * little-endian), followed by count 3-byte entries of a 16-bit step and an event code.
         * Records before the requested one are skipped by count × 3 bytes, so level 3 skips
         * records 1 and 2.
         */
        static void loadLevel(int level)
        {
                try
                {
                        InputStream inputstream = Connector.openInputStream("resource:a\\res\\l.bin");
                        byte header[] = new byte[8];
                        byte indexBytes[] = new byte[2];
                        byte valueByte[] = new byte[1];
                        for(int current = 0; current < level; current++)
                        {
                                inputstream.read(header);
                                int countLow = header[0];
                                int countHigh = header[1];
                                int lengthLow = header[4];
                                int lengthHigh = header[5];
                                int targetLow = header[6];
                                int targetHigh = header[7];
                                if(countLow < 0)
                                {
                                        countLow += 256;
                                }
                                if(countHigh < 0)
                                {
                                        countHigh += 256;
                                }
                                if(lengthLow < 0)
                                {
                                        lengthLow += 256;
                                }
                                if(lengthHigh < 0)
                                {
                                        lengthHigh += 256;
                                }
                                if(targetLow < 0)
                                {
                                        targetLow += 256;
                                }
                                if(targetHigh < 0)
                                {
                                        targetHigh += 256;
                                }
                                int count = (countHigh << 8) | countLow;
                                // Set from every header passed, so after the loop they hold the
                                // requested level's values; for level 0 nothing is read and both
                                // keep their old values.
                                levelLength = (lengthHigh << 8) | lengthLow;
                                crystalTarget = (targetHigh << 8) | targetLow;
                                if(current == level - 1)
                                {
                                        for(int entry = 0; entry < count; entry++)
                                        {
                                                inputstream.read(indexBytes);
                                                int indexLow = indexBytes[0];
                                                int indexHigh = indexBytes[1];
                                                if(indexLow < 0)
                                                {
                                                        indexLow += 256;
                                                }
                                                if(indexHigh < 0)
                                                {
                                                        indexHigh += 256;
                                                }
                                                int position = (indexHigh << 8) | indexLow;
                                                inputstream.read(valueByte);
                                                // Only listed steps are written, which is why
                                                // startLevel clears levelEvents first; a step of 400
                                                // or more throws, and the catch ends loading with
                                                // the entries written so far.
                                                levelEvents[position] = valueByte[0];
                                        }

                                } else
                                {
                                        inputstream.skip(count * 3);
                                }
                        }

                        inputstream.close();
                        System.gc();
                }
                catch(Exception exception) { }
        }

        /**
         * Draws the game-over picture, adding the girl when girlHit, and a box giving the reason
         * from deathCause. A cause without text, including 0, gets only the smaller box around the
         * title. Each text line has its own fixed x for the system bold font.
         */
        static void drawGameOver()
        {
                String line1 = "";
                String line2 = "";
                int x1 = 0;
                int x2 = 0;
                ExScreenImg.setPixels(gameOverBackground, 0, 0, 104, 64);
                if(girlHit)
                {
                        ExScreenImg.setPixels(girlImage, 48, 23, 48, 41);
                }
                Exg.setColor(0);
                Exg.fillRect(20, 18, 64, 11);
                Exg.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                switch(deathCause)
                {
                case 1:
                        line1 = "You missed";
                        line2 = "a crystal.";
                        x1 = 20;
                        x2 = 25;
                        break;

                case 2:
                        line1 = "You hit";
                        line2 = "a boulder.";
                        x1 = 28;
                        x2 = 25;
                        break;

                case 3:
                case 6:
                        line1 = "The ceiling";
                        line2 = "collapsed.";
                        x1 = 22;
                        x2 = 25;
                        break;

                case 4:
                        line1 = "The tunnel";
                        line2 = "exploded.";
                        x1 = 22;
                        x2 = 26;
                        break;

                case 5:
                        line1 = "You killed";
                        line2 = "a poor girl.";
                        x1 = 24;
                        x2 = 22;
                        break;

                case 7:
                        line1 = "Wrong";
                        line2 = "way!";
                        x1 = 32;
                        x2 = 36;
                        break;

                default:
                        break;
                }
                if(line1 == "" && line2 == "")
                {
                        Exg.setColor(0xffffff);
                        Exg.fillRect(21, 16, 58, 16);
                        Exg.setColor(1);
                        Exg.fillRect(22, 17, 56, 14);
                        Exg.setColor(0xffffff);
                } else
                {
                        Exg.setColor(0xffffff);
                        Exg.fillRect(17, 16, 66, 43);
                        Exg.setColor(1);
                        Exg.fillRect(18, 17, 64, 41);
                        Exg.setColor(0xffffff);
                        Exg.drawString(line1, x1, 34, 20);
                        Exg.drawString(line2, x2, 45, 20);
                }
                Exg.drawString("GAME OVER", 24, 19, 20);
                // Xtreme game over opens no menu, so the menu arrow is left off.
                if(!xtreme)
                {
                        Exg.drawImage(MenuArrow, 92, 58, 20);
                }
                ExScreenImg.blitToScreen(0, 0);
        }

        /**
         * Picks one of five 104x60 level backgrounds, two level indexes per picture. Help blocks
         * 15 and 18, the intros of level indexes 2 and 8, get the earlier picture of their pair.
         * Level index 10 (Xtreme) matches no case, so nothing is drawn.
         */
        static void drawBackground()
        {
                switch(RRAssistant.currentLevel + 1)
                {
                case 1:
                case 2:
                        ExScreenImg.setPixels(background1, 0, 0, 104, 60);
                        break;

                case 3:
                        if(helpType == 15)
                        {
                                ExScreenImg.setPixels(background1, 0, 0, 104, 60);
                                break;
                        }
                        ExScreenImg.setPixels(background2, 0, 0, 104, 60);
                        break;

                case 4:
                        ExScreenImg.setPixels(background2, 0, 0, 104, 60);
                        break;

                case 5:
                case 6:
                        ExScreenImg.setPixels(background3, 0, 0, 104, 60);
                        break;

                case 7:
                case 8:
                        ExScreenImg.setPixels(background4, 0, 0, 104, 60);
                        break;

                case 9:
                        if(helpType == 18)
                        {
                                ExScreenImg.setPixels(background4, 0, 0, 104, 60);
                                break;
                        }
                        ExScreenImg.setPixels(background5, 0, 0, 104, 60);
                        break;

                case 10:
                        ExScreenImg.setPixels(background5, 0, 0, 104, 60);
                        break;

                default:
                        break;
                }
        }

        /**
         * Reads the second group of loader entries in a fixed order. Each ReadInData, ReadImage
         * and ReadSprite call takes the next indata entry, so adding, removing or moving a line
         * shifts every later image. Array sizes follow width / 8 × height: the 104x60 backgrounds
         * are 13 × 60 = 780 bytes, the 104x64 screens 832.
         */
        public static final void init2()
        {
                try
                {
                        girlImage = new byte[246];
                        ReadInData(girlImage);
                        DrawLoadProgress();
                        MenuArrow = ReadImage();
                        completedImage = ReadImage();
                        newEntryImage = ReadImage();
                        DrawLoadProgress();
                        turnStartAnim = new ScreenTransition();
                        DrawLoadProgress();
                        turnStartAnim.loadFrames();
                        turnStartAnim.clipToRegion = true;
                        leftTurnAnim = new ScreenTransition();
                        DrawLoadProgress();
                        leftTurnAnim.loadFrames();
                        leftTurnAnim.clipToRegion = false;
                        rightTurnAnim = new ScreenTransition();
                        DrawLoadProgress();
                        // The right turn frames are not read but mirrored from the left ones, so
                        // leftTurnAnim.loadFrames must run before this.
                        mirrorTurnFrames();
                        rightTurnAnim.clipToRegion = false;
                        tunnelImage0 = ReadImage();
                        DrawLoadProgress();
                        tunnelImage1 = ReadImage();
                        DrawLoadProgress();
                        tunnelImage2 = ReadImage();
                        gameOverBackground = new byte[832];
                        ReadInData(gameOverBackground);
                        DrawLoadProgress();
                        DrawLoadProgress();
                        endingImage = new byte[832];
                        introImage = new byte[832];
                        background1 = new byte[780];
                        background2 = new byte[780];
                        background3 = new byte[780];
                        background4 = new byte[780];
                        background5 = new byte[780];
                        ReadInData(endingImage);
                        ReadInData(introImage);
                        ReadInData(background1);
                        DrawLoadProgress();
                        ReadInData(background2);
                        ReadInData(background3);
                        ReadInData(background4);
                        ReadInData(background5);
                        exitOpenLeft0 = new byte[42];
                        exitOpenLeft1 = new byte[162];
                        exitOpenLeft2 = new byte[245];
                        exitLeft0 = new byte[216];
                        exitLeft1 = new byte[216];
                        exitLeft2 = new byte[222];
                        exitOpenRight0 = new byte[42];
                        exitOpenRight1 = new byte[156];
                        exitOpenRight2 = new byte[245];
                        exitRight0 = new byte[252];
                        exitRight1 = new byte[252];
                        exitRight2 = new byte[252];
                        ReadInData(exitOpenLeft0);
                        ReadInData(exitOpenLeft1);
                        ReadInData(exitOpenLeft2);
                        ReadInData(exitLeft0);
                        ReadInData(exitLeft1);
                        ReadInData(exitLeft2);
                        ReadInData(exitOpenRight0);
                        ReadInData(exitOpenRight1);
                        ReadInData(exitOpenRight2);
                        ReadInData(exitRight0);
                        ReadInData(exitRight1);
                        ReadInData(exitRight2);
                        crystalIcon = ReadSprite(true);
                        lifeIcon = ReadSprite(true);
                        // Covers the bottom 104x20 strip of the help screens: 13 × 20 = 260 bytes.
                        helpBar = new byte[260];
                        ReadInData(helpBar);
                        // Frame pieces: 16x11 corners (2 × 11 = 22 bytes), 8x3 side tiles and a
                        // 72x3 edge (9 × 3 = 27 bytes), all tiled by drawWallFrame.
                        frameBottomLeft = new byte[22];
                        frameTopLeft = new byte[22];
                        frameBottomRight = new byte[22];
                        frameTopRight = new byte[22];
                        frameLeftSide = new byte[3];
                        frameRightSide = new byte[3];
                        frameEdge = new byte[27];
                        ReadInData(frameBottomLeft);
                        ReadInData(frameTopLeft);
                        ReadInData(frameBottomRight);
                        ReadInData(frameTopRight);
                        ReadInData(frameLeftSide);
                        ReadInData(frameRightSide);
                        ReadInData(frameEdge);
                }
                catch(Exception exception) { }
        }

        static void drawHelpBar()
        {
                ExScreenImg.setPixels(helpBar, 0, 44, 104, 20);
                ExScreenImg.blitToScreen(0, 0);
        }

        /**
         * Builds the bordered text screen. Side tiles repeat 15 times from y 12 (covering 12..56),
         * the corners sit at the top and bottom, and the edge piece runs along both between the
         * corners. The result is then shown.
         */
        static void drawWallFrame()
        {
                ExScreenImg.clear((byte)-1);
                for(int i = 0; i < 15; i++)
                {
                        ExScreenImg.setPixels(frameLeftSide, 0, 12 + i * 3, 8, 3);
                }

                for(int i = 0; i < 15; i++)
                {
                        ExScreenImg.setPixels(frameRightSide, 96, 12 + i * 3, 8, 3);
                }

                ExScreenImg.setPixels(frameBottomLeft, 0, 52, 16, 11);
                ExScreenImg.setPixels(frameTopLeft, 0, 1, 16, 11);
                ExScreenImg.setPixels(frameBottomRight, 88, 52, 16, 11);
                ExScreenImg.setPixels(frameTopRight, 88, 1, 16, 11);
                ExScreenImg.setPixels(frameEdge, 16, 1, 72, 3);
                ExScreenImg.setPixels(frameEdge, 16, 60, 72, 3);
                ExScreenImg.blitToScreen(0, 0);
        }

        /**
         * Builds the five right turn frames from the left ones; rightTurnAnim.frames must already
         * hold five 104x80 arrays (13 × 80 = 1040 bytes each) for mirror to write into.
         */
        static void mirrorTurnFrames()
        {
                for(int i = 0; i < 5; i++)
                {
                        mirror(leftTurnAnim.frames[i], rightTurnAnim.frames[i]);
                }

        }

        // flips a 104x80 one-bit image horizontally: byte order and bit order are reversed per row
        static void mirror(byte source[], byte target[])
        {
                for(int row = 0; row < 80; row++)
                {
                        for(int column = 0; column < 13; column++)
                        {
                                // Example: byte 0x01 in column 0 becomes 0x80 in column 12. The
                                // signed shift in value >> 7 does no harm, because & 1 keeps only
                                // the sign bit.
                                byte value = source[row * 13 + column];
                                target[row * 13 + 12 - column] = (byte)((value & 1) * 128 + (value >> 1 & 1) * 64 + (value >> 2 & 1) * 32 + (value >> 3 & 1) * 16 + (value >> 4 & 1) * 8 + (value >> 5 & 1) * 4 + (value >> 6 & 1) * 2 + (value >> 7 & 1));
                        }

                }

        }

        /**
         * Picks which row of menuStrIndex the options menu shows and starts at its first entry; a
         * group outside 0..3 leaves everything unchanged. menuEnabled only lets key -4 open the
         * menu, and MenuShow is what makes run draw it.
         */
        static void openMenu(int group)
        {
                if(group >= 0 && group <= 3)
                {
                        menuGroup = (byte)group;
                        menuIndex = 0;
                        menuEnabled = true;
                        return;
                }
        }

        /**
         * Wraps past the last entry to 0; in group 3 (3 entries), index 2 goes to 0.
         */
        static void MenuDown()
        {
                menuIndex++;
                if(menuIndex >= menuCount[menuGroup])
                {
                        menuIndex = 0;
                }
        }

        /**
         * Wraps below 0 to the last entry; in group 0 (8 entries), index 0 goes to 7.
         */
        static void MenuUp()
        {
                menuIndex--;
                if(menuIndex < 0)
                {
                        menuIndex = (byte)(menuCount[menuGroup] - 1);
                }
        }

        /**
         * Draws a three-row wheel directly on g: the entry before the current one, the current one
         * inverted in the middle, and the next one, with wrap-around. In group 3 at index 0 the
         * rows read Exit, Restart, Main menu.
         */
        static void DrawMenu()
        {
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                g.setColor(0);
                g.drawRect(4, 7, 91, 54);
                g.drawRect(5, 8, 91, 54);
                g.setColor(0xffffff);
                g.fillRect(5, 8, 90, 53);
                g.setColor(0);
                g.drawString("Options", 5, 9, 20);
                g.drawLine(4, 21, 95, 21);
                int previous = menuIndex - 1;
                byte current = menuIndex;
                int next = menuIndex + 1;
                if(previous < 0)
                {
                        previous = menuCount[menuGroup] - 1;
                }
                if(next >= menuCount[menuGroup])
                {
                        next = 0;
                }
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                g.drawString(menuStr[menuStrIndex[menuGroup][previous]], 5, 23, 20);
                g.drawString(menuStr[menuStrIndex[menuGroup][next]], 5, 49, 20);
                g.fillRect(5, 35, 90, 13);
                g.fillRect(57, 67, 44, 13);
                g.setColor(0xffffff);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                g.drawString(menuStr[menuStrIndex[menuGroup][current]], 5, 36, 20);
                g.drawString("Select", 62, 68, 20);
                g.setColor(0);
        }

        /**
         * Acts on the menuStr index of the highlighted entry, so one action serves every group
         * that lists it, such as Main menu (10) in groups 1, 2 and 3. It first restores the delay
         * saved when the menu opened; every path then closes the menu and resets the highlight.
         * Index 7 (Cancel) has no case, so it only closes the menu.
         */
        static void SelectMenu()
        {
                frameDelay = savedDelay;
                switch(menuStrIndex[menuGroup][menuIndex])
                {
                case 0:
                        // Arcade shows help block 2 in state 13; advance then goes to the intro
                        // picture (17), and any key there opens level select.
                        DrawLoading();
                        frameDelay = 0;
                        LoadHelp((byte)2);
                        drawHelpPage();
                        menuEnabled = false;
                        MainState = 13;
                        curtime = System.currentTimeMillis();
                        break;

                case 1:
                        // Level indexes 2 and 4..9 show their intro text first; the rest go
                        // straight to the pre-level text.
                        if(RRAssistant.currentLevel != 2 && RRAssistant.currentLevel != 4 && RRAssistant.currentLevel != 5 && RRAssistant.currentLevel != 6 && RRAssistant.currentLevel != 7 && RRAssistant.currentLevel != 8 && RRAssistant.currentLevel != 9)
                        {
                                gamestart();
                                break;
                        }
                        showLevelIntro();
                        break;

                // Row 0 item 2 shows the current setting, so choosing 'Sound is off' turns sound
                // on and relabels the entry 'Sound is on'; the vibrator entry works the same way.
                case 2:
                        SoundOn = true;
                        menuStrIndex[0][2] = 3;
                        break;

                case 3:
                        SoundOn = false;
                        menuStrIndex[0][2] = 2;
                        break;

                case 4:
                        VibratorOn = true;
                        menuStrIndex[0][3] = 5;
                        break;

                case 5:
                        VibratorOn = false;
                        menuStrIndex[0][3] = 4;
                        break;

                case 6:
                        gamestart();
                        break;

                case 8:
                        // Xtreme needs reachedCount 10 or more; otherwise help block 20 is shown.
                        if(RRAssistant.reachedCount >= 10)
                        {
                                xtreme = true;
                                RRAssistant.currentLevel = 10;
                                gamestart();
                                break;
                        }
                        // Block 20 is shown when fewer than 10 levels are reached; previousState
                        // and previousMenuEnabled let its last page return to this screen.
                        LoadHelp((byte)20);
                        drawHelpPage();
                        previousState = MainState;
                        previousMenuEnabled = menuEnabled;
                        MainState = 11;
                        break;

                case 9:
                        HighScore();
                        break;

                case 10:
                        MainFace();
                        break;

                case 11:
                        LoadHelp((byte)0);
                        drawHelpPage();
                        previousState = MainState;
                        previousMenuEnabled = menuEnabled;
                        MainState = 11;
                        break;

                // Ends run's loop after the current tick.
                case 12:
                        inGame = false;
                        break;

                case 13:
                        LoadHelp((byte)1);
                        drawHelpPage();
                        previousState = MainState;
                        previousMenuEnabled = menuEnabled;
                        MainState = 11;
                        break;

                default:
                        break;
                }
                menuIndex = 0;
                MenuShow = false;
        }

        /**
         * Returns to the title: slows run to 250 ms ticks, hides all play sprites, plays sound 0,
         * opens menu group 0 and sets state 0, in which run redraws the title each tick.
         */
        static void MainFace()
        {
                MenuflagShow = 0;
                frameDelay = 250;
                hideAll();
                if(SoundOn)
                {
                        RRAssistant.sound[0].play();
                }
                ExScreenImg.clear((byte)0);
                DrawMainTitle();
                openMenu(0);
                MainState = 0;
        }

        static void showHelp()
        {
                drawHelpPage();
                MainState = 14;
        }

        /**
         * Draws one exit frame per call while exitActive, then counts exitStep. Steps 0..2 show
         * the opening in three growing sizes; from step 3 the three exit pictures repeat by
         * exitStep % 3, so step 3 shows picture 0, step 4 picture 1, step 5 picture 2 and step 6
         * picture 0 again.
         */
        static void drawExit()
        {
                if(exitActive)
                {
                        if(exitStep > 2)
                        {
                                switch(exitStep % 3)
                                {
                                case 0:
                                        ExScreenImg.setPixels(exitLeft0, 0, 28, 48, 36);
                                        ExScreenImg.setPixels(exitRight0, 48, 28, 56, 36);
                                        break;

                                case 1:
                                        ExScreenImg.setPixels(exitLeft1, 0, 28, 48, 36);
                                        ExScreenImg.setPixels(exitRight1, 48, 28, 56, 36);
                                        break;

                                case 2:
                                        // Left picture 2 is one row taller (37) and starts one row
                                        // higher.
                                        ExScreenImg.setPixels(exitLeft2, 0, 27, 48, 37);
                                        ExScreenImg.setPixels(exitRight2, 48, 28, 56, 36);
                                        break;

                                default:
                                        break;
                                }
                        } else
                        {
                                switch(exitStep)
                                {
                                case 0:
                                        ExScreenImg.setPixels(exitOpenLeft0, 24, 34, 24, 14);
                                        ExScreenImg.setPixels(exitOpenRight0, 48, 34, 24, 14);
                                        break;

                                case 1:
                                        ExScreenImg.setPixels(exitOpenLeft1, 8, 31, 48, 27);
                                        ExScreenImg.setPixels(exitOpenRight1, 48, 31, 48, 26);
                                        break;

                                case 2:
                                        ExScreenImg.setPixels(exitOpenLeft2, 0, 29, 56, 35);
                                        ExScreenImg.setPixels(exitOpenRight2, 48, 29, 56, 35);
                                        break;

                                default:
                                        break;
                                }
                        }
                        exitStep++;
                }
        }

        /**
         * Catch animation, started at step 0 by the key handler and then run once per game frame.
         * The reaching hand (frame 1) goes to (8,24) and then (16,35), frame 2 follows at (28,46),
         * and frame 0 returns at step 5. On the call after step 5 it stops and the resting hand
         * reappears: seven calls in all from the key press.
         */
        static void animateLeftHand()
        {
                if(leftHandActive)
                {
                        if(leftHandStep > 5)
                        {
                                leftHandActive = false;
                                leftHandStep = 0;
                                leftHand[0].setVisible(false);
                                leftHand[3].setVisible(true);
                        } else
                        {
                                switch(leftHandStep)
                                {
                                case 0:
                                        leftHand[0].setPosition(25, 55);
                                        leftHand[0].setVisible(true);
                                        break;

                                case 1:
                                        leftHand[0].setVisible(false);
                                        leftHand[1].setPosition(8, 24);
                                        leftHand[1].setVisible(true);
                                        break;

                                case 2:
                                        leftHand[1].setPosition(16, 35);
                                        break;

                                case 3:
                                        leftHand[1].setVisible(false);
                                        leftHand[2].setPosition(28, 46);
                                        leftHand[2].setVisible(true);
                                        break;

                                case 4:
                                        leftHand[2].setVisible(false);
                                        break;

                                case 5:
                                        leftHand[0].setPosition(25, 55);
                                        leftHand[0].setVisible(true);
                                        break;

                                default:
                                        break;
                                }
                                leftHandStep++;
                        }
                }
        }

        /**
         * Same sequence as animateLeftHand, with the right side positions.
         */
        static void animateRightHand()
        {
                if(rightHandActive)
                {
                        if(rightHandStep > 5)
                        {
                                rightHandActive = false;
                                rightHandStep = 0;
                                rightHand[0].setVisible(false);
                                rightHand[3].setVisible(true);
                        } else
                        {
                                switch(rightHandStep)
                                {
                                case 0:
                                        rightHand[0].setPosition(59, 55);
                                        rightHand[0].setVisible(true);
                                        break;

                                case 1:
                                        rightHand[0].setVisible(false);
                                        rightHand[1].setPosition(69, 24);
                                        rightHand[1].setVisible(true);
                                        break;

                                case 2:
                                        rightHand[1].setPosition(59, 35);
                                        break;

                                case 3:
                                        rightHand[1].setVisible(false);
                                        rightHand[2].setPosition(51, 46);
                                        rightHand[2].setVisible(true);
                                        break;

                                case 4:
                                        rightHand[2].setVisible(false);
                                        break;

                                case 5:
                                        rightHand[0].setPosition(59, 55);
                                        rightHand[0].setVisible(true);
                                        break;

                                default:
                                        break;
                                }
                                rightHandStep++;
                        }
                }
        }

        /**
         * HUD spots next to the crystal count at the top left and the life count at the top right.
         */
        static void placeHudIcons()
        {
                crystalIcon.setPosition(3, 2);
                lifeIcon.setPosition(81, 3);
        }

        /**
         * Results spots next to the crystal row (y 32) and the life row (y 39) that JudgeEnd
         * writes.
         */
        static void placeResultIcons()
        {
                crystalIcon.setPosition(12, 31);
                lifeIcon.setPosition(12, 39);
        }

        /**
         * Called on every title tick. MenuflagShow counts 0, 1, 2 and resets after drawing, so the
         * flag appears on every third call; the logo redrawn on the next call removes it again.
         */
        static void DrawMainTitle()
        {
                menuEnabled = true;
                ExScreenImg.setPixels(TitleLogo, 0, 0, 104, 64);
                Exg.drawImage(MenuArrow, 92, 58, 20);
                if(MenuflagShow > 1)
                {
                        ExScreenImg.setPixels(MenuFlag, 80, 50, 24, 8);
                        MenuflagShow = 0;
                } else
                {
                        MenuflagShow++;
                }
                ExScreenImg.blitToScreen(0, 0);
        }

        public void releaseObjects()
        {
                gom = null;
        }

        /**
         * Sets every per-game value to its start: 3 lives, 600 ms delay, no crystals, progress 0,
         * perfect set, tunnel at rest. It then shows the cart, the resting hands and the HUD icons
         * and hides every obstacle.
         */
        public static void resetGame()
        {
                ExScreenImg.clear((byte)0);
                randomValue = 0;
                dodged = false;
                ducking = false;
                jumping = false;
                inGame = true;
                moveStep = 0;
                lives = 3;
                moveOffset = 0;
                leftTurn = false;
                rightTurn = false;
                girlHit = false;
                turnStep = 0;
                showCrystals = true;
                deathCause = 0;
                tunnelY = -17;
                frameDelay = 600;
                crystals = 0;
                crystalsForLife = 0;
                exitActive = false;
                progress = 0;
                perfect = true;
                shakeCount = 0;
                livesBlink = 0;
                crystalBlink = 0;
                showLives = true;
                crystalMissed = false;
                showTunnel = true;
                leftHand[3].setVisible(true);
                rightHand[3].setVisible(true);
                cart.setVisible(true);
                lifeIcon.setVisible(true);
                crystalIcon.setVisible(true);
                placeHudIcons();
                HideImg();
        }

        static void HideImg()
        {
                boulder.HideSprite(ManAnimation.manpic);
                turn.HideSprite(FallAnimation.fallSprites);
                leftCrystal.HideSprite(ThrowAnimation.throwSprites);
                rightCrystal.HideSprite(ThrowAnimation.throwSprites);
                ceiling.HideSprite(JumpAnimation.sprites);
                lowCeiling.HideSprite(SwingAnimation.swingSprites);
                girl.HideSprite(RunAnimation.runSprites);
                explosive.HideSprite(CrouchAnimation.crouchSprites);
        }

        /**
         * Menu-driven level select: turns Xtreme off, brings level index 10 back to 9, and opens
         * group 2 (Start, Cancel, Main menu, Exit); levelSelect lets keyPressed change the level.
         */
        public static void showLevelSelect()
        {
                MainState = 6;
                xtreme = false;
                if(RRAssistant.currentLevel >= 10)
                {
                        RRAssistant.currentLevel = 9;
                }
                DrawLoading();
                drawLevelSelect();
                levelSelect = true;
                openMenu(2);
        }

        /**
         * Starts the endless mode: hard mode, level index 10, no perfect bonus. progress is not
         * advanced in Xtreme, so levelEvents, the exit and the level end are never reached, and
         * the run ends through a game over or the menu. run calls pickXtremeEvent before each game
         * frame to supply the events.
         */
        public static void startXtreme()
        {
                xtreme = true;
                hardMode = true;
                DrawLoading();
                ExScreenImg.clear((byte)0);
                resetGame();
                perfect = false;
                clearEvents();
                RRAssistant.currentLevel = 10;
                // With eventCountdown 0, the first pick fires pendingEvent 0 (nothing) and chooses
                // the first real pattern.
                eventCountdown = 0;
                levelLength = 400;
                pendingEvent = 0;
                xtremeEvent = 0;
                pickXtremeEvent();
                MainState = 1;
                openMenu(1);
        }

        /**
         * Hides both HUD icons after putting them back at their HUD spots, so later screens start
         * from those positions.
         */
        static void hideHudIcons()
        {
                placeHudIcons();
                crystalIcon.setVisible(false);
                lifeIcon.setVisible(false);
        }

        static void HighScore()
        {
                RRAssistant.DrawHighScore();
                MainState = 4;
                menuEnabled = false;
        }

        /**
         * Level select after a finished level: autoAdvance starts the timed sequence in
         * drawLevelSelect. The menu is enabled only when levelSelect is still true, and startLevel
         * sets it false.
         */
        static void enterLevelSelect()
        {
                seconds = 0;
                autoAdvance = true;
                curtime = System.currentTimeMillis();
                ExScreenImg.clear((byte)0);
                startRequested = false;
                if(levelSelect)
                {
                        menuEnabled = true;
                } else
                {
                        menuEnabled = false;
                }
                drawLevelSelect();
                MainState = 6;
        }

        /**
         * Keys while the options menu is shown: -60 or 8 moves down, -59 or 2 moves up, -4
         * selects; others are ignored.
         */
        protected void MenuAction(int keyCode)
        {
                switch(keyCode)
                {
                case -60:
                case KEY_NUM8:
                        MenuDown();
                        break;

                case -59:
                case KEY_NUM2:
                        MenuUp();
                        break;

                case -4:
                        SelectMenu();
                        break;

                default:
                        break;
                }
        }

        /**
         * Moves on from the last page of a text screen, by state. In 12 it returns through
         * returnFromHelp, which handleKey applies at its end. 13 goes to the intro picture, 10
         * (level complete) to the results, and 15 (level intro) to the pre-level text.
         */
        static void advance()
        {
                if(MainState == 12)
                {
                        returnFromHelp = true;
                } else
                if(MainState == 13)
                {
                        MainState = 17;
                        menuEnabled = false;
                } else
                if(MainState == 10)
                {
                        // After the last level (index 9), block 21 stays on screen for 2 seconds
                        // before the results; the sleep holds the key callback for that time.
                        if(RRAssistant.currentLevel == 9)
                        {
                                LoadHelp((byte)21);
                                drawHelpPage();
                                ExScreenImg.blitToScreen(0, 0);
                                try
                                {
                                        Thread.sleep(2000L);
                                }
                                catch(Exception exception) { }
                        }
                        showResults();
                        JudgeEnd();
                        MainState = 5;
                        menuEnabled = false;
                } else
                if(MainState == 15)
                {
                        gamestart();
                }
        }

        /**
         * Shared by key press and, with pressed false, key release. In play it starts jumps and
         * ducks, catches crystals and answers turns; on text screens it pages help and calls
         * advance at the last page. An obstacle is answered only once its frame is past 1, and
         * gameFrame counts it as a hit once past 4, so frames 2..4 are the window.
         */
        private void handleKey(int keyCode, boolean pressed)
        {
                switch(keyCode)
                {
                case -60:
                case KEY_NUM8:
                        // A duck is refused during a jump, a turn or the exit, and it answers the
                        // ceiling and the low ceiling.
                        if(pressed && MainState == 1 && !jumping && !ducking && !rightTurn && !leftTurn && !exitActive)
                        {
                                ducking = true;
                                moveStep = 0;
                                if(SoundOn)
                                {
                                        RRAssistant.sound[2].play();
                                }
                                if(ceiling.active && ceiling.frame > 1)
                                {
                                        dodged = true;
                                }
                                if(lowCeiling.active && lowCeiling.frame > 1)
                                {
                                        dodged = true;
                                }
                        }
                        if(pressed && (MainState == 12 || MainState == 10 || MainState == 13 || MainState == 15))
                        {
                                if(helpPage == helpPageCount - 1)
                                {
                                        advance();
                                        break;
                                }
                                nextHelpPage();
                        }
                        break;

                case -59:
                case KEY_NUM2:
                        // A jump answers the boulder, the explosive and the girl, with one sound
                        // per obstacle it answers.
                        if(MainState == 1 && !ducking && !jumping && !rightTurn && !leftTurn && !exitActive)
                        {
                                jumping = true;
                                moveStep = 0;
                                if(boulder.active && boulder.frame > 1)
                                {
                                        dodged = true;
                                        if(SoundOn)
                                        {
                                                RRAssistant.sound[1].play();
                                        }
                                }
                                if(explosive.active && explosive.frame > 1)
                                {
                                        dodged = true;
                                        if(SoundOn)
                                        {
                                                RRAssistant.sound[1].play();
                                        }
                                }
                                if(girl.active && girl.frame > 1)
                                {
                                        dodged = true;
                                        if(SoundOn)
                                        {
                                                RRAssistant.sound[1].play();
                                        }
                                }
                        }
                        if(pressed && MainState == 12)
                        {
                                previousHelpPage();
                        }
                        break;

                case -4:
                        if(pressed)
                        {
                                // Opening the menu saves frameDelay and sets it to 0, so run
                                // redraws the menu without sleeping until SelectMenu restores it.
                                if(menuEnabled)
                                {
                                        MenuShow = true;
                                        savedDelay = frameDelay;
                                        frameDelay = 0;
                                        break;
                                }
                                if(MainState == 4)
                                {
                                        hideHudIcons();
                                        MainFace();
                                        break;
                                }
                                if(MainState == 7)
                                {
                                        restartDelay = 0;
                                        break;
                                }
                                advance();
                        }
                        break;

                case KEY_NUM4:
                        // A throw counts once: looping is set on the catch so it cannot be caught
                        // again. Each catch adds to the crystal count and the bonus-life counter
                        // and starts the hand animation.
                        if(MainState == 1 && leftCrystal.active && leftCrystal.frame > 1 && !leftCrystal.looping)
                        {
                                leftCrystal.looping = true;
                                crystals++;
                                crystalsForLife++;
                                crystalBlink = 8;
                                leftHandActive = true;
                                leftHandStep = 0;
                                leftHand[3].setVisible(false);
                                animateLeftHand();
                                if(SoundOn && !leftTurn && !rightTurn)
                                {
                                        RRAssistant.sound[3].play();
                                }
                        }
                        // During a left turn's first six steps this key is the correct way; the
                        // sound plays only on the first such press.
                        if(leftTurn && turnStep >= 0 && turnStep < 6)
                        {
                                if(!dodged && SoundOn)
                                {
                                        RRAssistant.sound[8].play();
                                }
                                dodged = true;
                        }
                        // Pressing this key during a right turn cancels an earlier correct press,
                        // so the last direction key before step 6 decides.
                        if(rightTurn && dodged)
                        {
                                dodged = false;
                        }
                        if(pressed && MainState == 12)
                        {
                                previousHelpPage();
                        }
                        break;

                case KEY_NUM5:
                case KEY_NUM6:
                        if(MainState == 1 && rightCrystal.active && rightCrystal.frame > 1 && !rightCrystal.looping)
                        {
                                rightCrystal.looping = true;
                                crystals++;
                                crystalsForLife++;
                                crystalBlink = 8;
                                rightHandActive = true;
                                rightHandStep = 0;
                                rightHand[3].setVisible(false);
                                animateRightHand();
                                if(SoundOn && !leftTurn && !rightTurn)
                                {
                                        RRAssistant.sound[3].play();
                                }
                        }
                        if(rightTurn && turnStep >= 0 && turnStep < 6)
                        {
                                if(!dodged && SoundOn)
                                {
                                        RRAssistant.sound[8].play();
                                }
                                dodged = true;
                        }
                        if(leftTurn && dodged)
                        {
                                dodged = false;
                        }
                        if(pressed && (MainState == 12 || MainState == 10 || MainState == 13 || MainState == 15))
                        {
                                if(helpPage == helpPageCount - 1)
                                {
                                        advance();
                                        break;
                                }
                                nextHelpPage();
                        }
                        break;

                default:
                        break;
                }
                // Runs after every key, so a help text ended by advance goes back to the screen
                // and menu setting it was opened from.
                if(returnFromHelp)
                {
                        MainState = previousState;
                        menuEnabled = previousMenuEnabled;
                        returnFromHelp = false;
                }
        }

        /**
         * Handles the states that react to any key, then passes play and text-screen keys to
         * handleKey. keyBusy makes run skip its state work while this runs. Several branches
         * change MainState and carry on, so later checks see the new state.
         */
        protected void keyPressed(int keyCode)
        {
                keyBusy = true;
                int gameAction = getGameAction(keyCode);
                // Key -12 ends the run loop in any state except loading.
                if(keyCode == -12 && MainState != 8)
                {
                        inGame = false;
                }
                if(keyCode == -4 && MainState == 25)
                {
                        inGame = false;
                }
                // An answer counts only after the prompt has been drawn twice. Every key resets
                // that count, so a wrong key delays the next try by two draws.
                if(MainState == 18 && promptTicks > 1)
                {
                        boolean matched = false;
                        promptTicks = 0;
                        switch(keyCode)
                        {
                        case KEY_NUM2:
                                if(promptType == 1)
                                {
                                        matched = true;
                                }
                                break;

                        case KEY_NUM4:
                                if(promptType == 3 || promptType == 5)
                                {
                                        matched = true;
                                }
                                break;

                        case KEY_NUM5:
                        case KEY_NUM6:
                                if(promptType == 4 || promptType == 6)
                                {
                                        matched = true;
                                }
                                break;

                        case KEY_NUM8:
                                if(promptType == 2)
                                {
                                        matched = true;
                                }
                                break;

                        default:
                                break;
                        }
                        // A correct answer resumes play. The key then goes on to handleKey with
                        // MainState 1, so it also performs its action, such as a jump for key 2.
                        if(matched)
                        {
                                MainState = 1;
                                promptType = 0;
                                lifeIcon.setVisible(true);
                                crystalIcon.setVisible(true);
                                menuEnabled = true;
                        }
                }
                // Any key on the Xtreme game-over screen scores the run with the lives saved at
                // the start of the last frame; 12 crystals and 2 saved lives give 1200 + 1000 =
                // 2200.
                if(MainState == 9 && xtreme)
                {
                        lives = savedLives;
                        score = crystals * 100 + lives * 500;
                        RRAssistant.recordScore();
                        lastLevel = 10;
                        highScoreIndex = 10;
                        showResults();
                        JudgeEnd();
                        MainState = 5;
                        menuEnabled = false;
                        keyBusy = false;
                        return;
                }
                if(MainState == 17)
                {
                        showLevelSelect();
                        keyBusy = false;
                        return;
                }
                // State 16 shows the pre-level text; any key builds the level at once, without
                // paging.
                if(MainState == 16)
                {
                        if(xtreme)
                        {
                                startXtreme();
                        } else
                        {
                                startLevel();
                        }
                        keyBusy = false;
                        return;
                }
                // After a finished level, any key asks drawLevelSelect to start at its next
                // one-second tick.
                if(MainState == 6 && !levelSelect && autoAdvance)
                {
                        startRequested = true;
                }
                // Leaving the results by key does what waitResults does when its timer runs out.
                if(MainState == 5)
                {
                        hideHudIcons();
                        autoAdvance = false;
                        if(!xtreme && RRAssistant.currentLevel != 9)
                        {
                                enterLevelSelect();
                        } else
                        {
                                MainFace();
                        }
                }
                if(MenuShow)
                {
                        MenuAction(keyCode);
                        keyBusy = false;
                        return;
                }
                // Canvas.UP (1) and Canvas.DOWN (6) step through levels. Number keys '1'..'9' pick
                // level indexes 0..8 and '0' picks 9, only up to reachedCount. Any other key goes
                // to handleKey, so the menu key still works.
                if(MainState == 6 && levelSelect)
                {
                        switch(gameAction)
                        {
                        case UP:
                                RRAssistant.selectNextLevel();
                                break;

                        case DOWN:
                                RRAssistant.selectPreviousLevel();
                                break;

                        default:
                                break;
                        }
                        int digit = 0;
                        switch(keyCode)
                        {
                        case KEY_NUM0:
                                digit = 10;
                                break;

                        case KEY_NUM1:
                                digit = 1;
                                break;

                        case KEY_NUM2:
                                digit = 2;
                                break;

                        case KEY_NUM3:
                                digit = 3;
                                break;

                        case KEY_NUM4:
                                digit = 4;
                                break;

                        case KEY_NUM5:
                                digit = 5;
                                break;

                        case KEY_NUM6:
                                digit = 6;
                                break;

                        case KEY_NUM7:
                                digit = 7;
                                break;

                        case KEY_NUM8:
                                digit = 8;
                                break;

                        case KEY_NUM9:
                                digit = 9;
                                break;

                        default:
                                break;
                        }
                        if(digit > 0)
                        {
                                if(digit - 1 <= RRAssistant.reachedCount)
                                {
                                        RRAssistant.currentLevel = (byte)(digit - 1);
                                        RRAssistant.drawLevelIcons();
                                }
                        } else
                        {
                                handleKey(keyCode, true);
                        }
                } else
                if(MainState == 4)
                {
                        // Eleven tables, 0..10; both directions wrap, and other keys go to
                        // handleKey so key -4 still leaves.
                        switch(gameAction)
                        {
                        case UP:
                        case RIGHT:
                                if(highScoreIndex < 10)
                                {
                                        highScoreIndex++;
                                } else
                                {
                                        highScoreIndex = 0;
                                }
                                RRAssistant.DrawHighScore();
                                break;

                        case LEFT:
                        case DOWN:
                                if(highScoreIndex > 0)
                                {
                                        highScoreIndex--;
                                } else
                                {
                                        highScoreIndex = 10;
                                }
                                RRAssistant.DrawHighScore();
                                break;

                        default:
                                handleKey(keyCode, true);
                                break;
                        }
                } else
                {
                        handleKey(keyCode, true);
                }
                keyBusy = false;
        }

        /**
         * Redraws the title with the LOADING box and a bar whose fill grows by 2 pixels per call.
         * It stops at 45 of the 49-pixel inner width, which takes 22 calls.
         */
        static void DrawLoadProgress()
        {
                ExScreenImg.setPixels(TitleLogo, 0, 0, 104, 64);
                Exg.setColor(0);
                Exg.fillRect(24, 33, 53, 12);
                if(loadProgress < 45)
                {
                        loadProgress += 2;
                }
                Exg.setColor(0);
                Exg.fillRect(25, loadBarY, 51, 7);
                Exg.setColor(0xffffff);
                Exg.fillRect(26, loadBarY + 1, 49, 5);
                Exg.setColor(0);
                Exg.fillRect(27, loadBarY + 2, loadProgress, 3);
                Exg.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                Exg.setColor(0xffffff);
                Exg.drawString("LOADING...", 25, 34, 20);
                ExScreenImg.blitToScreen(0, 0);
        }

        /**
         * Same screen without the bar, shown while a level, mode or text is prepared.
         */
        static void DrawLoading()
        {
                ExScreenImg.setPixels(TitleLogo, 0, 0, 104, 64);
                Exg.setColor(0);
                Exg.fillRect(24, 33, 53, 12);
                Exg.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                Exg.setColor(0xffffff);
                Exg.drawString("LOADING...", 25, 34, 20);
                ExScreenImg.blitToScreen(0, 0);
        }

        /**
         * Shows help block 22 + level index (32 for Xtreme) and waits in state 16; the next key
         * builds the level through startLevel or startXtreme.
         */
        static void gamestart()
        {
                LoadHelp((byte)(22 + RRAssistant.currentLevel));
                drawHelpPage();
                menuEnabled = false;
                MainState = 16;
        }

        /**
         * Builds a normal level: clears the event table before loadLevel fills it, uses hard mode
         * on level indexes 8 and 9, and opens group 1 (Cancel, Main menu, Exit, Help) as the
         * in-play menu.
         */
        static void startLevel()
        {
                DrawLoading();
                ExScreenImg.clear((byte)0);
                resetGame();
                clearEvents();
                if(RRAssistant.currentLevel != 8 && RRAssistant.currentLevel != 9)
                {
                        hardMode = false;
                } else
                {
                        hardMode = true;
                }
                loadLevel(RRAssistant.currentLevel + 1);
                levelSelect = false;
                MainState = 1;
                openMenu(1);
        }

        /**
         * Releases reach handleKey only while the options menu is closed; menu keys act on press
         * alone.
         */
        protected void keyReleased(int keyCode)
        {
                if(!MenuShow)
                {
                        handleKey(keyCode, false);
                }
        }

        /**
         * Starts a left turn at step 0, which gameFrame then runs for ten frames; resetPositions
         * first cancels any jump or duck so the turn starts from rest.
         */
        static void startLeftTurn()
        {
                leftTurn = true;
                turnStartAnim.start();
                FallAnimation.setFirstPose();
                turn.start();
                turnStep = 0;
                resetPositions();
        }

        /**
         * Same as startLeftTurn for the right direction, with the second fall pose.
         */
        static void startRightTurn()
        {
                rightTurn = true;
                turnStartAnim.start();
                FallAnimation.setSecondPose();
                turn.start();
                turnStep = 0;
                resetPositions();
        }

        /**
         * Cancels any jump or duck and returns the tunnel, cart, resting hands and every obstacle
         * animation to their base positions.
         */
        static void resetPositions()
        {
                jumping = false;
                ducking = false;
                moveStep = 0;
                tunnelY = -17;
                cart.setPosition(0, 56);
                leftHand[3].setPosition(20, 54);
                rightHand[3].setPosition(54, 54);
                ManAnimation.resetPositions();
                JumpAnimation.resetPositions();
                SwingAnimation.resetPositions();
                RunAnimation.resetPositions();
                CrouchAnimation.resetPositions();
        }

        /**
         * Hides every sprite, stops the turn animations and the hand catches, and turns off the
         * tunnel; used before full-screen pictures.
         */
        static void hideAll()
        {
                showTunnel = false;
                turnStartAnim.active = false;
                leftTurnAnim.active = false;
                rightTurnAnim.active = false;
                cart.setVisible(false);
                crystalIcon.setVisible(false);
                lifeIcon.setVisible(false);
                leftHandActive = false;
                leftHandStep = 0;
                rightHandActive = false;
                rightHandStep = 0;
                for(int i = 0; i < 4; i++)
                {
                        leftHand[i].setVisible(false);
                        rightHand[i].setVisible(false);
                }

                HideImg();
        }

        /**
         * With more than one life left, it takes one and shows the restart pause (state 7);
         * otherwise it goes to game over (state 9). Immediate deaths set lives to 0 first to take
         * the second path. Either way the next play frame starts at 600 ms, perfect is lost and
         * any move is cancelled.
         */
        static void loseLife()
        {
                ExScreenImg.clear((byte)0);
                hideAll();
                if(VibratorOn)
                {
                        Vibrator.triggerVibrator(50);
                }
                if(lives > 1)
                {
                        if(SoundOn)
                        {
                                RRAssistant.sound[6].play();
                        }
                        lives--;
                        MainState = 7;
                        menuEnabled = false;
                } else
                {
                        if(SoundOn)
                        {
                                RRAssistant.sound[7].play();
                        }
                        // During a turn the picture is drawn by run on its next state 9 tick
                        // instead.
                        if(!leftTurn && !rightTurn)
                        {
                                drawGameOver();
                        }
                        MainState = 9;
                        if(xtreme)
                        {
                                menuEnabled = false;
                        } else
                        {
                                openMenu(3);
                        }
                }
                frameDelay = 600;
                speedTicks = 0;
                resetPositions();
                perfect = false;
                // Five ticks of the death picture at 600 ms each (about 3 s) before restartFrame
                // resumes play.
                restartDelay = 5;
        }

        static void clearEvents()
        {
                for(int i = 0; i < 400; i++)
                {
                        levelEvents[i] = 0;
                }

        }

        /**
         * Called before each Xtreme frame. Each call clears xtremeEvent and counts eventCountdown
         * down; at 0, the event picked last time fires and a new pattern 0..10 is picked. Patterns
         * 0 and 9 both give event 1 and patterns 1 and 10 event 12, while the rest give one event
         * each, so with the pairing rule no event is picked twice in a row.
         */
        static void pickXtremeEvent()
        {
                int pattern = 0;
                xtremeEvent = 0;
                eventCountdown--;
                if(eventCountdown <= 0)
                {
                        xtremeEvent = pendingEvent;
                        boolean chosen = false;
                        // avoid repeating the last pattern or its mirrored counterpart
                        while(!chosen)
                        {
                                randomValue = rand.nextInt();
                                // nextInt() % 11 lies in -10..10; negating gives 0..10.
                                pattern = randomValue % 11;
                                if(pattern < 0)
                                {
                                        pattern = -pattern;
                                }
                                chosen = true;
                                if(pattern == lastPattern || pattern == 0 && lastPattern == 9 || pattern == 9 && lastPattern == 0 || pattern == 1 && lastPattern == 10 || pattern == 10 && lastPattern == 1)
                                {
                                        chosen = false;
                                }
                        }
                        lastPattern = pattern;
                        if(xtremeEvent != 6 && xtremeEvent != 7)
                        {
                                // The wait before the new pattern's event fires is its length, but
                                // 10 frames when the event that just fired is a turn (6 or 7).
                                eventCountdown = (byte)patternLength((short)pattern);
                        } else
                        {
                                eventCountdown = 10;
                        }
                        switch(pattern)
                        {
                        case 0:
                        case 9:
                                pendingEvent = 1;
                                break;

                        case 1:
                        case 10:
                                pendingEvent = 12;
                                break;

                        case 2:
                                pendingEvent = 2;
                                break;

                        case 3:
                                pendingEvent = 3;
                                break;

                        case 4:
                                pendingEvent = 13;
                                break;

                        case 5:
                                pendingEvent = 5;
                                break;

                        case 6:
                                pendingEvent = 4;
                                break;

                        case 7:
                                pendingEvent = 6;
                                break;

                        case 8:
                                pendingEvent = 7;
                                break;

                        default:
                                break;
                        }
                }
        }

        /**
         * Frames to wait before a pattern's event fires: 3 for the crystal patterns, 5 for the
         * five obstacle patterns, 7 for the two turns.
         */
        static short patternLength(short pattern)
        {
                switch(pattern)
                {
                case 0:
                case 1:
                case 9:
                case 10:
                        return 3;

                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                        return 5;

                case 7:
                case 8:
                        return 7;

                default:
                        return 0;
                }
        }

        /**
         * Starts the obstacle, crystal throw or turn for an event code. Codes 8..11, 14 and 15
         * instead set promptType and switch to the prompt screen (state 18), which waits for the
         * matching key. Other codes do nothing.
         */
        static void startEvent(short event)
        {
                promptType = 0;
                switch(event)
                {
                case 1:
                        leftCrystal.side = 1;
                        leftCrystal.start();
                        break;

                case 2:
                        ManAnimation.resetPositions();
                        boulder.start();
                        break;

                case 3:
                        JumpAnimation.resetPositions();
                        ceiling.start();
                        break;

                case 4:
                        SwingAnimation.resetPositions();
                        lowCeiling.start();
                        break;

                case 5:
                        RunAnimation.resetPositions();
                        girl.start();
                        break;

                case 6:
                        startLeftTurn();
                        break;

                case 7:
                        startRightTurn();
                        break;

                case 8:
                        promptType = 1;
                        break;

                case 9:
                        promptType = 2;
                        break;

                case 10:
                        promptType = 3;
                        break;

                case 11:
                        promptType = 4;
                        break;

                case 12:
                        rightCrystal.side = 2;
                        rightCrystal.start();
                        break;

                case 13:
                        CrouchAnimation.resetPositions();
                        explosive.start();
                        break;

                case 14:
                        promptType = 6;
                        break;

                case 15:
                        promptType = 5;
                        break;

                default:
                        break;
                }
                // While a prompt is up, the HUD icons and the menu are hidden until it is
                // answered.
                if(promptType > 0)
                {
                        PromptHide = false;
                        menuEnabled = false;
                        lifeIcon.setVisible(false);
                        crystalIcon.setVisible(false);
                        promptTicks = 0;
                        MainState = 18;
                }
        }

        /**
         * Advances a jump or duck by one step per frame: jump offsets 9, 17, 9, 0 and duck offsets
         * -5, -9, -5, 0, with the last step ending the move. The offset moves the tunnel and
         * obstacles; a duck also lowers the cart and resting hands. Nothing moves during a turn.
         */
        static void updateMove()
        {
                if(!leftTurn && !rightTurn && (jumping || ducking))
                {
                        if(jumping)
                        {
                                switch(moveStep)
                                {
                                case 0:
                                        moveOffset = 9;
                                        break;

                                case 1:
                                        moveOffset = 17;
                                        break;

                                case 2:
                                        moveOffset = 9;
                                        break;

                                case 3:
                                        moveOffset = 0;
                                        jumping = false;
                                        break;

                                default:
                                        break;
                                }
                        }
                        if(ducking)
                        {
                                switch(moveStep)
                                {
                                case 0:
                                        moveOffset = -5;
                                        break;

                                case 1:
                                        moveOffset = -9;
                                        break;

                                case 2:
                                        moveOffset = -5;
                                        break;

                                case 3:
                                        moveOffset = 0;
                                        ducking = false;
                                        break;

                                default:
                                        break;
                                }
                                cart.setPosition(0, 56 + moveOffset);
                                leftHand[3].setPosition(20, 54 + moveOffset);
                                rightHand[3].setPosition(54, 54 + moveOffset);
                        }
                        tunnelY = -17 + moveOffset;
                        shiftObjects(moveOffset, 4, 0, 0);
                        // moveStep stays at 3 once the move ends; the next jump or duck resets it
                        // to 0.
                        if(jumping || ducking)
                        {
                                moveStep++;
                        }
                }
        }

        /**
         * Draws the current tunnel picture at (tunnelX, tunnelY) and, when asked, steps to the
         * next one; the wrap back to 0 happens at the start of the following call.
         */
        static void drawTunnel(boolean advanceFrame)
        {
                if(showTunnel)
                {
                        if(tunnelFrame > 2)
                        {
                                tunnelFrame = 0;
                        }
                        switch(tunnelFrame)
                        {
                        case 0:
                                Exg.drawImage(tunnelImage0, tunnelX, tunnelY, 20);
                                break;

                        case 1:
                                Exg.drawImage(tunnelImage1, tunnelX, tunnelY, 20);
                                break;

                        case 2:
                                Exg.drawImage(tunnelImage2, tunnelX, tunnelY, 20);
                                break;

                        default:
                                break;
                        }
                        if(advanceFrame)
                        {
                                tunnelFrame++;
                        }
                }
        }

        /**
         * Starts the exit sequence that drawExit draws from step 0.
         */
        static void startExit()
        {
                exitActive = true;
                exitStep = 0;
        }

        /**
         * One play frame. It adjusts speed, ends the level when progress reaches levelLength,
         * gives bonus lives and blinks the HUD. It then starts this step's event, moves sprites,
         * resolves hits and dodges, animates turns and the exit, draws into ExScreenImg, waits out
         * the frame time and shows it. Moves made only for drawing (the jolt, the jump offset, the
         * shake) are undone after gom.paint.
         */
        static void gameFrame()
        {
                Thread.yield();
                long frameStart = System.currentTimeMillis();
                try
                {
                        score = 0;
                        // Starting from 600 this takes 40 off per frame down to 160; the
                        // speedTicks step below can then lower it to 120, where both steps stop.
                        if(frameDelay > 160)
                        {
                                frameDelay -= 40;
                        }
                        savedLives = lives;
                        // Level end. Score is crystals × 100 + lives × 500, plus 500 when perfect,
                        // so 20 crystals, 3 lives and perfect give 2000 + 1500 + 500 = 4000.
                        if(progress >= levelLength)
                        {
                                frameDelay = 0;
                                resetPositions();
                                DrawLoading();
                                lastLevel = RRAssistant.currentLevel;
                                highScoreIndex = RRAssistant.currentLevel;
                                // Falling short of the level's crystal target loses the perfect
                                // bonus.
                                if(crystals < crystalTarget)
                                {
                                        perfect = false;
                                }
                                hideAll();
                                if(SoundOn)
                                {
                                        RRAssistant.sound[5].play();
                                }
                                if(perfect)
                                {
                                        score = crystals * 100 + 500 + lives * 500;
                                        if(!xtreme && RRAssistant.currentLevel < 10)
                                        {
                                                // A perfect level is marked in levelCompleted and in
                                                // save slot 56 + index.
                                                RRAssistant.levelCompleted[RRAssistant.currentLevel] = true;
                                                RRAssistant.SaveData[56 + RRAssistant.currentLevel] = 1;
                                        }
                                } else
                                {
                                        score = crystals * 100 + lives * 500;
                                }
                                RRAssistant.recordScore();
                                RRAssistant.advanceReached();
                                LoadHelp((byte)(3 + RRAssistant.currentLevel));
                                drawHelpPage();
                                MainState = 10;
                                menuEnabled = false;
                                return;
                        }
                        // The exit starts 11 steps before the end, but only on a frame right after
                        // tunnel picture 2 was drawn (tunnelFrame 3), so it can start up to two
                        // steps later.
                        if(progress >= levelLength - 11 && tunnelFrame == 3 && !exitActive)
                        {
                                startExit();
                                resetPositions();
                        }
                        // Every fourth caught crystal gives a life.
                        if(crystalsForLife >= 4)
                        {
                                crystalsForLife = 0;
                                lives++;
                                if(SoundOn && !leftTurn && !rightTurn)
                                {
                                        RRAssistant.sound[10].play();
                                }
                                livesBlink = 8;
                        }
                        // Blink over 8 frames: counts 8, 5, 4 and 1 show the icon and 7, 6, 3 and
                        // 2 hide it; at 0 the count text is shown again.
                        if(livesBlink > 0)
                        {
                                if(livesBlink % 4 < 2)
                                {
                                        showLives = true;
                                        lifeIcon.setVisible(true);
                                } else
                                {
                                        showLives = false;
                                        lifeIcon.setVisible(false);
                                }
                                livesBlink--;
                                if(livesBlink == 0)
                                {
                                        showLives = true;
                                }
                        }
                        if(crystalBlink > 0)
                        {
                                if(crystalBlink % 4 < 2)
                                {
                                        showCrystals = true;
                                        crystalIcon.setVisible(true);
                                } else
                                {
                                        showCrystals = false;
                                        crystalIcon.setVisible(false);
                                }
                                crystalBlink--;
                                if(crystalBlink == 0)
                                {
                                        showCrystals = true;
                                }
                        }
                        if(speedTicks >= 20)
                        {
                                speedTicks = 0;
                                if(frameDelay >= 160)
                                {
                                        frameDelay -= 40;
                                }
                        }
                        // A normal level takes the event stored for this step; Xtreme takes the
                        // one pickXtremeEvent fired this frame.
                        byte event;
                        if(xtreme)
                        {
                                event = xtremeEvent;
                        } else
                        {
                                event = levelEvents[progress];
                        }
                        if(event > 0)
                        {
                                startEvent(event);
                        }
                        leftCrystal.updatePositions();
                        rightCrystal.updatePositions();
                        boulder.lowerFirstSprite();
                        lowCeiling.lowerFirstSprite();
                        girl.lowerFirstSprite();
                        ceiling.lowerFirstSprite();
                        explosive.lowerFirstSprite();
                        updateMove();
                        // An answered obstacle is let through, and dodged is cleared once any
                        // obstacle goes past frame 4.
                        if(dodged)
                        {
                                if(boulder.frame > 4 || ceiling.frame > 4 || explosive.active && explosive.frame > 4 || lowCeiling.active && lowCeiling.frame > 4 || girl.active && girl.frame > 4)
                                {
                                        dodged = false;
                                }
                        } else
                        {
                                // An unanswered boulder or ceiling is a hit. The delay goes up
                                // (120 becomes 280; above 160 it becomes 320), speedTicks
                                // restarts, the screen shakes and perfect is lost.
                                if(boulder.frame > 4 || ceiling.frame > 4)
                                {
                                        if(VibratorOn)
                                        {
                                                Vibrator.triggerVibrator(50);
                                        }
                                        if(frameDelay <= 160)
                                        {
                                                frameDelay += 160;
                                        } else
                                        {
                                                frameDelay = 320;
                                        }
                                        speedTicks = 0;
                                        shakeCount = 3;
                                        if(SoundOn)
                                        {
                                                RRAssistant.sound[9].play();
                                        }
                                        perfect = false;
                                }
                                if(boulder.frame > 4 || ceiling.frame > 4)
                                {
                                        // A boulder hit is fatal on level index 2 and in hard
                                        // mode, a ceiling hit on level index 6 and in hard mode;
                                        // otherwise the hit only slows the cart.
                                        if(boulder.frame > 4 && (RRAssistant.currentLevel == 2 || hardMode))
                                        {
                                                deathCause = 2;
                                                lives = 0;
                                                loseLife();
                                                return;
                                        }
                                        if(ceiling.frame > 4 && (RRAssistant.currentLevel == 6 || hardMode))
                                        {
                                                deathCause = 3;
                                                lives = 0;
                                                loseLife();
                                                return;
                                        }
                                }
                                // An unanswered explosive, low ceiling or girl costs a life
                                // through loseLife. It ends the game in hard mode, and for the low
                                // ceiling also on level index 6.
                                if(explosive.frame > 4 || lowCeiling.frame > 4 || girl.frame > 4)
                                {
                                        if(girl.frame > 4)
                                        {
                                                girlHit = true;
                                                if(hardMode)
                                                {
                                                        lives = 0;
                                                        deathCause = 5;
                                                }
                                        }
                                        if(explosive.frame > 4 && hardMode)
                                        {
                                                lives = 0;
                                                deathCause = 4;
                                        }
                                        if(lowCeiling.frame > 4 && (RRAssistant.currentLevel == 6 || hardMode))
                                        {
                                                lives = 0;
                                                deathCause = 6;
                                        }
                                        loseLife();
                                        return;
                                }
                        }
                        turn.draw(FallAnimation.fallSprites);
                        if(leftTurn && turnStep == 1)
                        {
                                FallAnimation.fallSprites[0].setPosition(56, 32);
                        } else
                        if(rightTurn && turnStep == 1)
                        {
                                FallAnimation.fallSprites[0].setPosition(41, 33);
                        }
                        boulder.draw(ManAnimation.manpic);
                        crystalMissed = leftCrystal.draw(ThrowAnimation.throwSprites) || rightCrystal.draw(ThrowAnimation.throwSprites);
                        ceiling.draw(JumpAnimation.sprites);
                        explosive.draw(CrouchAnimation.crouchSprites);
                        lowCeiling.draw(SwingAnimation.swingSprites);
                        girl.draw(RunAnimation.runSprites);
                        animateLeftHand();
                        animateRightHand();
                        // random jolt of the cart
                        randomValue = rand.nextInt();
                        randomValue %= 3;
                        int cartY = cart.getYPosition();
                        int handY = leftHand[3].getYPosition();
                        if(randomValue == 0 || randomValue == 2)
                        {
                                cart.setPosition(0, cartY - 1 + randomValue);
                                leftHand[3].setPosition(20, handY - 1 + randomValue);
                                rightHand[3].setPosition(54, handY - 1 + randomValue);
                        }
                        // The whole shake happens in this frame. An extra image is shown with the
                        // tunnel and obstacles 4 pixels left; the obstacles then move to +4 for
                        // the main image while the check below re-centres the tunnel, and after
                        // painting shakeCount 1 moves them back.
                        if(shakeCount > 2)
                        {
                                tunnelX = -4;
                                shiftObjects(0, 5, 1, -4);
                                ExScreenImg.clear((byte)0);
                                drawTunnel(false);
                                gom.paint(ExScreenImg, 0, 0);
                                ExScreenImg.blitToScreen(0, 0);
                                try
                                {
                                        Thread.sleep(1L);
                                }
                                catch(Exception exception) { }
                                tunnelX = 4;
                                shiftObjects(0, 5, 1, 8);
                                shakeCount--;
                        }
                        if(shakeCount == 2)
                        {
                                tunnelX = 0;
                                shakeCount--;
                        }
                        ExScreenImg.clear((byte)0);
                        drawTunnel(true);
                        // A turn runs ten frames. Steps 0..4 play the turn start; at step 5 either
                        // the wrong-way picture appears (no correct key) or the turn animation
                        // starts; at step 6 a wrong way becomes a lost life. Steps 5..9 draw the
                        // five turn frames.
                        if(leftTurn)
                        {
                                switch(turnStep)
                                {
                                case 0:
                                        if(SoundOn)
                                        {
                                                RRAssistant.sound[4].play();
                                        }
                                        turnStartAnim.start();
                                        // fall through

                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                        turnStartAnim.drawNext();
                                        break;

                                case 5:
                                        turnStartAnim.active = false;
                                        if(!dodged)
                                        {
                                                showTunnel = false;
                                                wrongWay = true;
                                                // The wrong-way picture uses the first frame of the
                                                // opposite turn.
                                                ExScreenImg.setPixels(rightTurnAnim.frames[0], 0, 0, 104, 80);
                                                ExScreenImg.setPixels(wrongWayImage, 40, 17, 56, 38);
                                                break;
                                        }
                                        showTunnel = false;
                                        leftTurnAnim.start();
                                        leftTurnAnim.drawNext();
                                        dodged = false;
                                        break;

                                case 6:
                                        if(wrongWay)
                                        {
                                                // A wrong way is fatal in hard mode; otherwise it
                                                // costs one life.
                                                if(hardMode)
                                                {
                                                        lives = 0;
                                                        deathCause = 7;
                                                }
                                                loseLife();
                                                leftTurn = false;
                                                wrongWay = false;
                                                return;
                                        }
                                        // fall through

                                case 7:
                                case 8:
                                        leftTurnAnim.drawNext();
                                        break;

                                case 9:
                                        leftTurnAnim.drawNext();
                                        leftTurn = false;
                                        leftTurnAnim.active = false;
                                        showTunnel = true;
                                        break;

                                default:
                                        break;
                                }
                                turnStep++;
                        }
                        if(rightTurn)
                        {
                                switch(turnStep)
                                {
                                case 0:
                                        if(SoundOn)
                                        {
                                                RRAssistant.sound[4].play();
                                        }
                                        turnStartAnim.start();
                                        // fall through

                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                        turnStartAnim.drawNext();
                                        break;

                                case 5:
                                        turnStartAnim.active = false;
                                        if(!dodged)
                                        {
                                                showTunnel = false;
                                                wrongWay = true;
                                                ExScreenImg.setPixels(leftTurnAnim.frames[0], 0, 0, 104, 80);
                                                ExScreenImg.setPixels(wrongWayImage, 8, 16, 56, 38);
                                                break;
                                        }
                                        showTunnel = false;
                                        rightTurnAnim.start();
                                        rightTurnAnim.drawNext();
                                        dodged = false;
                                        break;

                                case 6:
                                        if(wrongWay)
                                        {
                                                if(hardMode)
                                                {
                                                        lives = 0;
                                                        deathCause = 7;
                                                }
                                                loseLife();
                                                rightTurn = false;
                                                wrongWay = false;
                                                return;
                                        }
                                        // fall through

                                case 7:
                                case 8:
                                        rightTurnAnim.drawNext();
                                        break;

                                case 9:
                                        rightTurnAnim.drawNext();
                                        rightTurnAnim.active = false;
                                        rightTurn = false;
                                        showTunnel = true;
                                        break;

                                default:
                                        break;
                                }
                                turnStep++;
                        }
                        drawExit();
                        // During the last 4 steps each frame adds 100 ms to the delay and the
                        // 'Level complete' banner blinks every other frame.
                        if(exitActive && progress >= levelLength - 4)
                        {
                                frameDelay += 100;
                                if(blink)
                                {
                                        Exg.setColor(0xffffff);
                                        Exg.fillRect(10, 27, 82, 16);
                                        Exg.setColor(0);
                                        Exg.fillRect(11, 28, 80, 14);
                                        Exg.setColor(0xffffff);
                                        Exg.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                                        Exg.drawString("Level complete", 12, 30, 20);
                                }
                                blink = !blink;
                        }
                        // The HUD backing boxes widen with the digit count: one, two, or three or
                        // more digits.
                        if(promptType == 0)
                        {
                                Exg.setColor(0xffffff);
                                if(crystals > 99)
                                {
                                        Exg.fillRect(1, 1, 28, 11);
                                } else
                                if(crystals > 9)
                                {
                                        Exg.fillRect(1, 1, 24, 11);
                                } else
                                {
                                        Exg.fillRect(1, 1, 20, 11);
                                }
                                if(lives > 99)
                                {
                                        lifeIcon.setPosition(77, 3);
                                        Exg.fillRect(75, 1, 26, 11);
                                } else
                                if(lives > 9)
                                {
                                        Exg.fillRect(79, 1, 22, 11);
                                } else
                                {
                                        Exg.fillRect(79, 1, 18, 11);
                                }
                                Exg.setColor(0);
                                if(crystals > 99)
                                {
                                        Exg.fillRect(2, 2, 26, 9);
                                } else
                                if(crystals > 9)
                                {
                                        Exg.fillRect(2, 2, 22, 9);
                                } else
                                {
                                        Exg.fillRect(2, 2, 18, 9);
                                }
                                if(lives > 99)
                                {
                                        Exg.fillRect(76, 2, 24, 9);
                                } else
                                if(lives > 9)
                                {
                                        Exg.fillRect(80, 2, 20, 9);
                                } else
                                {
                                        Exg.fillRect(80, 2, 16, 9);
                                }
                        }
                        gom.paint(ExScreenImg, 0, 0);
                        // Undo the random jolt so the next frame starts from the base positions.
                        cart.setPosition(0, cartY);
                        leftHand[3].setPosition(20, handY);
                        rightHand[3].setPosition(54, handY);
                        if(promptType == 0)
                        {
                                if(showCrystals)
                                {
                                        DrawTxtString("" + crystals, 15, 3);
                                }
                                if(showLives)
                                {
                                        if(lives > 99)
                                        {
                                                DrawTxtString("" + lives, 87, 3);
                                        } else
                                        {
                                                DrawTxtString("" + lives, 91, 3);
                                        }
                                }
                        }
                        Exg.drawImage(MenuArrow, 92, 58, 20);
                        if(shakeCount == 1)
                        {
                                shiftObjects(0, 5, 1, -4);
                                shakeCount--;
                        }
                        restoreObjects();
                        // A missed crystal is fatal on level indexes 4, 5 and 7 and in hard mode.
                        // It goes straight to game over without loseLife, and the rest of this
                        // frame still runs.
                        if(crystalMissed && (RRAssistant.currentLevel == 4 || RRAssistant.currentLevel == 5 || RRAssistant.currentLevel == 7 || hardMode))
                        {
                                deathCause = 1;
                                ExScreenImg.clear((byte)0);
                                hideAll();
                                if(VibratorOn)
                                {
                                        Vibrator.triggerVibrator(50);
                                }
                                if(SoundOn)
                                {
                                        RRAssistant.sound[7].play();
                                }
                                drawGameOver();
                                MainState = 9;
                                openMenu(3);
                        }
                        try
                        {
                                // busy wait for the rest of the frame time
                                Thread.yield();
                                long now = System.currentTimeMillis();
                                // Target frame time is frameDelay + 100 ms from frameStart: with
                                // frameDelay 160 and 70 ms already spent it waits 190 ms, and a
                                // negative wait ends the loop at once.
                                long wait = frameDelay + 100 - now + frameStart;
                                long waitStart = System.currentTimeMillis();
                                for(long time = waitStart; time - waitStart < wait; time = System.currentTimeMillis()) { }
                        }
                        catch(Exception exception) { }
                        ExScreenImg.blitToScreen(0, 0);
                        // Xtreme keeps progress at 0, which is why its end comes only through a
                        // game over.
                        if(!xtreme)
                        {
                                progress++;
                        }
                        speedTicks++;
                }
                catch(Exception exception) { }
        }

        /**
         * Hands the same four arguments and its own sprite array to moveSprites of each obstacle
         * and crystal animation.
         */
        static void shiftObjects(int dy, int frameLimit, int action, int dx)
        {
                boulder.moveSprites(dy, frameLimit, action, dx, ManAnimation.manpic);
                leftCrystal.moveSprites(dy, frameLimit, action, dx, ThrowAnimation.throwSprites);
                rightCrystal.moveSprites(dy, frameLimit, action, dx, ThrowAnimation.throwSprites);
                ceiling.moveSprites(dy, frameLimit, action, dx, JumpAnimation.sprites);
                lowCeiling.moveSprites(dy, frameLimit, action, dx, SwingAnimation.swingSprites);
                girl.moveSprites(dy, frameLimit, action, dx, RunAnimation.runSprites);
                explosive.moveSprites(dy, frameLimit, action, dx, CrouchAnimation.crouchSprites);
        }

        /**
         * Undoes updateMove's shift after painting; while ducking it also sets the cart to 56 -
         * moveOffset and the hands to 54 - moveOffset, so with -9 they end at 65 and 63.
         */
        static void restoreObjects()
        {
                if(jumping || ducking)
                {
                        shiftObjects(-moveOffset, 5, 1, 0);
                }
                if(ducking)
                {
                        cart.setPosition(0, 56 - moveOffset);
                        leftHand[3].setPosition(20, 54 - moveOffset);
                        rightHand[3].setPosition(54, 54 - moveOffset);
                }
        }

        /**
         * Starts the results screen: resets the second counter, enables the timed exit and shows
         * the HUD icons at their results spots.
         */
        static void showResults()
        {
                seconds = 0;
                autoAdvance = true;
                curtime = System.currentTimeMillis();
                ExScreenImg.clear((byte)0);
                hideAll();
                crystalIcon.setVisible(true);
                lifeIcon.setVisible(true);
                placeResultIcons();
        }

        /**
         * Counts whole seconds from showResults. On the third tick it leaves by itself: to level
         * select after a normal level, or to the title after Xtreme or the last level.
         */
        static void waitResults()
        {
                long now = System.currentTimeMillis();
                if(now - curtime >= 1000L)
                {
                        curtime = now;
                        seconds++;
                        if(seconds > 2 && autoAdvance)
                        {
                                autoAdvance = false;
                                hideHudIcons();
                                if(!xtreme && RRAssistant.currentLevel != 9)
                                {
                                        enterLevelSelect();
                                } else
                                {
                                        MainFace();
                                }
                        }
                }
        }

        /**
         * Draws the results on the wall frame. The score is recomputed from crystals, lives and
         * perfect with gameFrame's formula rather than read from score.
         */
        static void JudgeEnd()
        {
                drawWallFrame();
                gom.paint(ExScreenImg, 0, 0);
                if(xtreme)
                {
                        DrawTxtString("GAME OVER", 31, 8);
                } else
                {
                        DrawTxtString("LEVEL COMPLETE", 21, 8);
                }
                DrawTxtString("SCORE:", 12, 50);
                if(perfect)
                {
                        DrawTxtString("" + (crystals * 100 + 500 + lives * 500), 62, 50);
                        DrawTxtString("PERFECT!!!", 31, 16);
                        DrawTxtString("+500", 39, 23);
                } else
                {
                        DrawTxtString("" + (crystals * 100 + lives * 500), 62, 50);
                }
                DrawTxtString("" + crystals, 28, 32);
                DrawTxtString("" + crystals * 100, 62, 32);
                DrawTxtString("" + lives, 28, 39);
                DrawTxtString("" + lives * 500, 62, 39);
                ExScreenImg.blitToScreen(0, 0);
        }

        public void paint(Graphics graphics)
        {
                g = graphics;
        }

        public int getDefaultOffset()
        {
                return 0;
        }

        /**
         * Called each 250 ms tick in state 6; its timed part runs once per second. After a
         * finished level, the first tick moves to the next level index (up to 9), a key
         * (startRequested) starts it from the second tick, and with no key it starts on the fourth
         * tick.
         */
        static void drawLevelSelect()
        {
                frameDelay = 250;
                RRAssistant.drawLevelIcons();
                DrawTxtString("" + (RRAssistant.currentLevel + 1), 42, 56);
                if(levelSelect)
                {
                        Exg.drawImage(MenuArrow, 92, 58, 20);
                }
                gom.paint(ExScreenImg, 0, 0);
                ExScreenImg.blitToScreen(0, 0);
                RRAssistant.selector.setVisible(false);
                long now = System.currentTimeMillis();
                if(now - curtime >= 1000L)
                {
                        if(seconds == 0 && autoAdvance && !xtreme && RRAssistant.currentLevel < 9)
                        {
                                RRAssistant.currentLevel++;
                        }
                        if(seconds > 0 && startRequested)
                        {
                                autoAdvance = false;
                                // Same test as SelectMenu's Start: level indexes 2 and 4..9 show
                                // their intro first.
                                if(RRAssistant.currentLevel != 2 && (RRAssistant.currentLevel < 4 || RRAssistant.currentLevel > 9))
                                {
                                        gamestart();
                                } else
                                {
                                        showLevelIntro();
                                }
                                startRequested = false;
                        }
                        curtime = now;
                        seconds++;
                        if(seconds > 3 && autoAdvance)
                        {
                                autoAdvance = false;
                                if(RRAssistant.currentLevel != 2 && (RRAssistant.currentLevel < 4 || RRAssistant.currentLevel > 9))
                                {
                                        gamestart();
                                } else
                                {
                                        showLevelIntro();
                                }
                                startRequested = false;
                        }
                }
        }

        /**
         * For level indexes 2 and 4..9, loads and draws the level's intro block (13..19). State 15
         * then waits for the last page, where advance calls gamestart.
         */
        static void showLevelIntro()
        {
                int block = 0;
                switch(RRAssistant.currentLevel)
                {
                case 2:
                        block = 15;
                        break;

                case 4:
                        block = 13;
                        break;

                case 5:
                        block = 16;
                        break;

                case 6:
                        block = 17;
                        break;

                case 7:
                        block = 19;
                        break;

                case 8:
                        block = 18;
                        break;

                case 9:
                        block = 14;
                        break;

                default:
                        break;
                }
                LoadHelp((byte)block);
                drawHelpPage();
                menuEnabled = false;
                MainState = 15;
        }

        public void hideNotify()
        {
                hidden = true;
        }

        public void showNotify()
        {
                hidden = false;
        }

        /**
         * While restartDelay counts down, it redraws the death picture each tick. It then shows
         * the play sprites again and resumes 8 steps back, so progress 50 becomes 42 and anything
         * below 8 becomes 0.
         */
        public static void restartFrame()
        {
                if(restartDelay > 0)
                {
                        ExScreenImg.setPixels(gameOverBackground, 0, 0, 104, 64);
                        if(girlHit)
                        {
                                ExScreenImg.setPixels(girlImage, 48, 23, 48, 41);
                        }
                        ExScreenImg.blitToScreen(0, 0);
                        restartDelay--;
                } else
                {
                        girlHit = false;
                        showTunnel = true;
                        leftHand[3].setVisible(true);
                        rightHand[3].setVisible(true);
                        cart.setVisible(true);
                        lifeIcon.setVisible(true);
                        crystalIcon.setVisible(true);
                        if(progress > 7)
                        {
                                progress -= 8;
                        } else
                        {
                                progress = 0;
                        }
                        MainState = 1;
                        menuEnabled = true;
                }
        }

        /**
         * Main loop: each tick does the work for MainState unless the canvas is hidden or a key is
         * being handled, then sleeps frameDelay. In play without the menu it skips the sleep
         * because gameFrame waits itself. Setting inGame false anywhere ends the loop after the
         * current tick.
         */
        public void run()
        {
                while(inGame)
                {
                        if(!hidden && !keyBusy)
                        {
                                switch(MainState)
                                {
                                case 0:
                                        if(MenuShow)
                                        {
                                                DrawMenu();
                                                break;
                                        }
                                        DrawMainTitle();
                                        break;

                                case 1:
                                        if(MenuShow)
                                        {
                                                DrawMenu();
                                                break;
                                        }
                                        if(xtreme)
                                        {
                                                pickXtremeEvent();
                                        }
                                        gameFrame();
                                        break;

                                case 3:
                                        inGame = false;
                                        break;

                                case 5:
                                        menuEnabled = false;
                                        waitResults();
                                        break;

                                case 6:
                                        if(MenuShow)
                                        {
                                                DrawMenu();
                                                break;
                                        }
                                        drawLevelSelect();
                                        break;

                                case 7:
                                        restartFrame();
                                        break;

                                // Loading happens on this first tick, after which the title is
                                // shown.
                                case 8:
                                        Light.setLightOn();
                                        if(init())
                                        {
                                                MainFace();
                                                break;
                                        }
                                        MainState = 25;
                                        break;

                                case 9:
                                        if(MenuShow)
                                        {
                                                DrawMenu();
                                                break;
                                        }
                                        drawGameOver();
                                        break;

                                // A help text opened from a menu becomes state 12 one tick later,
                                // where keys page it.
                                case 11:
                                        menuEnabled = false;
                                        MainState = 12;
                                        break;

                                case 17:
                                        ExScreenImg.setPixels(introImage, 0, 0, 104, 64);
                                        ExScreenImg.blitToScreen(0, 0);
                                        break;

                                case 18:
                                        DrawGamePrompt();
                                        break;

                                default:
                                        break;
                                }
                        }
                        // the game frame paces itself
                        if(MainState == 1 && !MenuShow)
                        {
                                continue;
                        }
                        try
                        {
                                Thread.yield();
                                Thread.sleep(frameDelay);
                        }
                        catch(Exception exception) { }
                }
        }

        /**
         * Draws the prompt box with its three arrow pictures, then on alternate calls blanks the
         * arrow of the expected key or writes the instruction, so that arrow blinks. One-line
         * prompts draw 15 spaces (60 pixels) over the second text row used by the two-line crystal
         * prompts.
         */
        static void DrawGamePrompt()
        {
                if(promptTicks < 2)
                {
                        promptTicks++;
                }
                Exg.setColor(0xffffff);
                Exg.fillRect(20, 4, 63, 57);
                Exg.setColor(1);
                Exg.fillRect(21, 5, 61, 55);
                ExScreenImg.setPixels(promptUpImage, 40, 7, 16, 10);
                ExScreenImg.setPixels(promptSidesImage, 32, 20, 40, 10);
                ExScreenImg.setPixels(promptDownImage, 40, 33, 16, 10);
                if(PromptHide)
                {
                        switch(promptType)
                        {
                        case 1:
                                Exg.setColor(1);
                                Exg.fillRect(46, 7, 10, 10);
                                break;

                        case 2:
                                Exg.setColor(1);
                                Exg.fillRect(46, 33, 10, 10);
                                break;

                        case 3:
                        case 5:
                                Exg.setColor(1);
                                Exg.fillRect(33, 20, 10, 10);
                                break;

                        case 4:
                        case 6:
                                Exg.setColor(1);
                                Exg.fillRect(46, 20, 24, 10);
                                break;

                        default:
                                break;
                        }
                        PromptHide = false;
                } else
                {
                        switch(promptType)
                        {
                        case 1:
                                DrawTxtString("               ", 21, 53);
                                DrawTxtString("JUMP!", 42, 45);
                                break;

                        case 2:
                                DrawTxtString("               ", 21, 53);
                                DrawTxtString("DUCK!", 42, 45);
                                break;

                        case 3:
                                DrawTxtString("               ", 21, 53);
                                DrawTxtString("TURN LEFT!", 32, 45);
                                break;

                        case 4:
                                DrawTxtString("               ", 21, 53);
                                DrawTxtString("TURN RIGHT!", 29, 45);
                                break;

                        case 5:
                                DrawTxtString("COLLECT CRYSTAL", 21, 45);
                                DrawTxtString("ON THE LEFT!", 27, 53);
                                break;

                        case 6:
                                DrawTxtString("COLLECT CRYSTAL", 21, 45);
                                DrawTxtString("ON THE RIGHT!", 27, 53);
                                break;

                        default:
                                break;
                        }
                        PromptHide = true;
                }
                ExScreenImg.blitToScreen(0, 0);
        }

}
