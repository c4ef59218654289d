import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The six languages: the first-run list and the saved choice; the soft key codes. One start, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanguageTest {

    private static GameCanvas canvas;

    /** Switches the text pack between two paints (on the display's thread), as a key handler does. */
    private static void selectPack(final String method, final Class<?>[] types, final Object... args) throws Exception {
        FutureTask<Object> task = new FutureTask<Object>(new Callable<Object>() {
            public Object call() throws Exception {
                return GameHarness.call(method, types, args);
            }
        });
        Display.getDisplay((MIDlet) GameHarness.get("midlet")).callSerially(task);
        task.get(5, TimeUnit.SECONDS);
    }

    private static void assertRow(int row, String text) throws Exception {
        byte[] expected = (byte[]) GameHarness.call("encodeText", new Class<?>[] {String.class}, text);
        assertArrayEquals(text, expected, ((byte[][]) GameHarness.get("textRows"))[row]);
    }

    @Test
    public void a_theSecondLanguageOfTheListLabelsEveryScreenAndComesBackOnTheNextStart() throws Exception {
        canvas = GameHarness.start();
        GameHarness.waitFor("currentState", 7, 20000);
        assertEquals("six languages", 6, ((byte[][]) GameHarness.get("languageNames")).length);
        GameHarness.press(canvas, GameHarness.DOWN);
        GameHarness.press(canvas, GameHarness.FIRE);
        GameHarness.waitFor("menuScreen", 1, 3000);
        assertRow(11, "OUI");
        GameHarness.press(canvas, GameHarness.FIRE);
        GameHarness.waitFor("menuScreen", 2, 5000);
        assertRow(24, "NOUVELLE PARTIE");

        // As on the next start: the record gives the language back and the start loads its pack.
        selectPack("selectPack", new Class<?>[] {int.class}, 0);
        GameHarness.set("initialLevel", 0);
        GameHarness.call("loadState", new Class<?>[0]);
        selectPack("selectPack", new Class<?>[] {int.class}, GameHarness.getInt("initialLevel"));
        assertRow(24, "NOUVELLE PARTIE");
    }

    @Test
    public void b_keyCodeZeroDoesNothingOnTheMenuAndTheLinkBarStaysAtTheBottom() throws Exception {
        // Home/Escape in MicroEmulator: no right soft key, so no exit question.
        GameHarness.press(canvas, 0);
        assertEquals(2, GameHarness.getInt("menuScreen"));
        // The music worker has taken the menu music's request since the sound prompt set the bar.
        assertEquals(GameHarness.getInt("boardHeight") - GameHarness.getInt("barHeight"), GameHarness.getInt("barTop"));
        assertEquals(-1, GameHarness.getInt("requestTrack"));
    }
}
