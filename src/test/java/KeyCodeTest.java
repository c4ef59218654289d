/*
 * Starts the game from the manifest with two extra key-code properties and enters play, then
 * drives the pause menu and screen 21 using only the codes -21 and -22, not the soft-key
 * constants.
 */
import org.junit.Test;

/** A phone with other soft key codes: Left-Key-Code and Right-Key-Code of the JAD name them. */
public class KeyCodeTest {

    @Test
    public void theJadsKeyCodesActAsTheSoftKeysInPlay() throws Exception {
        GameCanvas canvas = GameHarness.startWith("src/main/resources/META-INF/MANIFEST.MF",
                "Left-Key-Code: -21", "Right-Key-Code: -22");
        GameHarness.toMainMenu(canvas, false);
        GameHarness.press(canvas, GameHarness.FIRE);
        GameHarness.playFromStory(canvas);
        // Code -21 opens pause menu 12, as LEFT_SOFT does in PauseMenuTest.
        GameHarness.press(canvas, -21);
        GameHarness.waitFor("menuScreen", 12, 3000);
        GameHarness.press(canvas, GameHarness.FIRE);
        GameHarness.waitFor("currentState", 1, 5000);
        GameHarness.press(canvas, -22);
        GameHarness.waitFor("menuScreen", 21, 3000);
        GameHarness.press(canvas, -22);
        GameHarness.waitFor("currentState", 1, 5000);
    }
}
