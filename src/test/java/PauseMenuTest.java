import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The pause menu of the left soft key: Sound, Help, and Quit to menu after a confirm. */
public class PauseMenuTest {

    /** From the pause menu: Quit, then Yes, to the main menu. */
    static void quitToMenu(GameCanvas canvas) throws Exception {
        for (int d = 0; d < 3; d++) {
            GameHarness.press(canvas, GameHarness.DOWN);
        }
        GameHarness.press(canvas, GameHarness.FIRE);
        GameHarness.waitFor("menuScreen", 16, 3000);
        GameHarness.press(canvas, GameHarness.DOWN);
        GameHarness.press(canvas, GameHarness.FIRE);
        GameHarness.waitFor("menuScreen", 2, 5000);
        assertEquals(7, GameHarness.getInt("currentState"));
    }

    @Test
    public void pauseMenuOpensSoundAndHelpAndQuitsToTheMenuOnYes() throws Exception {
        GameCanvas canvas = NewGameTest.startNewGame();
        GameHarness.press(canvas, GameHarness.LEFT_SOFT);
        GameHarness.waitFor("menuScreen", 12, 3000);
        // Resume (SoundTest), Sound, Help: the right soft key goes back to the pause menu.
        int[] entries = {13, 10};
        for (int i = 0; i < entries.length; i++) {
            for (int d = 0; d <= i; d++) {
                GameHarness.press(canvas, GameHarness.DOWN);
            }
            GameHarness.press(canvas, GameHarness.FIRE);
            GameHarness.waitFor("menuScreen", entries[i], 3000);
            GameHarness.press(canvas, GameHarness.RIGHT_SOFT);
            GameHarness.waitFor("menuScreen", 12, 3000);
        }
        // Quit asks first: No (where the cursor opens) stays in the level's pause menu, Yes leaves.
        for (int d = 0; d < 3; d++) {
            GameHarness.press(canvas, GameHarness.DOWN);
        }
        GameHarness.press(canvas, GameHarness.FIRE);
        GameHarness.waitFor("menuScreen", 16, 3000);
        GameHarness.press(canvas, GameHarness.FIRE);
        GameHarness.waitFor("menuScreen", 12, 3000);
        assertEquals(5, GameHarness.getInt("levelNumber"));
        quitToMenu(canvas);
    }
}
