import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Level 5 as it is seen: its tiles under a camera that follows the player, and the HUD. */
public class LevelViewTest {

    private static int pixel(Image image, int x, int y) {
        int[] p = new int[1];
        image.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0];
    }

    /** The colour of the texture of map cell (col, row), where it sits in the image. */
    private static int tilePixel(int col, int row) throws Exception {
        int width = GameHarness.getInt("mapWidth");
        int frame = ((short[]) GameHarness.get("tileIds"))[(width << 1) * row + col * 2] & 0xff;
        int texture = ((short[][]) GameHarness.get("frameTable"))[frame][0];
        return pixel(((Image[]) GameHarness.get("tileImages"))[texture], 12, 12);
    }

    /**
     * Paints the canvas until each check {x, y, colour[, 1 = any other colour]} holds (the camera
     * may still move); fails after 5 s.
     */
    private static void assertSeen(GameCanvas canvas, String what, int[][] checks) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        Image screen = Image.createImage(240, 320);
        while (true) {
            canvas.paint(screen.getGraphics());
            String wrong = null;
            for (int[] c : checks) {
                boolean on = c[0] >= 0 && c[0] < 240 && c[1] >= 0 && c[1] < 320;
                if (!on || (pixel(screen, c[0], c[1]) == c[2]) == (c.length > 3)) {
                    wrong = what + " at " + c[0] + "," + c[1];
                }
            }
            if (wrong == null) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(wrong);
            }
            Thread.sleep(50);
        }
    }

    /** Screen point of the centre of map cell (col, row), as the camera shows it now. */
    private static int[] floorCheck() throws Exception {
        int col = (GameHarness.getInt("cameraLeft") + 120) / 24;
        int row = GameHarness.getInt("mapHeight") - 1;
        return new int[] {GameHarness.getInt("viewportX") + col * 24 + 12 + GameHarness.getInt("cameraX"),
                GameHarness.getInt("viewportY") + row * 24 + 12 + GameHarness.getInt("cameraY"),
                tilePixel(col, row)};
    }

    @Test
    public void levelTilesFollowThePlayerUnderTheHud() throws Exception {
        GameCanvas canvas = NewGameTest.startNewGame();
        // A collectible cell's marker stands on the bottom of its cell, over the sky: the first
        // one in the view's columns.
        boolean[] cells = (boolean[]) GameHarness.get("cellMask");
        int width = GameHarness.getInt("mapWidth");
        int cell = 0;
        while (!cells[cell] || cell % width >= 9) {
            cell++;
        }
        int sky = 0xFF000000 | GameHarness.getInt("drawColor");
        assertSeen(canvas, "floor and cell marker", new int[][] {floorCheck(),
                {cell % width * 24 + 12 + GameHarness.getInt("cameraX"), (cell / width + 1) * 24 - 2 + GameHarness.getInt("cameraY"), sky, 1}});

        // Hearts: the visible left half of a heart is drawn at odd steps, so health 1 shows the
        // first heart half full.
        PlayScreen.health = 1;
        Image heartFull = (Image) GameHarness.get("heartRightFull");
        Image heartEmpty = (Image) GameHarness.get("heartLeftEmpty");
        Image dot = (Image) GameHarness.get("dotImage");
        assertSeen(canvas, "HUD", new int[][] {{40, 15, pixel(heartFull, 2, 5)}, {47, 15, pixel(heartEmpty, 2, 5)},
                {225, 16, pixel(dot, 7, 7)}});
        PlayScreen.score = 42;
        canvas.paint(Image.createImage(240, 320).getGraphics());
        assertEquals("pickup count", "042", GameHarness.get("scoreText"));

        // The camera follows the player right and the map scrolls with it. The health pickup on
        // the way opens a dialogue, which hides the HUD until 5 closes it.
        PlayScreen player = (PlayScreen) GameHarness.get("gameState");
        int cameraX = GameHarness.getInt("cameraX");
        long end = System.currentTimeMillis() + 20000;
        while ((player.posX < 240 || (GameHarness.getInt("drawFlags") & 8192) == 0)
                && System.currentTimeMillis() < end) {
            int key = (GameHarness.getInt("drawFlags") & 8192) == 0 ? '5' : GameHarness.RIGHT;
            canvas.keyPressed(key);
            Thread.sleep(400);
            canvas.keyReleased(key);
            Thread.sleep(100);
        }
        assertTrue("camera follows", GameHarness.getInt("cameraX") < cameraX);
        assertSeen(canvas, "floor and HUD after scrolling", new int[][] {floorCheck(), {225, 16, pixel(dot, 7, 7)}});
    }
}
