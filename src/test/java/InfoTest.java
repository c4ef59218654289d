/*
 * Walks the main menu down to Info (screen 8), opens Help (screen 10) and backs out, then opens
 * About (screen 11). It checks that appVersion holds the manifest's version and that About draws
 * it, by comparing the pixels of one paint with those of a paint with the version emptied, and
 * backs to Info.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The Info menu: Help, and About with the version of the app properties. */
public class InfoTest {

    private static int[] paint(GameCanvas canvas) {
        // The canvas paints into an off-screen 240 by 320 image, whose pixels are read row by row
        // with scan length 240 into one array.
        Image screen = Image.createImage(240, 320);
        canvas.paint(screen.getGraphics());
        int[] rgb = new int[240 * 320];
        screen.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    @Test
    public void infoOpensHelpAndAboutWhichShowsTheMidletVersion() throws Exception {
        GameCanvas canvas = GameHarness.start();
        GameHarness.toMainMenu(canvas, false);
        // New game, Options, Info
        GameHarness.press(canvas, GameHarness.DOWN);
        GameHarness.press(canvas, GameHarness.DOWN);
        GameHarness.press(canvas, GameHarness.FIRE);
        GameHarness.waitFor("menuScreen", 8, 3000);
        // FIRE on the first entry opens Help; RIGHT_SOFT leads back to Info.
        GameHarness.press(canvas, GameHarness.FIRE);
        GameHarness.waitFor("menuScreen", 10, 3000);
        GameHarness.press(canvas, GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("menuScreen", 8, 3000);
        GameHarness.press(canvas, GameHarness.DOWN);
        GameHarness.press(canvas, GameHarness.FIRE);
        GameHarness.waitFor("menuScreen", 11, 3000);

        // MIDlet-Version of the manifest, and the About text draws it: without it the screen differs.
        assertEquals("1.0.0", GameHarness.get("appVersion"));
        // The compare is retried for up to 3 s while About may not be drawn yet; each try restores
        // "1.0.0" before it returns.
        GameHarness.waitUntil("the version is drawn", 3000, () -> {
            int[] about = paint(canvas);
            GameHarness.set("appVersion", "");
            int[] noVersion = paint(canvas);
            GameHarness.set("appVersion", "1.0.0");
            return !Arrays.equals(about, noVersion);
        });
        GameHarness.press(canvas, GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("menuScreen", 8, 3000);
    }
}
