/*
 * Runs a small game as a fixed-rate state machine on a full-screen canvas. run keeps to about one
 * frame per 40 ms, turns the elapsed time into frameDelta ticks of 1/1024 s, adds them to gameTime
 * unless paused, then calls updateState, render and flushGraphics. Each screen is a state number
 * from 1 to 10 with its own load, unload, draw and update method. An update that returns a nonzero
 * state makes updateState unload the old state at once and load the new one on the next frame. Key
 * events only set static flags that the update methods read and clear. Most scene data sits in
 * static fields shared with classes such as Level and Player2, and music comes from
 * length-prefixed MIDI resources played through one MMAPI Player.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class FruitCanvas extends GameCanvas implements Runnable, PlayerListener {

    /**
     * Static although the constructor sets it; it is used only to shut the application down, from
     * a key press after an error or from menu item 6.
     */
    private static FruitFactory factory;
    private Display display;
    /**
     * The run loop keeps going while this is non-null, so stopThread ends the loop by clearing it;
     * volatile so the loop thread sees that write.
     */
    private volatile Thread thread;
    // show the loading label when it's true.
    public boolean showLoading = true;
    // use a graphics context in the class.
    public static Graphics graphics;
    /**
     * Makes updateIntro and updateLanguages choose the menu or the title as the next state instead
     * of their usual one. It is set on a first start with no language and by menu item 4, and
     * cleared by cancelExit and unloadIntro.
     */
    public static boolean exitRequested;
    /**
     * Asks render for one full black clear; set whenever the canvas is hidden or shown again.
     */
    public static boolean needsClear = false;
    /**
     * Input flags written by setKeyState and wiped together by clearKeys; anyKey follows whichever
     * key was last pressed or released, even a key that has no flag of its own.
     */
    public static boolean anyKey;
    public static boolean keyUp;
    public static boolean keyDown;
    public static boolean keyLeft;
    public static boolean keyRight;
    public static boolean keyFire;
    public static boolean keyRightSoft;
    public static boolean keyLeftSoft;
    public static boolean keyA;
    public static boolean keyPound;
    public static boolean key9;
    /**
     * Gates only keyReleased; presses are still recorded when it is false.
     */
    public static boolean inputEnabled = true;
    /**
     * Latched when updateState throws: updates stop from then on, render shows the exception text,
     * and the next key press destroys the application.
     */
    public static boolean hasError;
    public static String errorMessage;
    /**
     * fadeIn is true while a level's entry fade runs; fade grows by 100 px per 1024 ticks until it
     * passes the longer screen side.
     */
    public static boolean fadeIn;
    public static short fade;
    public static long lastFrameTime;
    /**
     * Time stamp in gameTime ticks; most scenes step their animation once 60 ticks have passed
     * since it, then reset it.
     */
    public static long stateTimer;
    /**
     * Ticks of 1/1024 s since the previous frame, clamped to 1..127; a speed multiplied by
     * frameDelta / 1024 is therefore in units per 1024 ticks.
     */
    public static int frameDelta;
    /**
     * Phase counter of the title, intro and ending scenes; the main menu reuses it as a random
     * countdown that drives its flicker.
     */
    public static byte subState;
    /**
     * In the title it means the logo screen is still up; in the intro, world and ending scenes it
     * asks the next draw to print the caption lines once, and the draw then clears it.
     */
    public static boolean textDone;
    /**
     * In the intro and ending these hold screen positions with 8 fractional bits, drawn after >>
     * 8; the last intro phase reuses them as plain pixel counters.
     */
    public static int playerX;
    public static int playerY;
    public static int bounceOffset;
    /**
     * Phase into GameUtils.sineTable with 8 fractional bits, so the table index is scrollPos >> 8;
     * the last intro phase uses it as a small step counter instead.
     */
    public static int scrollPos;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * View width and height are set equal to the screen's, so viewX and viewY always work out to 0
     * and the center values to half the screen size.
     */
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int centerX;
    public static int centerY;
    public static int halfWidth;
    public static int halfHeight;
    public static FruitCanvas instance;
    public static Level level;
    /**
     * Index of the chosen level, 0..50; it picks the map marker position from pathX and pathY and
     * is shown one-based as "NN / 51".
     */
    public static int menuIndex;
    /**
     * Count of reachable levels; the map keeps menuIndex below it. The value -1 marks a player who
     * has never started, which hides menu item 4 and sends the first start through the intro.
     */
    public static int menuCount;
    public static byte spareState;
    /**
     * Result of the running level, reset to 0 by loadLevel: updateLevel turns 1 into
     * advanceCounter plus the score screen, 2 into the score screen, and 3 into a return to the
     * map.
     */
    public static byte outcome;
    public static Player2 nina;
    public static Fruit[] fruits;
    public static Sprite[] icons;
    public static Sprite[] particles;
    public static Sprite cursor;
    public static Sprite digits;
    public static Sprite door;
    /**
     * Frames of a white full-view flash still to show; only odd counts paint, so the flash blinks
     * while it counts down.
     */
    public static byte flashFrames;
    public static Sprite pushBlock;
    public static Sprite basket;
    public static Sprite notes;
    public static Sprite platform;
    public static boolean paused;
    /**
     * While set and not paused, updateLevel runs a timed camera-and-swap sequence instead of
     * normal play.
     */
    public static boolean busy;
    /**
     * Start time of the current scene timeline; inside a level the value -1 means the camera has
     * not yet reached its target.
     */
    public static long eventTime;
    /**
     * Cell index that the busy sequence swaps with the player's cell.
     */
    public static int selectedSlot;
    public boolean ready;
    /**
     * Index into GameUtils.menuLabels of the highlighted menu entry; updateMenu makes item 3 the
     * music toggle, item 4 the intro replay and item 6 quitting.
     */
    public byte menuItem;
    /**
     * Offsets of the tiled background, moved diagonally by one pixel on each draw.
     */
    public static int scrollX;
    public static int scrollY;
    /**
     * Scene images shared by all states: each load method fills the ones it needs and the unload
     * methods drop them for the garbage collector.
     */
    public Image picture;
    public Image logo;
    public Image backdrop;
    public Image caption;
    public Image catchImage;
    /**
     * Four-step frame counter advanced every 60 ticks in the menu and score screens; the map reads
     * it as a vertical offset.
     */
    public int animFrame;
    public static int introY;
    /**
     * Top-left corner of the 123 by 50 scene panel used by the intro, world, ending and credits
     * scenes.
     */
    public static int panelX;
    public static int panelY;
    /**
     * Per-scene value: mostly a scroll offset of the panel picture, but in intro phase 2 an image
     * selector where 0 and 1 pick an overlay and 2 shows none.
     */
    public static int slide;
    public boolean blink;
    public int textY;
    public int headerY;
    /**
     * Where headerY is heading on short screens; drawMap moves headerY one pixel toward it per 60
     * ticks.
     */
    public int targetY;
    /**
     * Set when advanceCounter wraps after the last level; it sends the score screen on to the
     * ending and makes the credits finish on the title.
     */
    public boolean won;
    public int textTop;
    /**
     * Asks the next draw of an intro, world or ending scene for one full black clear.
     */
    public static boolean redraw;
    public static boolean musicOn;
    /**
     * Starts at 4 while showLoading is true, so the first updateState call goes straight to
     * enterState(4).
     */
    private byte state = 4;
    /**
     * Nonzero between leaving one state and loading the next; render draws no scene while it is
     * set.
     */
    private byte transitionStep;
    /**
     * Set while the canvas is off screen; run then skips update and render but keeps its 40 ms
     * pacing.
     */
    public static boolean hidden = false;
    //LOADING BAR  **************************************************
    private static boolean showProgress;
    /**
     * progress counts tickProgress calls up to progressMax; the value 127 is a marker left by
     * hideProgress so that render clears the screen once.
     */
    private static int progress;
    private static int progressMax;
    private static int barX;
    private static int barY;
    private static int panelWidth;
    private static int barHeight;

    /**
     * Sum of frameDelta over unpaused frames, in 1/1024 s ticks; every scene timeout compares
     * against it, so pausing also stops all scene timers.
     */
    public static long gameTime;
    /**
     * Lines from wrapText; the static lineAlign, replaced by every wrapText call, holds a Byte
     * line type for the line at the same index.
     */
    public Vector lines;
    public static Vector lineAlign;
    /**
     * True while the main menu shows the scrolling instructions text.
     */
    public boolean scrolling;
    /**
     * Credits line being shown; -1 means the list has ended and the screen is waiting to return to
     * the title.
     */
    public int creditIndex;
    /**
     * Y of the first text line; the intro, world and ending scenes print downward from here until
     * they reach the screen bottom.
     */
    public int scrollOffset;
    /**
     * Counts text lines in most scenes but pixels for the menu instructions, whose scroll limits
     * need a height.
     */
    public int totalHeight;

    public static int startTime;
    /**
     * True while the quit prompt replaces the level view.
     */
    public boolean inHelp;
    /**
     * Partial redraw flag: the map and credits repaint their fixed parts only while it is set and
     * clear it afterwards.
     */
    public boolean dirty;
    /**
     * The menu first shows only its pictures; the item bar appears after a key or 4000 ticks.
     */
    public boolean showingIntro = true;
    public boolean canContinue;
    /**
     * The HUD arrow rises by blinkFrame pixels, 0..2, stepping every 250 ms of wall-clock time, so
     * it keeps bobbing even while the game is paused.
     */
    long lastBlinkTime;
    char blinkFrame;
    /**
     * Shows the corner arrow; map and level loads set it, and their unloads and the quit prompt
     * clear it.
     */
    boolean showHud;
    /**
     * Title screen drops, one x and y each; dropKind gives each of the 11 drops its sprite frame.
     */
    public static int[] dropX;
    public static int[] dropY;
    public static int[] dropKind = {1, 2, 0, 2, 1, 2, 0, 0, 2, 1, 1};
    /**
     * Extra downward offset of the title caption while a drop lands on it, 0 otherwise.
     */
    public static int bounceFrame;
    public static boolean landed;
    /**
     * World scene to show, 0..2, chosen by updateMap when the level index is a multiple of 17; -1
     * means none.
     */
    public static byte worldIndex = -1;
    /**
     * World 0 dots: position with 8 fractional bits, sideways sway, sine phase, fall speed and
     * size.
     */
    public static int[] starX;
    public static int[] starY;
    public static int[] starDrift;
    public static int[] starPhase;
    public static int[] starSpeed;
    public static int[] starSize;
    /**
     * World 1's overlay is drawn only on every other 60-tick step; cloudX scrolls world 2's
     * overlay and is reused by the ending as the size of a shrinking disk.
     */
    public static boolean flip;
    public static int cloudX;
    /**
     * Ending shapes, 20 of each: position with 8 fractional bits, base width, wobble range,
     * current wobble, apex offset, color, fall speed and wobble direction.
     */
    public static int[] ballX;
    public static int[] ballY;
    public static int[] ballWidth;
    public static int[] ballRange;
    public static int[] ballTilt;
    public static int[] ballNotch;
    public static int[] ballColor;
    public static int[] ballFall;
    public static int[] ballDir;
    /**
     * In the ending, once bombDropped is set, drops falls by one per 60-tick step and gives the
     * size of the drawn light, which disappears below 4.
     */
    public static boolean bombDropped;
    public static byte drops;
    /**
     * Marker offsets on the map picture, one for each of the 51 levels and indexed by menuIndex;
     * pathY holds the matching y offsets.
     */
    byte[] pathX = {9, 5, 6, 9, 12, 15, 18, 21, 24, 27, 30, 33, 36, 39, 42, 45, 48,
        64, 70, 76, 81, 86, 90, 94, 98, 100, 99, 96, 93, 86, 81, 76, 75, 79, 76,
        72, 68, 63, 58, 53, 48, 44, 43, 46, 49, 54, 59, 64, 68, 66, 60};
    byte[] pathY = {102, 107, 110, 111, 112, 113, 113, 113, 113, 113, 113, 112,
        111, 111, 111, 111, 111, 112, 113, 115, 116, 116, 116, 114, 111, 107, 102,
        99, 96, 95, 93, 91, 86, 82, 68, 67, 65, 64, 64, 64, 62, 59, 55, 52,
        49, 49, 48, 48, 46, 43, 39};
    /**
     * Top of the map's level-number box.
     */
    int dialogY;
    /**
     * Five filtered copies of the credits picture; updateCredits steps frameIndex through them.
     */
    public static Image[] frames;
    /**
     * Two square credit windows, each with a position, a side length and a per-update velocity.
     */
    int[] sparkX;
    int[] sparkY;
    int[] sparkSize;
    int[] sparkDX;
    int[] sparkDY;
    int frameIndex;
    /**
     * MIDI bytes of the current tune; player plays them and loopMusic tells playerUpdate whether
     * to restart at the end.
     */
    public static byte[] musicData;
    public static boolean loopMusic;
    public static Player player;

    /**
     * Runs when the canvas leaves the screen: clears the keys so none stays held, makes run skip
     * frames, and stops and drops the music, which showNotify does not restart.
     */
    protected final void hideNotify() {
        clearKeys();
        hidden = true;
        needsClear = true;
        releaseMusic();
    }

    /**
     * On return it clears keys and asks for a full clear and a map repaint; inside a level it
     * switches to the pause view and ends the entry fade, so the pound key can resume play.
     */
    protected final void showNotify() {
        clearKeys();
        hidden = false;
        needsClear = true;
        dirty = true;
        clearKeys();
        if (state == 2 && !paused) {
            paused = true;
            fadeIn = false;
        }
    }

    /**
     * Recomputes the layout exactly as the constructor does. Example for 176 by 208: halfWidth 88,
     * centerX 88, centerY 104, panelWidth 160, barX 8, barY 204.
     */
    protected void sizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        halfWidth = viewWidth >> 1;
        halfHeight = viewHeight >> 1;
        viewX = screenWidth - viewWidth >> 1;
        viewY = screenHeight - viewHeight >> 1;
        centerX = viewX + halfWidth;
        centerY = viewY + halfHeight;
        panelWidth = viewWidth - 16;
        barHeight = 2;
        barX = centerX - (panelWidth >> 1);
        barY = screenHeight - barHeight - 2;
    }

    /**
     * Fills bytes[offset..offset+length) by repeating read until length bytes have arrived or a
     * read returns 0 or less, since one read may return fewer bytes than asked.
     */
    public static void readFully(DataInputStream stream, byte[] bytes, int offset, int length) throws IOException {
        int done = 0;
        int read;
        do {
            read = stream.read(bytes, done + offset, length - done);
            done += read;
        } while (read > 0 && done < length);
    }

    /**
     * Skips count bytes, repeating skipBytes until the total is reached or a call skips nothing.
     */
    public static void skipFully(DataInputStream stream, int count) throws IOException {
        int done = 0;
        int skipped;
        do {
            skipped = stream.skipBytes(count - done);
            done += skipped;
        } while (skipped > 0 && done < count);
    }

    /**
     * Splits text into lines narrower than maxWidth in the given font and records each line's type
     * in lineAlign. A space ends a word; '@' and '$' end a word and also force a line break,
     * giving that line type 0 for '@' or 1 for '$'. Lines broken for width take the type of the
     * last marker seen. For example "VERSION:$01.00.01@" yields "VERSION:" with type 1, then
     * "01.00.01" with type 0.
     */
    public static Vector wrapText(String text, int maxWidth, Font font) {
        int lineType = 0;
        lineAlign = new Vector();
        Vector wrapped = new Vector();
        StringBuffer word = new StringBuffer(32);
        StringBuffer line = new StringBuffer(64);
        int spaceWidth = font.stringWidth(" ");
        for (int i = 0; i < text.length(); i++) {
            // The last character has no separator after it, so it goes down the flush path and is
            // added to the word there.
            int isLast = i == text.length() - 1 ? 1 : 0;
            char ch = text.charAt(i);
            if (ch != ' ' && ch != '@' && ch != '$' && isLast == 0) {
                word.append(ch);
            } else {
                if (ch != '@' && ch != '$' && ch != ' ' && isLast != 0) {
                    word.append(ch);
                }
                if (ch == '@') {
                    lineType = 0;
                } else if (ch == '$') {
                    lineType = 1;
                }
                String wordStr = word.toString();
                int wordWidth = font.stringWidth(wordStr);
                // One space width is counted even when the line is empty, and the test is >=, so a
                // line must stay strictly narrower than maxWidth; a single word wider than
                // maxWidth still gets a line of its own.
                if (font.stringWidth(line.toString()) + spaceWidth + wordWidth >= maxWidth) {
                    if (line.length() > 0) {
                        wrapped.addElement(line.toString());
                        lineAlign.addElement(new Byte((byte) lineType));
                        line.delete(0, line.length());
                    }
                    line.append(wordStr);
                } else {
                    if (line.length() > 0) {
                        line.append(' ');
                    }
                    line.append(wordStr);
                }
                // Markers close the line only after the word is added, so the line holding the
                // marker keeps its last word.
                if (ch == '@' || ch == '$') {
                    wrapped.addElement(line.toString());
                    lineAlign.addElement(new Byte((byte) lineType));
                    line.delete(0, line.length());
                }
                word.delete(0, word.length());
            }
        }
        // Text that does not end in a marker leaves a partial last line to flush.
        if (line.length() > 0) {
            wrapped.addElement(line.toString());
            lineAlign.addElement(new Byte((byte) lineType));
            line.delete(0, line.length());
        }
        return wrapped;
    }

    /**
     * Pads one-digit values with a leading zero: 7 gives "07", 12 gives "12".
     */
    public static String twoDigits(int value) {
        return (value < 10 ? "0" : "") + value;
    }

    /**
     * Covers the screen with 100 by 94 tiles starting at scrollX and scrollY, using image or, when
     * it is null, a two-color checkerboard, then moves the offsets up and left by one pixel.
     */
    public static void drawTiledBackground(Graphics graphics, Image image) {
        int rowY = scrollY;
        int row = 0;
        while (rowY < screenHeight) {
            int colX = scrollX;
            int col = 0;
            while (colX < screenWidth) {
                if (image == null) {
                    // The color follows the parity of column plus row, which makes the
                    // checkerboard.
                    if ((col + row & 1) == 0) {
                        graphics.setColor(134, 155, 197);
                    } else {
                        graphics.setColor(155, 176, 218);
                    }
                    graphics.fillRect(colX, rowY, 100, 94);
                } else {
                    graphics.drawImage(image, colX, rowY, 0);
                }
                colX += 100;
                col++;
            }
            rowY += 94;
            row++;
        }
        scrollX--;
        scrollY--;
        // Wrapping by two tiles rather than one keeps the checker colors in place: when scrollX
        // reaches -201 it jumps to -1.
        if (scrollX < -200) {
            scrollX += 200;
        }
        if (scrollY < -188) {
            scrollY += 188;
        }
    }

    /**
     * super(false) keeps key events flowing to keyPressed and keyReleased. Full-screen mode is set
     * before the size is read, so the layout is computed from the full-screen size.
     */
    public FruitCanvas(FruitFactory factory, Display display) {
        super(false);
        setFullScreenMode(true);
        instance = this;
        graphics = getGraphics();
        this.factory = factory;
        this.display = display;
        lastFrameTime = System.currentTimeMillis();
        GameUtils.loadSettings();
        screenWidth = getWidth();
        screenHeight = getHeight();
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        halfWidth = viewWidth >> 1;
        halfHeight = viewHeight >> 1;
        viewX = screenWidth - viewWidth >> 1;
        viewY = screenHeight - viewHeight >> 1;
        centerX = viewX + halfWidth;
        centerY = viewY + halfHeight;
        panelWidth = viewWidth - 16;
        barHeight = 2;
        barX = centerX - (panelWidth >> 1);
        barY = screenHeight - barHeight - 2;
    }

    /**
     * Starts the loop thread only when none is running.
     */
    public void startThread() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * The loop stops only after it finishes its current frame and then sees the null.
     */
    public void stopThread() {
        thread = null;
        errorMessage = null;
    }

    public void run() {
        while (thread != null) {
            long now = System.currentTimeMillis();
            // Elapsed milliseconds scaled to 1/1024 s ticks: 40 ms gives 40 (40.96 truncated), and
            // a 200 ms stall gives 204, clamped to 127 so a long hitch cannot move objects too far
            // in one step.
            frameDelta = (int) ((now - lastFrameTime) * 1024L / 1000L);
            if (frameDelta < 1) {
                frameDelta = 1;
            } else if (frameDelta > 127) {
                frameDelta = 127;
            }
            lastFrameTime = now;
            if (!hidden) {
                if (!paused) {
                    // Paused frames still run the update, but gameTime stands still, so scene
                    // timers do not run out during a pause.
                    gameTime += frameDelta;
                }
                if (!hasError) {
                    try {
                        updateState();
                    } catch (Exception ex) {
                        // Any exception latches the error screen and stops all later updates.
                        errorMessage = ex.toString();
                        hasError = true;
                    }
                }
                render();
                flushGraphics();
            }
            // Busy-waits with yield until 40 ms have passed since this frame began, capping the
            // rate near 25 frames per second; a slower frame starts the next one at once.
            while (System.currentTimeMillis() - now < 40L) {
                Thread.yield();
            }
        }
    }

    /**
     * Soft keys are matched by their raw codes -6 and -7, and pound and 9 by key constants; each
     * returns early so it does not also map to a game action. Every other key goes through
     * getGameAction.
     */
    public void setKeyState(int keyCode, boolean pressed) {
        anyKey = pressed;
        switch (keyCode) {
            case -6:
                keyLeftSoft = pressed;
                return;
            case -7:
                keyRightSoft = pressed;
                return;
            case KEY_POUND:
                keyPound = pressed;
                return;
            case KEY_NUM9:
                key9 = pressed;
                return;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                keyUp = pressed;
                break;
            case LEFT:
                keyLeft = pressed;
                break;
            case RIGHT:
                keyRight = pressed;
                break;
            case DOWN:
                keyDown = pressed;
                break;
            case FIRE:
                keyFire = pressed;
                break;
            case GAME_A:
                keyA = pressed;
        }
    }

    protected void keyPressed(int keyCode) {
        // After an error, any key quits the application.
        if (hasError) {
            factory.destroyApp(true);
            return;
        }
        // Clearing first leaves only the newest key's flag set, so two keys are never seen as held
        // together.
        clearKeys();
        setKeyState(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        // A release clears every flag, not only the released key's; setKeyState then just writes
        // false and sets anyKey false.
        if (!hasError && inputEnabled) {
            clearKeys();
            setKeyState(keyCode, false);
        }
    }

    public static void clearKeys() {
        anyKey = false;
        keyUp = false;
        keyDown = false;
        keyLeft = false;
        keyRight = false;
        keyFire = false;
        keyRightSoft = false;
        keyLeftSoft = false;
        keyA = false;
        keyPound = false;
        key9 = false;
    }

    /**
     * Loads the resources of newState. State 4 with no chosen language becomes the language
     * picker, state 10, with exitRequested set, so picking a language leads on to the title.
     */
    public void enterState(int newState) {
        switch (newState) {
            case 1:
                loadMenu();
                break;
            case 2:
                loadLevel();
                break;
            case 3:
                loadScore();
                break;
            case 4:
                // A language below 0 means none has been chosen; clampSelection sets it to 0 so
                // selectedString has a valid index while the picker is shown.
                if (GameUtils.language < 0) {
                    state = 10;
                    exitRequested = true;
                    clampSelection();
                    break;
                } else {
                    loadTitle();
                    break;
                }
            case 5:
                loadMap();
                break;
            case 6:
                loadIntro();
                break;
            case 7:
                loadCredits();
                break;
            case 8:
                loadWorld();
                break;
            case 9:
                loadEnding();
                break;
            case 10:
                clampSelection();
                break;
        }
        // Keys pressed during loading are dropped so they do not act on the new screen.
        clearKeys();
    }

    /**
     * Unloads the resources of oldState, then requests garbage collection while the dropped images
     * are unreachable.
     */
    public void exitState(int oldState) {
        switch (oldState) {
            case 1:
                unloadMenu();
                break;
            case 2:
                unloadLevel();
                break;
            case 3:
                unloadScore();
                break;
            case 4:
                unloadTitle();
                break;
            case 5:
                unloadMap();
                break;
            case 6:
                unloadIntro();
                break;
            case 7:
                unloadCredits();
                break;
            case 8:
                unloadWorld();
                break;
            case 9:
                unloadEnding();
                break;
            case 10:
                // Leaving the language picker saves the chosen language and clears exitRequested.
                cancelExit();
        }
        System.gc();
    }

    /**
     * Paints one frame: an optional black clear, then the error text, the loading text or the
     * current state's draw method, then the HUD arrow and the loading bar.
     */
    public void render() {
        if (needsClear) {
            needsClear = false;
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        graphics.setFont(GameUtils.smallFont);
        if (hasError) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(255, 255, 255);
            graphics.drawString("Error:", 0, 10, 0);
            if (errorMessage != null) {
                graphics.drawString(errorMessage, 0, 20, 0);
            }
            // On error nothing else is drawn.
            return;
        }
        if (showLoading) {
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(31, 158, 228);
            // Centers the text horizontally with its top one font height above the screen center.
            graphics.drawString(selectedString(GameUtils.pleaseWaitTexts), centerX - graphics.getFont().stringWidth(selectedString(GameUtils.pleaseWaitTexts)) / 2, centerY - graphics.getFont().getHeight(), 0);
        } else {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // Skipped while a transition is pending, so the last drawn frame stays on screen while
            // the next state loads.
            if (transitionStep == 0) {
                switch (state) {
                    case 1:
                        drawMenu(graphics);
                        break;
                    case 2:
                        drawLevel(graphics);
                        break;
                    case 3:
                        drawScore(graphics);
                        break;
                    case 4:
                        drawTitle(graphics);
                        break;
                    case 5:
                        drawMap(graphics);
                        break;
                    case 6:
                        drawIntro(graphics);
                        break;
                    case 7:
                        drawCredits(graphics);
                        break;
                    case 8:
                        drawWorld(graphics);
                        break;
                    case 9:
                        drawEnding(graphics);
                        break;
                    case 10:
                        drawLanguages(graphics);
                }
            }
            // On the map the arrow stays still; elsewhere its offset cycles 0, 1, 2 every 250 ms.
            if (state == 5) {
                blinkFrame = 0;
            } else if (System.currentTimeMillis() - lastBlinkTime >= 250L) {
                lastBlinkTime = System.currentTimeMillis();
                blinkFrame++;
                if (blinkFrame >= 3) {
                    blinkFrame = 0;
                }
            }
            if (showHud) {
                // bobbing up arrow in the bottom right corner
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // The black rows sit one pixel below the yellow rows, which gives the yellow
                // arrowhead a dark edge.
                graphics.setColor(0, 0, 0);
                graphics.drawLine(screenWidth - 5, screenHeight - blinkFrame - 2, screenWidth - 5, screenHeight - blinkFrame - 2);
                graphics.drawLine(screenWidth - 6, screenHeight - blinkFrame - 3, screenWidth - 4, screenHeight - blinkFrame - 3);
                graphics.drawLine(screenWidth - 7, screenHeight - blinkFrame - 4, screenWidth - 3, screenHeight - blinkFrame - 4);
                graphics.drawLine(screenWidth - 8, screenHeight - blinkFrame - 5, screenWidth - 2, screenHeight - blinkFrame - 5);
                graphics.drawLine(screenWidth - 9, screenHeight - blinkFrame - 6, screenWidth - 1, screenHeight - blinkFrame - 6);
                graphics.setColor(255, 255, 0);
                graphics.drawLine(screenWidth - 5, screenHeight - blinkFrame - 3, screenWidth - 5, screenHeight - blinkFrame - 3);
                graphics.drawLine(screenWidth - 6, screenHeight - blinkFrame - 4, screenWidth - 4, screenHeight - blinkFrame - 4);
                graphics.drawLine(screenWidth - 7, screenHeight - blinkFrame - 5, screenWidth - 3, screenHeight - blinkFrame - 5);
            }
        }
        // LOADING BAR **************************
        if (showProgress) {
            // While loading, the bar is drawn over whatever is on screen and the method returns
            // before the 127 check.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(255, 255, 255);
            graphics.fillRect(barX, barY, panelWidth, barHeight);
            graphics.drawRect(barX, barY, panelWidth, barHeight);
            graphics.setColor(0);
            // The fill width is progress out of progressMax across panelWidth - 1 pixels: with
            // startProgress(15), progress 7 and panelWidth 160 it is 7 * 159 / 14 = 79 px.
            graphics.fillRect(barX + 1, barY + 1, progress * (panelWidth - 1) / progressMax, barHeight - 1);
            return;
        }
        // Marker from hideProgress: the screen is cleared once so the bar disappears.
        if (progress == 127) {
            progress = 0;
            graphics.setColor(0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Advances the state machine by one frame. In a running state it calls that state's update,
     * and a nonzero result unloads the state at once, switches state and sets transitionStep. On
     * the next call, and on the first call while showLoading is true, it loads the state instead
     * of updating it. Example: the title returns 1, so this frame runs unloadTitle and sets state
     * 1, and render draws no scene; the next frame runs loadMenu and clears transitionStep, and
     * drawMenu runs from then on.
     */
    private synchronized void updateState() {
        if (!showLoading && transitionStep == 0) {
            byte next = 0;
            switch (state) {
                case 1:
                    next = updateMenu();
                    break;
                case 2:
                    next = updateLevel();
                    break;
                case 3:
                    next = updateScore();
                    break;
                case 4:
                    next = updateTitle();
                    break;
                case 5:
                    next = updateMap();
                    break;
                case 6:
                    next = updateIntro();
                    break;
                case 7:
                    next = updateCredits();
                    break;
                case 8:
                    next = updateWorld();
                    break;
                case 9:
                    next = updateEnding();
                    break;
                case 10:
                    next = updateLanguages();
            }
            if (next != 0) {
                transitionStep = 1;
                exitState(state);
                state = next;
                clearKeys();
            }
            return;
        }
        enterState(state);
        transitionStep = 0;
        showLoading = false;
    }

    /**
     * Moves to the next level and saves the settings. Reaching a new highest index raises
     * menuCount, which unlocks that level; stepping past index 50 wraps to 0 and returns true.
     * Example: index 49 with menuCount 50 becomes 50 with menuCount 51; index 50 becomes 0 and
     * returns true with menuCount unchanged.
     */
    public boolean advanceCounter() {
        boolean flag = false;
        menuIndex++;
        if (menuIndex >= 51) {
            menuIndex = 0;
            flag = true;
        }
        if (menuIndex >= menuCount) {
            menuCount++;
        }
        GameUtils.saveSettings();
        return flag;
    }

    /**
     * Draws a three-line gray rule along the bottom of the box, the middle line reaching 2 px
     * further at each end.
     */
    public static void drawDivider(Graphics graphics, int x, int y, int width, int height, int inset) {
        graphics.setColor(133, 133, 133);
        graphics.drawLine(x + 2 + inset, y + height - 2, x + width - 2 - inset, y + height - 2);
        graphics.drawLine(x + inset, y + height - 1, x + width - inset, y + height - 1);
        graphics.drawLine(x + 2 + inset, y + height, x + width - 2 - inset, y + height);
    }

    /**
     * Linear search of GameUtils.imagePaths for an exact match, skipping null slots; returns the
     * first matching index or -1.
     */
    public static int indexOfString(String name) {
        for (int i = 0; i < GameUtils.imagePaths.length; i++) {
            if (GameUtils.imagePaths[i] != null && GameUtils.imagePaths[i].compareTo(name) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * An IOException is ignored and leaves the rest of the try block's images unloaded. The drops
     * start above the screen, staggered so later ones arrive later, and the logo screen (textDone)
     * comes first.
     */
    boolean loadTitle() {
        try {
            picture = loadImage(8);
            caption = loadImage(40);
            logo = loadImage(57);
            textDone = true;
            cursor = new Sprite(null, 6, 20, 20);
        } catch (IOException ex) {
        }
        subState = 0;
        bounceFrame = 0;
        // Drop positions: x close to the screen center, y from 20 to 410 pixels above the top
        // edge.
        int[] xs = {centerX + 5, centerX - 3, centerX + 2, centerX - 17, centerX - 11, centerX - 1, centerX - 23, centerX - 21, centerX - 2, centerX - 3, centerX - 7};
        int[] ys = {-40, -20, -40, -200, -180, -300, -320, -340, -360, -380, -410};
        dropX = xs;
        dropY = ys;
        scrollPos = 0;
        // Starts the 3000-tick logo timer read by updateTitle.
        stateTimer = gameTime;
        return true;
    }

    void unloadTitle() {
        picture = null;
        cursor = null;
        caption = null;
        logo = null;
        textDone = false;
    }

    /**
     * Draws the logo alone while textDone is set; otherwise the caption above the picture, both
     * centered as one block with a 6 px gap, plus every drop that has come lower than 20 pixels
     * above the top edge.
     */
    void drawTitle(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (textDone) {
            Sprite.drawRegion(graphics, logo, centerX - (logo.getWidth() >> 1), centerY - (logo.getHeight() >> 1), 0, 0, logo.getWidth(), logo.getHeight());
            return;
        }
        int pictureWidth = picture.getWidth();
        int pictureHeight = picture.getHeight();
        int captionWidth = caption.getWidth();
        int captionHeight = caption.getHeight();
        // Top of the vertically centered caption-plus-picture block: a 30 px caption over a 100 px
        // picture puts it at centerY - 68.
        int top = centerY - (pictureHeight + captionHeight + 6 >> 1);
        Sprite.drawRegion(graphics, caption, centerX - (captionWidth >> 1), top + bounceFrame, 0, 0, captionWidth, captionHeight);
        Sprite.drawRegion(graphics, picture, centerX - (pictureWidth >> 1), top + (captionHeight + 6), 0, 0, pictureWidth, pictureHeight);
        for (int i = 0; i < dropX.length; i++) {
            // Drops at -20 or higher lie entirely above the screen and are skipped.
            if (dropY[i] > -20) {
                cursor.x = dropX[i];
                cursor.y = dropY[i];
                cursor.setFrame(dropKind[i]);
                cursor.draw(graphics);
            }
        }
    }

    /**
     * Runs the title. The logo screen ends after 3000 ticks or a key; after that, any key other
     * than the soft keys goes to the menu at once, and otherwise the drop animation runs phase by
     * phase and also ends in the menu. Positions move as (y << 8) + speed * frameDelta / 1024,
     * then >> 8, so the fraction is dropped every frame: at 61440 and frameDelta 40 a drop moves 9
     * px rather than 9.375.
     */
    byte updateTitle() {
        if (textDone) {
            if (anyKey && !keyRightSoft && !keyLeftSoft || gameTime - stateTimer >= 3000L) {
                clearKeys();
                textDone = false;
                stateTimer = gameTime;
            }
        } else {
            if (anyKey && !keyRightSoft && !keyLeftSoft) {
                clearKeys();
                stateTimer = gameTime;
                return 1;
            }
            switch (subState) {
                case 0:
                    if (!landed) {
                        // Drop 0 falls at 240 px per 1024 ticks until its 20 px sprite rests 5 px
                        // into the top of the caption.
                        dropY[0] = (dropY[0] << 8) + 61440 * frameDelta / 1024 >> 8;
                        if (dropY[0] > centerY - (picture.getHeight() + caption.getHeight() + 6 >> 1) - 20 + 5) {
                            dropY[0] = centerY - (picture.getHeight() + caption.getHeight() + 6 >> 1) - 20 + 5;
                            bounceFrame = 2;
                            landed = true;
                        }
                        break;
                    } else {
                        // After landing it moves right at 160 px per 1024 ticks while the sine
                        // table adds a vertical swing; the phase wraps at half the table length.
                        dropX[0] = (dropX[0] << 8) + 40960 * frameDelta / 1024 >> 8;
                        dropY[0] = (dropY[0] << 8) + (GameUtils.sineTable[scrollPos >> 8] * 40 >> 8) >> 8;
                        scrollPos += (GameUtils.sineTableSize << 8) * frameDelta / 1024;
                        while (scrollPos >= GameUtils.halfSineTableSize << 8) {
                            scrollPos -= GameUtils.halfSineTableSize << 8;
                        }
                        bounceFrame = 0;
                        // Once it is more than 10 px below the caption it is pinned there and
                        // phase 1 starts with drop 1.
                        if (dropY[0] > centerY - (picture.getHeight() + caption.getHeight() + 6 >> 1) - 20 + caption.getHeight() + 10) {
                            dropY[0] = centerY - (picture.getHeight() + caption.getHeight() + 6 >> 1) - 20 + caption.getHeight() + 10;
                            landed = false;
                            scrollPos = GameUtils.halfSineTableSize + 1 << 8;
                            subState++;
                        }
                        break;
                    }
                case 1:
                    if (!landed) {
                        dropY[1] = (dropY[1] << 8) + 61440 * frameDelta / 1024 >> 8;
                        if (dropY[1] > centerY - (picture.getHeight() + caption.getHeight() + 6 >> 1) - 20 + 5) {
                            dropY[1] = centerY - (picture.getHeight() + caption.getHeight() + 6 >> 1) - 20 + 5;
                            bounceFrame = 2;
                            landed = true;
                        }
                        break;
                    } else {
                        // Drop 1 moves left at 100 px per 1024 ticks along a sine arc anchored on
                        // the caption top, its phase advancing twice as fast as drop 0's; past one
                        // full table length it slides left at 30 instead and falls at 200.
                        if (scrollPos <= GameUtils.sineTableSize << 8) {
                            dropX[1] = (dropX[1] << 8) - 25600 * frameDelta / 1024 >> 8;
                            dropY[1] = centerY - (picture.getHeight() + caption.getHeight() + 6 >> 1) - 20 + 5 + (GameUtils.sineTable[scrollPos >> 8] * 40 >> 8 >> 8);
                            scrollPos += (GameUtils.sineTableSize << 8) * frameDelta / 512;
                        } else {
                            dropX[1] = (dropX[1] << 8) - 7680 * frameDelta / 1024 >> 8;
                            dropY[1] = (dropY[1] << 8) + 51200 * frameDelta / 1024 >> 8;
                        }
                        bounceFrame = 0;
                        if (dropY[1] > centerY - (picture.getHeight() + caption.getHeight() + 6 >> 1) - 20 + caption.getHeight() + 10) {
                            dropY[1] = centerY - (picture.getHeight() + caption.getHeight() + 6 >> 1) - 20 + caption.getHeight() + 10;
                            landed = false;
                            scrollPos = 0;
                            subState++;
                        }
                        break;
                    }
                case 2:
                    bounceFrame = 0;
                    // landedCount starts at 2 for drops 0 and 1, which are already in place.
                    int landedCount = 2;
                    int limit = centerY - (picture.getHeight() + caption.getHeight() + 6 >> 1) - 20 + 7;
                    // Drops 2 to 10 fall at 300 px per 1024 ticks into a pile, each 2 px above the
                    // one before: drop 2 stops at limit and drop 10 at limit - 16.
                    for (int i = 2; i < dropX.length; i++) {
                        if (dropY[i] < limit - (i - 2 << 1)) {
                            dropY[i] = (dropY[i] << 8) + 76800 * frameDelta / 1024 >> 8;
                            if (dropY[i] > limit - (i - 2 << 1)) {
                                dropY[i] = limit - (i - 2 << 1);
                                bounceFrame = 3;
                            }
                        } else {
                            landedCount++;
                        }
                    }
                    // All 11 resting ends the title; drawing the finished frame here leaves it on
                    // screen during the transition frame, when render draws no scene.
                    if (landedCount == dropX.length) {
                        clearKeys();
                        stateTimer = gameTime;
                        drawTitle(graphics);
                        return 1;
                    }
                    break;
            }
        }
        return 0;
    }

    /**
     * Prepares the intro: the panel sits 61 px left of the middle, the first caption is wrapped to
     * 123 px, and eventTime starts the timeline. slide starts at -80 and drawIntro lowers it one
     * pixel per step to -123.
     */
    boolean loadIntro() {
        try {
            backdrop = loadImage(44);
            picture = loadImage(45);
            logo = loadImage(46);
            caption = loadImage(47);
            catchImage = loadImage(48);
        } catch (IOException ex) {
        }
        basket = new Sprite(null, 43, 123, 50);
        panelX = viewX + (viewWidth >> 1) - 61;
        panelY = viewY + 25;
        slide = -80;
        bounceOffset = 0;
        stateTimer = gameTime;
        eventTime = gameTime;
        subState = 0;
        textDone = false;
        lines = wrapText(selectedString(GameUtils.introTexts), 123, GameUtils.smallFont);
        totalHeight = lines.size();
        // Captions print from 60 px below the panel top, under the 50 px panel.
        scrollOffset = panelY + 60;
        clearKeys();
        redraw = true;
        return true;
    }

    /**
     * Drops the scene and resets the shared Player2 spark pool, where a life of -1 marks a free
     * slot.
     */
    void unloadIntro() {
        basket = null;
        backdrop = null;
        picture = null;
        logo = null;
        caption = null;
        catchImage = null;
        lines.removeAllElements();
        lines = null;
        blink = false;
        exitRequested = false;
        int i = 0;
        while (true) {
            if (i >= Player2.sparkX.length) {
                return;
            }
            Player2.sparkX[i] = 0;
            Player2.sparkY[i] = 0;
            Player2.sparkLife[i] = -1;
            i++;
        }
    }

    /**
     * Draws the intro and also advances its animation every 60 ticks, since that stepping lives
     * here rather than in updateIntro. Everything inside the switch is clipped to the 123 by 50
     * panel.
     */
    void drawIntro(Graphics graphics) {
        if (redraw) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(viewX, viewY, viewWidth, viewHeight);
            redraw = false;
        }
        graphics.setClip(panelX, panelY, 123, 50);
        switch (subState) {
            case 0:
                // Phase 0: the panel sprite and its mirror (transform 2) sit side by side and
                // slide left one pixel per step until the unmirrored copy exactly fills the panel;
                // every later step re-arms the caption.
                if (gameTime - stateTimer >= 60L) {
                    stateTimer = gameTime;
                    slide--;
                    if (slide < -123) {
                        slide = -123;
                        textDone = true;
                    }
                }
                basket.transform = 2;
                basket.x = panelX + slide;
                basket.y = panelY;
                basket.draw(graphics);
                basket.transform = 0;
                basket.x = panelX + slide + 123;
                basket.y = panelY;
                basket.draw(graphics);
                break;
            case 1: {
                // Phase 1: the backdrop scrolls up one pixel per step to 36, and about one step in
                // three puts a spark in the first free slot at the player position, with 0 to 4 px
                // of vertical jitter and a life of 20.
                if (gameTime - stateTimer >= 60L) {
                    stateTimer = gameTime;
                    slide++;
                    if (slide > 36) {
                        slide = 36;
                        textDone = true;
                    }
                    if (GameUtils.randomValue() % 3 == 0) {
                        int i = 0;
                        while (true) {
                            if (i >= Player2.sparkLife.length) {
                                break;
                            }
                            if (Player2.sparkLife[i] == -1) {
                                Player2.sparkX[i] = playerX >> 8;
                                Player2.sparkY[i] = (playerY >> 8) + bounceOffset + GameUtils.randomValue() % 5;
                                Player2.sparkLife[i] = 20;
                                break;
                            }
                            i++;
                        }
                    }
                }
                graphics.drawImage(backdrop, panelX, panelY - slide, 0);
                // The outer halo is drawn only while blink is set, and updateIntro flips blink
                // every frame.
                if (blink) {
                    graphics.setColor(255, 255, 255);
                    graphics.fillRoundRect((playerX >> 8) - 6, (playerY >> 8) - 6 + bounceOffset, 12, 12, 12, 12);
                    graphics.setColor(100, 100, 255);
                    graphics.fillRoundRect((playerX >> 8) - 5, (playerY >> 8) - 5 + bounceOffset, 10, 10, 10, 10);
                }
                graphics.setColor(255, 255, 255);
                graphics.fillRoundRect((playerX >> 8) - 4, (playerY >> 8) - 4 + bounceOffset, 8, 8, 8, 8);
                int i = 0;
                while (true) {
                    if (i >= Player2.sparkLife.length) {
                        break;
                    }
                    if (Player2.sparkLife[i] >= 0) {
                        // Sparks are drawn only on even life values, so each one twinkles as
                        // updateIntro counts its life down.
                        if (Player2.sparkLife[i] % 2 == 0) {
                            int sx = Player2.sparkX[i];
                            int sy = Player2.sparkY[i];
                            graphics.drawLine(sx, sy + 1, sx + 2, sy + 1);
                            graphics.drawLine(sx + 1, sy, sx + 1, sy + 2);
                        }
                    }
                    i++;
                }
                break;
            }
            case 2: {
                if (gameTime - stateTimer >= 60L) {
                    stateTimer = gameTime;
                    // Phase 2: sparks appear at random points in the left 60 by 50 px of the
                    // panel.
                    if (GameUtils.randomValue() % 3 == 0) {
                        int i = 0;
                        while (true) {
                            if (i >= Player2.sparkLife.length) {
                                break;
                            }
                            if (Player2.sparkLife[i] == -1) {
                                Player2.sparkX[i] = panelX + GameUtils.randomValue() % 60;
                                Player2.sparkY[i] = panelY + GameUtils.randomValue() % 50;
                                Player2.sparkLife[i] = 20;
                                break;
                            }
                            i++;
                        }
                    }
                }
                graphics.drawImage(picture, panelX, panelY, 0);
                // updateIntro's timeline sets slide here: 0 and 1 each pick one overlay image, and
                // 2 shows neither.
                if (slide == 0) {
                    graphics.drawImage(logo, panelX + 93, panelY + 6, 0);
                } else if (slide == 1) {
                    graphics.drawImage(caption, panelX + 95, panelY + 6, 0);
                }
                graphics.drawImage(catchImage, playerX >> 8, playerY >> 8, 0);
                graphics.setColor(255, 255, 255);
                int i = 0;
                while (true) {
                    if (i >= Player2.sparkLife.length) {
                        break;
                    }
                    if (Player2.sparkLife[i] >= 0) {
                        if (Player2.sparkLife[i] % 2 == 0) {
                            int sx = Player2.sparkX[i];
                            int sy = Player2.sparkY[i];
                            graphics.drawLine(sx, sy + 1, sx + 2, sy + 1);
                            graphics.drawLine(sx + 1, sy, sx + 1, sy + 2);
                        }
                    }
                    i++;
                }
                break;
            }
            case 3:
                // Phase 3 stepping: playerX first grows by 20 to 260 as the diameter of a growing
                // white disk; then playerY grows by 2 to 22 as the clip width that reveals an arc;
                // then scrollPos counts up to 3 and back to -1 with sparkX[0] as its turn flag,
                // while sparkY[0] grows to 22 and narrows the clip from the left.
                if (gameTime - stateTimer >= 60L) {
                    stateTimer = gameTime;
                    if (playerX < 260) {
                        playerX += 20;
                    } else if (playerY < 22) {
                        playerY += 2;
                    } else {
                        if (scrollPos >= 0) {
                            if (Player2.sparkX[0] == 0) {
                                scrollPos++;
                            } else {
                                scrollPos--;
                            }
                            if (scrollPos == 3) {
                                Player2.sparkX[0] = -1;
                            } else if (scrollPos == -1) {
                                textDone = true;
                            }
                        }
                        Player2.sparkY[0] += 2;
                        if (Player2.sparkY[0] > 22) {
                            Player2.sparkY[0] = 22;
                        }
                    }
                    // The backdrop scrolls back down two pixels per step to rest at 0.
                    slide -= 2;
                    if (slide < 0) {
                        slide = 0;
                    }
                }
                graphics.setColor(0, 0, 0);
                graphics.fillRect(viewX, viewY, viewWidth, viewHeight);
                graphics.drawImage(backdrop, panelX, panelY - slide, 0);
                if (playerX < 260) {
                    graphics.setColor(255, 255, 255);
                    // The disk is centered on panel point (14, 41): with playerX 100 its corner
                    // lies at (-36, -9) from the panel corner.
                    graphics.fillRoundRect(panelX + 14 - (playerX >> 1), panelY + 41 - (playerX >> 1), playerX, playerX, playerX, playerX);
                    break;
                } else {
                    graphics.setColor(255, 255, 255);
                    if (Player2.sparkY[0] == 0) {
                        graphics.setClip(panelX + 10, panelY + 7, playerY, 50);
                    } else {
                        int startX = panelX + 10;
                        int clipX = startX + Player2.sparkY[0];
                        int clipY = panelY + 7;
                        int clipW = playerY;
                        graphics.setClip(clipX, clipY, clipW - Player2.sparkY[0], 50);
                    }
                    // Only the clipped part of the arc shows, so changing the clip makes it appear
                    // and then shrink.
                    graphics.drawArc(panelX + 10, panelY + 7, 36, 50, 70, 80);
                    if (scrollPos > 0) {
                        // updateIntro flips sparkLife[0] between 0 and 1 every frame, so this
                        // cross of half-length scrollPos blinks.
                        if (Player2.sparkLife[0] == 1) {
                            graphics.setClip(viewX, viewY, viewWidth, viewHeight);
                            graphics.drawLine(panelX + 31 - scrollPos, panelY + 7, panelX + 31 + scrollPos, panelY + 7);
                            graphics.drawLine(panelX + 31, panelY + 7 - scrollPos, panelX + 31, panelY + 7 + scrollPos);
                        }
                    }
                    break;
                }
        }
        graphics.setClip(viewX, viewY, viewWidth, viewHeight);
        // Lines print down from scrollOffset until the next one would start below the screen; the
        // flag is then cleared, so text is drawn only on frames that re-arm it.
        if (textDone) {
            int scrollOffset = this.scrollOffset;
            int i = 0;
            for (; i < lines.size() && scrollOffset < screenHeight; scrollOffset += graphics.getFont().getHeight(), i++) {
                drawText(graphics, (String) lines.elementAt(i), -1, scrollOffset, 0);
            }
            textDone = false;
        }
    }

    /**
     * Runs the intro timeline against eventTime: phase 1 at 6000 ticks, phase 2 at 12000, phase 3
     * at 18000 and the end at 24000. Fire skips the rest at any time. Each phase change swaps in
     * the next caption and resets the panel and player positions. The intro leads to the map, or
     * back to the menu when it was replayed from there.
     */
    byte updateIntro() {
        if (keyFire) {
            if (exitRequested) {
                return 1;
            }
            return 5;
        } else {
            switch (subState) {
                case 0:
                    if (gameTime - eventTime >= 6000L) {
                        subState++;
                        lines = wrapText(selectedString(GameUtils.introFireflyTexts), 123, GameUtils.smallFont);
                        totalHeight = lines.size();
                        panelX = viewX + (viewWidth >> 1) - 59;
                        textDone = false;
                        slide = 0;
                        // Player positions carry 8 fractional bits; panelX + 20 << 8 parses as
                        // (panelX + 20) << 8.
                        playerX = panelX + 20 << 8;
                        playerY = panelY + 20 << 8;
                        scrollPos = GameUtils.halfSineTableSize << 8;
                        redraw = true;
                    }
                    break;
                case 1: {
                    if (gameTime - eventTime >= 12000L) {
                        subState++;
                        lines = wrapText(selectedString(GameUtils.wakeUpTexts), 123, GameUtils.smallFont);
                        totalHeight = lines.size();
                        panelX = viewX + (viewWidth >> 1) - 59;
                        textDone = false;
                        slide = 0;
                        playerX = panelX + 4 << 8;
                        playerY = panelY - 3 << 8;
                        scrollPos = 0;
                        int i = 0;
                        while (true) {
                            if (i >= Player2.sparkX.length) {
                                break;
                            }
                            Player2.sparkX[i] = 0;
                            Player2.sparkY[i] = 0;
                            Player2.sparkLife[i] = -1;
                            i++;
                        }
                        redraw = true;
                        break;
                    } else if (gameTime - eventTime > 8600L) {
                        playerX = panelX + 20 << 8;
                        bounceOffset = GameUtils.sineTable[scrollPos >> 8] >> 12;
                        scrollPos += (GameUtils.sineTableSize << 8) * frameDelta / 5120;
                        while (scrollPos >= GameUtils.halfSineTableSize << 8) {
                            scrollPos -= GameUtils.halfSineTableSize << 8;
                        }
                    } else {
                        playerX = (panelX + 20 << 8) + (GameUtils.sineTable[scrollPos >> 8] * 40 >> 7);
                        playerY += 1280 * frameDelta / 1024;
                        scrollPos += (GameUtils.sineTableSize << 8) * frameDelta / 5120;
                        while (scrollPos >= GameUtils.halfSineTableSize << 8) {
                            scrollPos -= GameUtils.halfSineTableSize << 8;
                        }
                    }
                    // Toggled every frame, so drawIntro draws the halo on alternate frames.
                    blink = !blink;
                    int i = 0;
                    while (true) {
                        if (i >= Player2.sparkLife.length) {
                            break;
                        }
                        // Counts each live spark down by one per frame; at -1 its slot is free
                        // again.
                        if (Player2.sparkLife[i] >= 0) {
                            Player2.sparkLife[i]--;
                        }
                        i++;
                    }
                    break;
                }
                case 2: {
                    if (gameTime - eventTime >= 18000L) {
                        subState++;
                        lines = wrapText(selectedString(GameUtils.outroTexts), 123, GameUtils.smallFont);
                        totalHeight = lines.size();
                        panelX = viewX + (viewWidth >> 1) - 59;
                        textDone = false;
                        slide = 36;
                        playerX = 0;
                        playerY = 0;
                        scrollPos = 0;
                        int i = 0;
                        while (true) {
                            if (i >= Player2.sparkX.length) {
                                break;
                            }
                            Player2.sparkX[i] = 0;
                            Player2.sparkY[i] = 0;
                            // Every slot gets life 0 instead of -1, because phase 3 reuses slot
                            // 0's fields as its own counters and flag.
                            Player2.sparkLife[i] = 0;
                            i++;
                        }
                        redraw = true;
                        break;
                    } else {
                        // Later thresholds are tested first, so each band of time gets one value:
                        // from 12500 ticks slide runs 1, 0, 1, 0, 2, 0, 2, and the caption appears
                        // at 14450.
                        if (gameTime - eventTime >= 14450L) {
                            textDone = true;
                        } else if (gameTime - eventTime >= 14350L) {
                            slide = 2;
                        } else if (gameTime - eventTime >= 14200L) {
                            slide = 0;
                        } else if (gameTime - eventTime >= 13900L) {
                            slide = 2;
                        } else if (gameTime - eventTime >= 13700L) {
                            slide = 0;
                        } else if (gameTime - eventTime >= 13500L) {
                            slide = 1;
                        } else if (gameTime - eventTime >= 13000L) {
                            slide = 0;
                        } else if (gameTime - eventTime >= 12500L) {
                            slide = 1;
                        }
                        // The player bobs vertically around a point 3 px above the panel top.
                        playerY = (panelY - 3 << 8) + (GameUtils.sineTable[scrollPos >> 8] * 10 >> 7);
                        scrollPos += (GameUtils.sineTableSize << 8) * frameDelta / 5120;
                        while (scrollPos >= GameUtils.halfSineTableSize << 8) {
                            scrollPos -= GameUtils.halfSineTableSize << 8;
                        }
                        int i = 0;
                        while (true) {
                            if (i >= Player2.sparkLife.length) {
                                break;
                            }
                            if (Player2.sparkLife[i] >= 0) {
                                Player2.sparkLife[i]--;
                            }
                            i++;
                        }
                        break;
                    }
                }
                case 3:
                    if (gameTime - eventTime >= 24000L) {
                        if (exitRequested) {
                            return 1;
                        }
                        return 5;
                    } else {
                        // Flips sparkLife[0] between 0 and 1 on every frame.
                        Player2.sparkLife[0] = (byte) ((Player2.sparkLife[0] + 1) % 2);
                    }
                    break;
            }
            return 0;
        }
    }

    /**
     * Lays out the map. On screens at least 189 px tall the map picture is centered and the level
     * box sits 145 px below its top. On shorter screens the box starts two thirds of the way down
     * and the picture is placed by level index: at the top for 34 and above, otherwise ending 123
     * px above the box. Example: height 160 puts the box at 106 and, for index 10, headerY at -17.
     */
    boolean loadMap() {
        try {
            backdrop = loadImage(9);
            caption = loadImage(16);
            logo = loadImage(39);
            cursor = new Sprite(null, 38, 16, 41);
        } catch (IOException ex) {
        }
        stateTimer = gameTime;
        animFrame = 0;
        if (viewHeight >= 189) {
            headerY = centerY - 94;
            dialogY = headerY + 145;
        } else {
            headerY = menuIndex >= 34 ? viewY : viewY + (viewHeight / 3 << 1) - 123;
            dialogY = viewHeight / 3 << 1;
        }
        targetY = headerY;
        dirty = true;
        showHud = true;
        return true;
    }

    void unloadMap() {
        picture = null;
        backdrop = null;
        cursor = null;
        caption = null;
        logo = null;
        showHud = false;
    }

    /**
     * Draws the map. Tall screens redraw the picture and marker every frame; short ones also slide
     * the picture toward targetY and leave the lower third to the level box, repainting everything
     * only when dirty.
     */
    void drawMap(Graphics graphics) {
        int x = viewX + (viewWidth >> 1) - 64;
        int panelH = 145;
        if (viewHeight >= 189) {
            graphics.setColor(249, 247, 249);
            if (dirty) {
                graphics.fillRect(viewX, viewY, viewWidth, viewHeight);
            } else {
                graphics.fillRect(viewX, viewY, viewWidth, panelH);
            }
            graphics.drawImage(backdrop, x - 9, headerY, 0);
            // The marker position comes from the per-level tables: for index 0 it lands at (x,
            // headerY + 107).
            graphics.drawImage(caption, x + pathX[menuIndex] - 9, headerY + pathY[menuIndex] + 5, 0);
        } else {
            if (gameTime - stateTimer >= 60L) {
                stateTimer = gameTime;
                if (headerY < targetY) {
                    headerY++;
                    dirty = true;
                } else if (headerY > targetY) {
                    headerY--;
                    dirty = true;
                }
            }
            graphics.setColor(31, 158, 228);
            if (dirty) {
                graphics.fillRect(viewX, viewY, viewWidth, viewHeight);
            } else {
                // Without dirty only the upper two thirds may change, so the box below stays as
                // drawn.
                graphics.setClip(viewX, viewY, viewWidth, viewHeight / 3 << 1);
            }
            graphics.drawImage(backdrop, x - 9, headerY - 12 + animFrame, 0);
            graphics.fillRect(x - 9 + 118, headerY - 12 + animFrame + 130, 35, 30);
            graphics.drawImage(caption, x + pathX[menuIndex] - 9, headerY + pathY[menuIndex] + 5 - 12, 0);
            if (dirty) {
                graphics.fillRect(viewX, headerY + animFrame + 123, viewWidth, viewHeight);
            }
        }
        // The box is drawn only when dirty: a border, a light top band and a darker body, end caps
        // from the cursor sprite and its mirror, the logo, and a label such as "05 / 51" for index
        // 4.
        if (dirty) {
            graphics.setColor(150, 128, 97);
            graphics.fillRect(x + 11, dialogY + 7, 106, 28);
            graphics.setColor(209, 209, 147);
            graphics.fillRect(x + 12, dialogY + 8, 104, 7);
            graphics.setColor(187, 187, 130);
            graphics.fillRect(x + 12, dialogY + 15, 104, 19);
            cursor.x = x;
            cursor.y = dialogY + 3;
            cursor.transform = 0;
            cursor.draw(graphics);
            cursor.transform = 2;
            cursor.x = x + 112;
            cursor.draw(graphics);
            graphics.drawImage(logo, centerX - (logo.getWidth() >> 1), dialogY + 3, 0);
            dirty = false;
            String label = twoDigits(menuIndex + 1) + " / " + 51;
            drawText(graphics, label, centerX - (graphics.getFont().stringWidth(label) >> 1), dialogY + 20, 1);
        }
    }

    /**
     * Handles the map. Fire or the right soft key saves and starts the level, going through the
     * world scene when the index is a multiple of 17 (0, 17 and 34 give worlds 0, 1 and 2); the
     * left soft key returns to the menu. Up and down move by 5 and stop at the ends of
     * 0..menuCount-1, while left and right move by 1 and wrap.
     */
    byte updateMap() {
        int previousIndex = menuIndex;
        if (keyFire || keyRightSoft) {
            GameUtils.saveSettings();
            if (menuIndex % 17 == 0) {
                worldIndex = (byte) (menuIndex / 17);
                return 8;
            }
            return 2;
        } else if (keyLeftSoft) {
            return 1;
        } else {
            if (keyUp) {
                dirty = true;
                // Example with menuCount 12: from index 3, up gives 8; from index 8 it gives 11,
                // the last reachable level.
                if (menuIndex < menuCount - 5 - 1) {
                    menuIndex += 5;
                } else {
                    menuIndex = menuCount - 1;
                }
            }
            if (keyDown) {
                dirty = true;
                if (menuIndex >= 5) {
                    menuIndex -= 5;
                } else {
                    menuIndex = 0;
                }
            }
            if (keyLeft) {
                dirty = true;
                if (menuIndex > 0) {
                    menuIndex--;
                } else {
                    menuIndex = menuCount - 1;
                }
            }
            if (keyRight) {
                dirty = true;
                if (menuIndex < menuCount - 1) {
                    menuIndex++;
                } else {
                    menuIndex = 0;
                }
            }
            // Crossing index 34 in either direction retargets the sliding picture on short
            // screens.
            if (menuIndex >= 34 && previousIndex < 34) {
                animFrame = 0;
                targetY = viewY;
            } else if (menuIndex < 34 && previousIndex >= 34) {
                animFrame = 0;
                targetY = viewY + (viewHeight / 3 << 1) - 123;
            }
            // Flags are cleared every frame, so one press moves the cursor only once.
            clearKeys();
            return 0;
        }
    }

    /**
     * Draws the ending and advances its animation every 60 ticks, in three phases chosen by
     * subState.
     */
    void drawEnding(Graphics graphics) {
        if (redraw) {
            graphics.setColor(0, 0, 0);
            graphics.setClip(viewX, viewY, viewWidth, viewHeight);
            graphics.fillRect(viewX, viewY, viewWidth, viewHeight);
            redraw = false;
        }
        switch (subState) {
            case 0:
                if (gameTime - stateTimer >= 60L) {
                    stateTimer = gameTime;
                    slide--;
                    if (slide < -35) {
                        slide = -35;
                        textDone = true;
                    }
                    // Each shape's wobble steps in its direction and reverses past plus or minus
                    // its range, stepping back inside at once. Example: range 3 moving up reaches
                    // 4, turns, and returns to 3.
                    for (int i = 0; i < 20; i++) {
                        ballTilt[i] += ballDir[i];
                        if (ballTilt[i] > ballRange[i] || ballTilt[i] < -ballRange[i]) {
                            ballDir[i] = -ballDir[i];
                            ballTilt[i] += ballDir[i];
                        }
                    }
                }
                graphics.setClip(panelX, panelY, 123, 50);
                graphics.drawImage(picture, panelX, panelY + slide, 0);
                for (int i = 0; i < 20; i++) {
                    graphics.setColor(ballColor[i]);
                    // Each shape is two triangles on a shared base ballWidth long: one apex
                    // ballNotch along the base and ballTilt above it, the other mirrored below, so
                    // changing ballTilt flattens the shape and then flips it.
                    graphics.fillTriangle(ballX[i] >> 8, ballY[i] >> 8, (ballX[i] >> 8) + ballWidth[i], ballY[i] >> 8, (ballX[i] >> 8) + ballNotch[i], (ballY[i] >> 8) - ballTilt[i]);
                    graphics.fillTriangle(ballX[i] >> 8, ballY[i] >> 8, (ballX[i] >> 8) + ballWidth[i], ballY[i] >> 8, (ballX[i] >> 8) + ballWidth[i] - ballNotch[i], (ballY[i] >> 8) + ballTilt[i]);
                }
                break;
            case 1:
                if (gameTime - stateTimer >= 60L) {
                    stateTimer = gameTime;
                    // Phase 1: the white disk shrinks by 20 px per step from 260; once it is down
                    // to 10 the backdrop slides down to rest at 0.
                    cloudX -= 20;
                    if (cloudX < 10) {
                        cloudX = 10;
                        slide++;
                        if (slide > 0) {
                            slide = 0;
                        }
                    }
                    if (GameUtils.randomValue() % 3 == 0) {
                        int i = 0;
                        while (true) {
                            if (i >= Player2.sparkLife.length) {
                                break;
                            }
                            if (Player2.sparkLife[i] == -1) {
                                Player2.sparkX[i] = playerX >> 8;
                                Player2.sparkY[i] = (playerY >> 8) + bounceOffset + GameUtils.randomValue() % 5;
                                Player2.sparkLife[i] = 20;
                                break;
                            }
                            i++;
                        }
                    }
                    // Once the drop point has been reached, drops falls every step and shrinks the
                    // light until it stops drawing below 4.
                    if (bombDropped) {
                        drops--;
                    }
                }
                graphics.setClip(panelX, panelY, 123, 50);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(viewX, viewY, viewWidth, viewHeight);
                graphics.drawImage(backdrop, panelX, panelY + slide, 0);
                if (cloudX > 10) {
                    graphics.setColor(255, 255, 255);
                    graphics.fillRoundRect(panelX + 14 - (cloudX >> 1), panelY + 35 - (cloudX >> 1), cloudX, cloudX, cloudX, cloudX);
                } else if (drops >= 4) {
                    if (blink) {
                        graphics.setColor(255, 255, 255);
                        // Three nested circles of size drops, drops - 2 and drops - 4; the outer
                        // one only on blink frames.
                        graphics.fillRoundRect((playerX >> 8) - (drops >> 1), (playerY >> 8) - (drops >> 1) + bounceOffset, drops, drops, drops, drops);
                        graphics.setColor(100, 100, 255);
                        graphics.fillRoundRect((playerX >> 8) - (drops - 2 >> 1), (playerY >> 8) - (drops - 2 >> 1) + bounceOffset, drops - 2, drops - 2, drops - 2, drops - 2);
                    }
                    graphics.setColor(255, 255, 255);
                    graphics.fillRoundRect((playerX >> 8) - (drops - 4 >> 1), (playerY >> 8) - (drops - 4 >> 1) + bounceOffset, drops - 4, drops - 4, drops - 4, drops - 4);
                    int i = 0;
                    while (true) {
                        if (i >= Player2.sparkLife.length) {
                            break;
                        }
                        if (Player2.sparkLife[i] >= 0) {
                            if (Player2.sparkLife[i] % 2 == 0) {
                                int sx = Player2.sparkX[i];
                                int sy = Player2.sparkY[i];
                                graphics.drawLine(sx, sy + 1, sx + 2, sy + 1);
                                graphics.drawLine(sx + 1, sy, sx + 1, sy + 2);
                            }
                        }
                        i++;
                    }
                }
                break;
            case 2:
                // Phase 2 from 13500 ticks: the clip around the panel grows one pixel up and down
                // per step, up to 18, uncovering the logo placed 18 px above the panel. textDone
                // is set only on frames that skip the step branch, and only from 16500 ticks.
                if (gameTime - stateTimer >= 60L && gameTime - eventTime >= 13500L) {
                    stateTimer = gameTime;
                    slide++;
                    if (slide > 18) {
                        slide = 18;
                    }
                } else if (gameTime - eventTime >= 16500L) {
                    textDone = true;
                }
                graphics.setClip(panelX, panelY - slide, 123, 50 + (slide << 1));
                graphics.drawImage(logo, panelX, panelY - 18, 0);
                break;
        }
        graphics.setClip(viewX, viewY, viewWidth, viewHeight);
        if (textDone) {
            int scrollOffset = this.scrollOffset;
            int i = 0;
            for (; i < lines.size() && scrollOffset < screenHeight; scrollOffset += graphics.getFont().getHeight(), i++) {
                drawText(graphics, (String) lines.elementAt(i), -1, scrollOffset, 0);
            }
            textDone = false;
        }
    }

    /**
     * Runs the ending timeline against eventTime: phase 1 at 6000 ticks, phase 2 with the closing
     * text at 11500, and the credits after 19500 ticks or on Fire from 16500.
     */
    byte updateEnding() {
        if ((keyFire && gameTime - eventTime >= 16500L) || gameTime - eventTime >= 19500L) {
            return 7;
        }
        switch (subState) {
            case 0:
                if (gameTime - eventTime >= 6000L) {
                    subState++;
                    textDone = false;
                    slide = -35;
                    cloudX = 260;
                    playerX = panelX + 20 << 8;
                    playerY = panelY + 35 << 8;
                    scrollPos = 0;
                    redraw = true;
                    break;
                } else {
                    for (int i = 0; i < 20; i++) {
                        // Shapes fall at ballFall per 1024 ticks; one whose y passes 75 gets a new
                        // random size, wobble, color and speed and restarts 10 px above the panel
                        // at a random x.
                        ballY[i] += ballFall[i] * frameDelta / 1024;
                        if (ballY[i] >> 8 > 75) {
                            ballX[i] = panelX + GameUtils.randomValue() % 123 << 8;
                            ballY[i] = panelY - 10 << 8;
                            ballWidth[i] = 5 + GameUtils.randomValue() % 6;
                            ballRange[i] = 2 + GameUtils.randomValue() % 3;
                            ballTilt[i] = ballRange[i];
                            // ballNotch lies in 2..ballWidth-1, and the modulus is at least 3
                            // because ballWidth is at least 5.
                            ballNotch[i] = 2 + GameUtils.randomValue() % (ballWidth[i] - 2);
                            int[] colors = {1044480, 65280, 255, 16776960, 16711935, 65535};
                            ballColor[i] = colors[GameUtils.randomValue() % colors.length];
                            // Fall speed of 20 to 39 px per 1024 ticks, stored with 8 fractional
                            // bits.
                            ballFall[i] = 20 + GameUtils.randomValue() % 20 << 8;
                            ballDir[i] = 1;
                        }
                    }
                    break;
                }
            case 1:
                if (gameTime - eventTime >= 11500L) {
                    subState++;
                    slide = 0;
                    lines = wrapText(selectedString(GameUtils.endMarkers), 123, GameUtils.smallFont);
                    totalHeight = lines.size();
                    redraw = true;
                }
                // Once the disk has shrunk, the player rises 5 px per 1024 ticks while swinging
                // sideways; bombDropped is set when the phase index comes within 20 of half the
                // table, and here the phase wraps at the full table length.
                if (cloudX <= 10) {
                    playerX = (panelX + 20 << 8) + (GameUtils.sineTable[scrollPos >> 8] * 40 >> 7);
                    playerY -= 1280 * frameDelta / 1024;
                    scrollPos += (GameUtils.sineTableSize << 8) * frameDelta / 5120;
                    if (scrollPos >= GameUtils.halfSineTableSize - 20 << 8) {
                        bombDropped = true;
                    }
                    while (scrollPos >= GameUtils.sineTableSize << 8) {
                        scrollPos -= GameUtils.sineTableSize << 8;
                    }
                }
                blink = !blink;
                int i = 0;
                while (true) {
                    if (i >= Player2.sparkLife.length) {
                        break;
                    }
                    if (Player2.sparkLife[i] >= 0) {
                        Player2.sparkLife[i]--;
                    }
                    i++;
                }
                break;
        }
        return 0;
    }

    /**
     * Loads the menu pictures, starts the logo bounce 49 px above its rest line and starts the
     * looping intro tune. The logo rests at top + 11 with top = centerY - 80, but never above y 0.
     */
    boolean loadMenu() {
        try {
            logo = loadImage(35);
            caption = loadImage(41);
            backdrop = loadImage(42);
            catchImage = loadImage(10);
        } catch (IOException ex) {
        }
        startBounce(-49);
        stateTimer = gameTime;
        eventTime = gameTime;
        animFrame = 0;
        subState = 0;
        int top = centerY - 72 - 8;
        introY = top + 11 >= 0 ? top + 11 : 0;
        clearMusicCache();
        playMusic("/intro.bin");
        startMusic(true);
        return true;
    }

    void unloadMenu() {
        picture = null;
        logo = null;
        basket = null;
        notes = null;
        releaseMusic();
    }

    /**
     * Draws the menu: either the scrolling instructions over the tiled background, or the menu
     * picture with the bouncing logo and, after the opening pause, a bar naming the selected item
     * between blinking arrows.
     */
    void drawMenu(Graphics graphics) {
        String label;
        int i, pad, labelWidth, barH, textX, boxY, textY, triY;
        if (gameTime - stateTimer >= 60L) {
            stateTimer = gameTime;
            animFrame++;
            if (animFrame >= 4) {
                animFrame = 0;
            }
        }
        if (scrolling) {
            int scrollOffset = this.scrollOffset;
            drawTiledBackground(graphics, null);
            i = 0;
            for (; i < lines.size() && scrollOffset < screenHeight; scrollOffset += graphics.getFont().getHeight(), i++) {
                byte align = ((Byte) lineAlign.elementAt(i)).byteValue();
                // Type 1 lines are drawn with align 2, which drawText shows in yellow.
                if (align == 1) {
                    align++;
                }
                drawText(graphics, (String) lines.elementAt(i), -1, scrollOffset, align);
            }

            // The arrows show on three of every four animFrame values, and only when more text
            // lies above the screen (offset below 0) or below it.
            if ((animFrame & 3) != 0) {
                if (this.scrollOffset < 0) {
                    graphics.setColor(255, 255, 0);
                    graphics.drawLine(screenWidth - 1 - 5 + 2, 0, screenWidth - 1 - 2, 0);
                    graphics.drawLine(screenWidth - 1 - 5 + 1, 1, screenWidth - 1 - 1, 1);
                    graphics.drawLine(screenWidth - 1 - 5, 2, screenWidth - 1, 2);
                }
                if (this.scrollOffset + totalHeight > screenHeight) {
                    graphics.setColor(255, 255, 0);
                    graphics.drawLine(screenWidth - 1 - 5, screenHeight - 1 - 2, screenWidth - 1, screenHeight - 1 - 2);
                    graphics.drawLine(screenWidth - 1 - 5 + 1, screenHeight - 1 - 1, screenWidth - 1 - 1, screenHeight - 1 - 1);
                    graphics.drawLine(screenWidth - 1 - 5 + 2, screenHeight - 1, screenWidth - 1 - 2, screenHeight - 1);
                }
            }
        } else {
            i = screenWidth / 20;
            int halfFrame = animFrame >> 1;
            graphics.setColor(249, 247, 249);
            graphics.fillRect(viewX, viewY, viewWidth, viewHeight);
            int x0 = viewX + (viewWidth >> 1) - 73;
            int y0 = viewY + (viewHeight >> 1) - 72;
            Sprite.drawRegion(graphics, caption, x0, y0, 0, 0, 147, 145);
            // subState counts down from a random start in updateMenu, and its range picks the
            // extra layer: below 2 the shifted backdrop alone, 2 to 5 the shifted backdrop with
            // lines, 6 and 7 other lines only, so a short burst of changed frames shows before
            // each restart.
            if (subState >= 0 && subState < 2) {
                Sprite.drawRegion(graphics, backdrop, x0 + 8, y0 + 8, 0, 0, 147, 145);
            } else if (subState >= 2 && subState < 6) {
                x0 += 8;
                y0 += 8;
                Sprite.drawRegion(graphics, backdrop, x0, y0, 0, 0, 147, 145);
                graphics.setColor(255, 255, 200);
                graphics.drawLine(x0 + 68, y0, x0 + 53, y0 + 15);
                graphics.drawLine(x0 + 53, y0 + 15, x0 + 69, y0 + 62);
                graphics.drawLine(x0 + 52, y0 + 15, x0 + 68, y0 + 62);
                graphics.drawLine(x0 + 63, y0 + 44, x0 + 62, y0 + 62);
                graphics.drawLine(x0 + 69, y0 + 62, x0 + 64, y0 + 89);
            } else if (subState >= 6 && subState < 8) {
                graphics.setColor(255, 255, 200);
                graphics.drawLine(x0 + 61, y0, x0 + 76, y0 + 15);
                graphics.drawLine(x0 + 76, y0 + 15, x0 + 61, y0 + 60);
                graphics.drawLine(x0 + 77, y0 + 15, x0 + 61, y0 + 62);
                graphics.drawLine(x0 + 70, y0 + 36, x0 + 73, y0 + 49);
                graphics.drawLine(x0 + 73, y0 + 49, x0 + 63, y0 + 56);
                graphics.drawLine(x0 + 61, y0 + 60, x0 + 65, y0 + 89);
            }
            // The logo hangs at introY plus the bounce height, which rises from negative toward 0;
            // updateBounce advances it every 40 ticks.
            Sprite.drawRegion(graphics, logo, centerX - 45, introY + Level.bounceHeight, 0, 0, 91, 49);
            if (gameTime - Level.lastBounceTick >= 40L) {
                Level.lastBounceTick = gameTime;
                updateBounce();
            }
            if (!showingIntro) {
                label = selectedString(GameUtils.menuLabels[menuItem]);
                if (menuItem == 3) {
                    // The music entry also shows its current on or off word.
                    label = label + ": " + (musicOn ? selectedString(GameUtils.onLabels) : selectedString(GameUtils.offLabels));
                }
                pad = 5;
                labelWidth = graphics.getFont().stringWidth(label);
                // The bar is the font height tall but at least 8 px; the rounded box adds the
                // padding, the two 8 px arrows and a 3 px margin around them.
                barH = 8 > graphics.getFont().getHeight() ? 8 : graphics.getFont().getHeight();
                textX = centerX - (labelWidth >> 1);
                boxY = screenHeight - barH - 5;
                textY = boxY + (barH - graphics.getFont().getHeight() >> 1);
                // The box color depends on whether its top lies above y 128.
                if (boxY - 3 < 128) {
                    graphics.setColor(98, 98, 155);
                } else {
                    graphics.setColor(153, 153, 204);
                }
                graphics.fillRoundRect(textX - pad - 8 - 3, boxY - 3, labelWidth + (pad << 1) + 16 + 6, barH + 6, 20, 20);
                drawText(graphics, label, textX, textY, 0);
                if ((animFrame & 3) != 0) {
                    triY = boxY + (barH >> 1) - 4;
                    graphics.setColor(255, 255, 255);
                    graphics.fillTriangle(textX - pad, triY, textX - pad, triY + 8, textX - pad - 8, triY + 4);
                    graphics.fillTriangle(textX + labelWidth + pad, triY, textX + labelWidth + pad, triY + 8, textX + labelWidth + pad + 8, triY + 4);
                }
            }
        }
    }

    /**
     * Runs the menu's three modes in turn: the opening pause, the instructions view, and item
     * selection.
     */
    byte updateMenu() {
        // Restarts the flicker countdown at a random 20 to 99 once it has gone below 0; it drops
        // by one per frame.
        if (subState < 0) {
            subState = (byte) (20 + GameUtils.randomValue() % 80);
        }
        subState--;
        if (showingIntro) {
            if ((anyKey && !keyRightSoft && !keyLeftSoft) || gameTime - eventTime >= 4000L) {
                eventTime = gameTime;
                clearKeys();
                showingIntro = false;
            }
        } else if (scrolling) {
            if (keyFire || keyRightSoft || keyLeftSoft) {
                lines.removeAllElements();
                lines = null;
                lineAlign.removeAllElements();
                lineAlign = null;
                scrolling = false;
                clearKeys();
            }
            // Scrolling works only when the text is taller than the screen; each press moves two
            // thirds of a screen, stopping at 0 at the top and at screenHeight - totalHeight at
            // the bottom.
            if (totalHeight > screenHeight) {
                if (keyUp) {
                    clearKeys();
                    if (scrollOffset < 0) {
                        scrollOffset += (screenHeight << 1) / 3;
                        if (scrollOffset > 0) {
                            scrollOffset = 0;
                        }
                    }
                }
                if (keyDown) {
                    clearKeys();
                    if (scrollOffset > screenHeight - totalHeight) {
                        scrollOffset -= (screenHeight << 1) / 3;
                        if (scrollOffset < screenHeight - totalHeight) {
                            scrollOffset = screenHeight - totalHeight;
                        }
                    }
                }
            }
        } else {
            // The left soft key jumps straight to the last item.
            if (keyLeftSoft) {
                keyLeftSoft = false;
                menuItem = (byte) (GameUtils.menuLabels.length - 1);
            }
            if (keyLeft) { // previous
                keyLeft = false;
                if (menuItem > 0) {
                    menuItem--;
                    // With menuCount -1, item 4 is skipped in both directions.
                    if (menuItem == 4 && menuCount == -1) {
                        menuItem--;
                    }
                } else {
                    menuItem = (byte) (GameUtils.menuLabels.length - 1);
                }
            }
            if (keyRight) { // next
                keyRight = false;
                if (menuItem < GameUtils.menuLabels.length - 1) {
                    menuItem++;
                    if (menuItem == 4 && menuCount == -1) {
                        menuItem++;
                    }
                } else {
                    menuItem = 0;
                }
            }
            if (keyFire || keyRightSoft) {
                switch (menuItem) {
                    case 0:
                        // A first start sets menuCount to 5 and saves before showing the intro;
                        // later starts go to the map.
                        if (menuCount == -1) {
                            menuCount = 5;
                            GameUtils.saveSettings();
                            return 6;
                        } else {
                            return 5;
                        }
                    case 1:
                        scrolling = true;
                        // Instructions wrap at 110 px, or screen width minus 5 on narrow screens,
                        // and totalHeight is in pixels here. Example: 12 lines of 13 px on a 208
                        // px screen give 156 px, starting at y 104 - 78 = 26.
                        lines = wrapText(selectedString(GameUtils.instructionTexts), screenWidth > 110 ? 110 : screenWidth - 5, GameUtils.smallFont);
                        totalHeight = lines.size() * GameUtils.smallFont.getHeight();
                        scrollOffset = totalHeight > screenHeight ? 0 : centerY - totalHeight / 2;
                        clearKeys();
                        break;
                    case 2:
                        clearKeys();
                        return 10;
                    case 3:
                        // Toggling stops the tune; turning music on reloads and restarts the intro
                        // tune. The setting is saved.
                        musicOn = !musicOn;
                        releaseMusic();
                        if (musicOn) {
                            clearMusicCache();
                            playMusic("/intro.bin");
                            startMusic(true);
                        }
                        clearKeys();
                        GameUtils.saveSettings();
                        break;
                    case 4:
                        // Item 4 replays the intro with exitRequested set, so it comes back to the
                        // menu.
                        exitRequested = true;
                        return 6;
                    case 5:
                        return 7;
                    case 6:
                        releaseMusic();
                        factory.destroyApp(true);
                }
            }
        }
        return 0;
    }

    /**
     * Builds a level while showing the loading bar; each tickProgress call repaints at once
     * because the loop thread is busy inside this method. It makes the level, the fixed sprites,
     * the sprites that depend on the level flags and world type, and one sprite per fruit type in
     * use, then starts the start tune and the entry fade.
     */
    boolean loadLevel() {
        startProgress(15);
        level = new Level();
        tickProgress();
        level.initLevel(menuIndex);
        tickProgress();
        // Image numbers for the icon slots; -1 marks slots 10 to 24, which loadSprites fills with
        // scaled images.
        byte[] iconImages = {12, 13, 18, 19, 17, 14, 15, 22, 20, 21, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        byte[] fruitImages = {0, 27, 2, 25, 24, 11, 28, 29, 30};
        icons = new Sprite[iconImages.length];
        tickProgress();
        icons[0] = new Sprite(null, iconImages[0], 21, 20);
        tickProgress();
        icons[1] = new Sprite(null, iconImages[1], 36, 32);
        tickProgress();
        icons[2] = new Sprite(null, iconImages[2], 25, 20);
        icons[3] = new Sprite(null, iconImages[3], 21, 20);
        icons[4] = new Sprite(null, iconImages[4], 22, 20);
        icons[8] = new Sprite(null, iconImages[8], 21, 19);
        tickProgress();
        cursor = new Sprite(null, 6, 20, 20);
        tickProgress();
        digits = new Sprite(null, 1, 8, 11);
        tickProgress();
        door = new Sprite(null, 3, 28, 31);
        tickProgress();
        if (level.hasPushBlocks) {
            pushBlock = new Sprite(null, 26, 17, 17);
        }
        tickProgress();
        if (level.hasPlatforms) {
            platform = new Sprite(null, 23, 21, 23);
        }
        tickProgress();
        if (level.hasItems) {
            basket = new Sprite(null, 32, 22, 29);
        }
        tickProgress();
        nina = new Player2();
        tickProgress();
        // The special tile's four frames are cut and scaled into icons 10 to 21.
        if (level.hasSpecialTile) {
            loadSprites(true, iconImages);
        }
        level.spawnPlayer();
        switch (Level.worldType) {
            case 1:
                icons[6] = new Sprite(null, iconImages[6], 21, 20);
                break;
            case 2:
                icons[5] = new Sprite(null, iconImages[5], 21, 21);
                icons[9] = new Sprite(null, iconImages[9], 22, 30);
                break;
            case 3:
                notes = new Sprite(null, 33, 18, 11);
                icons[7] = new Sprite(null, iconImages[7], 25, 30);
                loadSprites(false, iconImages);
                break;
        }
        // In world 3, icon 7 and its scaled copies were already loaded by the switch above.
        if (level.hasStartTile && Level.worldType != 3) {
            icons[7] = new Sprite(null, iconImages[7], 25, 30);
            loadSprites(false, iconImages);
        }
        tickProgress();
        particles = new Sprite[fruitImages.length];
        // Fruit types map to fruitImages by type - 21, so types 21 to 29 are valid; each sprite is
        // created once and shared by all fruits of that type.
        for (int i = 0; i < level.itemCount; i++) {
            int kind = fruits[i].type - 21;
            if (particles[kind] == null) {
                particles[kind] = new Sprite(null, fruitImages[kind], 25, 27);
            }
            fruits[i].init();
        }
        tickProgress();
        outcome = 0;
        ready = false;
        paused = false;
        flashFrames = 0;
        // Level start time, read later by loadScore.
        startTime = (int) gameTime;
        inHelp = false;
        hideProgress();
        showHud = true;
        clearMusicCache();
        playMusic("/start.bin");
        startMusic(false);
        fade = 0;
        fadeIn = true;
        return true;
    }

    /**
     * Releases the level's sprites and stops the music; each filled icon slot is released before
     * the array is dropped.
     */
    void unloadLevel() {
        if (level.hasPushBlocks) {
            pushBlock.release();
            pushBlock = null;
        }
        level.unload();
        level = null;
        paused = false;
        for (int i = 0; i < icons.length; i++) {
            if (icons[i] != null) {
                icons[i].release();
                icons[i] = null;
            }
        }
        icons = null;
        if (particles != null) {
            for (int i = 0; i < particles.length; i++) {
                if (particles[i] != null) {
                    particles[i].release();
                    particles[i] = null;
                }
            }
            particles = null;
        }
        cursor.release();
        cursor = null;
        digits.release();
        digits = null;
        door.release();
        door = null;
        platform = null;
        basket = null;
        notes = null;
        nina = null;
        showHud = false;
        releaseMusic();
    }

    /**
     * Draws the level: the quit prompt instead while inHelp, otherwise the map, then fruits and
     * player in sorted order interleaved with scenery rows, the score, the flash and the pause
     * panel.
     */
    void drawLevel(Graphics graphics) {
        if (icons[0] != null) {
            if (inHelp) {
                int height = graphics.getFont().getHeight();
                int y = centerY - height;
                drawTiledBackground(graphics, null);
                drawText(graphics, selectedString(GameUtils.quitPromptLine1), -1, y, 0);
                drawText(graphics, selectedString(GameUtils.quitPromptLine2), -1, y + height, 0);
                drawText(graphics, selectedString(GameUtils.backLabels), 0, screenHeight - height, 0);
                String rightLabel = selectedString(GameUtils.quitLabels);
                drawText(graphics, rightLabel, screenWidth - graphics.getFont().stringWidth(rightLabel), screenHeight - height, 0);
                return;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            level.drawLevel(graphics);
            level.lastVisibleRow = 0;
            level.sortItemOrder();
            // -1 in the draw order stands for the player
            for (int i = 0; i < level.sortOrder.length; i++) {
                byte index = level.sortOrder[i];
                if (index == -1) {
                    // Before each object, scenery rows up to that object's row (its cell masked to
                    // 0..255 and divided by the grid width) are drawn, so later rows can cover it;
                    // the call with 256 afterwards draws every row still left.
                    level.drawItems(graphics, (nina.cellIndex & 0xff) / Level.gridWidth);
                    // While walking, the player is drawn last, above every row.
                    if (!Player2.walking && !nina.won) {
                        nina.render(graphics);
                    }
                } else {
                    level.drawItems(graphics, (fruits[index].cell & 0xff) / Level.gridWidth);
                    fruits[index].draw(graphics);
                }
            }
            level.drawItems(graphics, 256);
            if (Player2.walking) {
                nina.render(graphics);
            }
            graphics.setClip(viewX, viewY, viewWidth, viewHeight);
            level.drawScore(graphics);
        }
        // Odd counts paint white, so a count of 6 gives three white frames with normal frames in
        // between.
        if (flashFrames > 0) {
            if ((flashFrames & 1) != 0) {
                graphics.setColor(255, 255, 255);
                graphics.fillRect(viewX, viewY, viewWidth, viewHeight);
            }
            flashFrames--;
        }
        if (paused) {
            level.drawHud(graphics);
        }
    }

    /**
     * Handles a level frame. On the quit prompt, Fire or the right soft key quits to the map and
     * the left soft key returns. Otherwise pound toggles pause outside the fade and the left soft
     * key opens the prompt; then normal play, the pause view or the busy sequence runs, and the
     * outcome decides the next state.
     */
    byte updateLevel() {
        if (inHelp) {
            if (!keyFire && !keyRightSoft) {
                if (keyLeftSoft) {
                    inHelp = false;
                    keyLeftSoft = false;
                    showHud = true;
                }
                return 0;
            }
            return 5;
        }
        if (keyPound && !fadeIn) {
            keyPound = false;
            if (paused) {
                Level.updateCameraTarget();
            }
            paused = !paused;
        }
        if (keyLeftSoft) {
            keyLeftSoft = false;
            inHelp = true;
            showHud = false;
        }
        if (!paused && !busy) {
            if (fadeIn) {
                // The fade grows 100 px per 1024 ticks and ends once it passes the longer side of
                // the screen.
                fade += 25600 * frameDelta / 1024 >> 8;
                if (screenWidth >= screenHeight && fade > screenWidth || screenHeight > screenWidth && fade > screenHeight) {
                    fadeIn = false;
                }
            }
            nina.update(frameDelta);
            level.update(frameDelta);
            for (int i = 0; i < level.itemCount; i++) {
                fruits[i].update(frameDelta);
            }
        } else if (paused) {
            level.update(frameDelta);
            level.handleKeys(frameDelta);
        } else {
            level.updateSparks(frameDelta);
            // Busy sequence: the camera moves until moveCamera reports arrival, and then sparks
            // run for 2000 ticks. From 500 ticks the two cells swap their flags and clear their
            // data, and after 1000 play resumes while the camera returns. Later thresholds are
            // tested first, so only one branch runs per frame.
            if (eventTime == -1L) {
                if (level.moveCamera(frameDelta, false, true)) {
                    eventTime = gameTime;
                    Level.sparksActive = true;
                    Level.sparkStartTime = gameTime;
                    Level.sparkDuration = 2000L;
                    nina.setCell(nina.cellX, nina.cellY);
                }
            } else if (gameTime - eventTime > 1000L) {
                busy = false;
                level.moveCamera(frameDelta, true, false);
            } else if (gameTime - eventTime > 500L) {
                level.tileFlags[selectedSlot] = 11;
                level.tileFlags[nina.cellIndex] = 10;
                level.tileData[selectedSlot] = 0;
                level.tileData[nina.cellIndex] = 0;
            }
        }
        switch (outcome) {
            case 1:
                // A cleared level advances the counter; wrapping past the last level marks the
                // game as won.
                if (advanceCounter()) {
                    won = true;
                }
                return 3;
            case 2:
                return 3;
            case 3:
                return 5;
            default:
                return 0;
        }
    }

    /**
     * Places the score header and text as a vertically centered block, starts the header's bounce
     * from above, and plays the lose or the win tune. Example: a 208 px screen with a 13 px font
     * and 2 rows gives gap 26, half block (26 + 21 + 26 + 3 + 1) / 2 = 38, textTop 66 and textY
     * 100.
     */
    boolean loadScore() {
        try {
            picture = loadImage(34);
            backdrop = loadImage(36);
            int rows = 2;
            int gap = screenHeight >> 3;
            // A third row joins the block when canContinue is false or the outcome is 2, and
            // startTime lies in 1..60.
            if ((!canContinue || outcome == 2) && startTime > 0 && startTime <= 60) {
                rows++;
            }
            int total = (gap + 21 + GameUtils.smallFont.getHeight() * rows + 3 + (1 * rows - 1)) / 2;
            textTop = centerY - total;
            textY = textTop + 21 + gap / 2;
            startBounce(-textY);
            if (!canContinue && outcome == 2) {
                clearMusicCache();
                playMusic("/lose.bin");
                startMusic(false);
            } else {
                clearMusicCache();
                playMusic("/win.bin");
                startMusic(false);
            }
        } catch (IOException ex) {
        }
        return true;
    }

    void unloadScore() {
        picture = null;
        backdrop = null;
        releaseMusic();
    }

    /**
     * Draws the score screen over the moving tiled background: the header from a 61 px wide strip
     * (its second 21 px row for outcome 1, the first otherwise), the result line, and
     * Level.spriteCount, shown as 0 unless the outcome is 1.
     */
    void drawScore(Graphics graphics) {
        if (gameTime - stateTimer >= 60L) {
            stateTimer = gameTime;
            animFrame++;
            if (animFrame >= 4) {
                animFrame = 0;
            }
        }
        drawTiledBackground(graphics, backdrop);
        int x = centerX - 30;
        int top = textTop;
        Sprite.drawRegion(graphics, picture, x, top + Level.bounceHeight, 0, outcome == 1 ? 21 : 0, 61, 21);
        if (gameTime - Level.lastBounceTick >= 40L) {
            Level.lastBounceTick = gameTime;
            updateBounce();
        }
        drawText(graphics, outcome == 1 ? selectedString(GameUtils.dreamCompleteTexts) : selectedString(GameUtils.dreamOverTexts), -1, textY, 2);
        int nextY = textY + (graphics.getFont().getHeight() + 1);
        drawText(graphics, "Yummies : " + (outcome == 1 ? Level.spriteCount : 0), -1, nextY, 0);
    }

    /**
     * Fire or either soft key leaves: to the ending after the last level, otherwise to the map.
     */
    byte updateScore() {
        if (!keyFire && !keyRightSoft && !keyLeftSoft) {
            return 0;
        }
        if (won) {
            return 9;
        }
        if (outcome == 1) {
            return 5;
        }
        return 5;
    }

    /**
     * Loads the world scene for worldIndex; with -1 it loads nothing and returns false, a result
     * enterState ignores. Worlds 1 and 2 add an overlay picture, and world 0 gets 20 falling dots.
     */
    boolean loadWorld() {
        if (worldIndex == -1) {
            return false;
        }
        try {
            backdrop = loadImage(49 + worldIndex);
            if (worldIndex == 1) {
                picture = loadImage(52);
            } else if (worldIndex == 2) {
                picture = loadImage(53);
            }
        } catch (IOException ex) {
        }
        // Per-world left offsets that center each world's panel.
        int[] offsets = {59, 56, 61};
        panelX = viewX + (viewWidth >> 1) - offsets[worldIndex];
        panelY = viewY + 25;
        slide = 0;
        stateTimer = gameTime;
        eventTime = gameTime;
        lines = wrapText(selectedString(GameUtils.levelIntroTexts[worldIndex]), 123, GameUtils.smallFont);
        totalHeight = lines.size();
        scrollOffset = panelY + 60;
        textDone = false;
        cloudX = 0;
        if (worldIndex == 0) {
            starX = new int[20];
            starY = new int[20];
            starDrift = new int[20];
            starSpeed = new int[20];
            starPhase = new int[20];
            starSize = new int[20];
            for (int i = 0; i < 20; i++) {
                // Dots start anywhere in 119 by 77 px, with speeds of 10 to 29 px per 1024 ticks
                // and sizes 2 to 4.
                starX[i] = GameUtils.randomValue() % 119 << 8;
                starDrift[i] = 0;
                starY[i] = GameUtils.randomValue() % 77 << 8;
                starPhase[i] = GameUtils.randomValue() % GameUtils.sineTableSize << 8;
                starSpeed[i] = 10 + GameUtils.randomValue() % 20 << 8;
                starSize[i] = 2 + GameUtils.randomValue() % 3;
            }
        }
        redraw = true;
        return true;
    }

    void unloadWorld() {
        backdrop = null;
        picture = null;
        starX = null;
        starDrift = null;
        starY = null;
        starPhase = null;
        starSize = null;
        lines.removeAllElements();
        lines = null;
    }

    /**
     * Draws the world scene and steps it every 60 ticks: the panel picture slides up to a
     * per-world limit, after which each step re-arms the caption.
     */
    void drawWorld(Graphics graphics) {
        if (redraw) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(viewX, viewY, viewWidth, viewHeight);
            redraw = false;
        }
        if (gameTime - stateTimer >= 60L) {
            stateTimer = gameTime;
            slide--;
            int[] limits = {-27, -23, -23};
            if (slide < limits[worldIndex]) {
                slide = limits[worldIndex];
                textDone = true;
            }
            // flip shows world 1's overlay on every other step; world 2's overlay scrolls left 2
            // px per step and wraps at -122, drawn twice 122 px apart so the strip stays
            // continuous.
            flip = !flip;
            cloudX -= 2;
            if (cloudX < -122) {
                cloudX = 0;
            }
        }
        graphics.setClip(panelX, panelY, 123, 50);
        graphics.drawImage(backdrop, panelX, panelY + slide, 0);
        if (worldIndex == 0) {
            graphics.setClip(panelX, panelY, 119, 50);
            graphics.setColor(255, 255, 255);
            for (int i = 0; i < 20; i++) {
                graphics.fillRoundRect(panelX + (starX[i] >> 8) + (starDrift[i] >> 8), panelY + (starY[i] >> 8), starSize[i], starSize[i], starSize[i], starSize[i]);
            }
        } else if (worldIndex == 1 && flip) {
            graphics.drawImage(picture, panelX, panelY + slide + 8, 0);
        } else if (worldIndex == 2) {
            graphics.drawImage(picture, panelX + cloudX, panelY + slide + 56, 0);
            graphics.drawImage(picture, panelX + cloudX + 122, panelY + slide + 56, 0);
        }
        graphics.setClip(viewX, viewY, viewWidth, viewHeight);
        if (textDone) {
            int scrollOffset = this.scrollOffset;
            int i = 0;
            for (; i < lines.size() && scrollOffset < screenHeight; scrollOffset += graphics.getFont().getHeight(), i++) {
                drawText(graphics, (String) lines.elementAt(i), -1, scrollOffset, 0);
            }
            textDone = false;
        }
    }

    /**
     * Goes to the level on Fire after 2000 ticks, or by itself after 8000. Meanwhile world 0's
     * dots fall, sway sideways by the sine table, and respawn just above the panel once they pass
     * 50 px.
     */
    byte updateWorld() {
        if ((keyFire && gameTime - eventTime >= 2000L) || gameTime - eventTime >= 8000L) {
            return 2;
        }
        if (worldIndex == 0) {
            for (int i = 0; i < 20; i++) {
                starY[i] += starSpeed[i] * frameDelta / 1024;
                starDrift[i] = GameUtils.sineTable[starPhase[i] >> 8] * 10 >> 7;
                starPhase[i] += (GameUtils.sineTableSize << 8) * frameDelta / 5120;
                while (starPhase[i] >= GameUtils.sineTableSize << 8) {
                    starPhase[i] -= GameUtils.sineTableSize << 8;
                }
                if (starY[i] >> 8 > 50) {
                    starX[i] = GameUtils.randomValue() % 119 << 8;
                    starDrift[i] = 0;
                    starSize[i] = 2 + GameUtils.randomValue() % 3;
                    starY[i] = -starSize[i] << 8;
                    starPhase[i] = GameUtils.randomValue() % GameUtils.sineTableSize << 8;
                    starSpeed[i] = 10 + GameUtils.randomValue() % 20 << 8;
                }
            }
        }
        return 0;
    }

    /**
     * Sets up the ending: three pictures, the text wrapped to 123 px, 20 shapes with random
     * position, size, wobble, color and speed, drops at 12, and the ending tune played once.
     */
    boolean loadEnding() {
        try {
            backdrop = loadImage(44);
            picture = loadImage(54);
            logo = loadImage(55);
        } catch (IOException ex) {
        }
        panelX = viewX + (viewWidth >> 1) - 61;
        panelY = viewY + 25;
        slide = 0;
        stateTimer = gameTime;
        eventTime = gameTime;
        subState = 0;
        lines = wrapText(selectedString(GameUtils.endingTexts), 123, GameUtils.smallFont);
        totalHeight = lines.size();
        scrollOffset = panelY + 60;
        textDone = false;
        ballX = new int[20];
        ballY = new int[20];
        ballWidth = new int[20];
        ballRange = new int[20];
        ballTilt = new int[20];
        ballNotch = new int[20];
        ballColor = new int[20];
        ballFall = new int[20];
        ballDir = new int[20];
        for (int i = 0; i < 20; i++) {
            ballX[i] = panelX + GameUtils.randomValue() % 123 << 8;
            ballY[i] = panelY + GameUtils.randomValue() % 50 << 8;
            ballWidth[i] = 5 + GameUtils.randomValue() % 6;
            ballRange[i] = 2 + GameUtils.randomValue() % 3;
            ballTilt[i] = ballRange[i];
            ballNotch[i] = 2 + GameUtils.randomValue() % (ballWidth[i] - 2);
            int[] colors = {1044480, 65280, 255, 16776960, 16711935, 65535};
            ballColor[i] = colors[GameUtils.randomValue() % colors.length];
            ballFall[i] = 20 + GameUtils.randomValue() % 20 << 8;
            ballDir[i] = 1;
        }
        bombDropped = false;
        drops = 12;
        redraw = true;
        clearMusicCache();
        playMusic("/end.bin");
        startMusic(false);
        return true;
    }

    /**
     * Releases the ending, frees every Player2 spark slot and sets worldIndex back to -1.
     */
    void unloadEnding() {
        backdrop = null;
        picture = null;
        logo = null;
        lines.removeAllElements();
        lines = null;
        worldIndex = -1;
        ballX = null;
        ballY = null;
        ballWidth = null;
        ballRange = null;
        ballTilt = null;
        ballNotch = null;
        ballColor = null;
        ballFall = null;
        int i = 0;
        while (true) {
            if (i >= Player2.sparkX.length) {
                break;
            }
            Player2.sparkX[i] = 0;
            Player2.sparkY[i] = 0;
            Player2.sparkLife[i] = -1;
            i++;
        }
        releaseMusic();
    }

    /**
     * Draws the credits: the picture, then the current filtered copy seen through each of two
     * square windows, and, when dirty, the current line centered below the picture, white for type
     * 0 and yellow otherwise.
     */
    void drawCredits(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, panelY, screenWidth, backdrop.getHeight());
        graphics.drawImage(backdrop, panelX, panelY, 0);
        for (int i = 0; i < 2; i++) {
            graphics.setClip(panelX + sparkX[i], panelY + sparkY[i], sparkSize[i], sparkSize[i]);
            graphics.drawImage(frames[frameIndex], panelX, panelY, 0);
        }
        if (dirty) {
            int y = panelY + backdrop.getHeight() + 10;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            dirty = false;
            graphics.setColor(0);
            graphics.fillRect(0, y, screenWidth, graphics.getFont().getHeight());
            if (creditIndex >= 0) {
                if (((Byte) lineAlign.elementAt(creditIndex)).byteValue() == 0) {
                    graphics.setColor(255, 255, 255);
                } else {
                    graphics.setColor(255, 255, 0);
                }
                String label = (String) lines.elementAt(creditIndex);
                graphics.drawString(label, centerX - graphics.getFont().stringWidth(label) / 2, y, 0);
            }
        }
    }

    /**
     * Shows the next credit line every 2000 ticks and moves to the next filtered frame with it.
     * After the last line a won game waits 4000 ticks and goes to the title; otherwise the list
     * starts over. The windows bounce inside the picture. Fire or the right soft key leaves: to
     * the title after a win, otherwise to the menu.
     */
    public byte updateCredits() {
        if (creditIndex >= 0) {
            if (gameTime - stateTimer >= 2000L) {
                dirty = true;
                stateTimer = gameTime;
                creditIndex++;
                if (creditIndex >= totalHeight) {
                    if (won) {
                        creditIndex = -1;
                    } else {
                        creditIndex = 0;
                    }
                }
                frameIndex = (frameIndex + 1) % frames.length;
            }
        } else if (gameTime - stateTimer >= 4000L) {
            return 4;
        }
        for (int i = 0; i < 2; i++) {
            sparkX[i] += sparkDX[i];
            sparkY[i] += sparkDY[i];
            // A window past an edge reverses, but it is clamped only at the left and top, so on
            // the far side it steps back in on the next update. Example: picture 120 wide, window
            // 30 at x 88 moving +4 reaches 92, turns, and returns to 88.
            if (sparkX[i] < 0 || sparkX[i] > backdrop.getWidth() - sparkSize[i]) {
                sparkDX[i] = (short) -sparkDX[i];
            }
            if (sparkY[i] < 0 || sparkY[i] > backdrop.getHeight() - sparkSize[i]) {
                sparkDY[i] = (short) -sparkDY[i];
            }
            if (sparkX[i] < 0) {
                sparkX[i] = 0;
            }
            if (sparkY[i] < 0) {
                sparkY[i] = 0;
            }
        }
        if (!keyFire && !keyRightSoft) {
            return 0;
        }
        if (won) {
            return 4;
        }
        return 1;
    }

    /**
     * Wraps the credits text at full screen width, builds five filtered copies of the picture
     * behind the loading bar, starts the windows in opposite corners, and centers the picture
     * raised by half a font height to leave room for the line below.
     */
    public boolean loadCredits() {
        // '$' ends a heading line (type 1, drawn yellow) and '@' ends a plain line (type 0, drawn
        // white).
        lines = wrapText("Fruit Factory@VERSION:$01.00.01@DEVELOPED BY$Example Studio@GAME DESIGN:$Alex MARTIN@AND@Sam BERNARD@PRODUCER:$Jordan PETIT@CODE:$Casey DUBOIS@AND@Robin MOREAU@AND@Taylor LAURENT@GFX:$Alex MARTIN@MUSIC:$Morgan SIMON@TESTER:$Jamie MICHEL@", screenWidth, GameUtils.smallFont);
        totalHeight = lines.size();
        scrollOffset = totalHeight > screenHeight ? 0 : centerY - totalHeight / 2;
        creditIndex = 0;
        dirty = true;
        startProgress(6);
        try {
            backdrop = loadImage(37);
            tickProgress();
        } catch (IOException ex) {
        }
        frames = new Image[5];
        frames[0] = GameUtils.invertImage(backdrop);
        tickProgress();
        frames[1] = GameUtils.blurImage(backdrop);
        tickProgress();
        frames[2] = GameUtils.grayscaleImage(backdrop);
        tickProgress();
        frames[3] = GameUtils.darkenImage(backdrop, 40);
        tickProgress();
        frames[4] = GameUtils.brightenImage(backdrop, 40);
        tickProgress();
        frameIndex = 0;
        sparkSize = new int[2];
        sparkX = new int[2];
        sparkY = new int[2];
        sparkDX = new int[2];
        sparkDY = new int[2];
        for (int i = 0; i < 2; i++) {
            sparkSize[i] = 30;
            // Window 0 starts in the top-left corner and window 1 in the bottom-right one, both
            // moving 4 px right and 2 px down per update.
            sparkX[i] = i % 2 * (backdrop.getWidth() - sparkSize[i]);
            if (i < 2) {
                sparkY[i] = i % 2 * (backdrop.getHeight() - sparkSize[i]);
            } else {
                sparkY[i] = (i + 1) % 2 * (backdrop.getHeight() - sparkSize[i]);
            }
            sparkDX[i] = 4;
            sparkDY[i] = 2;
        }
        panelX = viewX + (viewWidth >> 1) - (backdrop.getWidth() >> 1);
        panelY = viewY + (viewHeight >> 1) - (backdrop.getHeight() >> 1) - (graphics.getFont().getHeight() >> 1);
        hideProgress();
        return true;
    }

    /**
     * Drops the credits data and clears won, so the next game starts unwon.
     */
    public void unloadCredits() {
        lines.removeAllElements();
        lines = null;
        lineAlign.removeAllElements();
        lineAlign = null;
        sparkSize = null;
        sparkX = null;
        sparkY = null;
        sparkDX = null;
        sparkDY = null;
        won = false;
        backdrop = null;
        for (int i = 0; i < frames.length; i++) {
            frames[i] = null;
        }
        frames = null;
    }

    /**
     * Fills scaled icon slots, which must already exist. With large set, the 21 by 19 frames at x
     * 0, 21, 42 and 63 of data[8]'s image are scaled by 130, 160 and 200 into slots 10 to 21;
     * otherwise the 25 by 30 frame of data[7]'s image is scaled by 75, 50 and 25 into slots 22 to
     * 24. The sprite sizes passed match those percentages of the frame, truncated: 21 by 19 at 130
     * gives 27 by 24.
     */
    public static void loadSprites(boolean large, byte[] data) {
        if (large) {
            try {
                Image image = loadImage(data[8]);
                // 399 = 21 x 19 pixels; a scan length of 21 copies one frame row by row.
                int[] pixels1 = new int[399];
                image.getRGB(pixels1, 0, 21, 0, 0, 21, 19);
                Image base1 = Image.createRGBImage(pixels1, 21, 19, true);
                Image scaled1 = GameUtils.scaleImage(base1, 130);
                icons[10] = new Sprite(scaled1, 27, 24);
                Image scaled2 = GameUtils.scaleImage(base1, 160);
                icons[11] = new Sprite(scaled2, 33, 30);
                Image scaled3 = GameUtils.scaleImage(base1, 200);
                icons[12] = new Sprite(scaled3, 42, 38);
                Image image5 = loadImage(data[8]);
                int[] pixels2 = new int[399];
                image5.getRGB(pixels2, 0, 21, 21, 0, 21, 19);
                Image base2 = Image.createRGBImage(pixels2, 21, 19, true);
                Image scaled4 = GameUtils.scaleImage(base2, 130);
                icons[13] = new Sprite(scaled4, 27, 24);
                Image scaled5 = GameUtils.scaleImage(base2, 160);
                icons[14] = new Sprite(scaled5, 33, 30);
                Image scaled6 = GameUtils.scaleImage(base2, 200);
                icons[15] = new Sprite(scaled6, 42, 38);
                Image image10 = loadImage(data[8]);
                int[] pixels3 = new int[399];
                image10.getRGB(pixels3, 0, 21, 42, 0, 21, 19);
                Image base3 = Image.createRGBImage(pixels3, 21, 19, true);
                Image scaled7 = GameUtils.scaleImage(base3, 130);
                icons[16] = new Sprite(scaled7, 27, 24);
                Image scaled8 = GameUtils.scaleImage(base3, 160);
                icons[17] = new Sprite(scaled8, 33, 30);
                Image scaled9 = GameUtils.scaleImage(base3, 200);
                icons[18] = new Sprite(scaled9, 42, 38);
                Image image15 = loadImage(data[8]);
                int[] pixels4 = new int[399];
                image15.getRGB(pixels4, 0, 21, 63, 0, 21, 19);
                Image base4 = Image.createRGBImage(pixels4, 21, 19, true);
                Image scaled10 = GameUtils.scaleImage(base4, 130);
                icons[19] = new Sprite(scaled10, 27, 24);
                Image scaled11 = GameUtils.scaleImage(base4, 160);
                icons[20] = new Sprite(scaled11, 33, 30);
                Image scaled12 = GameUtils.scaleImage(base4, 200);
                icons[21] = new Sprite(scaled12, 42, 38);
            } catch (IOException ex) {
            }
        } else {
            try {
                Image image = loadImage(data[7]);
                // 750 = 25 x 30 pixels, one frame.
                int[] pixels = new int[750];
                image.getRGB(pixels, 0, 25, 0, 0, 25, 30);
                Image base = Image.createRGBImage(pixels, 25, 30, true);
                Image scaled1 = GameUtils.scaleImage(base, 75);
                icons[22] = new Sprite(scaled1, 18, 22);
                Image scaled2 = GameUtils.scaleImage(base, 50);
                icons[23] = new Sprite(scaled2, 12, 15);
                Image scaled3 = GameUtils.scaleImage(base, 25);
                icons[24] = new Sprite(scaled3, 6, 7);
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Picks the entry for the current language, which must already be 0 or more.
     */
    public static String selectedString(String[] ss) {
        return ss[GameUtils.language];
    }

    boolean clampSelection() {
        if (GameUtils.language < 0) {
            GameUtils.language = 0;
        }
        return true;
    }

    void cancelExit() {
        GameUtils.saveSettings();
        exitRequested = false;
    }

    /**
     * Lists the language names as a centered block with 5 px between lines; the current one uses
     * align 0, the others align 1.
     */
    void drawLanguages(Graphics graphics) {
        drawTiledBackground(graphics, null);
        int blockHeight = GameUtils.languageNames.length * graphics.getFont().getHeight() + (GameUtils.languageNames.length - 1) * 5;
        int y = centerY - (blockHeight >> 1);
        for (int i = 0; i < GameUtils.languageNames.length; i++) {
            drawText(graphics, GameUtils.languageNames[i], -1, y, i == GameUtils.language ? 0 : 1);
            y += graphics.getFont().getHeight() + 5;
        }
    }

    /**
     * Fire confirms: to the title on a first start (exitRequested), otherwise back to the menu. Up
     * and down change the language at once and wrap at both ends.
     */
    byte updateLanguages() {
        if (keyFire) {
            if (exitRequested) {
                return 4;
            }
            return 1;
        }
        if (keyUp) {
            clearKeys();
            GameUtils.language--;
            if (GameUtils.language < 0) {
                GameUtils.language = (byte) (GameUtils.languageNames.length - 1);
            }
        }
        if (keyDown) {
            clearKeys();
            GameUtils.language++;
            if (GameUtils.language >= GameUtils.languageNames.length) {
                GameUtils.language = 0;
            }
        }
        return 0;
    }

    /**
     * Shows the bar from empty; progressMax is max - 1, so the bar fills after max - 1 ticks.
     */
    public static void startProgress(int max) {
        showProgress = true;
        progress = 0;
        progressMax = max - 1;
    }

    /**
     * Steps the bar and paints it at once, because loading runs inside updateState and the run
     * loop cannot paint until it returns.
     */
    public void tickProgress() {
        if (progress < progressMax) {
            progress++;
        }
        render();
        flushGraphics();
    }

    /**
     * Leaves the 127 marker so this render clears the whole screen and resets it.
     */
    public void hideProgress() {
        progress = 127;
        showProgress = false;
        render();
        flushGraphics();
    }

    /**
     * Draws text with optional centering: x -1 centers it horizontally and y -1 vertically. align
     * -1 gives white text with a one-pixel black outline. Otherwise a shadow one pixel down and
     * right comes first, white for align 1 and 4 and black for the rest, and the text color
     * follows: 0 white, 1 black, 2 yellow, 3 red, 4 violet; any other value draws the text in the
     * shadow color.
     */
    public static void drawText(Graphics graphics, String text, int x, int y, int align) {
        if (x == -1) {
            x = centerX - graphics.getFont().stringWidth(text) / 2;
        }
        if (y == -1) {
            y = centerY - graphics.getFont().getHeight() / 2;
        }
        if (align == -1) {
            graphics.setColor(0);
            graphics.drawString(text, x - 1, y, 0);
            graphics.drawString(text, x + 1, y, 0);
            graphics.drawString(text, x, y - 1, 0);
            graphics.drawString(text, x, y + 1, 0);
            graphics.setColor(255, 255, 255);
            graphics.drawString(text, x, y, 0);
            return;
        }
        if (align == 1 || align == 4) {
            graphics.setColor(255, 255, 255);
        } else {
            graphics.setColor(0);
        }
        graphics.drawString(text, x + 1, y + 1, 0);
        switch (align) {
            case 0:
                graphics.setColor(255, 255, 255);
                break;
            case 1:
                graphics.setColor(0);
                break;
            case 2:
                graphics.setColor(255, 255, 0);
                break;
            case 3:
                graphics.setColor(255, 0, 0);
                break;
            case 4:
                graphics.setColor(127, 0, 255);
                break;
        }
        graphics.drawString(text, x, y, 0);
    }

    /**
     * Loads an image by its index into GameUtils.imagePaths.
     */
    public static Image loadImage(int index) throws IOException {
        return Image.createImage(GameUtils.imagePaths[index]);
    }

    /**
     * MMAPI callback: at the end of a tune it restarts while loopMusic is set, otherwise stops and
     * deallocates the player; errors are ignored.
     */
    public void playerUpdate(Player player, String event, Object data) {
        try {
            if (event.equals(END_OF_MEDIA)) {
                if (loopMusic) {
                    player.start();
                } else {
                    player.stop();
                    player.deallocate();
                }
            }
        } catch (Exception ex) {
        }
    }

    public static void clearMusicCache() {
    }

    /**
     * Does nothing unless music is on. It replaces any previous tune, reads a big-endian int
     * length and that many bytes from the resource, and creates a MIDI player over them with this
     * canvas as listener. Failures leave the game silent without an error.
     */
    public static void playMusic(String path) {
        if (musicOn) {
            if (musicData != null) {
                releaseMusic();
                clearMusicCache();
            }
            try {
                DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(path));
                int length = stream.readInt();
                musicData = new byte[length];
                readFully(stream, musicData, 0, length);
                stream.close();
            } catch (IOException ex) {
            }
            try {
                player = Manager.createPlayer(new ByteArrayInputStream(musicData), "audio/midi");
                if (player.getState() == Player.PREFETCHED) {
                    player.deallocate();
                }
                player.addPlayerListener(instance);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * The switch cases fall through on purpose: an unrealized player is realized and prefetched, a
     * realized one prefetched, and in each case it then starts; a player in any other state is
     * left alone. Exceptions, including one from a null player, are ignored.
     */
    public static void startMusic(boolean loop) {
        if (musicOn) {
            loopMusic = loop;
            try {
                switch (player.getState()) {
                    case Player.UNREALIZED:
                        player.realize();
                    case Player.REALIZED:
                        player.prefetch();
                    case Player.PREFETCHED:
                        break;
                    default:
                        return;
                }
                player.start();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Looping is cleared first, so the end-of-media callback cannot restart the tune.
     */
    public static void stopMusic() {
        loopMusic = false;
        if (player != null) {
            try {
                player.stop();
                player.deallocate();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Stops the tune and drops the player and its data.
     */
    public static void releaseMusic() {
        stopMusic();
        musicData = null;
        player = null;
    }

    /**
     * Starts the shared bounce at height start, negative being above the rest line, keeping the
     * position in 16.16 fixed point and the time and speed at 0.
     */
    public static void startBounce(int start) {
        Level.bounceHeight = start;
        Level.bouncePosition = Level.bounceHeight << 16;
        Level.bounceVelocity = 0;
        Level.bounceTimer = 0;
        Level.bounceActive = true;
        Level.lastBounceTick = gameTime;
    }

    /**
     * Steps the bounce by 9 time units, computing height = (g * t / 2 + v) * t / 10 + p in 16.16
     * fixed point, with g taken from 981 / 100. On reaching 0 it rests there and bounces back with
     * 60% of its reversed speed, and once that speed is -10 or more the bounce stops. Example
     * after startBounce(-49): the first step gives 289306 * 9 / 10 = 260375, plus -49 * 65536,
     * shifted down to -46.
     */
    public static void updateBounce() {
        if (Level.bounceActive) {
            Level.bounceTimer += 9;
            Level.bounceHeight = (((Level.bounceTimer << 16) / 10 * 981 / 100 >> 1) + Level.bounceVelocity) * Level.bounceTimer / 10 + Level.bouncePosition >> 16;
            if (Level.bounceHeight >= 0) {
                Level.bounceHeight = 0;
                Level.bounceVelocity = -((Level.bounceTimer - 9 << 16) / 10 * 981 / 100 + Level.bounceVelocity) * 6 / 10;
                Level.bouncePosition = Level.bounceHeight << 16;
                Level.bounceTimer = 0;
                if (Level.bounceVelocity >= -10) {
                    Level.bounceActive = false;
                }
            }
        }
    }
}
