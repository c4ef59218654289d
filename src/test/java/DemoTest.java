import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** The demo build of Crashmi-demo.jad: play is limited in time, then the demo-over screen sells. */
public class DemoTest {

    /**
     * Starts with the demo JAD up to the main menu. MIDlet.platformRequest goes to the emulator
     * through MIDletBridge: the URLs it is handed are recorded into the returned list.
     */
    static List<String> startDemoToMenu() throws Exception {
        GameHarness.start("Crashmi-demo.jad");
        final List<String> urls = new Vector<String>();
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("platformRequest")) {
                            urls.add((String) args[0]);
                            return Boolean.FALSE;
                        }
                        return m.invoke(emulator, args);
                    }
                }));
        GameCanvas canvas = (GameCanvas) GameHarness.get("instance");
        GameHarness.toMainMenu(canvas, false);
        return urls;
    }

    static void playDemo(GameCanvas canvas) throws Exception {
        // Buy game, Play demo, Get full game, Options, Info: New game and Continue are hidden.
        GameHarness.waitFor("menuScreen", 2, 5000);
        GameHarness.waitFor("selectedMenuItem", 5, 3000);
        GameHarness.press(canvas, GameHarness.DOWN);
        GameHarness.press(canvas, GameHarness.FIRE);
        GameHarness.playFromStory(canvas);
    }

    @Test
    public void theTimeAndLevelLimitsEndTheDemoAndItsLeftSoftKeyOpensTheBuyLink() throws Exception {
        List<String> urls = startDemoToMenu();
        GameCanvas canvas = (GameCanvas) GameHarness.get("instance");
        assertEquals("60 s from the JAD", 60000L, GameHarness.get("demoTimeLimit"));
        playDemo(canvas);

        // Only play time counts: a second before the limit, the run loop must bring it to the end.
        GameHarness.set("demoElapsed", 59000L);
        GameHarness.waitFor("menuScreen", 23, 8000);
        assertEquals(20, GameHarness.getInt("currentState"));
        assertTrue("the run loop counted play time", (Long) GameHarness.get("demoElapsed") >= 60000L);

        // Back leads to the menu; a new demo starts with fresh limits and ends with its one level.
        GameHarness.press(canvas, GameHarness.RIGHT_SOFT);
        long start = System.currentTimeMillis();
        playDemo(canvas);
        // (the play it has counted since: no more than the time since the demo was chosen)
        assertTrue((Long) GameHarness.get("demoElapsed") <= System.currentTimeMillis() - start);
        GameHarness.call("scheduleTimer", new Class<?>[] {short.class, long.class, Sprite.class}, (short) 101, 0L, null);
        GameHarness.waitFor("menuScreen", 23, 8000);
        assertTrue((Long) GameHarness.get("demoElapsed") < 60000L);

        GameHarness.press(canvas, GameHarness.LEFT_SOFT);
        GameHarness.waitFor("stateFlags", 0, 5000);
        assertEquals("[http://buy.example.com/crashmi]", urls.toString());
    }
}
