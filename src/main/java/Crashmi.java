import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Crashmi extends MIDlet {
   private static Display display;
   private static MainCanvas canvas;

    public void startApp() {
        display = Display.getDisplay(this);
        // The canvas is static and built only once, so its thread is started once; a later
        // startApp only shows the existing canvas again.
        if (canvas == null) {
            canvas = new MainCanvas(this);
            display.setCurrent(canvas);
            (new Thread(canvas)).start();
        } else {
            display.setCurrent(canvas);
        }
    }

    public void pauseApp() {
        // Pause is skipped while busyCount is above zero.
        if (MainCanvas.busyCount <= 0 && canvas != null) {
            MainCanvas.pause();
        }
    }

    public void destroyApp(boolean unconditional) {
        if (canvas != null) {
            MainCanvas.quit();
        }
    }
}
