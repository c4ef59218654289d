import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** The upsell entry of Crashmi-demo.jad: it blinks, asks to confirm, then opens its link. */
public class UpsellTest {

    @Test
    public void theBlinkingEntryAsksFirstThenRequestsTheUpsellLink() throws Exception {
        List<String> urls = DemoTest.startDemoToMenu();
        GameCanvas canvas = (GameCanvas) GameHarness.get("instance");
        GameHarness.press(canvas, GameHarness.DOWN);
        GameHarness.press(canvas, GameHarness.DOWN);
        GameHarness.press(canvas, GameHarness.FIRE);
        // The URL-confirm sub-state; Back returns to the menu without a request.
        GameHarness.waitFor("splashState", 4, 3000);
        GameHarness.press(canvas, GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("splashState", 0, 3000);
        assertTrue(urls.isEmpty());

        GameHarness.press(canvas, GameHarness.FIRE);
        GameHarness.waitFor("splashState", 4, 3000);
        GameHarness.press(canvas, GameHarness.LEFT_SOFT);
        GameHarness.waitFor("stateFlags", 0, 5000);
        assertEquals("[http://more.example.com/games]", urls.toString());
    }
}
