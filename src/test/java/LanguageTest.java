import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** The six languages: the first-run list, the saved choice, the Locale property. One start, in order. */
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
        assertArrayEquals(text, expected, ((byte[][]) GameHarness.get("optionRows"))[row]);
    }

    @Test
    public void a_theSecondLanguageOfTheListLabelsEveryScreenAndComesBackOnTheNextStart() throws Exception {
        canvas = GameHarness.start();
        GameHarness.waitFor("currentState", 7, 20000);
        assertEquals("six languages", 6, ((byte[][]) GameHarness.get("itemRows")).length);
        GameHarness.press(canvas, GameHarness.DOWN);
        GameHarness.press(canvas, GameHarness.FIRE);
        GameHarness.waitFor("idleFlagA", 1, 3000);
        assertRow(11, "OUI");
        GameHarness.press(canvas, GameHarness.FIRE);
        GameHarness.waitFor("idleFlagA", 2, 5000);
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
        assertEquals(2, GameHarness.getInt("idleFlagA"));
        // The music worker has taken the menu music's request since the sound prompt set the bar.
        assertEquals(GameHarness.getInt("boardHeight") - GameHarness.getInt("barHeight"), GameHarness.getInt("barTop"));
        assertEquals(-1, GameHarness.getInt("focusIndex"));
    }

    @Test
    public void c_eachLocaleValueStartsInItsLanguage() throws Exception {
        String[] codes = {"en", "fr", "it", "de", "es", "pt"};
        String[] newGame = {"NEW GAME", "NOUVELLE PARTIE", "NUOVA PARTITA", "NEUES SPIEL", "NUEVA PARTIDA", "NOVO JOGO"};
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        try {
            for (int i = 0; i < codes.length; i++) {
                final String code = codes[i];
                // The app properties as a JAD with "<vendor>-Locale: <code>" gives them.
                MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                        new Class<?>[] {MicroEmulator.class}, new InvocationHandler() {
                            public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                                if (m.getName().equals("getAppProperty") && ((String) args[0]).endsWith("-Locale")) {
                                    return code;
                                }
                                return m.invoke(emulator, args);
                            }
                        }));
                // What the canvas reads when it is built, then the start's step for a Locale value.
                GameHarness.call("loadAppProperties", new Class<?>[0]);
                selectPack("selectRow", new Class<?>[] {int.class, boolean.class}, GameHarness.getInt("localeIndex"), false);
                assertRow(24, newGame[i]);
            }
        } finally {
            MIDletBridge.setMicroEmulator(emulator);
        }
    }
}
