import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** The Locale app property skips the language list and starts in its language. */
public class LocaleTest {

    @Test
    public void theLocalePropertyStartsInItsLanguage() throws Exception {
        GameCanvas canvas = GameHarness.start("src/test/resources/Crashmi-fr.jad");
        GameHarness.waitFor("currentState", 7, 20000);
        // No language list: the first screen is the sound prompt, in French.
        GameHarness.waitFor("menuScreen", 1, 3000);
        GameHarness.press(canvas, GameHarness.FIRE);
        GameHarness.waitFor("menuScreen", 2, 5000);
        byte[] expected = (byte[]) GameHarness.call("encodeText", new Class<?>[] {String.class}, "NOUVELLE PARTIE");
        assertArrayEquals(expected, ((byte[][]) GameHarness.get("textRows"))[24]);
    }
}
