/*
 * Starts with the app properties of Crashmi-idle.jad and plays into the level, then freezes the
 * game's run thread for 3 s to make an idle gap. It waits for the pause flags and checks that FIRE
 * leaves the game paused while key '5' resumes it.
 */
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

/** The pause the game makes itself after an idle gap longer than the Idle-Threshold property. */
public class IdlePauseTest {

    private static boolean paused() throws Exception {
        // Both low bits of stateFlags set mean paused; GameHarness.waitFrames counts frames only
        // while they read 1.
        return (GameHarness.getInt("stateFlags") & 3) == 3;
    }

    /** Freezes the game's run thread, as a phone freezes the VM during a call. */
    @SuppressWarnings("deprecation")
    private static void stallRunThread(long ms) throws Exception {
        // The run thread is found by a GameCanvas.run frame on its stack; the first match is
        // suspended for ms and resumed, and none found fails.
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement s : e.getValue()) {
                if (s.getClassName().equals("GameCanvas") && s.getMethodName().equals("run")) {
                    e.getKey().suspend();
                    Thread.sleep(ms);
                    e.getKey().resume();
                    return;
                }
            }
        }
        throw new AssertionError("no run thread");
    }

    @Test
    public void aGapOverTheIdleThresholdPausesUntilFive() throws Exception {
        GameCanvas canvas = GameHarness.start("src/test/resources/Crashmi-idle.jad");
        GameHarness.toMainMenu(canvas, false);
        GameHarness.press(canvas, GameHarness.FIRE);
        GameHarness.playFromStory(canvas);
        stallRunThread(3000);
        // The suspended thread can notice the gap only after it resumes, so the pause is polled
        // for up to 3 s afterwards.
        GameHarness.waitUntil("the gap pauses", 3000, IdlePauseTest::paused);
        GameHarness.press(canvas, GameHarness.FIRE);
        assertTrue("only 5 resumes", paused());
        GameHarness.press(canvas, '5');
        assertTrue(!paused());
    }
}
