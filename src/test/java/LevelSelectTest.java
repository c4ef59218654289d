import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A level opened from the level select, in a game started on the records of a finished campaign. */
public class LevelSelectTest {

    @Test
    public void theLevelsEndGoesBackToTheMenu() throws Exception {
        GameCanvas canvas = GameHarness.start();
        GameHarness.toMainMenu(canvas, false);
        // What loadState reads from the records of a finished campaign.
        GameHarness.set("campaignStep", (byte) 21);
        GameHarness.set("hasItems", Boolean.TRUE);
        EndingTest.openLevelNineFromTheSelect(canvas);
        CampaignTest.walkIntoEndZone(canvas);
        GameHarness.waitFor("menuScreen", 2, 15000);
        assertTrue("the continue target stays a level", GameHarness.getInt("lastDirection") != 0);
    }
}
