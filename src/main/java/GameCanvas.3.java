import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    private static final int CONTENT_W = 240;
    private static final int CONTENT_H = 320;

    private static boolean inMenu2;
    private static boolean busy;
    private static boolean finished2;

    private static byte[] data;
    private static int cameraX3;
    private static int screenWidthScaled;
    private static byte currentState2;
    private static byte prevState;
    private static long startTime;
    private static long elapsedTime;
    private static int counter;
    private static int backgroundColor2;

    private static boolean ready2;

    private static boolean advancePending;
    private static Crashmi midlet;
    private static boolean paused;
    private static boolean muted;

    private static int lives3;
    private static int currentCount;
    private static byte currentItem;
    private static Image boardImage;
    private static String statusText;
    private static int boardHeight;
    private static int focusIndex;
    private static boolean barVisible;
    private static long frameTime;
    private static Graphics graphics;
    private static int barHeight;
    private static int currentScreen;
    private static String demoUrl;
    private static int stateFlags;
    private static int auxValue;
    private static char[] charTable;
    private static int charCount;
    private static byte[] charWidths;
    private static byte[] glyphTop;
    private static byte[] glyphAdvanceY;
    private static byte[] glyphOffsetX;
    private static byte[] glyphOffsetY;
    private static short[] glyphIndexMap;
    private static int glyphCount;
    private static boolean hasPairs;
    private static byte[] pairChars;
    private static byte[] tileData3;
    private static byte[] mapData;
    private static int pairCount;
    private static int loadedFontOffset;
    private static Image[] images;
    private static Image backBuffer;
    private static byte newlineWidth;
    private static int scale;
    private static int lineHeight;
    private static int letterSpacing;
    private static String[] glyphKeys;
    private static int[] glyphWidths;
    private static byte[][] tileRows;
    private static String footerText;
    private static String[] messages;
    private static String[] fileNames;
    private static boolean[] optionFlags;
    private static boolean altLayout;
    private static int panelHeight;
    private static boolean exitRequested;

    // Returns the first colour of a PNG resource's palette ('PLTE' chunk).
    private static int readResourceValue(String name) {
        int color = 0;

        try {
            int skipLength = 0;
            DataInputStream stream = openResource(name);
            stream.skip(8L);

            // Each pass skips the previous chunk's data plus its 4-byte CRC, then reads the next
            // length and type. The first pass skips nothing because the 8-byte signature is
            // already consumed. The loop ends with the stream at the first palette entry.
            for (int chunkType = 0; chunkType != 1347179589; chunkType = stream.readInt()) {
                stream.skip(skipLength);
                skipLength = stream.readInt() + 4;
            }

            for (int i = 0; i < 3; ++i) {
                // Packs the three bytes as 0xRRGGBB, e.g. 0x12, 0x34, 0x56 gives 0x123456. On any
                // read failure the value built so far is returned, which is 0 if the palette was
                // never reached.
                color = (color << 8) + stream.readUnsignedByte();
            }

            stream.close();
        } catch (Exception e) {
        }

        return color;
    }

    private static void drawSplash(Graphics g, byte mode, byte hasNext) {
        int y;
        if (boardImage != null) {
            g.setClip(0, 0, CONTENT_W, CONTENT_H);
            g.setColor(backgroundColor2);
            g.fillRect(0, 0, CONTENT_W, CONTENT_H);
            if (mode >= 0) {
                y = hasNext != 0 ? (CONTENT_H - barHeight) / 2 : CONTENT_H / 2;
            } else if (hasNext == 0 && ((String) null).compareTo("") == 0) {
                y = (CONTENT_H - panelHeight) / 2;
            } else {
                y = (CONTENT_H - (barHeight + panelHeight)) / 2;
            }

            // Anchor 3 centres the image on both axes. The centre y is raised so the image clears
            // the bar and panel that are shown.
            g.drawImage(boardImage, CONTENT_W / 2, y, 3);
        }
    }

    private static void loadSplash(byte mode) {
        try {
            if (boardImage != null) {
                boardImage = null;
                System.gc();
            }

            boardImage = Image.createImage("/" + (String) null);
            backgroundColor2 = readResourceValue((String) null);

            if (mode < 0) {
                cameraX3 = measureText((byte[]) null);
            }

        } catch (Exception ex) {
        }

    }

    private static void updateState() {
        if (advancePending) {
            prevState = currentState2;
            currentState2 = 0;

            if (screenWidthScaled + ((byte[]) null)[screenWidthScaled] >= 0) {
                finished2 = true;
            } else {
                screenWidthScaled += ((byte[]) null)[screenWidthScaled];
                resetTimers();
            }

            // The pending advance is consumed once per frame, whether or not the sequence ended.
            advancePending = false;
        }

    }

    private static void advanceTimers(byte mode, boolean autoAdvance, long delta) {
        // State 4 is skipped entirely, so the link confirmation screen never times out. It only
        // leaves on a key press.
        if (currentState2 != 4) {
            if (paused) {
                loadSplash(mode);
                // A scrolling screen starts with a 1500 ms gap between elapsedTime and startTime,
                // so its text holds still for about 1.5 s before the first step. Non-scrolling
                // screens simply stay up for 2000 ms.
                if (mode < 0) {
                    startTime = 3000L;
                    elapsedTime = 1500L;
                } else {
                    startTime = 2000L;
                }
                paused = false;
                currentState2 = prevState;
                muted = false;
            }

            startTime -= delta;
            if (mode < 0 && cameraX3 >= CONTENT_W) {
                // Text wider than the screen scrolls one pixel every 30 ms
                int steps = (int) (elapsedTime - startTime) / 30;
                long remainder = (elapsedTime - startTime) % 30L;
                if (steps >= 1) {
                    lives3 -= steps;
                    if (cameraX3 + lives3 >= 0) {
                        elapsedTime = startTime + remainder;
                    } else {
                        // Once the text has scrolled fully off the left edge, it restarts at
                        // offset 2. With elapsedTime 1500 ms below startTime, no further step is
                        // taken until about 1530 ms more have passed.
                        lives3 = 2;
                        startTime = 0L;
                        elapsedTime = -1500L;
                        ready2 = true;
                    }
                }
            } else {
                ready2 = true;
            }

            if (autoAdvance && ready2 && startTime <= 0L) {
                prevState = currentState2;
                currentState2 = 0;
                ++screenWidthScaled;
                switch (prevState) {
                    case 1:
                        // The index climbs toward zero; reaching 0 after a screen of state 1 or 3
                        // ends the sequence.
                        if (screenWidthScaled >= 0) {
                            currentState2 = 0;
                            finished2 = true;
                        }
                        break;
                    case 3:
                        if (screenWidthScaled >= 0) {
                            currentState2 = 0;
                            finished2 = true;
                        }
                        break;
                    default:
                        break;
                }

                resetTimers();
            }
        }

    }

    private static void resetTimers() {
        paused = true;
        ready2 = false;
        lives3 = 2;
    }

    private static void drawInfoBar(Graphics g, byte mode) {
        if (mode < 0) {
            int bottom;
            int height;
            // While the bottom bar is shown, the panel is lifted above it. drawScreen draws the
            // bar first so barVisible is current here.
            if (barVisible) {
                bottom = CONTENT_H;
                height = panelHeight + Math.min(2 * scale, 24);
            } else {
                bottom = CONTENT_H;
                height = panelHeight;
            }
            int top = bottom - height;

            g.setClip(0, top, CONTENT_W, panelHeight);
            g.setColor(8231114);
            g.fillRect(0, top, CONTENT_W, panelHeight);
            g.setColor(856089);
            g.drawLine(0, top, CONTENT_W, top);
            g.drawLine(0, top + panelHeight - 1, CONTENT_W, top + panelHeight - 1);
            // Text narrower than the screen is centred (anchor 17, HCENTER|TOP); wider text is
            // drawn at the scroll offset lives3.
            if (cameraX3 < CONTENT_W) {
                drawTextRange(g, (byte[]) null, CONTENT_W / 2, top + Math.min(3 * scale, 36) / 3 - 2, 17);
                return;
            }
            drawTextAt(g, (byte[]) null, lives3, top + Math.min(3 * scale, 36) / 3 - 2);
        }

    }

    private static void drawBottomBar(Graphics g, byte mode, byte hasNext) {
        boolean hasLink = mode < 0 && ((String) null).compareTo("") != 0;

        if (hasNext == 0 && !hasLink) {
            barVisible = false;
        } else {
            barVisible = true;
            g.setClip(0, focusIndex, CONTENT_W, barHeight);
            g.setColor(7804174);
            g.fillRect(0, focusIndex, CONTENT_W, barHeight);
            if (hasNext != 0) {
                // Right-aligned text keeps a margin of one space width.
                int x = CONTENT_W - newlineWidth;
                // Centres the font height in the bar. Example: a 24 px bar with height 12 gives
                // focusIndex + 6.
                int y = focusIndex + (barHeight - scale) / 2;
                drawTextRange(g, encodeText(">>"), x, y, 24);
            }

            if (hasLink) {
                drawSmallLabel(g, newlineWidth, focusIndex + (barHeight - scale) / 2, 20);
            }

        }
    }

    private static void setUrlState(String url) {
        // The previous state is saved so key 8192 can return to it from state 4.
        prevState = currentState2;
        currentState2 = 4;
        statusText = url;
    }

    private static void initMenuLinks() {
        fileNames = new String[3];
        fileNames[0] = "http://www.publisher.example";
        fileNames[1] = demoUrl;
        fileNames[2] = footerText;
        // Heights scale with the font height but are capped. Example: height 12 gives a 24 px bar
        // and a 36 px panel.
        barHeight = Math.min(2 * scale, 32);
        panelHeight = Math.min(3 * scale, 48);
        // focusIndex is the top y of the bottom bar.
        focusIndex = boardHeight - barHeight;
    }

    private static boolean advanceFrame(long delta) {
        inMenu2 = true;

        // Frame updates and key handling exclude each other through inMenu2 and busy. Each side
        // raises its own flag first, then sleeps in 1 ms steps while the other's flag is up.
        while (busy) {
            try {
                Thread.sleep(1L);
            } catch (Throwable e) {
            }
        }

        updateState();
        if (!finished2) {
            advanceTimers(((byte[]) null)[screenWidthScaled], ((byte[]) null)[screenWidthScaled] != 0, delta);
        }

        inMenu2 = false;
        return finished2;
    }

    private static boolean advanceFrameCopy(long delta) {
        inMenu2 = true;

        while (busy) {
            try {
                Thread.sleep(1L);
            } catch (Throwable e) {
            }
        }

        updateState();
        if (!finished2) {
            advanceTimers(((byte[]) null)[screenWidthScaled], ((byte[]) null)[screenWidthScaled] != 0, delta);
        }

        inMenu2 = false;
        return finished2;
    }

    private static void drawScreen(Graphics g) {
        switch (currentState2) {
            case 1:
                drawSplash(g, ((byte[]) null)[screenWidthScaled], ((byte[]) null)[screenWidthScaled]);
                drawBottomBar(g, ((byte[]) null)[screenWidthScaled], ((byte[]) null)[screenWidthScaled]);
                drawInfoBar(g, ((byte[]) null)[screenWidthScaled]);
                muted = true;
                return;
            case 2:
                drawSplash(g, currentItem, (byte) 1);
                drawInfoBar(g, currentItem);
                barVisible = true;
                g.setClip(0, focusIndex, CONTENT_W, barHeight);
                g.setColor(7804174);
                g.fillRect(0, focusIndex, CONTENT_W, barHeight);
                // altLayout swaps the label to the left edge.
                if (altLayout) {
                    drawLabel(g, 0, focusIndex + (barHeight - scale) / 2, 20);
                } else {
                    drawLabel(g, CONTENT_W - newlineWidth, focusIndex + (barHeight - scale) / 2, 24);
                }
                return;
            case 3:
                drawSplash(g, ((byte[]) null)[screenWidthScaled], ((byte[]) null)[screenWidthScaled]);
                drawBottomBar(g, ((byte[]) null)[screenWidthScaled], ((byte[]) null)[screenWidthScaled]);
                drawInfoBar(g, ((byte[]) null)[screenWidthScaled]);
                muted = true;
                return;
            case 4:
                int inset = Math.min(2 * scale, 24);
                g.setClip(0, 0, CONTENT_W, CONTENT_H);
                g.setColor(6250854);
                g.fillRect(0, 0, CONTENT_W, CONTENT_H);
                g.setColor(8231114);
                g.fillRect(30, (CONTENT_H - inset) / 8, 180, CONTENT_W - inset / 2);
                g.setColor(856089);
                g.drawRect(30, (CONTENT_H - inset) / 8, 179, CONTENT_W - inset / 2 - 1);
                drawLines(g, 0, 30, (CONTENT_H - barHeight) / 8 + scale, 179, CONTENT_W - barHeight / 2, 0, 1);
                g.setClip(0, focusIndex, CONTENT_W, barHeight);
                g.setColor(7804174);
                g.fillRect(0, focusIndex, CONTENT_W, barHeight);
                // altLayout swaps which side each label sits on.
                if (altLayout) {
                    drawLabel(g, newlineWidth, focusIndex + (barHeight - scale) / 2, 20);
                    drawSmallLabel(g, CONTENT_W - newlineWidth, focusIndex + (barHeight - scale) / 2, 24);
                } else {
                    drawLabel(g, CONTENT_W - newlineWidth, focusIndex + (barHeight - scale) / 2, 24);
                    drawSmallLabel(g, newlineWidth, focusIndex + (barHeight - scale) / 2, 20);
                }
                break;
            default:
                break;
        }

    }

    private static boolean handleKey(int key) {
        // Pairs with the inMenu2 wait in advanceFrame. busy must be cleared on every path, or
        // frame updates stall forever.
        busy = true;

        while (inMenu2) {
            try {
                Thread.sleep(1L);
            } catch (Throwable e) {
            }
        }

        boolean handled = true;
        switch (currentState2) {
            case 1:
                // muted is set only after states 1 and 3 have been painted and is cleared when a
                // new screen loads. Keys are therefore ignored until the current screen has been
                // shown once.
                if (muted) {
                    if (key == 8192) {
                        if (((byte[]) null)[screenWidthScaled] != 0) {
                            advancePending = true;
                        }
                        break;
                    }
                    if (key == 4096 && ((byte[]) null)[screenWidthScaled] < 0 && ((String) null).compareTo("") != 0) {
                        setUrlState(null);
                    }
                }
                break;
            case 2:
                if (key == 8192) {
                    currentState2 = prevState;
                }
                break;
            case 3:
                if (muted) {
                    if (key == 8192) {
                        if (((byte[]) null)[screenWidthScaled] != 0) {
                            advancePending = true;
                        }
                        break;
                    }
                    if (key == 4096 && ((byte[]) null)[screenWidthScaled] < 0 && ((String) null).compareTo("") != 0) {
                        setUrlState(null);
                    }
                }
                break;
            case 4:
                if (key == 4096) {
                    try {
                        ((MIDlet) midlet).platformRequest(statusText);
                    } catch (Exception e) {
                    }
                    // exitRequested is set even when platformRequest throws.
                    exitRequested = true;
                    break;
                }
                if (key == 8192) {
                    currentState2 = prevState;
                }
                break;
            default:
                // Returning false lets the caller handle keys in states without a handler.
                handled = false;
                break;
        }

        busy = false;
        return handled;
    }

    private static void loadFontImage(int fontId, int slot) {
        String fileName;
        if (images == null) {
            images = new Image[1];
        }

        if (images[slot] != null) {
            backBuffer = images[slot];
        } else {
            fileName = "Font_nb_" + fontId + ".png";

            try {
                backBuffer = Image.createImage("/" + fileName);
            } catch (Exception e) {
            }

            images[slot] = backBuffer;
        }
    }

    private static void readFontData(DataInputStream stream) {
        short pairIndex = 0;

        try {
            // The +2 leaves room in the per-character tables for space and no-break space, which
            // loadFont adds after reading. The file holds only the stored count of plain glyphs.
            glyphCount = stream.readShort() + 2;
            pairCount = hasPairs ? (int) stream.readShort() : 0;
            resetFontTables(false);

            for (int i = 2; i < glyphCount; ++i) {
                int index = charIndex(stream.readChar());
                charWidths[index] = stream.readByte();
                glyphTop[index] = stream.readByte();
                glyphOffsetX[index] = stream.readByte();
                glyphOffsetY[index] = stream.readByte();
                glyphAdvanceY[index] = stream.readByte();
                // -1 marks a plain glyph; any other value is the index of the first of its two
                // parts.
                glyphIndexMap[index] = -1;
            }

            // Composed glyphs, each made of two other glyphs with their offsets
            for (int i = 0; i < pairCount; ++i) {
                int index = charIndex(stream.readChar());
                charWidths[index] = stream.readByte();
                glyphTop[index] = stream.readByte();
                glyphAdvanceY[index] = stream.readByte();
                glyphIndexMap[index] = pairIndex;

                for (int part = 0; part < 2; ++part) {
                    pairChars[pairIndex] = encodeText("" + stream.readChar())[0];
                    tileData3[pairIndex] = stream.readByte();
                    mapData[pairIndex] = stream.readByte();
                    // Each composed glyph uses two consecutive part slots, which is why the part
                    // arrays hold pairCount << 1 entries.
                    ++pairIndex;
                }
            }
        } catch (Exception e) {
        }

        // Drops the image cache so the next loadFontImage allocates it afresh for this font.
        images = null;
    }

    private static void drawGlyph(Graphics g, int index, int x, int y) {
        if (glyphIndexMap[index] != -1) {
            int pair = glyphIndexMap[index];
            int firstX;
            byte secondX;
            // A negative second offset shifts the first part right by its size and puts the second
            // at x. Example: offsets (5, -3) draw the first part at x+3 and the second at x.
            if (tileData3[pair + 1] < 0) {
                firstX = -tileData3[pair + 1];
                secondX = 0;
            } else {
                firstX = tileData3[pair];
                secondX = tileData3[pair + 1];
            }

            drawGlyph(g, pairChars[pair], x + firstX, y + mapData[pair]);
            ++pair;
            drawGlyph(g, pairChars[pair], x + secondX, y + mapData[pair]);
            return;
        }

        int top = y - glyphAdvanceY[index];
        byte width = charWidths[index];
        byte height = glyphTop[index];
        // Atlas positions are unsigned, 0 to 255.
        int srcX = glyphOffsetX[index] & 255;
        int srcY = glyphOffsetY[index] & 255;
        // Glyphs entirely off screen or with zero width or height are not drawn.
        if (x <= CONTENT_W
                && top <= CONTENT_H
                && x + width >= 0 && top + height >= 0
                && width != 0 && height != 0) {
            // The clip is limited to the glyph box and the whole atlas is drawn shifted, so only
            // this glyph's cell lands at (x, top).
            g.setClip(x, top, width, height);
            g.drawImage(backBuffer, x - srcX, top - srcY, 20);
        }
    }

    private static int glyphWidth(int labelId) {
        loadGlyph(labelId);
        return glyphWidths[labelId];
    }

    private static byte[] getGlyphData(int labelId) {
        loadGlyph(labelId);
        return tileRows[labelId];
    }

    // Caches the encoded text and width of a label; returns whether the cached text was still current.
    private static boolean loadGlyph(int labelId) {
        String label = getLabel(labelId);
        boolean unchanged = label.equals(glyphKeys[labelId]);
        // The text is also re-encoded when the cached width is 0, which covers the first use and
        // empty labels. The return value reports only whether the string was unchanged.
        if (!unchanged || glyphWidths[labelId] == 0) {
            byte[] encoded = encodeText(label);
            glyphKeys[labelId] = label;
            glyphWidths[labelId] = measureText(encoded);
            tileRows[labelId] = encoded;
        }

        return unchanged;
    }

    private static int charIndex(char ch) {
        for (int i = 0; i < charCount; ++i) {
            if (charTable[i] == ch) {
                return i;
            }
        }

        // Unknown characters are appended to the table. Once the table is full this throws, and
        // readFontData swallows the exception.
        charTable[charCount] = ch;
        return ++charCount - 1;
    }

    private static void resetFontTables(boolean resetChars) {
        if (glyphCount != 0) {
            charWidths = new byte[glyphCount + pairCount];
            glyphTop = new byte[glyphCount + pairCount];
            glyphOffsetX = new byte[glyphCount];
            glyphOffsetY = new byte[glyphCount];
            glyphAdvanceY = new byte[glyphCount + pairCount];
            backBuffer = null;
            glyphIndexMap = new short[glyphCount + pairCount];
            if (hasPairs) {
                pairChars = new byte[pairCount << 1];
                tileData3 = new byte[pairCount << 1];
                mapData = new byte[pairCount << 1];
            }

            if (resetChars) {
                charTable = null;
            }

            // The table survives font reloads unless resetChars is set, so encoded indices stay
            // valid across fonts.
            if (charTable == null) {
                charTable = new char[glyphCount + pairCount];
                if (glyphCount + pairCount >= 10) {
                    // Digits and '-' always occupy the first table slots
                    for (int i = 0; i < 10; ++i) {
                        // Digits '0' to '9' get indices 0 to 9.
                        charTable[i] = (char) (i + 48);
                    }

                    charTable[10] = '-';
                    charCount = 11;
                }
            }

            currentScreen = -1;
            backBuffer = null;
            images = null;
            charWidths = new byte[glyphCount + pairCount];
            glyphTop = new byte[glyphCount + pairCount];
            glyphOffsetX = new byte[glyphCount + pairCount];
            glyphOffsetY = new byte[glyphCount + pairCount];
            glyphAdvanceY = new byte[glyphCount + pairCount];
            glyphIndexMap = new short[glyphCount + pairCount];
            if (hasPairs) {
                pairChars = new byte[pairCount << 1];
                tileData3 = new byte[pairCount << 1];
                mapData = new byte[pairCount << 1];
            }
        }

    }

    private static boolean loadFont(int fontId, int slot) {
        ++slot;
        // This font's metrics are already loaded, so only its image is fetched.
        if (currentScreen == fontId) {
            loadFontImage(fontId, slot);
        } else {
            try {
                DataInputStream stream = openResource("Font_nb_" + fontId + "");
                byte fontHeight = stream.readByte();
                byte baseline = stream.readByte();
                newlineWidth = stream.readByte();
                // An "FAC" header marks a font that also holds composed glyphs
                if (fontHeight == 70 && baseline == 65 && newlineWidth == 67) {
                    hasPairs = true;
                    fontHeight = stream.readByte();
                    baseline = stream.readByte();
                    newlineWidth = stream.readByte();
                }

                lineHeight = baseline;
                scale = fontHeight;
                readFontData(stream);
                // These must be set after readFontData, because resetFontTables reallocates every
                // per-character table. Both spaces advance by newlineWidth and draw nothing.
                int space = charIndex(' ');
                charWidths[space] = newlineWidth;
                glyphIndexMap[space] = -1;
                int noBreakSpace = charIndex('\u00a0');
                charWidths[noBreakSpace] = newlineWidth;
                glyphIndexMap[noBreakSpace] = -1;
                stream.close();
                loadFontImage(fontId, slot);
                System.gc();
            } catch (Exception e) {
            }
        }

        // Only the first successful load records the font; loadedFontOffset undoes the increment
        // applied to slot at entry.
        if (currentScreen == -1) {
            currentScreen = fontId;
            loadedFontOffset = slot - 1;
        }

        // Always returns true, even when loading failed.
        return true;
    }

    private static void drawText(Graphics g, byte[] text, int x, int y, int start, int end) {
        int penX = x;
        // Glyphs are placed from the baseline. drawGlyph subtracts each glyph's glyphAdvanceY to
        // find its top.
        int baseY = y + lineHeight;

        for (int i = start; i <= end; ++i) {
            int code;
            int nextX;
            if ((code = text[i] & 255) != 255) {
                // Code 254 advances by newlineWidth without drawing.
                if (code != 254) {
                    drawGlyph(g, code, penX, baseY);
                    nextX = penX + ((code & 255) == 254 ? newlineWidth : charWidths[code & 255] + letterSpacing);
                } else {
                    nextX = penX + newlineWidth;
                }
            } else {
                // 255 is followed by the id of a label drawn in place
                ++i;
                byte labelId = text[i];
                // Labels get the unshifted y, since drawText adds lineHeight itself.
                drawTextAt(g, getGlyphData(labelId), penX, y);
                nextX = penX + glyphWidth(labelId);
            }
            penX = nextX;
        }

    }

    private static void drawAlignedText(Graphics g, byte[] text, int x, int y, int start, int end, int anchor) {
        // Anchors follow the Graphics constants. BASELINE (64) lifts by lineHeight, BOTTOM (32) by
        // the full font height and VCENTER (2) by half of it. Example: a height of 12 with VCENTER
        // at y 100 draws from y 94.
        if ((anchor & 64) != 0) {
            y -= lineHeight;
        } else if ((anchor & 32) != 0) {
            y -= scale;
        } else if ((anchor & 2) != 0) {
            y -= scale >> 1;
        }

        // HCENTER (1) shifts left by half the width and RIGHT (8) by the full width. Example: 50
        // px wide text centred at 120 starts at 95.
        if ((anchor & 1) != 0) {
            x -= measureTextRange(text, start, end) >> 1;
        } else if ((anchor & 8) != 0) {
            x -= measureTextRange(text, start, end);
        }

        drawText(g, text, x, y, start, end);
    }

    public static void drawString(Graphics g, String text, int x, int y, int anchor) {
        byte[] encoded;
        if ((encoded = encodeText(text)) == null) {
            return;
        } else {
            drawTextRange(g, encoded, x, y, anchor);
        }
    }

    private static void drawTextRange(Graphics g, byte[] text, int x, int y, int anchor) {
        drawAlignedText(g, text, x, y, 0, text.length - 1, anchor);
    }

    private static void drawTextAt(Graphics g, byte[] text, int x, int y) {
        drawText(g, text, x, y, 0, text.length - 1);
    }

    private static int measureText(byte[] text) {
        return text == null ? 0 : measureTextRange(text, 0, text.length - 1);
    }

    private static int measureTextRange(byte[] text, int start, int end) {
        if (text == null) {
            return 0;
        } else {
            int width = 0;

            for (int i = start; i <= end; ++i) {
                // After 255 the next byte is a label id, and its cached width counts instead of a
                // glyph.
                if ((text[i] & 255) == 255) {
                    ++i;
                    width += glyphWidth(text[i]);
                } else {
                    // The advances must match drawText exactly, or centred and right-aligned text
                    // will be misplaced.
                    width += (text[i] & 255) == 254 ? newlineWidth : charWidths[text[i] & 255] + letterSpacing;
                }
            }

            return width;
        }
    }

}
