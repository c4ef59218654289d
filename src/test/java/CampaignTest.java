import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The campaign: a level's end leads through the story to the next level, the player's stats kept. */
public class CampaignTest {

    /** Puts the player just left of the level's end zone (tiles 37-38) and walks it in. */
    static void walkIntoEndZone(GameCanvas canvas) throws Exception {
        PlayScreen player = (PlayScreen) GameHarness.get("gameState");
        player.moveTo(35 * 24 + 12, player.posY);
        GameHarness.pressUntil(canvas, GameHarness.RIGHT, "the level ends", 10000, () -> GameHarness.getInt("currentState") != 1);
    }

    static void waitInLevel(int level) throws Exception {
        GameHarness.waitFor("currentState", 1, 15000);
        assertEquals(level, GameHarness.getInt("levelNumber"));
        // play goes on: the finished level's transition is not taken again
        Thread.sleep(1000);
        assertEquals(1, GameHarness.getInt("currentState"));
        assertEquals(level, GameHarness.getInt("levelNumber"));
    }

    @Test
    public void levelEndLeadsThroughTheStoryToTheNextLevelWithTheStatsKept() throws Exception {
        GameCanvas canvas = NewGameTest.startNewGame();
        // Stats the end of the level keeps: weapon level, bonus lives, score.
        PlayScreen.weaponLevel = 2;
        GameHarness.set("bonusLives", (byte) 1);
        PlayScreen.score = 42;
        walkIntoEndZone(canvas);
        GameHarness.waitFor("menuScreen", 19, 5000);
        assertEquals("story screen", 20, GameHarness.getInt("currentState"));
        GameHarness.press(canvas, GameHarness.FIRE);
        waitInLevel(9);
        assertEquals("campaign step", 3, GameHarness.getInt("campaignStep"));
        assertEquals(2, PlayScreen.weaponLevel);
        assertEquals(1, GameHarness.getInt("bonusLives"));
        assertTrue(PlayScreen.score >= 42);
        assertTrue("score kept for the save", GameHarness.getInt("keptScore") >= 42);
    }
}
