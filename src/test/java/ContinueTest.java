import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Continue: after a restart, the main menu's first entry resumes the saved level and stats. */
public class ContinueTest {

    @Test
    public void continueResumesTheSavedLevelAtItsStepWithTheKeptStats() throws Exception {
        GameCanvas canvas = NewGameTest.startNewGame();
        // What the end of an earlier level kept (CampaignTest): step, weapon, bonus lives, score.
        GameHarness.set("campaignStep", (byte) 3);
        GameHarness.set("savedWeaponLevel", (byte) 2);
        GameHarness.set("savedBonusLives", (byte) 1);
        GameHarness.set("keptScore", (short) 42);
        // Quit to menu (pause menu, Quit, Yes) saves the progress.
        GameHarness.press(canvas, GameHarness.LEFT_SOFT);
        GameHarness.waitFor("menuScreen", 12, 3000);
        PauseMenuTest.quitToMenu(canvas);

        // As after a restart: the state comes back from the save, and Continue (the first entry)
        // resumes level 5 at its campaign step with the kept stats.
        GameHarness.set("lastDirection", (byte) -1);
        GameHarness.set("campaignStep", (byte) 0);
        GameHarness.set("savedWeaponLevel", (byte) 0);
        GameHarness.set("savedBonusLives", (byte) 0);
        GameHarness.set("keptScore", (short) 0);
        GameHarness.call("loadState", new Class<?>[0]);
        GameHarness.press(canvas, GameHarness.FIRE);
        CampaignTest.waitInLevel(5);
        assertEquals(3, GameHarness.getInt("campaignStep"));
        assertEquals(2, PlayScreen.weaponLevel);
        assertEquals(1, GameHarness.getInt("bonusLives"));
        assertEquals(42, PlayScreen.score);
    }
}
