import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A level opened from the level select, in a game started on the records of a finished campaign. */
public class LevelSelectTest {

    @Test
    public void theLevelsEndGoesBackToTheMenu() throws Exception {
        GameCanvas canvas = GameHarness.start();
        GameHarness.toMainMenu(canvas, false);
        // What loadState reads from the records of a finished campaign.
        GameHarness.set("byteE", (byte) 21);
        GameHarness.set("hasItems", Boolean.TRUE);
        GameHarness.press(canvas, GameHarness.DOWN);
        GameHarness.press(canvas, GameHarness.FIRE);
        GameHarness.waitFor("idleFlagA", 22, 3000);
        GameHarness.press(canvas, GameHarness.DOWN);
        GameHarness.press(canvas, GameHarness.FIRE);
        CampaignTest.waitInLevel(9);
        CampaignTest.walkIntoEndZone(canvas);
        GameHarness.waitFor("idleFlagA", 2, 15000);
        assertTrue("the continue target stays a level", GameHarness.getInt("lastDirection") != 0);
    }
}
