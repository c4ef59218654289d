import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The pause the game makes itself when the phone hides it: it holds until 5 is pressed. */
public class PauseTest {

    private static boolean paused() throws Exception {
        return (GameHarness.getInt("stateFlags") & 3) == 3;
    }

    @Test
    public void hidingTheGamePausesItUntilFive() throws Exception {
        GameCanvas canvas = NewGameTest.startNewGame();
        PlayScreen player = (PlayScreen) GameHarness.get("gameState");
        assertTrue(!paused());

        // The phone hides the game and shows it again, as MicroEmulator does on minimise/restore.
        MIDletAccess host = MIDletBridge.getMIDletAccess();
        host.pauseApp();
        assertTrue("hiding pauses", paused());
        int x = player.posX;
        host.startApp();
        canvas.keyPressed(GameHarness.RIGHT);
        Thread.sleep(1000);
        canvas.keyReleased(GameHarness.RIGHT);
        GameHarness.press(canvas, GameHarness.FIRE);
        assertTrue("only 5 resumes", paused());
        assertEquals("play holds while paused", x, player.posX);
        GameHarness.press(canvas, '5');
        assertTrue(!paused());
        assertEquals(1, GameHarness.getInt("currentState"));
    }
}
