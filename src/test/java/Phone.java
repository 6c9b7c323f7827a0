import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** The phone of the tests: MicroEmulator's MIDP without a window, set up as its Headless does,
 *  and the game's loop stepped one frame of 40 time units at a time. */
public class Phone {
    /**
     * At this delta a Fruit moves 51200 units a frame, about 0.78 pixel.
     */
    public static final int FRAME = 40;
    public static FruitFactory factory;
    public static FruitCanvas canvas;
    private static final Method updateState;
    private static final Field state;
    private static final Field showLoading;
    private static final Field thread;

    static {
        final DisplayComponent display = new NoUiDisplayComponent();
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        EmulatorContext context = new EmulatorContext() {
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return Phone.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        // "--rms memory" keeps record stores in memory, so a store lasts only for this JVM and
        // clearStore gives a test a fresh one.
        new Common(context).initParams(new ArrayList(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        try {
            // The private members are reached by reflection. showLoading is public, hence
            // getField.
            updateState = FruitCanvas.class.getDeclaredMethod("updateState");
            updateState.setAccessible(true);
            state = FruitCanvas.class.getDeclaredField("state");
            state.setAccessible(true);
            showLoading = FruitCanvas.class.getField("showLoading");
            thread = FruitCanvas.class.getDeclaredField("thread");
            thread.setAccessible(true);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void clearStore() {
        GameUtils.deleteSaveStore();
    }

    /** A new MIDlet and canvas, as FruitFactory.startApp makes them, on the store as it stands. */
    public static FruitCanvas start() {
        reset();
        factory = current(new FruitFactory());
        canvas = new FruitCanvas(factory, null);
        return canvas;
    }

    /** The MIDlet's own start, its thread stopped at once and awaited (it sees the canvas
     *  hidden meanwhile, so it steps no frame): the test steps the frames itself. */
    public static FruitCanvas launch() {
        reset();
        factory = current(new FruitFactory());
        FruitCanvas.hidden = true;
        factory.startApp();
        canvas = FruitCanvas.instance;
        Thread loop = loop();
        canvas.stopThread();
        join(loop);
        FruitCanvas.hidden = false;
        return canvas;
    }

    /** The canvas's game loop thread, while it runs. */
    public static Thread loop() {
        try {
            return (Thread) thread.get(canvas);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    public static void join(Thread loop) {
        try {
            loop.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Makes the MIDlet the phone's current one, for this thread and the game's, as MicroEmulator
     *  does for the MIDlet it starts: its resources are read through it. */
    private static FruitFactory current(FruitFactory midlet) {
        MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(midlet));
        MIDletBridge.setCurrentMIDlet(midlet);
        return midlet;
    }

    private static void reset() {
        // These are static and outlive a canvas. Without resetting them, a test would start with
        // an earlier test's error, pause, busy flag or keys.
        FruitCanvas.hasError = false;
        FruitCanvas.paused = false;
        FruitCanvas.busy = false;
        FruitCanvas.exitRequested = false;
        FruitCanvas.clearKeys();
    }

    /** The menu, its opening logo skipped, at Play. */
    public static void menu() {
        enter(1);
        frame();
        // FIRE is pressed only while the logo shows.
        if (canvas.showingIntro) {
            press(Canvas.FIRE);
        }
        // The cursor is put on Play whatever item was last chosen.
        canvas.menuItem = 0;
    }

    /** Dream number n (from 1), loaded, as a player who chose English reaches it. */
    public static Level dream(int n) {
        GameUtils.language = 0;
        FruitCanvas.menuIndex = n - 1;
        // 51 unlocks every dream. menuIndex counts from 0.
        FruitCanvas.menuCount = 51;
        enter(2);
        frame();
        return FruitCanvas.level;
    }

    /** One pass of FruitCanvas.run: the clock, the state's update, the drawing. */
    public static void frame() {
        // frameDelta is set every frame, but gameTime stands still while paused, as the pause test
        // expects.
        FruitCanvas.frameDelta = FRAME;
        if (!FruitCanvas.paused) {
            FruitCanvas.gameTime += FRAME;
        }
        try {
            updateState.invoke(canvas);
        } catch (InvocationTargetException e) {
            // Unwraps the game's own exception, so the test fails with it.
            throw new AssertionError(e.getCause());
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        canvas.render();
    }

    public static void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** Makes the canvas load the state at the next frame, as it loads its first one. */
    public static void enter(int wanted) {
        try {
            state.setByte(canvas, (byte) wanted);
            // showLoading makes the next updateState load the state.
            showLoading.setBoolean(canvas, true);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    public static int state() {
        try {
            return state.getByte(canvas);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Frames until the state is reached and loaded; fails after the given count. */
    public static void until(int wanted, int count) {
        for (int i = 0; i < count && state() != wanted; i++) {
            frame();
        }
        if (state() != wanted) {
            throw new AssertionError("state " + state() + " where " + wanted + " was awaited");
        }
        // One more frame, so the reached state is loaded before the test goes on.
        frame();
    }

    /** A key press of one frame, then its release. */
    public static void press(int gameAction) {
        hold(canvas.getKeyCode(gameAction));
    }

    public static void hold(int keyCode) {
        canvas.keyPressed(keyCode);
        frame();
        canvas.keyReleased(keyCode);
    }

    /** Plays the dream's route: L R U D step one cell (with what the tiles do after),
     *  w<n> waits n frames. */
    public static void walk(String route) {
        for (int i = 0; i < route.length(); i++) {
            if (route.charAt(i) == 'w') {
                // Reads the digits after w. i = end - 1 because the loop adds 1. A w with no
                // digits makes parseInt throw.
                int end = i + 1;
                while (end < route.length() && Character.isDigit(route.charAt(end))) {
                    end++;
                }
                frames(Integer.parseInt(route.substring(i + 1, end)));
                i = end - 1;
            } else {
                step(route.charAt(i));
                settle();
            }
        }
    }

    /** Holds L, R, U or D until Nina sets off, then frames until that step ends. */
    public static void step(char direction) {
        // Any character other than L, R, U or D gives index -1 and throws.
        int key = canvas.getKeyCode(new int[] {Canvas.LEFT, Canvas.RIGHT, Canvas.UP, Canvas.DOWN}["LRUD".indexOf(direction)]);
        canvas.keyPressed(key);
        // Up to 20 frames for the step to begin. moveDir 5 means the dream ended, so no step will
        // come.
        for (int n = 0; n < 20 && FruitCanvas.nina.moveState == 0 && FruitCanvas.nina.moveDir != 5; n++) {
            frame();
        }
        canvas.keyReleased(key);
        // After the release, waits up to 20 frames for moveState to return to 0.
        for (int n = 0; n < 20 && FruitCanvas.nina.moveState != 0; n++) {
            frame();
        }
    }

    /** Frames until Nina stands still: no step, slide, belt, flash, walk or switch under way. */
    public static void settle() {
        int still = 0;
        // Needs 3 idle frames in a row. It stops early once the state leaves 2, or after 2000
        // frames.
        for (int n = 0; n < 2000 && still < 3 && state() == 2; n++) {
            frame();
            Player2 nina = FruitCanvas.nina;
            // A missing Nina counts as idle.
            boolean idle = nina == null || nina.moveState == 0 && !nina.flashing && !Player2.walking && !FruitCanvas.busy;
            still = idle ? still + 1 : 0;
        }
    }
}
