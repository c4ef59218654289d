import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The quick help: the right soft key in play opens it and closes it again. */
public class QuickHelpTest {

    @Test
    public void theRightSoftKeyOpensAndClosesTheQuickHelpAndThePlayIsRedrawn() throws Exception {
        GameCanvas canvas = NewGameTest.startNewGame();
        GameHarness.press(canvas, GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("menuScreen", 21, 3000);
        GameHarness.press(canvas, GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("currentState", 1, 5000);
        // The help drew over the map's buffer: back in play, the sky shows again.
        Image screen = Image.createImage(240, 320);
        int[] pixel = new int[1];
        int sky = 0xFF000000 | GameHarness.getInt("drawColor");
        long end = System.currentTimeMillis() + 3000;
        do {
            Thread.sleep(50);
            canvas.paint(screen.getGraphics());
            screen.getRGB(pixel, 0, 1, 130, 60, 1, 1);
        } while (pixel[0] != sky && System.currentTimeMillis() < end);
        assertEquals("sky redrawn", Integer.toHexString(sky), Integer.toHexString(pixel[0]));
    }
}
