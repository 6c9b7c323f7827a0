/*
 * Drives the whole game as a player would, through Phone, from a store the Before method fills
 * with English, menuIndex 0 and menuCount 5. Each test reads the private state byte through
 * Phone.state. As the tests use them, 1 is the menu, 2 a dream, 3 after a dream, 4 the title, 5
 * the map, 6 the story, 7 the credits, 8 a world scene, 9 the ending and 10 the language choice.
 * Keys are game actions or raw codes, each held for one frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;

/** One test a job the game offers, through its own canvas as the MIDlet runs it. */
public class JobsTest {
    /** The standard soft key codes, as handsets and MicroEmulator send them. */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    /**
     * POUND is the character code of '#'.
     */
    static final int POUND = 35;

    /**
     * Saves the settings to a cleared store, then starts a new canvas, so every test begins from
     * settings read back from the store.
     */
    @Before
    public void englishAndSettled() {
        Phone.clearStore();
        Phone.start();
        GameUtils.language = 0;
        FruitCanvas.menuIndex = 0;
        FruitCanvas.menuCount = 5;
        GameUtils.saveSettings();
        Phone.start();
    }

    @Test
    public void theMidletStartsAtTheLanguagesFirstThenAtTheTitle() {
        // With the store cleared, no language is set, so the launched MIDlet opens at state 10 and
        // FIRE leads to the title. A second launch keeps that choice and goes straight to the
        // title, where two FIRE presses reach the menu.
        Phone.clearStore();
        Phone.launch();
        Phone.frame();
        assertEquals(10, Phone.state());
        Phone.press(Canvas.FIRE);
        Phone.frame();
        assertEquals(4, Phone.state());
        Phone.launch();
        Phone.frame();
        assertEquals(4, Phone.state());
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.FIRE);
        Phone.frame();
        assertEquals(1, Phone.state());
    }

    @Test
    public void aLanguageChosenInTheMenuChangesTheTextsAndIsKept() {
        // Two RIGHT presses reach the language item. FIRE opens the choice, DOWN picks the second
        // language and FIRE returns to the menu with French labels. Resetting language to 0 and
        // reloading reads back 1.
        Phone.menu();
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.FIRE);
        Phone.frame();
        assertEquals(10, Phone.state());
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        Phone.frame();
        assertEquals(1, Phone.state());
        assertEquals("Jouer", FruitCanvas.selectedString(GameUtils.menuLabels[0]));
        GameUtils.language = 0;
        GameUtils.loadSettings();
        assertEquals(1, GameUtils.language);
    }

    @Test
    public void theInstructionsOpenScrollAndClose() {
        // The second item opens instructions taller than the screen. DOWN makes scrollOffset
        // negative, UP brings it back to 0, and FIRE returns to the menu.
        Phone.menu();
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.FIRE);
        assertTrue(Phone.canvas.scrolling);
        assertTrue(Phone.canvas.totalHeight > FruitCanvas.screenHeight);
        assertEquals(0, Phone.canvas.scrollOffset);
        Phone.press(Canvas.DOWN);
        assertTrue(Phone.canvas.scrollOffset < 0);
        Phone.press(Canvas.UP);
        assertEquals(0, Phone.canvas.scrollOffset);
        Phone.press(Canvas.FIRE);
        assertFalse(Phone.canvas.scrolling);
        assertEquals(1, Phone.state());
    }

    @Test
    public void theSoundItemTogglesTheMusicSavesItAndStartsTheIntroTune() throws Exception {
        // The first FIRE on the sound item turns music off, leaves player null and saves the
        // setting, as the reload shows. The second turns music on and reads intro.bin, whose
        // leading int equals the length of musicData.
        Phone.menu();
        for (int i = 0; i < 3; i++) {
            Phone.press(Canvas.RIGHT);
        }
        Phone.press(Canvas.FIRE);
        assertFalse(FruitCanvas.musicOn);
        assertNull(FruitCanvas.player);
        GameUtils.loadSettings();
        assertFalse(FruitCanvas.musicOn);
        Phone.press(Canvas.FIRE);
        assertTrue(FruitCanvas.musicOn);
        DataInputStream tune = new DataInputStream(getClass().getResourceAsStream("/intro.bin"));
        assertEquals(tune.readInt(), FruitCanvas.musicData.length);
        assertNotNull(FruitCanvas.player);
    }

    @Test
    public void theFirstPlayTellsTheStoryToTheMapAndReplayIntroReturnsToTheMenu() {
        // A menuCount of -1 marks the story unseen, so Play opens state 6. The loop counts
        // subState changes, four scenes within 700 frames, before the map sets menuCount to 5.
        // Item 4 is then reachable and replays the story back to the menu.
        FruitCanvas.menuCount = -1;
        Phone.menu();
        Phone.press(Canvas.FIRE);
        Phone.frame();
        assertEquals(6, Phone.state());
        int scenes = 1;
        for (int i = 0; i < 700 && Phone.state() == 6; i++) {
            int scene = FruitCanvas.subState;
            Phone.frame();
            if (FruitCanvas.subState != scene) {
                scenes++;
            }
        }
        assertEquals(4, scenes);
        Phone.until(5, 2);
        assertEquals(5, FruitCanvas.menuCount);
        Phone.menu();
        for (int i = 0; i < 4; i++) {
            Phone.press(Canvas.RIGHT);
        }
        assertEquals(4, Phone.canvas.menuItem);
        Phone.press(Canvas.FIRE);
        Phone.frame();
        assertEquals(6, Phone.state());
        Phone.until(1, 700);
    }

    @Test
    public void theMapCursorStaysInTheUnlockedDreamsAndAWorldOpensWithItsScene() {
        // With menuCount 5 the map cursor wraps within indices 0 to 4: LEFT from 0 goes to 4,
        // RIGHT from 4 back to 0, and UP and DOWN leave it. Dream 0 opens through the world scene,
        // state 8, while dream 1 goes straight to state 2.
        Phone.enter(5);
        Phone.frame();
        Phone.press(Canvas.LEFT);
        assertEquals(4, FruitCanvas.menuIndex);
        Phone.press(Canvas.UP);
        assertEquals(4, FruitCanvas.menuIndex);
        Phone.press(Canvas.RIGHT);
        assertEquals(0, FruitCanvas.menuIndex);
        Phone.press(Canvas.DOWN);
        assertEquals(0, FruitCanvas.menuIndex);
        Phone.press(Canvas.FIRE);
        Phone.frame();
        assertEquals(8, Phone.state());
        Phone.until(2, 300);
        Phone.enter(5);
        Phone.frame();
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.FIRE);
        Phone.frame();
        assertEquals(2, Phone.state());
        assertEquals(1, FruitCanvas.menuIndex);
    }

    @Test
    public void aWonDreamCompletesAndUnlocksTheNextOne() {
        // Index 4, the last unlocked dream, is won by ROUTES[4]. Its last R comes after remaining
        // reaches 0. Outcome 1 raises menuCount to 6, and FIRE opens the map on dream 5, both
        // values saved.
        FruitCanvas.menuIndex = 4;
        Phone.enter(5);
        Phone.frame();
        Phone.press(Canvas.FIRE);
        Phone.frame();
        assertEquals(2, Phone.state());
        Phone.walk("RRRLDDLLRRD");
        assertEquals(0, FruitCanvas.level.remaining);
        Phone.walk("R");
        assertTrue(FruitCanvas.nina.won);
        Phone.until(3, 200);
        assertEquals(1, FruitCanvas.outcome);
        assertEquals(6, FruitCanvas.menuCount);
        Phone.press(Canvas.FIRE);
        Phone.frame();
        assertEquals(5, Phone.state());
        GameUtils.loadSettings();
        assertEquals(5, FruitCanvas.menuIndex);
        assertEquals(6, FruitCanvas.menuCount);
    }

    @Test
    public void aHoleEndsTheDreamInDreamOverAndBackToTheMap() {
        // R then D drops Nina into a hole in dream 3: endType 3, outcome 2, and the map with the
        // cursor still on index 2.
        Phone.dream(3);
        Phone.walk("RD");
        assertEquals(3, FruitCanvas.nina.endType);
        Phone.until(3, 200);
        assertEquals(2, FruitCanvas.outcome);
        Phone.press(Canvas.FIRE);
        Phone.frame();
        assertEquals(5, Phone.state());
        assertEquals(2, FruitCanvas.menuIndex);
    }

    @Test
    public void poundPausesThePausedCameraPansAndHidingPauses() {
        // In dream 17, # pauses the game, so Phone.frame stops adding to gameTime, while RIGHT
        // pans the camera and lowers cameraOffsetX. After unpausing, the offset is back within 40
        // frames, and hiding then showing the canvas pauses again.
        Phone.dream(17);
        Phone.frames(80);
        Phone.hold(POUND);
        assertTrue(FruitCanvas.paused);
        long time = FruitCanvas.gameTime;
        int cameraX = Level.cameraOffsetX;
        Phone.canvas.keyPressed(Phone.canvas.getKeyCode(Canvas.RIGHT));
        Phone.frames(10);
        Phone.canvas.keyReleased(Phone.canvas.getKeyCode(Canvas.RIGHT));
        assertEquals(time, FruitCanvas.gameTime);
        assertTrue(Level.cameraOffsetX < cameraX);
        Phone.hold(POUND);
        assertFalse(FruitCanvas.paused);
        Phone.frames(40);
        assertEquals(cameraX, Level.cameraOffsetX);
        Phone.canvas.hideNotify();
        Phone.canvas.showNotify();
        assertTrue(FruitCanvas.paused);
    }

    @Test
    public void theLeftSoftKeyAsksToQuitBackPlaysOnQuitGoesToTheMap() {
        // The left soft key opens and closes the quit prompt, and walking still works after it
        // closes. The right soft key while the prompt is open quits to the map with index 0 kept.
        Phone.dream(1);
        Phone.hold(LEFT_SOFT);
        assertTrue(Phone.canvas.inHelp);
        Phone.hold(LEFT_SOFT);
        assertFalse(Phone.canvas.inHelp);
        Phone.walk("R");
        assertEquals(1, FruitCanvas.nina.cellX);
        Phone.hold(LEFT_SOFT);
        Phone.hold(RIGHT_SOFT);
        Phone.frame();
        assertEquals(5, Phone.state());
        assertEquals(0, FruitCanvas.menuIndex);
    }

    @Test
    public void winningTheLastDreamRunsTheEndingAndTheCreditsToTheTitle() {
        // Winning dream 51 sets won and the cursor to 0. FIRE then starts state 9, which runs into
        // the credits and then the title.
        Phone.dream(51);
        Phone.walk(LevelTest.ROUTES[16]);
        Phone.until(3, 200);
        assertTrue(Phone.canvas.won);
        assertEquals(0, FruitCanvas.menuIndex);
        Phone.press(Canvas.FIRE);
        Phone.frame();
        assertEquals(9, Phone.state());
        Phone.until(7, 600);
        Phone.until(4, 1400);
    }

    @Test
    public void theCreditsCycleTheNamesOverTheFiveEffectsAndFireReturns() {
        // Two LEFT presses wrap to the credits. Every 50 frames creditIndex advances and
        // frameIndex cycles the five effect frames, so the sixth name shows 6 % 5 = 1.
        Phone.menu();
        Phone.press(Canvas.LEFT);
        Phone.press(Canvas.LEFT);
        Phone.press(Canvas.FIRE);
        Phone.frame();
        assertEquals(7, Phone.state());
        assertEquals(5, FruitCanvas.frames.length);
        for (int name = 1; name <= 6; name++) {
            Phone.frames(50);
            assertEquals(name, Phone.canvas.creditIndex);
            assertEquals(name % 5, Phone.canvas.frameIndex);
        }
        Phone.press(Canvas.FIRE);
        Phone.frame();
        assertEquals(1, Phone.state());
    }

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        // One LEFT from Play wraps to the exit item. FIRE sets MIDlet's private destroyed flag,
        // read by reflection.
        Phone.launch();
        Phone.menu();
        Phone.press(Canvas.LEFT);
        Phone.press(Canvas.FIRE);
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue(destroyed.getBoolean(Phone.factory));
    }

    @Test
    public void progressSurvivesANewCanvasOnTheSameStore() {
        // The four values, saved and read back by a new canvas, all return unchanged.
        FruitCanvas.menuIndex = 7;
        FruitCanvas.menuCount = 12;
        FruitCanvas.musicOn = false;
        GameUtils.language = 3;
        GameUtils.saveSettings();
        Phone.start();
        assertEquals(7, FruitCanvas.menuIndex);
        assertEquals(12, FruitCanvas.menuCount);
        assertFalse(FruitCanvas.musicOn);
        assertEquals(3, GameUtils.language);
    }
}
