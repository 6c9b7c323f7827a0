/*
 * Runs the game as a MIDlet. startApp builds one FruitCanvas on its first call, shows it and
 * starts its thread. destroyApp stops that thread before signalling destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: starts the game canvas and ends the application.
public class FruitFactory extends MIDlet {

    public static FruitFactory instance;
    private FruitCanvas canvas;

    public FruitFactory() {
        instance = this;
    }

    protected void startApp() {
        // The canvas is kept across pause and resume, so a later startApp only shows it again.
        if (canvas == null) {
            canvas = new FruitCanvas(this, Display.getDisplay(this));
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startThread();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stopThread();
        }
        notifyDestroyed();
    }
}
