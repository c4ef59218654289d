import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** A phone whose record store is full: the save fails, a notice shows, and the game goes on. */
public class SaveFailureTest {

    /** From now on the phone's record stores have no room left: a write throws RecordStoreFullException. */
    static void fillRecordStores() {
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        final MemoryRecordStoreManager full = new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) {
                return 0;
            }
        };
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        return m.getName().equals("getRecordStoreManager") ? full : m.invoke(emulator, args);
                    }
                }));
    }

    @Test
    public void aFailedSaveShowsTheNoticeUntilAKeyAndPlayGoesOn() throws Exception {
        GameCanvas canvas = GameHarness.start();
        GameHarness.toMainMenu(canvas, false);
        fillRecordStores();
        // Options -> Sound -> On saves the setting: the write fails.
        GameHarness.press(canvas, GameHarness.DOWN);
        GameHarness.press(canvas, GameHarness.FIRE);
        GameHarness.waitFor("menuScreen", 3, 3000);
        GameHarness.press(canvas, GameHarness.FIRE);
        GameHarness.waitFor("menuScreen", 4, 3000);
        GameHarness.press(canvas, GameHarness.UP);
        GameHarness.press(canvas, GameHarness.FIRE);
        assertTrue((Boolean) GameHarness.get("soundFlag"));
        assertTrue("notice up", GameHarness.getInt("saveErrorStage") != 0);
        // The notice: the save-error text on black, instead of the menu.
        Image screen = Image.createImage(240, 320);
        canvas.paint(screen.getGraphics());
        int[] rgb = new int[240 * 320];
        screen.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        int white = 0;
        for (int p : rgb) {
            white += (p & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
            assertTrue("black or text", (p & 0xFFFFFF) == 0 || (p & 0xFFFFFF) == 0xFFFFFF);
        }
        assertTrue("text drawn", white > 0);

        // 5 closes it and is not passed on; the menus and a new game go on, with no further notice.
        GameHarness.press(canvas, '5');
        GameHarness.waitFor("saveErrorStage", 0, 3000);
        assertEquals("still the options", 3, GameHarness.getInt("menuScreen"));
        GameHarness.press(canvas, GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("menuScreen", 2, 3000);
        GameHarness.press(canvas, GameHarness.UP);
        GameHarness.press(canvas, GameHarness.FIRE);
        GameHarness.playFromStory(canvas);
        assertEquals(5, GameHarness.getInt("levelNumber"));
        assertEquals(0, GameHarness.getInt("saveErrorStage"));
    }
}
