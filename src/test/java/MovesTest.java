import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The player's other moves on level 5's floor. */
public class MovesTest {

    /** Holds Left until the player moves and two frames more, and gives the fastest horizontal speed seen. */
    private static int topSpeedHoldingLeft(GameCanvas canvas, PlayScreen player) throws Exception {
        canvas.keyPressed(GameHarness.LEFT);
        GameHarness.waitUntil("moves left", 3000, () -> player.velocityX < 0);
        int top = Math.abs(player.velocityX);
        GameHarness.waitFrames(2, 0);
        top = Math.max(top, Math.abs(player.velocityX));
        canvas.keyReleased(GameHarness.LEFT);
        return top;
    }

    /** 3 jumps to the side; a double tap runs. */
    @Test
    public void threeJumpsToTheSideAndADoubleTapRuns() throws Exception {
        GameCanvas canvas = NewGameTest.startNewGame();
        PlayScreen player = (PlayScreen) GameHarness.get("gameState");
        int x = player.posX, y = player.posY;
        canvas.keyPressed('3');
        GameHarness.waitUntil("rises", 3000, () -> player.posY < y);
        GameHarness.waitUntil("to the right", 3000, () -> player.posX > x);
        canvas.keyReleased('3');
        GameHarness.waitUntilStanding();

        int from = player.posX;
        int walk = topSpeedHoldingLeft(canvas, player);
        // The second press must come within 200 ms (of game time) of the release: a busy machine
        // may stretch the gap, so the player goes back and taps again.
        int run = 0;
        for (long end = System.currentTimeMillis() + 15000; run <= walk && System.currentTimeMillis() < end; ) {
            player.setPosition(from, player.posY);
            GameHarness.waitUntilStanding();
            canvas.keyPressed(GameHarness.LEFT);
            GameHarness.waitFrames(2, 0);
            canvas.keyReleased(GameHarness.LEFT);
            GameHarness.waitFrames(2, 0);
            run = topSpeedHoldingLeft(canvas, player);
        }
        assertTrue("runs faster than it walks: " + run + " > " + walk, run > walk);
    }
}
