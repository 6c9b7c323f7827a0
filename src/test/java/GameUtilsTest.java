/*
 * Checks GameUtils against the RMS store and the MIDP Image API. It covers loading from a missing
 * or too short store, the size rule and pixel repetition of scaleImage, and the per-pixel results
 * of five effects on a 3 by 3 picture. Pixels are read back with getRGB as ARGB ints.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** GameUtils: the saved settings, the scaling and the image effects. */
public class GameUtilsTest {

    private static void assertDefaults() {
        assertEquals(0, FruitCanvas.menuIndex);
        assertEquals(-1, FruitCanvas.menuCount);
        assertTrue(FruitCanvas.musicOn);
        assertEquals(-1, GameUtils.language);
    }

    @Test
    public void aMissingOrShortStoreGivesTheFirstStartSettings() throws Exception {
        Phone.clearStore();
        FruitCanvas.menuIndex = 9;
        FruitCanvas.musicOn = false;
        assertFalse(GameUtils.loadSettings());
        assertDefaults();
        RecordStore store = RecordStore.openRecordStore("FFSave", true);
        store.addRecord(new byte[9], 0, 9);
        store.closeRecordStore();
        FruitCanvas.menuIndex = 9;
        assertFalse(GameUtils.loadSettings());
        assertDefaults();
    }

    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    @Test
    public void scalingGivesTheSizesTheSpritesAreCutToAndRepeatsPixels() {
        Phone.clearStore();
        Image nina = Image.createRGBImage(new int[21 * 19], 21, 19, true);
        // Each row gives a percentage and the expected size of a 21 by 19 image. At 130, 21 * 1.3
        // = 27.3 gives 27 and 19 * 1.3 = 24.7 gives 24, so sizes are truncated; 25 by 30 at 25
        // likewise gives 6 by 7.
        int[][] sizes = {{130, 27, 24}, {160, 33, 30}, {200, 42, 38}};
        for (int[] size : sizes) {
            Image scaled = GameUtils.scaleImage(nina, size[0]);
            assertEquals(size[1], scaled.getWidth());
            assertEquals(size[2], scaled.getHeight());
        }
        Image fall = GameUtils.scaleImage(Image.createRGBImage(new int[25 * 30], 25, 30, true), 25);
        assertEquals(6, fall.getWidth());
        assertEquals(7, fall.getHeight());
        int red = 0xffff0000;
        int blue = 0xff0000ff;
        // At 200 each pixel is written twice across and each row twice down, so red blue becomes
        // two rows of red red blue blue.
        Image doubled = GameUtils.scaleImage(Image.createRGBImage(new int[] {red, blue}, 2, 1, true), 200);
        assertArrayEquals(new int[] {red, red, blue, blue, red, red, blue, blue}, pixels(doubled));
    }

    @Test
    public void theFiveEffectsChangeEachPixelByTheirRule() {
        Phone.clearStore();
        int[] rgb = new int[9];
        for (int i = 0; i < 9; i++) {
            rgb[i] = 0xff000000 | (10 * i) << 16 | (20 + i) << 8 | 250;
        }
        rgb[4] = 0xff646464;
        Image image = Image.createRGBImage(rgb, 3, 3, true);
        // Pixel 1 is (10, 21, 250); 255 minus each channel gives (245, 234, 5).
        assertEquals(0xff000000 | 245 << 16 | 234 << 8 | 5, pixels(GameUtils.invertImage(image))[1]);
        int[] blurred = pixels(GameUtils.blurImage(image));
        // The corner keeps its value. The centre's green is (21 + 23 + 25 + 27 + 100) / 5 = 39 and
        // its blue (4 * 250 + 100) / 5 = 220.
        assertEquals(rgb[0], blurred[0]);
        // the centre takes the mean of itself and its four neighbours: red (10+30+50+70+100+2)/5
        assertEquals(0xff000000 | 52 << 16 | 39 << 8 | 220, blurred[4]);
        // Pixel 2 is (20, 22, 250), and 97 is the truncated plain mean 292 / 3.
        assertEquals(0xff000000 | 97 << 16 | 97 << 8 | 97, pixels(GameUtils.grayscaleImage(image))[2]);
        // Darkening by 40 clamps 10 and 21 at 0 and gives 250 - 40 = 210. Brightening gives 50 and
        // 61 and clamps 290 at 255.
        assertEquals(0xff000000 | 0 << 16 | 0 << 8 | 210, pixels(GameUtils.darkenImage(image, 40))[1]);
        assertEquals(0xff000000 | 50 << 16 | 61 << 8 | 255, pixels(GameUtils.brightenImage(image, 40))[1]);
    }
}
