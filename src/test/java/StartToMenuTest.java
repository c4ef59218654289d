import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Start to the main menu: splash, loading, language, the sound prompt, the exit and saving. */
public class StartToMenuTest {

    @Test
    public void startShowsLanguageThenSoundPromptThenMainMenuAndSavesTheChoice() throws Exception {
        GameCanvas canvas = GameHarness.start();
        GameHarness.waitFor("currentState", 7, 20000);
        assertEquals("language list", 0, GameHarness.getInt("menuScreen"));
        GameHarness.press(canvas, GameHarness.FIRE);
        GameHarness.waitFor("menuScreen", 1, 3000);
        // The sound prompt preselects the current setting: Down moves to No.
        GameHarness.press(canvas, GameHarness.DOWN);
        GameHarness.press(canvas, GameHarness.FIRE);
        GameHarness.waitFor("menuScreen", 2, 5000);
        assertEquals(7, GameHarness.getInt("currentState"));
        assertFalse((Boolean) GameHarness.get("soundFlag"));

        // The record written on the way holds the sound choice: it comes back on the next start.
        GameHarness.set("soundFlag", Boolean.TRUE);
        GameHarness.call("loadState", new Class<?>[0]);
        assertFalse((Boolean) GameHarness.get("soundFlag"));

        // Exit asks first; Yes saves and ends the run loop.
        GameHarness.press(canvas, GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("menuScreen", 15, 3000);
        GameHarness.press(canvas, GameHarness.FIRE);
        GameHarness.waitFor("stateFlags", 0, 5000);
    }
}
