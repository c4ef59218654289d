import org.junit.Test;

/** A publisher's JAD: Wap-Type 0 turns the demo off, Softkey-Reverse swaps the soft keys. */
public class PublisherJadTest {

    @Test
    public void wapTypeZeroGivesTheFullGameAndTheSoftKeysSwapInPlay() throws Exception {
        GameCanvas canvas = GameHarness.startWith("Crashmi-demo.jad", "Wap-Type: 0", "Softkey-Reverse: true");
        GameHarness.toMainMenu(canvas, false);
        // The full game's menu: its first entry is New game (the demo's is Buy game).
        GameHarness.press(canvas, GameHarness.FIRE);
        GameHarness.playFromStory(canvas);
        // The right soft key opens the pause menu, the left one the quick help.
        GameHarness.press(canvas, GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("menuScreen", 12, 3000);
        GameHarness.press(canvas, GameHarness.FIRE);
        GameHarness.waitFor("currentState", 1, 5000);
        GameHarness.press(canvas, GameHarness.LEFT_SOFT);
        GameHarness.waitFor("menuScreen", 21, 3000);
        GameHarness.press(canvas, GameHarness.LEFT_SOFT);
        GameHarness.waitFor("currentState", 1, 5000);
    }
}
