/*
 * Draws one frame of a sprite sheet at x, y. setFrame turns a frame number into the pixel offset
 * of its cell, and draw copies that cell with the current transform. Both need the image, so call
 * them only before release.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A sheet of equal frames, numbered left to right, then top to bottom.
public class Sprite {

    private Image image;
    public int x;
    public int y;
    public int width;
    public int height;
    public int transform;
    private int frameX;
    private int frameY;

    // a null image loads GameUtils.imagePaths[index]
    public Sprite(Image image, int index, int width, int height) {
        this(image, width, height);
        if (image == null) {
            // If loading fails, the image stays null.
            try {
                this.image = FruitCanvas.loadImage(index);
            } catch (IOException ex) {
            }
        }
    }

    public Sprite(Image image, int width, int height) {
        this.image = image;
        this.width = width;
        this.height = height;
    }

    public void setFrame(int frame) {
        // Example: a 96-pixel-wide image with 32-pixel frames has 3 columns, so frame 4 starts at
        // x 32 and at y one frame height down.
        int columns = image.getWidth() / width;
        frameX = frame % columns * width;
        frameY = frame / columns * height;
    }

    public void draw(Graphics graphics) {
        graphics.drawRegion(image, frameX, frameY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void release() {
        image = null;
    }

    public static void drawRegion(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height) {
        graphics.drawRegion(image, srcX, srcY, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
