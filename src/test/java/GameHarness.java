import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Starts the MIDlet in MicroEmulator without a window, as a phone would, and lets a test press
 * keys and read the canvas's static state. Each test class runs in a JVM of its own (pom.xml).
 */
final class GameHarness {
    static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private GameHarness() {
    }

    static GameCanvas start() throws Exception {
        return start("src/main/resources/META-INF/MANIFEST.MF");
    }

    /** Starts with the app properties of the given JAD, as a publisher's build would. */
    static GameCanvas start(final String propertiesFile) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Thread emulator = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", "memory", "--propertiesjad",
                        propertiesFile, "--appclassloader", "system", "Crashmi"});
            }
        });
        emulator.setDaemon(true);
        emulator.start();
        long end = System.currentTimeMillis() + 20000;
        // The canvas's static init makes images: it may run only once the emulator has its device.
        while (DeviceFactory.getDevice() == null || get("instance") == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not build its canvas");
            }
            Thread.sleep(50);
        }
        return (GameCanvas) get("instance");
    }

    /**
     * Starts with the app properties of the given file and more ("Name: value", each under the
     * vendor prefix the code reads, taken from Crashmi-demo.jad), as a publisher's JAD would set them.
     */
    static GameCanvas startWith(String propertiesFile, String... more) throws Exception {
        String demo = new String(Files.readAllBytes(new File("Crashmi-demo.jad").toPath()), "UTF-8");
        String prefix = demo.substring(demo.lastIndexOf('\n', demo.indexOf("Demo-Enabled")) + 1, demo.indexOf("Demo-Enabled"));
        File jad = File.createTempFile("app", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write(new String(Files.readAllBytes(new File(propertiesFile).toPath()), "UTF-8").trim() + "\n");
        for (String line : more) {
            out.write(prefix + line + "\n");
        }
        out.close();
        return start(jad.getPath());
    }

    static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /** Waits until the int field holds the value; fails after the timeout. */
    static void waitFor(String name, int value, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (getInt(name) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(name + " stayed " + getInt(name) + ", expected " + value);
            }
            Thread.sleep(20);
        }
    }

    /** A state of the game that a test waits for. */
    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits until the condition holds; fails, naming what it waited for, after the timeout. */
    static void waitUntil(String what, long timeoutMs, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Waits at least ms and until the run loop has ended the given number of frames since the call
     * (a busy machine makes them slow); no longer than 3 s, and not while the loop is stopped or paused.
     */
    static void waitFrames(int frames, long ms) throws Exception {
        long start = System.currentTimeMillis();
        long last = ((Long) get("lastTime")).longValue();
        while (System.currentTimeMillis() < start + ms
                || frames > 0 && (getInt("stateFlags") & 3) == 1 && System.currentTimeMillis() < start + 3000) {
            long now = ((Long) get("lastTime")).longValue();
            if (now != last) {
                last = now;
                frames--;
            }
            Thread.sleep(5);
        }
    }

    /** The play's clock (ms): the time the run loop has given play, which a busy machine slows. */
    static long playTime() throws Exception {
        return ((Long) get("timerClock")).longValue();
    }

    /** Presses and releases a key, each held until the run loop has ended two frames. */
    static void press(GameCanvas canvas, int key) throws Exception {
        canvas.keyPressed(key);
        waitFrames(2, 120);
        canvas.keyReleased(key);
        waitFrames(2, 120);
    }

    /** Presses the key again and again until the condition holds; fails after the timeout. */
    static void pressUntil(GameCanvas canvas, int key, String what, long timeoutMs, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(what);
            }
            press(canvas, key);
        }
    }

    /** A hint shown by a pickup holds the play until FIRE closes it. */
    static void closeHints(GameCanvas canvas) throws Exception {
        pressUntil(canvas, FIRE, "the hint closes", 5000, () -> !((Boolean) get("alertShowing")).booleanValue());
    }

    /** From the new-game note (screen 17) through the story (18) to play, as a player does. */
    static void playFromStory(GameCanvas canvas) throws Exception {
        waitFor("menuScreen", 17, 3000);
        press(canvas, FIRE);
        waitFor("menuScreen", 18, 3000);
        press(canvas, '5');
        waitFor("currentState", 1, 15000);
        waitUntilStanding();
    }

    /** A level opens with the player dropping onto its floor: waits until it stands there, as the keys need. */
    static void waitUntilStanding() throws Exception {
        final PlayScreen player = (PlayScreen) get("gameState");
        waitUntil("the player stands on the floor", 5000,
                () -> player.getState() == 0 && Sprite.hasGroundAt((short) player.posX, (short) player.posY, player.bounds));
    }

    /** From the start through the language list and the sound prompt (Yes or No) to the main menu. */
    static void toMainMenu(GameCanvas canvas, boolean sound) throws Exception {
        waitFor("currentState", 7, 20000);
        press(canvas, FIRE);
        waitFor("menuScreen", 1, 3000);
        if (!sound) {
            press(canvas, DOWN);
        }
        press(canvas, FIRE);
        waitFor("menuScreen", 2, 5000);
    }
}
