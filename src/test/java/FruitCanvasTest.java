/*
 * Exercises three parts of FruitCanvas: the static text wrapper with its per-line alignment list,
 * the menu cursor's skip while menuCount is unset, and the error screen shown after the game
 * thread fails. The last test runs the real thread and polls hasError for up to 500 sleeps of 10
 * ms. It then renders into an off-screen image and checks that a key ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** FruitCanvas: the text wrapping, the menu's order, the error screen. */
public class FruitCanvasTest {

    @Test
    public void wrapTextBreaksAtTheWidthAndAtEachMarkAndKeepsTheMarks() {
        Phone.clearStore();
        Font font = GameUtils.smallFont;
        // The width admits "aa bb" plus one pixel, so "aa bb cc dd" breaks into two lines. Each @
        // opens a new line, which gives the empty lines around Title:, and the line written with a
        // trailing $ is the only one with alignment 1.
        Vector lines = FruitCanvas.wrapText("@Title:$@aa bb cc dd@x", font.stringWidth("aa bb") + 1, font);
        assertEquals(Arrays.asList("", "Title:", "", "aa bb", "cc dd", "x"), lines);
        Byte header = new Byte((byte) 1);
        Byte plain = new Byte((byte) 0);
        assertEquals(Arrays.asList(plain, header, plain, plain, plain, plain), FruitCanvas.lineAlign);
    }

    @Test
    public void theMenuSkipsReplayIntroUntilTheIntroWasSeen() {
        Phone.clearStore();
        Phone.start();
        GameUtils.language = 0;
        Phone.menu();
        for (int i = 0; i < 3; i++) {
            Phone.press(Canvas.RIGHT);
        }
        // Three RIGHT presses from Play reach item 3. With menuCount still -1 after the cleared
        // store, a fourth press jumps over item 4 to item 5, and LEFT jumps back to 3.
        Phone.press(Canvas.RIGHT);
        assertEquals(5, Phone.canvas.menuItem);
        Phone.press(Canvas.LEFT);
        assertEquals(3, Phone.canvas.menuItem);
        // Setting menuCount to 5, the value a finished intro leaves, makes item 4 reachable.
        FruitCanvas.menuCount = 5;
        Phone.press(Canvas.RIGHT);
        assertEquals(4, Phone.canvas.menuItem);
    }

    @Test
    public void anExceptionShowsTheErrorScreenAndAnyKeyEnds() throws Exception {
        Phone.clearStore();
        Phone.launch();
        GameUtils.language = 0;
        // A menuIndex of 60, past the 51 dreams, makes loading state 2 on the game thread end in a
        // NullPointerException, recorded in hasError and errorMessage.
        FruitCanvas.menuIndex = 60;
        Phone.enter(2);
        Phone.canvas.startThread();
        for (int i = 0; i < 500 && !FruitCanvas.hasError; i++) {
            Thread.sleep(10);
        }
        assertTrue(FruitCanvas.hasError);
        assertTrue(FruitCanvas.errorMessage.startsWith("java.lang.NullPointerException"));
        // Counting pure white pixels in the top ten rows of a fresh render shows the error screen
        // draws white there.
        Image screen = Image.createImage(FruitCanvas.screenWidth, FruitCanvas.screenHeight);
        FruitCanvas.graphics = screen.getGraphics();
        Phone.canvas.render();
        int[] row = new int[FruitCanvas.screenWidth * 10];
        screen.getRGB(row, 0, FruitCanvas.screenWidth, 0, 10, FruitCanvas.screenWidth, 10);
        int white = 0;
        for (int i = 0; i < row.length; i++) {
            white += row[i] == 0xffffffff ? 1 : 0;
        }
        assertTrue(white > 0);
        // After UP is pressed, the loop thread ends; errorMessage is then null and MIDlet's
        // private destroyed flag, read by reflection, is set.
        Thread loop = Phone.loop();
        Phone.canvas.keyPressed(Phone.canvas.getKeyCode(Canvas.UP));
        Phone.join(loop);
        assertNull(FruitCanvas.errorMessage);
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue(destroyed.getBoolean(Phone.factory));
    }
}
