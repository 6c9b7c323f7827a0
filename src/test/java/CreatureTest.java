/*
 * Checks the push blocks of dream 8 and the platform of dream 12 by walking routes and stepping
 * frames through Phone. Each test reads the creatures' cells and Nina's cell or pixel position
 * after each move.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Creature: the push blocks and the platforms. */
public class CreatureTest {

    @Before
    public void phone() {
        Phone.start();
    }

    private static void at(Creature creature, int column, int row) {
        assertEquals("column", column, creature.column);
        assertEquals("row", row, creature.row);
    }

    @Test
    public void aBlockMovesOnlyTheWayItPushesAndOnlyOntoFreeFloor() {
        Level level = Phone.dream(8);
        Creature up = level.creatures[0];
        Creature right = level.creatures[1];
        // One push up moves the first block to column 1, row 0. That cell's tile code then reads
        // -1, the cell below it (1 + 9, with nine cells to a row) reads the world type, and Nina
        // stands in row 1.
        Phone.walk("U");
        at(up, 1, 0);
        assertEquals(-1, level.tileCodes[1]);
        assertEquals(Level.worldType, level.tileCodes[1 + 9]);
        assertEquals(1, FruitCanvas.nina.cellY);
        // A second push up meets the top edge, so neither the block nor Nina moves.
        Phone.walk("U");
        at(up, 1, 0);
        assertEquals(1, FruitCanvas.nina.cellY);
        // LU then R pushes the block sideways. It does not move, and Nina stays at column 0.
        Phone.walk("LUR");
        at(up, 1, 0);
        assertEquals(0, FruitCanvas.nina.cellX);
        // The second block moves right: six pushes take it to column 6, and Nina stops at column 5
        // behind it.
        Phone.walk("DRRRRRR");
        at(right, 6, 1);
        assertEquals(5, FruitCanvas.nina.cellX);
    }

    @Test
    public void aPlatformWaitsTurnsAndCarriesNina() {
        Level level = Phone.dream(12);
        Creature platform = level.creatures[0];
        Phone.frames(25);
        assertTrue(platform.waiting);
        at(platform, 2, 2);
        Phone.frames(60);
        assertEquals(2, platform.moveState);
        Phone.frames(60);
        at(platform, 4, 2);
        assertTrue(platform.waiting);
        Phone.frames(30);
        assertEquals(1, platform.moveState);
        platform = Phone.dream(12).creatures[0];
        // Nina boards the platform and waits 150 frames. After 80 more, she rides it to column 4,
        // 2 << 16 above its pixelY, with moveDir not 5.
        Phone.walk("DDRw150R");
        Phone.frames(80);
        at(platform, 4, 2);
        assertEquals(4, FruitCanvas.nina.cellX);
        assertEquals(platform.pixelY - (2 << 16), FruitCanvas.nina.pixelY);
        assertFalse(FruitCanvas.nina.moveDir == 5);
    }
}
