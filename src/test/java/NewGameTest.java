/*
 * Goes from a fresh start through the main menu and the story into level 5, then checks that
 * holding Right moves the player right and Up lifts it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** New game: the intro, level 5, and the player on its keys. */
public class NewGameTest {

    /**
     * Other tests in this document reuse this to reach level 5 with the player in play.
     */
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

        int x = player.posX;
        canvas.keyPressed(GameHarness.RIGHT);
        // Requires more than one 24-pixel map cell of movement, not just a nudge.
        GameHarness.waitUntil("walks right", 5000, () -> player.posX > x + 24);
        canvas.keyReleased(GameHarness.RIGHT);

        int y = player.posY;
        canvas.keyPressed(GameHarness.UP);
        // Screen y grows downward, so a smaller posY means the player has risen.
        GameHarness.waitUntil("jumps", 3000, () -> player.posY < y);
        canvas.keyReleased(GameHarness.UP);
    }
}
