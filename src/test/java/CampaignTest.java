import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The campaign as a player lives it: level 5's end, the story, level 9, the
 * pauses, Continue from the save, and the ending that unlocks the level select.
 */
public class CampaignTest {

    /** Puts the player just left of the level's end zone (tiles 37-38) and walks it in. */
    private static void walkIntoEndZone(GameCanvas canvas) throws Exception {
        PlayScreen player = (PlayScreen) GameHarness.get("gameState");
        player.moveTo(35 * 24 + 12, player.posY);
        for (int i = 0; i < 20 && GameHarness.getInt("currentState") == 1; i++) {
            canvas.keyPressed(GameHarness.RIGHT);
            Thread.sleep(300);
            canvas.keyReleased(GameHarness.RIGHT);
        }
    }

    private static void waitInLevel(int level) throws Exception {
        GameHarness.waitFor("currentState", 1, 15000);
        assertEquals(level, GameHarness.getInt("levelNumber"));
        // play goes on: the finished level's transition is not taken again
        Thread.sleep(1000);
        assertEquals(1, GameHarness.getInt("currentState"));
        assertEquals(level, GameHarness.getInt("levelNumber"));
    }

    /** Freezes the game's run thread, as a phone freezes the VM during a call. */
    @SuppressWarnings("deprecation")
    private static void stallRunThread(long ms) throws Exception {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement s : e.getValue()) {
                if (s.getClassName().equals("GameCanvas") && s.getMethodName().equals("run")) {
                    e.getKey().suspend();
                    Thread.sleep(ms);
                    e.getKey().resume();
                    Thread.sleep(500);
                    return;
                }
            }
        }
        throw new AssertionError("no run thread");
    }

    @Test
    public void levelsFollowTheCampaignAndThePlayerRespawnsPausesAndContinues() throws Exception {
        GameCanvas canvas = NewGameTest.startNewGame();
        Thread.sleep(1500);
        // Stats the end of the level saves: weapon level, bonus lives, score.
        PlayScreen.weaponLevel = 2;
        GameHarness.set("facing", (byte) 1);
        PlayScreen.score = 42;
        walkIntoEndZone(canvas);
        GameHarness.waitFor("idleFlagA", 19, 5000);
        assertEquals("story screen", 20, GameHarness.getInt("currentState"));
        GameHarness.press(canvas, GameHarness.FIRE);
        waitInLevel(9);
        assertEquals(3, GameHarness.getInt("byteE"));
        assertEquals(2, PlayScreen.weaponLevel);
        int savedScore = GameHarness.getInt("shortA");
        assertTrue(savedScore >= 42);

        // An interruption that freezes the VM longer than 5 s pauses the game (c.p's timeout), and
        // the pause holds until 5 is pressed; the right soft key opens the quick help, which the
        // same key closes.
        stallRunThread(6000);
        GameHarness.press(canvas, GameHarness.LEFT);
        assertEquals(3, GameHarness.getInt("stateFlags") & 3);
        GameHarness.press(canvas, '5');
        assertTrue((GameHarness.getInt("stateFlags") & 3) != 3);
        GameHarness.press(canvas, GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("idleFlagA", 21, 3000);
        GameHarness.press(canvas, GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("currentState", 1, 5000);
        // The menu drew over the map's buffer: back in play, the sky shows again.
        Image screen = Image.createImage(240, 320);
        int[] pixel = new int[1];
        int sky = 0xFF000000 | GameHarness.getInt("drawColor");
        long end = System.currentTimeMillis() + 3000;
        do {
            Thread.sleep(50);
            canvas.paint(screen.getGraphics());
            screen.getRGB(pixel, 0, 1, 130, 60, 1, 1);
        } while (pixel[0] != sky && System.currentTimeMillis() < end);
        assertEquals("sky redrawn", Integer.toHexString(sky), Integer.toHexString(pixel[0]));

        // Pause menu (it reopens on Resume): Sound, Help, then Quit to menu -> Yes.
        GameHarness.press(canvas, GameHarness.LEFT_SOFT);
        GameHarness.waitFor("idleFlagA", 12, 3000);
        int[] entries = {13, 10, 16};
        for (int i = 0; i < entries.length; i++) {
            for (int d = 0; d <= i; d++) GameHarness.press(canvas, GameHarness.DOWN);
            GameHarness.press(canvas, GameHarness.FIRE);
            GameHarness.waitFor("idleFlagA", entries[i], 3000);
            if (i < 2) {
                GameHarness.press(canvas, GameHarness.RIGHT_SOFT);
                GameHarness.waitFor("idleFlagA", 12, 3000);
            }
        }
        GameHarness.press(canvas, GameHarness.DOWN);
        GameHarness.press(canvas, GameHarness.FIRE);
        GameHarness.waitFor("idleFlagA", 2, 5000);
        assertEquals(7, GameHarness.getInt("currentState"));

        // As after a restart: the state comes back from the save, and Continue (the first entry)
        // resumes level 9 at its campaign step, with the player's saved stats.
        GameHarness.set("lastDirection", (byte) -1);
        GameHarness.set("byteE", (byte) 0);
        PlayScreen.stageLevel = 1;
        GameHarness.set("facing", (byte) 0);
        PlayScreen.score = 0;
        GameHarness.call("loadState", new Class<?>[0]);
        assertFalse("no level select yet", (Boolean) GameHarness.get("hasItems"));
        GameHarness.press(canvas, GameHarness.FIRE);
        waitInLevel(9);
        assertEquals(3, GameHarness.getInt("byteE"));
        assertEquals(2, PlayScreen.weaponLevel);
        assertEquals(1, GameHarness.getInt("facing"));
        assertEquals(savedScore, PlayScreen.score);

        // At the last campaign step the end zone leads to the ending, then to the main menu,
        // which now offers the level select (saved); its second entry opens level 9.
        GameHarness.set("byteE", (byte) 18);
        walkIntoEndZone(canvas);
        GameHarness.waitFor("idleFlagA", 20, 5000);
        GameHarness.press(canvas, GameHarness.FIRE);
        GameHarness.waitFor("idleFlagA", 2, 5000);
        GameHarness.set("hasItems", Boolean.FALSE);
        GameHarness.call("loadState", new Class<?>[0]);
        assertTrue((Boolean) GameHarness.get("hasItems"));
        // Continue is gone: New game, then Select level.
        GameHarness.press(canvas, GameHarness.DOWN);
        GameHarness.press(canvas, GameHarness.FIRE);
        GameHarness.waitFor("idleFlagA", 22, 3000);
        GameHarness.press(canvas, GameHarness.DOWN);
        GameHarness.press(canvas, GameHarness.FIRE);
        waitInLevel(9);
    }
}
