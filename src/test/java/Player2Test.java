/*
 * JUnit tests that load a level with Phone.dream, move Nina with Phone.walk or Phone.step, and
 * then check her cell, ending and flags along with the level's tile arrays. They read static state
 * rather than values returned by the moves: FruitCanvas.nina, FruitCanvas.level, FruitCanvas.busy,
 * Player2.walking and Level.cameraOffsetX. Each test must call dream before moving. Phone.step
 * followed by Phone.settle exposes the state partway through a move.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Player2: where Nina may step, and what each tile does to her. */
public class Player2Test {

    /**
     * Runs before each test method, so every test's dream and moves start after Phone.start.
     */
    @Before
    public void phone() {
        Phone.start();
    }

    /**
     * Reads FruitCanvas.nina on every call, so assertions see whichever player that field holds
     * after the latest dream.
     */
    private static Player2 nina() {
        return FruitCanvas.nina;
    }

    /**
     * Labels each assertion, so a failure shows whether the column or the row was off.
     */
    private static void at(int column, int row) {
        assertEquals("column", column, nina().cellX);
        assertEquals("row", row, nina().cellY);
    }

    @Test
    public void wallsObstaclesAndTheEdgeStopNina() {
        Phone.dream(2);
        // From the start cell, L leaves her at (0,0), so the edge blocks her; of RR only one step
        // lands, ending at (1,0).
        Phone.walk("L");
        at(0, 0);
        Phone.walk("RR");
        at(1, 0);
        Phone.dream(5);
        Phone.walk("D");
        at(0, 0);
    }

    @Test
    public void theDoorStaysClosedUntilTheLastYummyIsTaken() {
        Level level = Phone.dream(1);
        Phone.walk("DRRRRRRDDD");
        at(6, 3);
        // She stands at (6,3) with three yummies still left, so the door below holds her back.
        assertEquals(3, level.remaining);
        Phone.walk("UUULLLDDLLLDD");
        assertEquals(0, level.remaining);
        // With remaining at 0, the same approach now reaches the door cell (6,4) and sets won.
        Phone.walk("RRRRRR");
        at(6, 4);
        assertTrue(nina().won);
    }

    @Test
    public void eachHazardEndsTheDreamWithItsOwnEnding() {
        Phone.dream(3);
        Phone.walk("D");
        assertEquals(3, nina().endType);
        for (int world = 1; world <= 3; world++) {
            // Picks levels 11, 28 and 45 for worlds 1, 2 and 3; the hazard two steps down must
            // give endType equal to the world number.
            Phone.dream(17 * (world - 1) + 11);
            Phone.walk("DD");
            assertEquals(world, nina().endType);
            assertFalse(nina().won);
        }
    }

    @Test
    public void aBlinkingTrapEndsTheDreamOnlyWhileItIsOn() {
        Level level = Phone.dream(9);
        Player2 nina = nina();
        Phone.walk("RRR");
        at(3, 0);
        assertFalse(level.blinkState);
        assertEquals(0, nina.moveDir);
        // After 50 frames blinkState is on, so the trap she already stands on sets moveDir 5 and
        // endType 4.
        Phone.frames(50);
        assertTrue(level.blinkState);
        assertEquals(5, nina.moveDir);
        assertEquals(4, nina.endType);
    }

    @Test
    public void crumblingFloorTurnsIntoAHoleOnceLeft() {
        Level level = Phone.dream(4);
        Phone.walk("RRR");
        // Cells are indexed column + row * 7, so (2,2) is index 16; once she has left it, that
        // tile holds data 2, the world type and flags 12.
        assertEquals(2, level.tileData[2 + 2 * 7]);
        assertEquals(Level.worldType, level.tileTypes[2 + 2 * 7]);
        assertEquals(12, level.tileFlags[2 + 2 * 7]);
        assertEquals(3, level.tileData[3 + 2 * 7]);
        Phone.walk("L");
        assertEquals(3, nina().endType);
    }

    @Test
    public void theMagicTileCastsFiveSecondsOfMagicAndTheMusicTilePlaysItsTune() {
        Phone.dream(17 + 14);
        Phone.walk("RRR");
        assertTrue(nina().finalPhase);
        assertEquals(9, nina().spriteId);
        Phone.walk("R");
        Phone.frames(120);
        assertFalse(nina().finalPhase);
        assertEquals(0, nina().spriteId);
        FruitCanvas.musicOn = true;
        Level level = Phone.dream(14);
        Phone.walk("RR");
        // Keeps the array reference, so assertNotSame can show that the tune tile installs a
        // different musicData array.
        byte[] startTune = FruitCanvas.musicData;
        Phone.walk("R");
        assertTrue(level.showHint);
        assertNotSame(startTune, FruitCanvas.musicData);
        Phone.walk("R");
        Phone.frames(240);
        assertFalse(level.showHint);
    }

    @Test
    public void aSlideCarriesNinaOnAndTurnsHerBackAtAWall() {
        Phone.dream(5);
        Phone.walk("RR");
        at(6, 0);
        // Puts tileData 1 at index 6, cell (6,0); the slide now turns her back to (1,0) with
        // lastDir 1.
        Phone.dream(5).tileData[6] = 1;
        Phone.walk("RR");
        at(1, 0);
        assertEquals(1, nina().lastDir);
    }

    @Test
    public void conveyorsCarryNinaEachTheirWay() {
        Level level = Phone.dream(10);
        Phone.walk("R");
        at(8, 0);
        Phone.walk("D");
        at(8, 6);
        assertEquals(1, level.remaining);
        Phone.walk("L");
        at(0, 6);
        Phone.walk("U");
        at(0, 2);
    }

    @Test
    public void aTeleportSendsNinaToItsPair() {
        Phone.dream(6);
        Phone.walk("DD");
        // A single step without settling shows the teleport mid-flash, before she lands at (6,2).
        Phone.step('R');
        at(1, 2);
        assertTrue(nina().flashing);
        Phone.settle();
        at(6, 2);
    }

    @Test
    public void aWalkFliesNinaToItsLastTile() {
        Phone.dream(13);
        Phone.walk("DD");
        Phone.step('R');
        assertTrue(Player2.walking);
        at(1, 2);
        Phone.settle();
        assertFalse(Player2.walking);
        at(6, 2);
    }

    @Test
    public void aSwitchOpensItsGateAtOnceWhenTheGateIsOnScreen() {
        Phone.dream(7);
        // Gate at column 3, row 1, giving index 10 in this seven-wide level.
        int gate = 3 + 1 * 7;
        Phone.walk("RR");
        at(2, 0);
        Phone.walk("DR");
        at(2, 1);
        Phone.dream(7);
        Phone.walk("D");
        Phone.step('R');
        assertEquals(0, FruitCanvas.level.tileData[gate]);
        assertEquals(11, FruitCanvas.level.tileFlags[gate]);
        assertFalse(FruitCanvas.busy);
        assertTrue(Level.sparksActive);
    }

    @Test
    public void aSwitchWithItsGateOffScreenShowsTheGateOpeningThenReturns() {
        Level level = Phone.dream(17);
        // This level is sixteen wide, so the gate at (14,12) is index 206.
        int gate = 14 + 12 * 16;
        int cameraX = Level.cameraOffsetX;
        Phone.walk("R");
        Phone.step('R');
        assertTrue(FruitCanvas.busy);
        assertEquals(gate, FruitCanvas.selectedSlot);
        // Advances frames until eventTime leaves -1, capped at 200 so the test cannot loop
        // forever.
        for (int i = 0; i < 200 && FruitCanvas.eventTime == -1L; i++) {
            Phone.frame();
        }
        // While the camera shows the gate at minCameraX, the gate's data is 100. Settling clears
        // both the gate and the switch at index 2, then restores the camera.
        assertEquals(level.minCameraX, Level.cameraOffsetX);
        assertEquals(100, level.tileData[gate]);
        at(2, 0);
        Phone.settle();
        assertEquals(0, level.tileData[gate]);
        assertEquals(0, level.tileData[2]);
        assertEquals(cameraX, Level.cameraOffsetX);
    }
}
