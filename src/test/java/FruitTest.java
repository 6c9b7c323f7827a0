/*
 * Follows the opponents of dreams 15 and 16 frame by frame, using the direction codes Fruit.update
 * sets: 1 left, 2 right, 3 up, 4 down. turn steps frames until a code appears, so each check lands
 * on the frame an opponent starts a new leg, with its cell still the corner it reached. The last
 * two tests check the cells an opponent blocks through probeTile, and that sharing Nina's cell
 * ends the dream.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** Fruit: the opponents' paths, what they block, and the ending they bring. */
public class FruitTest {

    @Before
    public void phone() {
        Phone.start();
    }

    /** Frames until the opponent turns the given way; fails if it does not within the count. */
    private static void turn(Fruit fruit, int direction, int count) {
        for (int i = 0; i < count && fruit.direction != direction; i++) {
            Phone.frame();
        }
        assertEquals(direction, fruit.direction);
    }

    @Test
    public void aLoopingPathGoesRoundAgainFromItsFirstCell() {
        Phone.dream(15);
        Fruit duck = FruitCanvas.fruits[0];
        // A frame moves 20 << 16 * 40 / 1024 = 51200 units, under one pixel, so the rounded cell
        // right after a turn is still the corner. The square's corners are columns 2 and 6, rows 2
        // and 6.
        turn(duck, 2, 2);
        turn(duck, 4, 100);
        assertEquals(6 + 2 * 9, duck.cell);
        turn(duck, 1, 100);
        assertEquals(6 + 6 * 9, duck.cell);
        turn(duck, 3, 100);
        assertEquals(2 + 6 * 9, duck.cell);
        turn(duck, 2, 100);
        assertEquals(2 + 2 * 9, duck.cell);
    }

    @Test
    public void aBackAndForthPathTurnsAtItsEnds() {
        Phone.dream(16);
        Fruit dog = FruitCanvas.fruits[0];
        // The dog turns left at column 8 and right again at column 0, since the non-looping branch
        // of update reverses step at the path's ends instead of wrapping.
        turn(dog, 2, 2);
        turn(dog, 1, 200);
        assertEquals(8 + 2 * 9, dog.cell);
        turn(dog, 2, 200);
        assertEquals(0 + 2 * 9, dog.cell);
    }

    @Test
    public void anOpponentBlocksItsCellAndTheOneItWalksInto() {
        Level level = Phone.dream(16);
        Fruit dog = FruitCanvas.fruits[0];
        // Placed at column 3 facing right, the dog is reported as type 22 at column 3 and at
        // column 4 ahead, but not at column 2 behind it. With last argument 1, column 4 reads 0.
        dog.fixedX = 3 * 17 << 16;
        dog.direction = 2;
        assertEquals(22, level.probeTile(3, 2, true, false, false, false, -1));
        assertEquals(22, level.probeTile(4, 2, true, false, false, false, -1));
        assertEquals(0, level.probeTile(4, 2, true, false, false, false, 1));
        assertEquals(0, level.probeTile(2, 2, true, false, false, false, -1));
        // Turned left, the blocked pair becomes columns 2 and 3, and column 4 reads 0.
        dog.direction = 1;
        assertEquals(22, level.probeTile(2, 2, true, false, false, false, -1));
        assertEquals(0, level.probeTile(4, 2, true, false, false, false, -1));
    }

    @Test
    public void meetingNinaEndsTheDream() {
        Phone.dream(16);
        Player2 nina = FruitCanvas.nina;
        // Four steps down put Nina in row 4 on the second opponent's path. Frames then run until
        // moveDir is 5, with the opponent at cell 0 + 4 * 9. Fruit.update calls beginEnding(false,
        // 0), hence endType 0 and then outcome 2.
        Phone.walk("DDDD");
        assertEquals(4, nina.cellY);
        for (int i = 0; i < 200 && nina.moveDir != 5; i++) {
            Phone.frame();
        }
        assertEquals(0 + 4 * 9, FruitCanvas.fruits[1].cell);
        assertEquals(0, nina.endType);
        Phone.until(3, 200);
        assertEquals(2, FruitCanvas.outcome);
    }
}
