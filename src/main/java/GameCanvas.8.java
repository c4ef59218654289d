import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    private static boolean running;
    private static boolean paused;
    private static long elapsedTime;
    private static long frameTime;
    private static long lastFrameTime;
    private static boolean finished2;
    private static byte currentState2;
    private static byte[] levelData;
    private static boolean[] keyStates;
    private static boolean redrawPending;
    private static boolean layoutDirty;
    private static short[] tileIds;
    private static byte[] tileFlags;
    private static int tileCount;
    private static Image[] images;
    private static byte[][] imageData;
    private static int[] palette;
    private static int textOffset;
    private static int scale;
    private static byte[][] fontData;
    private static short[] charWidths;
    private static byte[][] itemRows;
    private static boolean flag;

    private static Player mediaPlayer;

    private static int frameCount;
    private static int[][] animFrames;
    public static short levelId;
    public static int score;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int scrollX;
    private static int scrollY;
    private static int targetX;
    private static int targetY;
    private static boolean autoMode;
    private static long demoElapsed;
    private static int countReached;
    private static boolean demoExpired;
    private static boolean bonusShown;
    private static boolean altLayout;
    private static int menuTimer;
    private static int menuOffset;
    private static int[] crcTable;
    private static Crashmi midlet;

    public static int currentState;

    private static boolean fullScreen;
    private static int initialLevel;
    private static boolean loadFailed;
    private static byte lastDirection;
    private static boolean soundFlag;

    private static boolean hasItems;
    private static String hintText;
    private static String labelOne;
    private static String infoText;
    private static String statusText2;
    private static String labelFour;
    private static String errorText;
    private static String hashSymbol;

    private static byte defaultScreen;
    private static short[] itemCodes;
    private static short[] screenKinds;
    private static short[] backgroundTable;
    private static int idleFlagA;
    private static int idleFlagB;
    private static int idleFlagC;
    private static int historyDepth;
    private static int[] history;

    private static Image logoImage;
    private static Image buttonIconA;
    private static Image buttonIconE;
    private static Image bottomImage;
    private static Image bottomAltImage;
    private static Image buttonIconC;
    private static Image buttonIconB;
    private static Image buttonIconD;
    private static Image overlayImage;
    private static Image frameImage;
    private static short marginX;
    private static short columnX;
    private static short cellWidth2;
    private static short cellHeight2;
    private static short contentTop;
    private static boolean initialized;
    private static int scrollPos;
    private static int scrollLimit;

    private static int lastRow;
    private static boolean altToggle;

    private static byte[] flagsBytes;
    private static byte[] counters;
    private static byte byteA;
    private static short shortA;
    private static byte byteB;
    private static byte byteC;
    private static byte byteD;
    private static int intA;
    private static byte[] colorA;
    private static byte[] colorB;
    private static byte[] colorC;
    private static byte byteE;
    private static byte curtainTarget;

    // Builds the CRC-32 lookup table on first use.
    private static void initCrcTable() {
        if (crcTable != null) {
            return;
        }
        crcTable = new int[256];
        for (int index = 0; index < 256; index++) {
            int value = index;
            int bit = 8;
            while (--bit >= 0) {
                if ((value & 1) != 0) {
                    // 0xedb88320 is the bit-reversed CRC-32 polynomial, used because bits are
                    // processed low bit first.
                    value = 0xedb88320 ^ value >>> 1;
                    continue;
                }
                value >>>= 1;
            }
            crcTable[index] = value;
        }
    }

    /**
     * crcTable must already be built by initCrcTable. Standard CRC-32: the input "123456789" gives
     * 0xCBF43926, and zero length gives 0.
     */
    private static long crc32(byte[] data, int offset, int length) {
        int crc = -1;
        while (--length >= 0) {
            crc = crcTable[(crc ^ data[offset++]) & 0xff] ^ crc >>> 8;
        }
        // Final inversion, masked into a long so the result is unsigned.
        return ~crc & 0xffffffffL;
    }

    private static void drawFrame(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(2512550);
        // The fill stops one pixel short on the right and bottom. drawRect then covers that last
        // column and row.
        graphics.fillRect(0, 0, 239, 319);
        graphics.setColor(2568795);
        graphics.drawRect(0, 0, 239, 319);
        // The box is 120 wide at x 60, centred on the 240-pixel screen. The line count times scale
        // is its height, centred vertically: 4 lines at scale 12 give 48, so y = 136.
        int width = countLines(15, 120) * scale;
        drawLines(graphics, 15, 60, ((320 - width) >> 1), 120, width, 0, 3);
    }

    private static String getLabel(int index) {
        switch (index) {
            case 0: return hintText;
            case 1: return labelOne;
            case 2: return infoText;
            case 3: return statusText2;
            case 4: return labelFour;
            case 5: return "5";
            case 6: return errorText;
            case 7: return "30";
            case 8: return hashSymbol;
            // Indices outside 0 to 8 yield an empty string.
            default: return "";
        }
    }

    private static void drawLabel(Graphics graphics, int x, int y, int value) {
        drawText(graphics, 2, x, y, value);
    }

    private static void drawSmallLabel(Graphics graphics, int x, int y, int value) {
        drawText(graphics, 1, x, y, value);
    }

    private static void restart() {
        resetPlay();
        // defaultScreen is updated to curtainTarget before that screen opens.
        openScreen(defaultScreen = curtainTarget);
    }

    private static void beginLevel(int level) {
        currentState = 24;
        int delay = 20;
        currentState = 20;
        initMenu();
        initTable((byte) 0);
        // On first entry this request is also queued by goTo(2), but beginLevel opens screen 19 or
        // 20, so it is queued here.
        queueRequest(32768, 1);
        // initMenu must run before goTo so the new screen starts with empty history.
        goTo(level == 1 ? 19 : 20);
    }

    private static void clearSelection() {
        initTable((byte) 0);
        // A lastDirection of -1 hides item 23 on screen 2 (see isInRange).
        lastDirection = -1;
        restartLevel();
    }

    public static void setPhase(int state) {
        currentState = state;
    }

    /**
     * Byte layout: initialLevel, lastDirection, writeState output, then the sound flag. loadState
     * reads these back in the same order. Whatever writeState emits must match what loadState
     * reads between lastDirection and the sound flag. write(int) keeps only the low 8 bits.
     */
    private static void saveState() {
        if (!fullScreen) {
            return;
        }

        ByteArrayOutputStream stream;
        (stream = new ByteArrayOutputStream(1000)).write(initialLevel);
        stream.write(lastDirection);

        writeState(stream);

        stream.write(soundFlag ? 1 : 0);

        writeSaveData(0, stream);

        try {
            stream.close();
            return;
        } catch (IOException e) {
            return;
        }
    }

    private static void loadState() {
        ByteArrayInputStream stream;
        // No stored record: the defaults stay in place and loadFailed records the miss.
        if ((stream = readSaveData(0)) == null) {
            loadFailed = true;
            return;
        }

        // ByteArrayInputStream.read returns -1 at end of data. Short data therefore leaves -1
        // bytes and, for the sound flag, false. Missing data never raises an error here.
        initialLevel = stream.read();
        lastDirection = (byte) stream.read();

        ByteArrayInputStream bytesStream = stream;
        try {
            for (int index = 0; index < colorA.length; index++) {
                colorA[index] = (byte) bytesStream.read();
            }
            for (int index = 0; index < colorB.length; index++) {
                colorB[index] = (byte) bytesStream.read();
            }
            for (int index = 0; index < colorC.length; index++) {
                colorC[index] = (byte) bytesStream.read();
            }

            byteE = (byte) bytesStream.read();
            byteC = (byte) bytesStream.read();
            byteB = (byte) bytesStream.read();
            byteD = (byte) bytesStream.read();
            byteA = (byte) bytesStream.read();
            // Big-endian: bytes 0x01, 0x02 give 258.
            shortA = (short) (((bytesStream.read() & 0xFF) << 8) | (bytesStream.read() & 0xFF));

            intA = ((bytesStream.read() & 0xFF) << 24)
                    | ((bytesStream.read() & 0xFF) << 16)
                    | ((bytesStream.read() & 0xFF) << 8)
                    | (bytesStream.read() & 0xFF);
        } catch (Exception e) {
            // ignore
        }

        soundFlag = stream.read() == 1;

        try {
            stream.close();
        } catch (IOException e) {
            return;
        }
    }

    private static void loadStrings(boolean keepText) {
        labelFour = getEntryText(!altLayout ? 74 : 75);

        if (!keepText) {
            labelOne = "";
            infoText = "";
            hashSymbol = "#";
            errorText = "*";
            try {
                // getAppProperty yields null, not an exception, when the attribute is absent. The
                // fallback string applies only if the call throws.
                statusText2 = ((MIDlet) midlet).getAppProperty("MIDlet-Version");
            } catch (Exception e) {
                statusText2 = "1.0.2";
            }
        }
    }

    private static void clipToScreen(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * On these screens, or for these item codes, nothing is selectable. This is separate from
     * isInRange, which hides items entirely.
     */
    private static boolean isSelectable() {
        if (idleFlagA == 9) return false;
        if (idleFlagA == 10) return false;
        if (idleFlagA == 11) return false;
        if (idleFlagA == 14) return false;
        if (idleFlagA == 18 && itemCodes[idleFlagC] == 96) return false;
        if (idleFlagA == 18 && itemCodes[idleFlagC] == 97) return false;
        if (idleFlagA == 19 && itemCodes[idleFlagC] == 100) return false;
        if (idleFlagA == 19 && itemCodes[idleFlagC] == 101) return false;
        if (idleFlagA == 20 && itemCodes[idleFlagC] == 103) return false;

        return true;
    }

    /**
     * Acts on the item at idleFlagC of screen idleFlagA. Items 11 and 12 turn sound on and off.
     * The second argument of setSoundEnabled is true only on screen 1.
     */
    private static void handleKey() {
        switch (idleFlagA) {
            case 0:
                switch (itemCodes[idleFlagC]) {
                    case 16:
                        selectRow(lastRow, true);
                        break;
                }
                break;
            case 1:
                switch (itemCodes[idleFlagC]) {
                    case 11:
                        setSoundEnabled(true, true);
                        break;
                    case 12:
                        setSoundEnabled(false, true);
                        break;
                }
                break;
            case 2:
                switch (itemCodes[idleFlagC]) {
                    case 23:
                        // A lastDirection of -2 means restart at curtainTarget. Otherwise it names
                        // the screen to reopen.
                        if (lastDirection == -2) {
                            restart();
                        } else {
                            openScreen(lastDirection);
                        }
                        break;
                    case 24: leaveScreen(); break;
                    case 25: goTo(3); break;
                    case 26: goTo(8); break;
                    case 59: goTo(22); break;
                    case 67: leaveScreen(); break;
                    case 68: loadGroup(1); break;
                    case 69: loadGroup(2); break;
                }
                break;
            case 3:
                switch (itemCodes[idleFlagC]) {
                    case 13: goTo(4); break;
                }
                break;
            case 4:
                switch (itemCodes[idleFlagC]) {
                    case 11:
                        setSoundEnabled(true, false);
                        goTo(3);
                        break;
                    case 12:
                        setSoundEnabled(false, false);
                        goTo(3);
                        break;
                }
                break;
            case 5:
                switch (itemCodes[idleFlagC]) {
                    case 11:
                        setSoundEnabled(true, false);
                        goTo(2);
                        break;
                    case 12:
                        setSoundEnabled(false, false);
                        goTo(2);
                        break;
                }
                break;

            case 6:
                switch (itemCodes[idleFlagC]) {
                    case 16:
                        selectRow(lastRow, false);
                        goTo(3);
                        break;
                }
                break;

            case 7:
                switch (itemCodes[idleFlagC]) {
                    case 16:
                        selectRow(lastRow, false);
                        goTo(2);
                        break;
                }
                break;

            case 8:
                switch (itemCodes[idleFlagC]) {
                    case 27: goTo(11); break;
                    case 73: goTo(10); break;
                }
                break;
            case 12:
                switch (itemCodes[idleFlagC]) {
                    case 13:
                        goTo(13);
                        break;
                    case 33:
                        currentState = 12;
                        break;
                    case 34:
                        goTo(16);
                        break;
                    case 73:
                        goTo(10);
                        break;
                }
                break;
            case 13:
                switch (itemCodes[idleFlagC]) {
                    case 11:
                        setSoundEnabled(true, false);
                        goTo(12);
                        break;
                    case 12:
                        setSoundEnabled(false, false);
                        goTo(12);
                        break;
                }
                break;

            case 15:
                switch (itemCodes[idleFlagC]) {
                    case 11:
                        initMenuLinks();
                        currentState2 = 0;
                        finished2 = true;
                        // Sets the state directly instead of calling goTo, so no history entry is
                        // pushed.
                        currentState = 4;
                        break;
                    case 12:
                        goBack();
                        break;
                }
                break;

            case 16:
                switch (itemCodes[idleFlagC]) {
                    case 11:
                        if (autoMode) {
                            demoExpired = true;
                            goTo(23);
                        } else {
                            restartLevel();
                        }
                        break;
                    case 12:
                        goBack();
                        break;
                }
                break;

            case 17:
                switch (itemCodes[idleFlagC]) {
                    case 32:
                        goTo(18);
                        break;
                }
                break;

            case 18:
                switch (itemCodes[idleFlagC]) {
                    case 95:
                        if (autoMode) {
                            demoExpired = false;
                            countReached = 0;
                            demoElapsed = 0;
                        }

                        resetFlags();
                        // Requires flagsBytes to have at least 6 entries and counters at least 2.
                        // Every counter starts at 16 except the second-to-last, which starts at 0.
                        for (int index = 0; index < flagsBytes.length; index++) {
                            flagsBytes[index] = 0;
                        }

                        flagsBytes[3] = 1;
                        flagsBytes[4] = 1;
                        flagsBytes[5] = 1;

                        for (int index = 0; index < counters.length; index++) {
                            counters[index] = 16;
                        }
                        counters[counters.length - 2] = 0;

                        openScreen(5);
                        break;
                }
                break;

            case 19:
                switch (itemCodes[idleFlagC]) {
                    case 99:
                        restart();
                        break;
                }
                break;

            case 20:
                switch (itemCodes[idleFlagC]) {
                    case 102:
                        clearSelection();
                        break;
                }
                break;

            case 21:
                switch (itemCodes[idleFlagC]) {
                    case 77:
                        currentState = 12;
                        break;
                }
                break;

            case 22:
                switch (itemCodes[idleFlagC]) {
                    case 36: openScreen(9); break;
                    case 37: openScreen(2); break;
                    case 38: openScreen(13); break;
                    case 42: openScreen(11); break;
                    case 43: openScreen(5); break;
                    case 46: openScreen(14); break;
                    case 47: openScreen(17); break;
                    case 49: openScreen(8); break;
                    case 50: openScreen(18); break;
                    case 53: openScreen(21); break;
                    case 60: openScreen(22); break;
                    case 61: openScreen(23); break;
                    case 62: openScreen(24); break;
                }
                break;

            case 23:
                switch (itemCodes[idleFlagC]) {
                    case 66:
                        clearSelection();
                        break;
                }
                break;
        }
    }

    /**
     * Hides items whose conditions are not met. The hidden items are skipped by nextItem, prevItem
     * and nextCyclicItem, so they can never be selected.
     */
    private static boolean isInRange(int key) {
        if (idleFlagA == 2 && key == 68 && !autoMode) return false;
        if (idleFlagA == 2 && key == 67 && !autoMode) return false;
        if (idleFlagA == 2 && key == 69 && !bonusShown) return false;
        if (idleFlagA == 2 && key == 23 && (flag || lastDirection == -1 || autoMode)) return false;
        if (idleFlagA == 2 && key == 24 && autoMode) return false;
        if (idleFlagA == 2 && key == 59 && !hasItems) return false;
        if (idleFlagA == 8 && key == 27 && altToggle) return false;

        return true;
    }

    /**
     * Counts only items that pass isInRange. getVisibleCount below counts every raw entry up to
     * the marker, hidden ones included. Screens 0 and 6 take their rows from itemRows instead.
     */
    private static int getItemCount() {
        if (idleFlagA == 6 || idleFlagA == 0) return itemRows.length;

        int index = idleFlagB;
        int count = 0;
        while (itemCodes[index] != -1) {
            index = nextItem(index);
            count++;
        }
        return count;
    }

    private static int getVisibleCount() {
        if (idleFlagA == 6 || idleFlagA == 0) return itemRows.length;

        int index = idleFlagB;
        while (itemCodes[index] != -1) {
            index++;
        }
        return index - idleFlagB;
    }

    /**
     * itemCodes is one flat list of screens, each ending in a -1 marker. A marker never matches a
     * rule in isInRange, so this skip always stops at the next marker. It returns itemCodes.length
     * only when called on the last index.
     */
    private static int nextItem(int index) {
        if (index == itemCodes.length - 1) {
            return index + 1;
        }
        int next = index + 1;
        while (!isInRange(itemCodes[next])) {
            next++;
        }
        return next;
    }

    /**
     * Wraps to the screen's first item on reaching a marker or the end of the list. This loops
     * forever if the screen has no visible item.
     */
    private static int nextCyclicItem(int index) {
        if (idleFlagA == 6 || idleFlagA == 0) {
            return index == itemRows.length - 1 ? 0 : index + 1;
        }

        while (true) {
            if (++index == itemCodes.length || itemCodes[index] == -1) {
                index = idleFlagB;
            }

            if (isInRange(itemCodes[index])) {
                return index;
            }
        }
    }

    /**
     * Returns -1 from index 0 so callers can tell they have passed the start of the list.
     */
    private static int prevItem(int index) {
        if (index == 0) {
            return index - 1;
        }

        int prev = index - 1;
        while (prev >= 0 && !isInRange(itemCodes[prev])) {
            prev--;
        }
        return prev;
    }

    /**
     * history is sized to itemCodes.length. Clearing idleFlagA and idleFlagC makes the next goTo
     * start with an empty stack.
     */
    private static void initMenu() {
        history = new int[itemCodes.length];
        historyDepth = -1;
        idleFlagA = -1;
        idleFlagC = -1;
        if (!altToggle) {
            switchTrack(32768);
        }
    }

    /**
     * Counts markers in indices 0..limit inclusive. For an index inside a screen's list this is
     * that screen's number: with codes {5, -1, 7, 8, -1}, index 3 gives 1. On a marker itself it
     * gives one more.
     */
    private static int countMarkers(int limit) {
        int count = 0;
        for (int index = 0; index <= limit; index++) {
            if (itemCodes[index] == -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * If the target screen is already on the history stack, the stack is unwound to it and its
     * saved selection is restored instead of pushing a new entry. Otherwise the current selection
     * index is pushed.
     */
    private static void goTo(int screen) {
        if (screen == 2) {
            queueRequest(32768, 1);
        }

        if (historyDepth >= 0) {
            for (int index = 0; index <= historyDepth; index++) {
                if (countMarkers(history[index]) == screen) {
                    historyDepth = index;
                    goBack();
                    return;
                }
            }
        }

        // idleFlagC is -1 only right after initMenu, so the first screen after a reset leaves no
        // entry to return to.
        if (idleFlagC != -1) {
            int previous = idleFlagC;
            history[++historyDepth] = previous;
        }

        idleFlagA = 0;
        idleFlagC = 0;
        idleFlagB = 0;

        if (idleFlagA == screen) {
            while (itemCodes[idleFlagC] != -1 && !isInRange(itemCodes[idleFlagC])) {
                idleFlagC = nextItem(idleFlagC);
            }
        } else {
            // Walks the list from index 0, counting markers to find the screen. idleFlagB becomes
            // the first visible item after the marker and idleFlagC moves on with it.
            while (idleFlagA != screen) {
                if (itemCodes[idleFlagC] == -1) {
                    idleFlagA++;
                    idleFlagB = nextItem(idleFlagC);
                }
                idleFlagC = nextItem(idleFlagC);
            }
        }

        // These screens preselect the item matching the current sound setting (11 on, 12 off). If
        // that item is not visible on the screen, nextCyclicItem never finds it and this loop does
        // not end.
        if (screen == 1 || screen == 4 || screen == 13) {
            int wanted = soundFlag ? 11 : 12;
            while (itemCodes[idleFlagC] != wanted) {
                idleFlagC = nextCyclicItem(idleFlagC);
            }
        }

        enterScreen(screenKinds[screen]);
    }

    /**
     * Precondition: historyDepth >= 0. After the decrement, the popped entry sits at historyDepth
     * + 1.
     */
    private static void goBack() {
        historyDepth--;
        int previous;
        idleFlagA = countMarkers(previous = history[historyDepth + 1]);

        int index;
        idleFlagC = index = previous;
        // Walks back to the marker before the saved item, or to -1 at the start of screen 0, so
        // the screen's first visible item can be found.
        while (index >= 0 && itemCodes[index] != -1) {
            index = prevItem(index);
        }

        idleFlagB = index == 0 ? index : nextItem(index);

        // Screen 12 always reopens on its first item rather than the remembered one.
        if (idleFlagA == 12) {
            idleFlagC = idleFlagB;
        }

        enterScreen(screenKinds[idleFlagA]);
    }

    private static void loadImages() {
        if (idleFlagA == 2) {
            try {
                // Logos exist only for initialLevel 0 to 5. Other values, or a failed load, leave
                // logoImage null, and the load is tried again on the next call.
                if (logoImage == null) {
                    switch (initialLevel) {
                        case 0: logoImage = Image.createImage("/CB08_IMG_LOGO_UK.png"); break;
                        case 1: logoImage = Image.createImage("/CB08_IMG_LOGO_FR.png"); break;
                        case 2: logoImage = Image.createImage("/CB08_IMG_LOGO_IT.png"); break;
                        case 3: logoImage = Image.createImage("/CB08_IMG_LOGO_DE.png"); break;
                        case 4: logoImage = Image.createImage("/CB08_IMG_LOGO_ES.png"); break;
                        case 5: logoImage = Image.createImage("/CB08_IMG_LOGO_PT.png"); break;
                    }
                }
            } catch (Exception e) {
                // ignore
            }
        }

        // All seven icons load together, guarded by buttonIconA alone.
        if (buttonIconA == null) {
            int buttonIconAId = 30464;
            buttonIconA = loadImageWithFlags((short) 30464, (byte) -1, (byte) 0);
            int buttonIconCId = 30465;
            buttonIconC = loadImageWithFlags((short) 30465, (byte) -1, (byte) 0);
            int buttonIconEId = 30467;
            buttonIconE = loadImageWithFlags((short) 30467, (byte) -1, (byte) 0);
            int bottomImageId = 30468;
            bottomImage = loadImageWithFlags((short) 30468, (byte) -1, (byte) 0);
            int buttonIconBId = 30469;
            buttonIconB = loadImageWithFlags((short) 30469, (byte) -1, (byte) 0);
            int bottomAltImageId = 30470;
            bottomAltImage = loadImageWithFlags((short) 30470, (byte) -1, (byte) 0);
            int buttonIconDId = 30471;
            buttonIconD = loadImageWithFlags((short) 30471, (byte) -1, (byte) 0);
        }

        if (frameImage == null) {
            int frameImageId = 30466;
            frameImage = loadImageWithFlags((short) 30466, (byte) -1, (byte) 0);
            // Both images come from resource 30466 and differ only in the last argument.
            overlayImage = loadImageWithFlags((short) 30466, (byte) -1, (byte) 1);
        }

        marginX = 12;
        // 12 + 24 = 36, so cellWidth2 = 240 - 72 = 168.
        columnX = (short) (12 + 24);
        cellWidth2 = (short) (240 - 2 * columnX);
        cellHeight2 = (short) scale;
        // With cellHeight2 equal to scale, this is always 0.
        contentTop = (short) ((cellHeight2 - scale) / 2);

        createBuffer(240, 320);
        initialized = true;
    }

    private static boolean readYesFlag() {
        String text;
        // Only a first character of y or Y counts as yes. A null or empty entry gives false.
        if ((text = getEntryText(63)) != null && text.length() != 0) {
            if (text.charAt(0) != 'y' && text.charAt(0) != 'Y') {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Draws a 3-pixel border: an outer fill, lighter strips on the top and left edges, darker
     * strips on the bottom and right.
     */
    private static void drawShadowBox(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(629151);
        graphics.fillRect(x - 3, y - 3, w + 6, h + 6);
        graphics.setColor(974051);
        graphics.fillRect(x - 3, y - 3, w, 3);
        graphics.fillRect(x - 3, y - 3, 3, h);
        graphics.setColor(419436);
        graphics.fillRect(x, y + h, w, 3);
        graphics.fillRect(x + w, y, 3, h);
    }

    private static void drawBackdrop(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(2512550);
        fillRect(graphics, 0, 0, 240, 320);
    }

    private static void drawItemBox(Graphics graphics, int x, int y, int w, int h) {
        graphics.setClip(0, 0, 240, 320);
        // A -1 entry means the screen has no background.
        if (backgroundTable[idleFlagA] != -1) {
            drawLines(graphics, backgroundTable[idleFlagA], x, y, w, h, 0, 3);
        }
    }

    private static void drawSelection(Graphics graphics, int x, int y, int w, int h, int index, short s) {
        // Zero-height rows are skipped, selected or not.
        if (h == 0) {
            return;
        }

        graphics.setClip(0, 0, 240, 320);

        if (index == idleFlagC) {
            graphics.setColor(5446660);
            fillRect(graphics, x, y, w, h);
            graphics.setColor(12751620);
            graphics.drawLine(x, y + h, x + w, y + h);
            graphics.drawLine(x + w, y, x + w, y + h);
        }

        // Item 69 blinks: it is drawn only during the first 500 ms of each second.
        if (s != 69 || System.currentTimeMillis() % 1000 < 500) {
            drawLines(graphics, s, x, y, w, h, 0, 3);
        }
    }

    private static void drawOverlayImage(Graphics graphics, int x, int y) {
        graphics.setClip(0, 0, 240, 320);
        // Anchor 3 is HCENTER | VCENTER, so x and y give the image's centre.
        graphics.drawImage(overlayImage, x, y, 3);
    }
}
