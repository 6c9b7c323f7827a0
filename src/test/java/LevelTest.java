/*
 * Checks the dream data and its unpacking. All 51 dreams are won, each with one of 17 routes,
 * since a layout repeats once per world, and extractBits is fed a hand-packed buffer. Two more
 * tests check the opponents' paths in dream 16 and the camera limits of the small dream 1 and the
 * large dream 17.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Level: the dreams as Levels.bin and opponents.bin hold them, the unpacking, the camera. */
public class LevelTest {
    /** A way to win each of the 17 layouts, the same in the three worlds. */
    static final String[] ROUTES = {
        "RRRRRRDDLLLLLLDDRRRRRR",
        "DDDRRRUUURRRDDDD",
        "RRRRRRDDLLLLLLDDRRRRRR",
        "RRRRRRUULLLLLL",
        "RRRLDDLLRRDR",
        "RRDDLUULDDDR",
        "DDDUURRRRRRUDDD",
        "ULUDRRRRRDRRUDLDDDRDULLLLDLLU",
        "RRw75RRRRLDDLLLLL",
        "RDLURRRRR",
        "RRRDw100Dw60DLLLDRRRRRR",
        "DDRw150Rw80RURUDRD",
        "RRLLDDDURRUDDD",
        "RRRRRRDLLLLLLDRRRRRR",
        "RRRRRRRRDDDDDDDDLLLLLLLLUUUURRRR",
        "RRRRDw98DDDDRRRRDLLLL",
        "RRRRRRRRRRRRRRRDDDDDDDLLLLLLLDDDDDDLLLLLLLLRRRRRRRRRRRRRURR",
    };

    @Test
    public void eachOfThe51DreamsLoadsInItsWorldAndIsWonFromItsStart() {
        Phone.start();
        // (n - 1) / 17 + 1 gives the world, so dreams 18 and 35 start worlds 2 and 3, and (n - 1)
        // % 17 picks the route. remaining starts equal to spriteCount.
        for (int n = 1; n <= 51; n++) {
            Level level = Phone.dream(n);
            assertEquals("dream " + n, (n - 1) / 17 + 1, Level.worldType);
            assertEquals(Level.spriteCount, level.remaining);
            Phone.walk(ROUTES[(n - 1) % 17]);
            Phone.until(3, 200);
            assertEquals("dream " + n, 1, FruitCanvas.outcome);
        }
    }

    @Test
    public void bitsAreUnpackedFirstBitFirstAcrossByteEdges() {
        // 7-bit values 101, 100, 127, 3: 1100101 1100100 1111111 0000011
        byte[] packed = {(byte) 0xCB, (byte) 0x93, (byte) 0xF8, (byte) 0x30};
        // Each call reads 7 bits from bit offset i * 7, highest first, into slot i. So value 1
        // joins the last bit of 0xCB to six bits of 0x93.
        byte[] values = new byte[4];
        Level level = new Level();
        for (int i = 0; i < 4; i++) {
            level.extractBits(7, i * 7, packed, i, values);
        }
        assertArrayEquals(new byte[] {101, 100, 127, 3}, values);
    }

    @Test
    public void eachOpponentWalksThePathListedForIt() {
        Phone.start();
        Phone.dream(16);
        Fruit dog = FruitCanvas.fruits[0];
        Fruit snowman = FruitCanvas.fruits[1];
        assertEquals(22, dog.type);
        assertEquals(23, snowman.type);
        // The dog, type 22, stays on row 2 heading right, and the snowman, type 23, stays on row 4
        // heading left, after 50 frames.
        Phone.frames(50);
        assertEquals(2 * 17 << 16, dog.fixedY);
        assertEquals(2, dog.direction);
        assertEquals(4 * 17 << 16, snowman.fixedY);
        assertEquals(1, snowman.direction);
    }

    @Test
    public void theCameraCentresASmallDreamAndStopsAtABigDreamsEdges() {
        Phone.start();
        Level level = Phone.dream(1);
        // Seven tiles fit the view, so the camera centres dream 1 at half of viewWidth - 7 * 17,
        // written with << 15, and its limits coincide.
        assertEquals(FruitCanvas.viewWidth - 7 * 17 << 15, Level.cameraOffsetX);
        assertEquals(level.maxCameraX, level.minCameraX);
        level = Phone.dream(17);
        assertEquals(0, level.maxCameraX);
        // Dream 17 is 16 by 14 tiles, so the camera ranges from 0 down to the view size minus the
        // dream's size.
        assertEquals(FruitCanvas.viewWidth - 16 * 17 << 16, level.minCameraX);
        assertEquals(FruitCanvas.viewHeight - 14 * 17 << 16, level.minCameraY);
        // While paused, RIGHT pressed and DOWN held for 100 frames pan to both minima. Only the
        // left and top edges are then flagged to show.
        Phone.frames(80);
        Phone.hold(JobsTest.POUND);
        Phone.canvas.keyPressed(Phone.canvas.getKeyCode(Canvas.RIGHT));
        Phone.canvas.setKeyState(Phone.canvas.getKeyCode(Canvas.DOWN), true);
        Phone.frames(100);
        assertEquals(level.minCameraX, Level.cameraOffsetX);
        assertEquals(level.minCameraY, Level.cameraOffsetY);
        assertTrue(!level.showRightEdge && !level.showBottomEdge && level.showLeftEdge && level.showTopEdge);
    }
}
