/*
 * Handles the MIDlet lifecycle: the first startApp builds one static GameCanvas and runs it on its
 * own thread, and later calls just show it again; pauseApp and destroyApp forward to static
 * GameCanvas methods.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Crashmi extends MIDlet {
   private static Display display;
   private static GameCanvas canvas;

    public void startApp() {
        display = Display.getDisplay(this);
        // The canvas is static and survives a pause, so no second thread starts.
        if (canvas == null) {
            canvas = new GameCanvas(this);
            display.setCurrent(canvas);
            (new Thread(canvas)).start();
        } else {
            display.setCurrent(canvas);
        }
    }

    public void pauseApp() {
        // Pause is skipped while loadTimeout is above zero.
        if (GameCanvas.loadTimeout <= 0 && canvas != null) {
            GameCanvas.pauseGame();
        }
    }

    public void destroyApp(boolean unconditional) {
        if (canvas != null) {
            GameCanvas.stopGame();
        }
    }
}
