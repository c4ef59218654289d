import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** The level files' edge values, read into level 5 as the level loader reads them. */
public class MapFileTest {

    private static DataInputStream bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) values[i];
        }
        return new DataInputStream(new ByteArrayInputStream(b));
    }

    @Test
    public void noTextureAndObjectsPastTheWindowStayOutOfTheLevel() throws Exception {
        NewGameTest.startNewGame();
        int width = GameHarness.getInt("mapWidth");
        int height = GameHarness.getInt("mapHeight");

        // A one-byte tile entry of 0xff (with one part of 0xff) has no texture, as -1 in the two-byte format.
        Object frames = GameHarness.get("frameTable");
        Object parts = GameHarness.get("animTable");
        GameHarness.set("frameTable", new short[1][]);
        GameHarness.set("animTable", new short[1][]);
        GameHarness.call("readTileEntries", new Class<?>[] {DataInputStream.class, int.class, int.class, boolean[].class, int.class},
                bytes(0xff, 1, 0xff, 0, 0), 0, 1, new boolean[256], 0);
        short[][] read = (short[][]) GameHarness.get("frameTable");
        short[][] readParts = (short[][]) GameHarness.get("animTable");
        GameHarness.set("frameTable", frames);
        GameHarness.set("animTable", parts);
        assertEquals("no texture", -1, read[0][0]);
        assertEquals("no texture in the part", -1, readParts[0][0]);

        // A pickup cell one column past the loaded window is not placed (it would land in column 0).
        boolean[] cells = ((boolean[]) GameHarness.get("cellMask")).clone();
        GameHarness.call("readObjects", new Class<?>[] {DataInputStream.class, short.class, short.class, short.class, short.class},
                bytes(0, 1, 0x0D, 0, width, 3, 1, 0, 7), (short) 0, (short) 0, (short) width, (short) height);
        assertArrayEquals("the cells", cells, (boolean[]) GameHarness.get("cellMask"));
    }
}
