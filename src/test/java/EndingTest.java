import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The last campaign step: its level's end shows the ending, which unlocks the level select. */
public class EndingTest {

    @Test
    public void theEndingReturnsToTheMenuWhoseLevelSelectOpensAnyLevel() throws Exception {
        GameCanvas canvas = NewGameTest.startNewGame();
        assertFalse("no level select yet", (Boolean) GameHarness.get("hasItems"));
        GameHarness.set("campaignStep", (byte) 18);
        CampaignTest.walkIntoEndZone(canvas);
        GameHarness.waitFor("menuScreen", 20, 5000);
        GameHarness.press(canvas, GameHarness.FIRE);
        GameHarness.waitFor("menuScreen", 2, 5000);
        // The unlock is saved: it comes back on the next start.
        GameHarness.set("hasItems", Boolean.FALSE);
        GameHarness.call("loadState", new Class<?>[0]);
        assertTrue((Boolean) GameHarness.get("hasItems"));
        // Continue is gone: New game, then Select level, whose second entry opens level 9.
        openLevelNineFromTheSelect(canvas);
    }

    /** From a main menu without Continue: Select level, whose second entry opens level 9. */
    static void openLevelNineFromTheSelect(GameCanvas canvas) throws Exception {
        GameHarness.press(canvas, GameHarness.DOWN);
        GameHarness.press(canvas, GameHarness.FIRE);
        GameHarness.waitFor("menuScreen", 22, 3000);
        GameHarness.press(canvas, GameHarness.DOWN);
        GameHarness.press(canvas, GameHarness.FIRE);
        CampaignTest.waitInLevel(9);
    }
}
