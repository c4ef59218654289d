import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * All state is static and shared between the caller's thread and playerLoop. They coordinate by
 * polling flags (fired and pointerDown, dirty2, focusIndex) with short sleeps.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    private static boolean exitRequested;
    private static long startTime;
    private static long elapsedTime;
    private static boolean paused;
    private static boolean muted;
    private static int cameraY3;
    private static String statusText;
    private static byte[][] packBuffers;
    private static boolean[] flagArray;
    private static int frameCount2;
    private static byte[] charWidths;
    private static byte[] tileData3;
    private static int letterSpacing;
    private static Image[] images;
    private static char[] charTable;
    private static int currentScreen;
    private static int charCount;
    private static byte newlineWidth;
    private static int scale;
    private static byte[][] cachedLines;
    private static short[] cacheOrder;
    private static int cacheCursor;
    private static byte[][] optionRows;
    private static byte currentPack;
    /**
     * Entries 0 to 5 hold the pack loaded for each group (-1 for none), 6 to 11 hold its first
     * row, and 12 to 17 hold its row count.
     */
    private static short[] keyCodes2;
    private static short[][] layoutCache;
    private static byte cacheSlot;
    private static byte[][] itemRows;
    private static int[] intTable;
    private static boolean loaded;
    private static String altText;
    private static boolean flag;
    private static byte level;
    private static boolean allowStart;
    private static boolean allowStop;
    private static boolean busy2;
    private static boolean dirty2;
    private static boolean gameOver2;
    private static int currentTrack;
    private static Player mediaPlayer;
    private static InputStream dataStream;
    private static boolean keyHeld;
    private static int height;
    private static int lastKey;
    private static int pendingMapFlag;
    private static boolean pointerDown;
    private static boolean fired;
    private static boolean running;
    private static int focusIndex;
    private static int count;
    private static int currentCount;
    private static int frameCount;
    private static byte[] outBuffer;
    private static int byteCount;
    private static int outPos;
    private static int chunkStart;
    private static int drawColor;
    private static Graphics graphics;
    private static int scrollX;
    private static int pendingDy;
    private static int cursor;
    private static int cursorIndex;
    private static int stateFlags;
    public static boolean cheatsEnabled;
    private static boolean autoMode;
    private static long demoTimeLimit;
    private static int countLimit;
    private static String playerName;
    private static String countSuffix;
    private static boolean demoTimeSet;
    private static boolean countLimitActive;

    // Converts text to glyph indexes: a line break becomes -2, and 0xFFFF marks
    // a reference whose following char is stored as a raw byte.
    private static byte[] encodeText(String s)
    {
        char[] t2 = s.toCharArray();
        int k = t2.length;
        byte[] buf2 = new byte[k];

        for (int i = 0; i < k; i++)
        {
            char c;
            if ((c = t2[i]) == '\n')
            {
                buf2[i] = -2;
            }
            else if (c == 65535)
            {
                // Once masked, -1 and -2 read as 255 and 254, the markers the other methods test
                // for. The raw byte keeps only the low 8 bits of the char.
                buf2[i] = -1;
                buf2[++i] = (byte) t2[i];
            }
            else
            {
                int j;
                for (j = 0; j < charCount; j++)
                {
                    if (c == charTable[j])
                    {
                        buf2[i] = (byte) j;
                        break;
                    }
                }

                if (j == charCount)
                {
                    // Any char missing from charTable makes the whole result null.
                    return null;
                }
            }
        }

        return buf2;
    }

    private static byte[] expandEntry(int index2)
    {
        byte[] src = optionRows[index2];
        if (hasNestedRefs(index2))
        {
            int slot = findLayoutSlot(index2);

            int dstLen = src.length;
            for (int i = 0; i < src.length; i++)
            {
                if ((src[i] & 255) == 255)
                {
                    // Each 255 marker and its argument byte are two source bytes replaced by a
                    // label. The size comes from getLabel's length while the bytes come from
                    // getGlyphData, so both must give the same count.
                    dstLen -= 2;
                    i++;
                    dstLen += getLabel(src[i]).length();
                }
            }

            int wPos = 0;
            byte[] result = new byte[dstLen];

            for (int i = 0; i < src.length; i++)
            {
                if ((src[i] & 255) == 255)
                {
                    byte[] src2 = getGlyphData(src[++i]);
                    for (int j = 0; j < src2.length; j++)
                    {
                        result[wPos] = src2[j];
                        wPos++;
                    }
                }
                else
                {
                    result[wPos] = src[i];
                    wPos++;
                }
            }

            // An unchanged expansion keeps its cached layout. A slot that holds text but no layout
            // also returns without storing anything.
            if (cachedLines[slot] != null)
            {
                if (layoutCache[slot] == null)
                {
                    return result;
                }

                byte[] cached = cachedLines[slot];
                boolean same = false;
                if (cached.length == result.length)
                {
                    same = true;
                    for (int i = result.length - 1; i >= 0; i--)
                    {
                        if (result[i] != cached[i])
                        {
                            same = false;
                            break;
                        }
                    }
                }

                if (same)
                {
                    return result;
                }
            }

            // The expanded text changed, so its cached layout is invalidated
            cachedLines[slot] = result;
            layoutCache[slot] = new short[2];
            layoutCache[slot][0] = (short) index2;
            layoutCache[slot][1] = -1;

            return result;
        }
        else
        {
            return src;
        }
    }

    private static boolean hasNestedRefs(int index)
    {
        for (int j = 0; j < cacheOrder.length; j++)
        {
            // The low 15 bits hold the row index and the top bit records whether the row has 255
            // markers. The -1 fill masks to 32767, which matches no row.
            if ((cacheOrder[j] & 32767) == index)
            {
                return (cacheOrder[j] & 32768) == 32768;
            }
        }

        boolean contains255 = false;
        byte[] glyphBytes = optionRows[index];
        for (int i = 0; i < glyphBytes.length; i++)
        {
            if ((glyphBytes[i] & 255) == 255)
            {
                contains255 = true;
                break;
            }
        }

        cacheOrder[cacheCursor] = (short) index;
        if (contains255)
        {
            cacheOrder[cacheCursor] = (short) (cacheOrder[cacheCursor] | 32768);
        }

        // Remembers the last five rows checked, overwriting them in turn.
        cacheCursor = ++cacheCursor % 5;
        return contains255;
    }

    private static String readString(DataInputStream dis)
    {
        String s = null;

        try
        {
            s = dis.readUTF();
        }
        catch (Exception e)
        {
        }

        return s;
    }

    // Layout: index, max width, screen and spacing, followed by pairs of
    // (line end position, line width).
    private static short[] getLayout(int index, int maxWidth)
    {
        int slot = findLayoutSlot(index);
        // A two-element placeholder holds -1 in slot 1, which never equals a real width, so the
        // check stops before reading slot 2 of that short array.
        if (layoutCache[slot] == null || layoutCache[slot][1] != maxWidth
                || layoutCache[slot][2] != currentScreen
                || layoutCache[slot][3] != letterSpacing
                || hasNestedRefs(index))
        {
            byte spaceGlyph = encodeText(" ")[0];
            // The placeholder {index, -1} is stored before expandEntry runs so that expandEntry's
            // own findLayoutSlot call finds this slot instead of evicting another one.
            layoutCache[slot] = new short[2];
            layoutCache[slot][0] = (short) index;
            layoutCache[slot][1] = -1;
            byte[] glyphBytes = expandEntry(index);
            int[] t2 = new int[(glyphBytes.length << 1) + 4];
            t2[0] = index;
            t2[1] = maxWidth;
            t2[2] = currentScreen;
            t2[3] = letterSpacing;
            int rowOffset = 4;
            int i = 0;
            int d = 0;
            int bl = 0;
            int c = 0;

            for (short pos = 0; pos < glyphBytes.length; pos++)
            {
                if ((glyphBytes[pos] & 255) == 254)
                {
                    t2[rowOffset] = pos;
                    rowOffset++;
                    t2[rowOffset] = d;
                    rowOffset++;
                    i = pos + 1;
                    d = 0;
                    bl = pos;
                    c = 0;
                    continue;
                }

                if (glyphBytes[pos] == spaceGlyph)
                {
                    bl = pos;
                    // c holds the width before this space is added, so a line broken here does not
                    // count the space.
                    c = d;
                }

                d += (glyphBytes[pos] & 255) == 254 ? newlineWidth
                        : (charWidths[glyphBytes[pos] & 255] + letterSpacing);
                // Each glyph adds its trailing spacing, so the limit allows one extra spacing.
                // With maxWidth 100, spacing 1 and glyphs of width 9, ten glyphs sum to 100 and
                // fit, and the eleventh reaches 110 and wraps.
                if (d > maxWidth + letterSpacing)
                {
                    // No usable space on this line: break right before the current glyph
                    if (bl == 0 || rowOffset > 4 && bl == t2[rowOffset - 2])
                    {
                        bl = pos - 1;
                        c = measureTextRange(glyphBytes, i, pos - 1);
                    }

                    t2[rowOffset] = bl;
                    rowOffset++;
                    t2[rowOffset] = c;
                    rowOffset++;
                    i = bl + 1;
                    // The new line's running width restarts with the glyphs carried over to it, up
                    // to the current one.
                    d = measureTextRange(glyphBytes, i, pos);
                }
            }

            // Text ending in a line break has already recorded its last line, so no empty trailing
            // line is added.
            if (glyphBytes.length > 0 && i != glyphBytes.length)
            {
                t2[rowOffset] = glyphBytes.length - 1;
                rowOffset++;
                t2[rowOffset] = d;
                rowOffset++;
            }

            // Positions and widths are narrowed to short, so they must stay below 32768.
            layoutCache[slot] = new short[rowOffset];

            for (int k = 0; k < rowOffset; k++)
            {
                layoutCache[slot][k] = (short) t2[k];
            }
        }

        return layoutCache[slot];
    }

    private static final int findLayoutSlot(int index)
    {
        for (int i = 0; i < 5; i++)
        {
            if (layoutCache[i] != null && layoutCache[i][0] == index)
            {
                return i;
            }
        }

        // On a miss, the next slot in turn is cleared and handed out, so callers see null and
        // rebuild it.
        layoutCache[cacheSlot] = null;
        byte slot = cacheSlot;
        cacheSlot = (byte) (++cacheSlot % 5);
        return slot;
    }

    private static void resetCaches()
    {
        optionRows = new byte[151][];

        for (int i = 0; i < 6; i++)
        {
            keyCodes2[i] = -1;
        }

        cachedLines = new byte[5][];
        cacheOrder = new short[5];

        for (int i = 0; i < 5; i++)
        {
            cacheOrder[i] = -1;
        }
    }

    private static void loadTextIndex()
    {
        try
        {
            DataInputStream dis;
            int k = (dis = openResource("Txts_Packs_Indexes.txt")).readByte();
            itemRows = new byte[k][];
            intTable = new int[k];

            for (int j = 0; j < k; j++)
            {
                // A string that fails to encode leaves a null row. A read failure stops loading
                // and leaves later entries unset.
                itemRows[j] = encodeText(readString(dis));
                intTable[j] = dis.readByte();
            }

            dis.close();
        }
        catch (Exception e)
        {
        }
    }

    private static void loadPack(int index)
    {
        // A group that already holds the current pack is not read again, and loaded keeps its
        // value.
        if (keyCodes2[index] == currentPack)
        {
            return;
        }

        loaded = false;

        try
        {
            DataInputStream dis = openResource("Txts_Pack_nb_" + currentPack);
            // Skips to this group's entry in a table of 2-byte offsets. The offset is counted from
            // the byte after that entry.
            dis.skip(index * 2);
            dis.skip(dis.readUnsignedShort());
            short i = 0;
            short j = 0;

            try
            {
                // If the header can't be read, both values stay 0, so no rows load but the group
                // is still marked loaded.
                i = dis.readShort();
                j = dis.readShort();
            }
            catch (Exception e)
            {
            }

            keyCodes2[index + 6] = i;
            keyCodes2[index + 12] = j;

            for (int k = 0; k < j; k++)
            {
                String s = readString(dis);
                optionRows[i] = encodeText(s);
                // An empty string keeps the earlier value of these captured texts.
                if (i == 64 && !"".equals(s))
                {
                    playerName = s;
                }
                else if (i == 65 && !"".equals(s))
                {
                    countSuffix = s;
                }

                if (i == 72 && !"".equals(s))
                {
                    altText = s;
                }

                i = (short) (i + 1);
            }

            if (autoMode)
            {
                optionRows[24] = optionRows[71];
                String msg = "";
                if (demoTimeSet)
                {
                    // Integer division keeps whole seconds, so a limit of 90500 ms shows "90"
                    // followed by the text of row 64.
                    msg = msg + demoTimeLimit / 1000L + playerName + "\n";
                }

                if (countLimitActive)
                {
                    msg = msg + countLimit + countSuffix;
                }

                // With neither limit set, a count limit of 1 is turned on so the message is not
                // left empty.
                if (!demoTimeSet && !countLimitActive)
                {
                    countLimit = 1;
                    countLimitActive = true;
                    msg = "" + countLimit + countSuffix;
                }

                if (cheatsEnabled)
                {
                    msg = altText;
                }

                optionRows[32] = encodeText(msg);
            }

            dis.close();
            System.gc();
            // The group is marked loaded only at the end, so a failed read leaves it to be retried
            // on the next call.
            keyCodes2[index] = (short) currentPack;
            loaded = true;
        }
        catch (Exception e)
        {
        }
    }

    private static void selectPack(int index)
    {
        currentPack = (byte) index;
        cameraY3 = intTable[currentPack];

        // keyCodes2 no longer matches the new pack, so every group loaded before is reread. Then
        // all layout and expansion caches are dropped because the text changed.
        for (int i = 0; i < 6; i++)
        {
            if (keyCodes2[i] != -1)
            {
                loadPack(i);
            }
        }

        for (int i = 0; i < 5; i++)
        {
            layoutCache[i] = null;
        }

        cachedLines = new byte[5][];
        cacheOrder = new short[5];

        for (int i = 0; i < 5; i++)
        {
            cacheOrder[i] = -1;
        }
    }

    private static void drawText(Graphics g, int textRow, int x, int y, int alignFlags)
    {
        // k is the last index, so an empty row gives -1.
        int k = optionRows[textRow].length - 1;
        byte[] glyphBytes = optionRows[textRow];

        int j = x;
        if ((alignFlags & 1) != 0)
        {
            j -= measureTextRange(glyphBytes, 0, k) >> 1;
            // Alignment bits 1 (centre) and 8 (right) are cleared once applied, and 16 is added
            // before the call.
            alignFlags &= -2;
        }
        else if ((alignFlags & 8) != 0)
        {
            j -= measureTextRange(glyphBytes, 0, k);
            alignFlags &= -9;
        }

        drawAlignedText(g, glyphBytes, j, y, 0, k, alignFlags | 16);
    }

    // Returns false when the text did not fit into the given height
    private static boolean drawLines(Graphics g, int textRow, int x, int y, int maxWidth, int animBlock, int lineOffset, int alignFlags)
    {
        byte[] glyphBytes = expandEntry(textRow);
        short[] layout;
        int numLines = (layout = getLayout(textRow, maxWidth)).length - 4 >> 1;
        if (lineOffset >= numLines)
        {
            return true;
        }
        else
        {
            int bx = x;

            int yOffset = scale;
            int prevBreak = 0;
            // The last line allowed starts at y + animBlock - scale. Each line is scale pixels
            // high.
            int lastTextY = animBlock + (y - yOffset);
            int i = 0;
            int jx = 0;
            if ((alignFlags & 1) != 0)
            {
                bx += maxWidth >> 1;
                i = 1;
            }
            else if ((alignFlags & 8) != 0)
            {
                bx += maxWidth;
                jx = 1;
            }

            if (lineOffset != 0)
            {
                // Starts just after the break that ended the line before lineOffset.
                prevBreak = layout[(lineOffset - 1 << 1) + 4] + 1;
            }

            for (int k = lineOffset; k < numLines; k++)
            {
                int wOffset = 0;
                int lineRef = k * 2 + 4;
                if (i != 0)
                {
                    // Centred lines are shifted left by half their width from the midpoint. With
                    // maxWidth 120 and a line width of 50, the line starts at x + 60 - 25 = x +
                    // 35.
                    wOffset = layout[lineRef + 1] / 2;
                }

                if (jx != 0)
                {
                    wOffset = layout[lineRef + 1];
                }

                drawGlyphRange(g, glyphBytes, bx - wOffset, y, prevBreak, layout[lineRef]);
                // Running out of room after the final line still counts as fitting.
                if ((y += yOffset) > lastTextY && (k < numLines - 1))
                {
                    return false;
                }

                prevBreak = layout[k * 2 + 4] + 1;
            }

            return true;
        }
    }

    private static int countLines(int textRow, int maxWidth)
    {
        return getLayout(textRow, maxWidth).length - 4 >> 1;
    }

    private static String getEntryText(int index)
    {
        byte[] t = optionRows[index];
        StringBuffer sb = new StringBuffer();
        if (t == null)
        {
            return "";
        }
        else
        {
            int j = t.length;

            for (int i = 0; i < j; i++)
            {
                if ((t[i] & 255) == 254)
                {
                    sb.append('\n');
                }
                else if ((t[i] & 255) == 255)
                {
                    // Skips the argument byte of a 255 marker, so referenced text is left out of
                    // the result.
                    i++;
                }
                else
                {
                    sb.append(charTable[t[i] & 255]);
                }
            }

            return sb.toString();
        }
    }

    private static RecordStore openStore(String s)
    {
        RecordStore store = null;
        String[] files = null;

        try
        {
            // Listing first lets an existing store open without create, and any failure falls back
            // to opening with create. If every attempt fails, store stays null, the call below
            // throws into the catch, and null is returned.
            files = RecordStore.listRecordStores();
        }
        catch (Exception e)
        {
        }

        if (files != null)
        {
            try
            {
                int i;
                for (i = 0; i < files.length; i++)
                {
                    if (files[i].compareTo(s) == 0)
                    {
                        store = RecordStore.openRecordStore(s, false);
                        break;
                    }
                }

                if (i == files.length)
                {
                    store = RecordStore.openRecordStore(s, true);
                }
            }
            catch (Exception e)
            {
            }
        }

        if (store == null)
        {
            try
            {
                store = RecordStore.openRecordStore(s, true);
            }
            catch (Exception e)
            {
            }
        }

        try
        {
            // A fresh store gets an empty first record so that record 1 can be set later
            if (store.getNextRecordID() == 1)
            {
                try
                {
                    for (int i = 0; i < 1; i++)
                    {
                        store.addRecord(new byte[0], 0, 0);
                    }
                }
                catch (Exception e)
                {
                }
            }
        }
        catch (Exception e)
        {
        }

        return store;
    }

    private static ByteArrayInputStream readSaveData(int index)
    {
        ByteArrayInputStream bais = null;
        // flag is set after any failed write and then blocks every further read and write.
        if (flag)
        {
            return null;
        }
        else
        {
            RecordStore store = openStore("Crash08RMS");

            try
            {
                byte[] record;
                // An empty record 1 means nothing has been saved yet, and null is returned.
                if ((record = store.getRecord(1)) != null && record.length != 0)
                {
                    bais = new ByteArrayInputStream(record);
                }

                store.closeRecordStore();
            }
            catch (Exception e)
            {
            }

            return bais;
        }
    }

    private static boolean writeSaveData(int index, ByteArrayOutputStream baos)
    {
        if (flag)
        {
            return false;
        }
        else
        {
            boolean b = false;
            RecordStore store = null;

            try
            {
                byte[] data = baos.toByteArray();
                (store = openStore("Crash08RMS")).setRecord(1, data, 0, data.length);
                store.closeRecordStore();
                b = true;
            }
            catch (Exception e)
            {
            }

            // A failure sets flag for good and level to 1. A success sets level to 0.
            flag |= !b;
            level = (byte) (b ? 0 : 1);
            return b;
        }
    }

    private static void resetState()
    {
        currentTrack = -1;
        height = 0;
        closePlayer();
        keyHeld = false;
    }

    private static void closePlayer()
    {
        try
        {
            if (mediaPlayer != null)
            {
                mediaPlayer.close();
                mediaPlayer = null;
            }
        }
        catch (Throwable e)
        {
        }
    }

    private static void startPlayer()
    {
        try
        {
            mediaPlayer.start();
        }
        catch (Throwable e)
        {
        }
    }

    private static void openTrack()
    {
        try
        {
            // Only the low 9 bits pick the resource, so the 0x8000 bit and bits 13 to 14 don't
            // change which file plays.
            dataStream = openResource("a" + (currentTrack & 511));
            mediaPlayer = Manager.createPlayer(dataStream, "audio/midi");
            // Prefetching means a later start doesn't wait for loading.
            mediaPlayer.prefetch();
        }
        catch (Throwable e)
        {
        }
    }

    private static void stopPlayer()
    {
        try
        {
            mediaPlayer.stop();
        }
        catch (Throwable e)
        {
        }

        height = 0;
        lastKey = -1;
    }

    // Asks the player loop to pause and waits until it does
    private static void pauseWorker()
    {
        // pointerDown is set true only by playerLoop while it sleeps, and that loop keeps sleeping
        // while fired is set. On return the caller alone touches the player until it clears fired.
        // This never returns unless playerLoop is running.
        for (fired = true; !pointerDown; )
        {
            try
            {
                Thread.sleep(1L);
            }
            catch (Exception e)
            {
            }
        }
    }

    private static int switchTrack(int trackId)
    {
        // gameOver2 stays raised during the switch and is lowered on every return. The result is
        // -1 only when busy2 is set.
        gameOver2 = true;
        waitWhileLocked();
        if (busy2)
        {
            gameOver2 = false;
            return -1;
        }
        else if (currentTrack == trackId)
        {
            gameOver2 = false;
            return 0;
        }
        else
        {
            if (currentTrack > 0)
            {
                resetState();
            }

            currentTrack = trackId;
            openTrack();
            gameOver2 = false;
            return 0;
        }
    }

    private static void queueRequest(int requestId, int arg)
    {
        // Only one request can wait. While busy2 is set, only requests with the 0x8000 bit are
        // remembered and the rest are dropped. Otherwise this waits until playerLoop has taken the
        // previous request.
        waitWhileLocked();
        if (busy2)
        {
            if ((requestId & 0x8000) != 0)
            {
                lastKey = requestId;
                pendingMapFlag = arg;
            }

        }
        else
        {
            while (focusIndex >= 0)
            {
                try
                {
                    Thread.sleep(1L);
                }
                catch (Exception e)
                {
                }
            }

            focusIndex = requestId;
            count = arg;
        }
    }

    private static void waitWhileLocked()
    {
        while (dirty2)
        {
            try
            {
                Thread.sleep(1L);
            }
            catch (Exception e)
            {
            }
        }

    }

    private static void stopAudio(boolean immediate)
    {
        lastKey = -1;
        waitWhileLocked();
        if (busy2)
        {
            return;
        } else {
            pauseWorker();
            if (mediaPlayer != null)
            {
                resetState();
            }

            keyHeld = false;
            fired = false;
            System.gc();
        }
    }

    public static void updatePlayer()
    {
        if (!busy2)
        {
            pauseWorker();
            if (currentTrack >= 0)
            {
                if (mediaPlayer != null && mediaPlayer.getState() == 400)
                {
                    stopPlayer();
                }
                else
                {
                    height = 0;
                }
            }

            fired = false;
        }
    }

    /**
     * A non-negative id must equal currentTrack, -3 matches only a track with the 0x8000 bit, and
     * any other negative id matches any started track. 400 is Player.STARTED.
     */
    private static boolean isTrackPlaying(int trackId)
    {
        if (mediaPlayer != null && mediaPlayer.getState() == 400)
        {
            if (trackId >= 0)
            {
                if (trackId == currentTrack)
                {
                    return true;
                }
            }
            else if (trackId == -1)
            {
                return true;
            }
            else if (trackId == -3)
            {
                if ((currentTrack & 0x8000) != 0)
                {
                    return true;
                }
            }
            else
            {
                return true;
            }
        }

        return false;
    }

    public static void playerLoop()
    {
        running = true;

        while (true)
        {
            int trackId;
            // currentCount carries a stop request. The named track is stopped if started,
            // otherwise its pending repeats are cleared, and a queued request for the same track
            // is cancelled.
            if (currentCount >= 0)
            {
                trackId = currentCount;
                if (currentTrack == trackId)
                {
                    if (mediaPlayer != null && mediaPlayer.getState() == 400)
                    {
                        stopPlayer();
                    }
                    else
                    {
                        height = 0;
                    }
                }

                if (currentCount == focusIndex)
                {
                    focusIndex = -1;
                }

                currentCount = -1;
            }

            if (frameCount >= 0)
            {
                trackId = frameCount;
                if (currentTrack == trackId)
                {
                    // Leaves at most one pending repeat for a started track and none otherwise.
                    height = mediaPlayer != null && mediaPlayer.getState() == 400 ? 1 : 0;
                }

                if (frameCount == focusIndex)
                {
                    focusIndex = -1;
                }

                frameCount = -1;
            }

            request:
            if (focusIndex >= 0)
            {
                int requestedTrack = focusIndex;
                focusIndex = -1;
                int loops = count;
                if (busy2)
                {
                    if ((requestedTrack & 0x8000) != 0)
                    {
                        lastKey = requestedTrack;
                        pendingMapFlag = loops;
                    }
                }
                else if (((requestedTrack >> 13) & 3) < 1)
                {
                    if (mediaPlayer != null)
                    {
                        mediaPlayer.getState();
                    }

                    // Requests with bits 13 to 14 set are ignored. A request with 0x8000 needs
                    // allowStart and interrupts the current track. Others need allowStop and are
                    // dropped while a track is already started.
                    boolean conditionMet = (requestedTrack & 0x8000) != 0;
                    if ((!conditionMet || allowStart) && (conditionMet || allowStop))
                    {
                        if (mediaPlayer != null)
                        {
                            if (conditionMet)
                            {
                                resetState();
                            }
                            else if (mediaPlayer.getState() == 400)
                            {
                                break request;
                            }
                        }

                        keyHeld = conditionMet;
                        if (currentTrack != requestedTrack)
                        {
                            switchTrack(requestedTrack);
                        }

                        height = loops;
                        startPlayer();
                    }
                }
            }

            if (mediaPlayer != null)
            {
                // Restart the track while loops remain
                if (height != 0 && mediaPlayer.getState() != 400 && --height != 0)
                {
                    // With loops 3 the track plays three times: the counter goes from 3 to 2 and
                    // from 2 to 1 with a restart each time, and from 1 to 0 it stops. A count of 0
                    // plays once.
                    startPlayer();
                }

                if (keyHeld)
                {
                    mediaPlayer.getState();
                }
            }

            // pointerDown tells pauseWorker the loop is idle. The loop stays in this sleep while
            // fired is set, polling every 20 ms.
            pointerDown = true;
            do
            {
                try
                {
                    Thread.sleep(20L);
                }
                catch (Exception e)
                {
                }
            }
            while (fired);

            pointerDown = false;
            // Clearing running ends the loop after the current sleep.
            if (!running)
            {
                return;
            }
        }
    }

    private static void writeChunkTag(long value)
    {
        // Writes the low 32 bits of value big-endian and advances outPos by 4, so outBuffer needs
        // 4 free bytes.
        outBuffer[outPos++] = (byte) ((int) (value >>> 24));
        outBuffer[outPos++] = (byte) ((int) (value >>> 16));
        outBuffer[outPos++] = (byte) ((int) (value >>> 8));
        outBuffer[outPos++] = (byte) ((int) value);
    }
}
