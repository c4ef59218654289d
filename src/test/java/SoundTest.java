import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Music: the menu's and a level's tracks play, sound Off stops them, pause and resume never hang. */
public class SoundTest {

    static boolean playing(int track) throws Exception {
        return (Boolean) GameHarness.call("isTrackPlaying", new Class<?>[] {int.class}, track);
    }

    static void waitPlaying(int track, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!playing(track)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("track " + track + " not playing; current " + GameHarness.getInt("currentTrack"));
            }
            Thread.sleep(20);
        }
    }

    /** Calls a static method of the canvas on another thread: it fails if the call hangs. */
    static void callWithin(final String name, long timeoutMs) throws Exception {
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    GameHarness.call(name, new Class<?>[0]);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        t.setDaemon(true);
        t.start();
        t.join(timeoutMs);
        assertFalse(name + " hangs", t.isAlive());
    }

    @Test
    public void menuAndLevelMusicStopWithSoundOffAndComeBackAfterPause() throws Exception {
        GameCanvas canvas = GameHarness.start();
        GameHarness.toMainMenu(canvas, true);
        waitPlaying(32768, 3000);

        // Options -> Sound -> Off stops the music and keeps it from starting; On starts it again.
        GameHarness.press(canvas, GameHarness.DOWN);
        GameHarness.press(canvas, GameHarness.FIRE);
        GameHarness.press(canvas, GameHarness.FIRE);
        GameHarness.waitFor("menuScreen", 4, 3000);
        GameHarness.press(canvas, GameHarness.DOWN);
        GameHarness.press(canvas, GameHarness.FIRE);
        GameHarness.waitFor("currentTrack", -1, 3000);
        assertNull(GameHarness.get("mediaPlayer"));
        assertFalse((Boolean) GameHarness.get("musicAllowed"));
        GameHarness.press(canvas, GameHarness.FIRE);
        GameHarness.press(canvas, GameHarness.UP);
        GameHarness.press(canvas, GameHarness.FIRE);
        waitPlaying(32768, 3000);

        // A new game: level 5 (type 0) plays its own track, looping.
        GameHarness.press(canvas, GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("menuScreen", 2, 3000);
        GameHarness.press(canvas, GameHarness.UP);
        GameHarness.press(canvas, GameHarness.FIRE);
        GameHarness.playFromStory(canvas);
        waitPlaying(32777, 3000);

        // An interruption closes the player; 5 resumes play and the level's music.
        callWithin("pauseGame", 3000);
        assertEquals(15, GameHarness.getInt("stateFlags"));
        assertNull(GameHarness.get("mediaPlayer"));
        GameHarness.press(canvas, '5');
        waitPlaying(32777, 3000);

        // The pause menu stops it; Resume starts it again.
        GameHarness.press(canvas, GameHarness.LEFT_SOFT);
        GameHarness.waitFor("menuScreen", 12, 3000);
        for (long end = System.currentTimeMillis() + 3000; playing(-1); Thread.sleep(20)) {
            assertTrue("the pause menu stops the music", System.currentTimeMillis() < end);
        }
        GameHarness.press(canvas, GameHarness.FIRE);
        GameHarness.waitFor("currentState", 1, 5000);
        waitPlaying(32777, 3000);

        // Leaving the game ends the music worker as well.
        callWithin("stopGame", 3000);
        Thread worker = (Thread) GameHarness.get("gameThread");
        worker.join(3000);
        assertFalse("the music worker ends", worker.isAlive());
    }
}
