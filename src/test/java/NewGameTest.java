import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game: the intro, level 5, and the player on its keys. */
public class NewGameTest {

    static GameCanvas startNewGame() throws Exception {
        GameCanvas canvas = GameHarness.start();
        GameHarness.toMainMenu(canvas, false);
        // With no saved game, New game is the first entry.
        GameHarness.press(canvas, GameHarness.FIRE);
        GameHarness.playFromStory(canvas);
        return canvas;
    }

    @Test
    public void newGameOpensLevelFiveWhereThePlayerWalksAndJumps() throws Exception {
        GameCanvas canvas = startNewGame();
        assertEquals(5, GameHarness.getInt("levelNumber"));
        PlayScreen player = (PlayScreen) GameHarness.get("gameState");
        assertNotNull(player);

        // The level opens with a short hold before the keys reach the player.
        int x = player.posX;
        for (int i = 0; i < 16 && player.posX <= x + 24; i++) {
            canvas.keyPressed(GameHarness.RIGHT);
            Thread.sleep(500);
            canvas.keyReleased(GameHarness.RIGHT);
        }
        assertTrue("walks right", player.posX > x + 24);

        int y = player.posY;
        int top = y;
        canvas.keyPressed(GameHarness.UP);
        for (int i = 0; i < 40; i++) {
            top = Math.min(top, player.posY);
            Thread.sleep(10);
        }
        canvas.keyReleased(GameHarness.UP);
        assertTrue("jumps", top < y);
    }
}
