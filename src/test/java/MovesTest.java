import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The player's other moves on level 5's floor. */
public class MovesTest {

    /** Holds Left for 300 ms and gives the fastest horizontal speed seen. */
    private static int topSpeedHoldingLeft(GameCanvas canvas, PlayScreen player) throws Exception {
        int top = 0;
        canvas.keyPressed(GameHarness.LEFT);
        for (int i = 0; i < 30; i++) {
            top = Math.max(top, Math.abs(player.velocityX));
            Thread.sleep(10);
        }
        canvas.keyReleased(GameHarness.LEFT);
        return top;
    }

    /** 3 jumps to the side; a double tap runs. */
    @Test
    public void threeJumpsToTheSideAndADoubleTapRuns() throws Exception {
        GameCanvas canvas = NewGameTest.startNewGame();
        Thread.sleep(3000);
        PlayScreen player = (PlayScreen) GameHarness.get("gameState");
        Thread.sleep(1000);
        int x = player.posX, y = player.posY, top = y;
        canvas.keyPressed('3');
        for (int i = 0; i < 40; i++) {
            top = Math.min(top, player.posY);
            Thread.sleep(10);
        }
        canvas.keyReleased('3');
        assertTrue("rises", top < y);
        assertTrue("to the right", player.posX > x);
        Thread.sleep(1500);

        int walk = topSpeedHoldingLeft(canvas, player);
        Thread.sleep(300);
        canvas.keyPressed(GameHarness.LEFT);
        Thread.sleep(60);
        canvas.keyReleased(GameHarness.LEFT);
        Thread.sleep(60);
        int run = topSpeedHoldingLeft(canvas, player);
        assertTrue("runs faster than it walks: " + run + " > " + walk, run > walk);
    }
}
