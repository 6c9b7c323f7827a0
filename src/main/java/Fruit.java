import javax.microedition.lcdui.Graphics;

// An opponent of a dream: walks the cells of its path and ends the dream when it meets Nina.
public final class Fruit {

    /**
     * Read as an index into FruitCanvas.particles after subtracting 21, so only types from 21 up
     * can be drawn.
     */
    public byte type;
    public byte cell;
    /**
     * Set by update: 1 left, 2 right, 3 up, 4 down. It is 0 until the first move.
     */
    public byte direction;
    public boolean solid;
    // positions are 16.16 fixed point, tiles are 17 pixels wide
    public int fixedX;
    public int fixedY;
    /**
     * With the 40-unit frame, speed * 40 / 1024 = 51200, about 0.78 pixel. The product overflows
     * an int for a delta above 1638.
     */
    private static final int speed = 20 << 16;
    private short[] path;
    private boolean loop;
    private int target;
    private int step;

    public Fruit(int column, int row, int type, int kind, int index) {
        this.type = (byte) type;
        fixedX = column * 17 << 16;
        fixedY = row * 17 << 16;
        // Kept in a byte and read back with & 0xff, so cells up to 255 still match Nina's index.
        cell = (byte) (column + row * Level.gridWidth);
    }

    // path: cell indices; flag 1 goes round again from the first cell, flag 0 walks back and forth
    public void setPath(short[] path, byte flag) {
        this.path = path;
        loop = flag == 1;
    }

    /**
     * Must run before the first update. step starts at 0, and with it a back-and-forth path would
     * never leave its first target.
     */
    public void init() {
        solid = true;
        target = 0;
        step = 1;
    }

    /**
     * Moves along x first, then along y. The next cell is chosen only in a frame where both
     * already match, so that frame moves nothing. An empty path throws at path[target].
     */
    public void update(int delta) {
        int targetX = path[target] % Level.gridWidth * 17 << 16;
        int targetY = path[target] / Level.gridWidth * 17 << 16;
        int distance = speed * delta / 1024;
        if (fixedX != targetX) {
            direction = (byte) (targetX < fixedX ? 1 : 2);
            // Clamped to the target, so a long delta never overshoots.
            fixedX = targetX < fixedX ? Math.max(targetX, fixedX - distance) : Math.min(targetX, fixedX + distance);
        } else if (fixedY != targetY) {
            direction = (byte) (targetY < fixedY ? 3 : 4);
            fixedY = targetY < fixedY ? Math.max(targetY, fixedY - distance) : Math.min(targetY, fixedY + distance);
        } else if (loop) {
            target = (target + 1) % path.length;
        } else if (path.length > 1) {
            // Reverses at either end, so with three cells the targets run 0, 1, 2, 1, 0, 1.
            if (target + step < 0 || target + step >= path.length) {
                step = -step;
            }
            target += step;
        }
        // the cell is the one under the larger part of the opponent
        cell = (byte) ((fixedX + (17 << 15)) / (17 << 16) + (fixedY + (17 << 15)) / (17 << 16) * Level.gridWidth);
        if (FruitCanvas.nina.cellIndex == (cell & 0xff)) {
            FruitCanvas.nina.beginEnding(false, 0);
        }
    }

    public void draw(Graphics g) {
        Sprite sprite = FruitCanvas.particles[type - 21];
        // Centred across the tile and standing on its bottom edge: a 13-pixel-wide sprite sits 2
        // pixels in.
        int posX = FruitCanvas.viewX + ((fixedX + Level.cameraOffsetX) >> 16) + ((17 - sprite.width) >> 1);
        int posY = FruitCanvas.viewY + ((fixedY + Level.cameraOffsetY) >> 16) + (17 - sprite.height);
        // Nothing is drawn when the sprite lies wholly outside the view.
        if ((posX > FruitCanvas.viewX - sprite.width) && (posX < FruitCanvas.viewX + FruitCanvas.viewWidth) &&
            (posY > FruitCanvas.viewY - sprite.height) && (posY < FruitCanvas.viewY + FruitCanvas.viewHeight)) {
            sprite.x = posX;
            sprite.y = posY;
            sprite.transform = direction == 1 ? 2 : 0;
            sprite.setFrame(0);
            sprite.draw(g);
        }
    }
}
