import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so one level is held at a time. resetLevel clears it.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static long startTime;
    private static long elapsedTime;
    private static boolean finished2;
    private static boolean barVisible;
    private static boolean[] tileFlags;
    private static short[] glyphIndexMap;
    private static byte[] tileData3;
    private static byte[] mapData;
    private static int pairCount;
    private static short[] cacheOrder;
    private static int cacheCursor;
    private static int lastKey, pendingMapFlag;
    private static int drawColor;
    private static Graphics graphics;
    private static boolean scrollPending;
    private static int resultCode;
    private static short[][] tileGrid;
    private static Image[] images2;
    private static short[][] frameTable;
    private static short[][] animTable;
    private static short[] tileIds;
    public static short mapHeight, mapWidth;
    public static int cameraY;
    private static Graphics bufferGraphics;
    private static int actionFlags, stateFlags;
    public static short[][] levelMap;
    private static int maxScroll;
    private static int animFrame;
    private static int cellSpan;
    private static AssetLoader[] sprites;
    private static short[] sizes;
    public static byte[] keyOrder;
    private static byte[] counters;
    private static Image arrowLeftImage, arrowRightImage, pageImage,
            pageDimImage;
    private static Image headerImage, dotImage, soundOnImage,
            soundOffImage;
    private static short lastKeyCode;
    private static AssetLoader hud;
    private static short curveDx, curveDy;
    public static short[] colorRed;
    public static byte[] dirDeltas;
    private static boolean sideActive, topActive;
    private static int baseRow;
    public static boolean debugOn;
    private static int levelNumber;
    private static short tileCols, tileRows;
    private static short cellWidth, cellHeight, blocksX, blocksY;
    private static int originX, originY;
    private static PlayScreen gameState;
    public static byte facing;
    private static byte version;
    private static short shortA;
    private static byte byteB, byteC, byteD;
    private static int intA;
    private static LevelEntity levelEntity;

    /**
     * Maps a single flag bit to a number. Combined or unknown bits return before any state
     * changes. Three bits share 125 and three others share 126.
     */
    private static void applyFlag(int i1) {
        int num;
        switch (i1) {
            case 1:
                num = 113;
                break;
            case 2:
                num = 114;
                break;
            case 4:
                num = 115;
                break;
            case 8:
                num = 107;
                break;
            case 16:
                num = 122;
                break;
            case 32:
                num = 123;
                break;
            case 64:
                num = 124;
                break;
            case 128:
                num = 119;
                break;
            case 256:
                num = 120;
                break;
            case 2048:
                num = 131;
                break;
            case 4096:
                num = 132;
                break;
            case 8192:
                num = 133;
                break;
            case 16384:
                num = 128;
                break;
            case 32768:
                num = 129;
                break;
            case 65536:
                num = 108;
                break;
            case 131072:
                num = 127;
                break;
            case 262144:
            case 524288:
            case 1048576:
                num = 125;
                break;
            case 2097152:
            case 4194304:
            case 8388608:
                num = 126;
                break;
            case 16777216:
                num = 143;
                break;
            case 33554432:
                num = 137;
                break;
            case 67108864:
                num = 130;
                break;
            case 512:
                num = 116;
                break;
            case 1024:
                num = 136;
                break;
            default:
                return;
        }
        // The first call is used only while the side is active and the top is not.
        if (sideActive && !topActive)
            GameCanvas.beginRound(num);
        else
            GameCanvas.startLevel(num);
        debugOn = true;
        GameCanvas.clearDrawFlags(8192);
    }

    /**
     * Entry layout: 4 fixed bytes, then a count byte and that many shorts, hence the shift by 1.
     */
    private static void skipEntries(DataInputStream stream) {
        try {
            int count = stream.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                stream.skipBytes(4);
                stream.skipBytes((short) stream.readByte() << 1);
            }
        } catch (IOException e) {
        } catch (Exception e) {
        }
    }

    /**
     * Reads the tile block, in which each x position has one stripe of actualCols entries: 1 byte
     * each when mode is 0, else 2 bytes. Only the width by height window at (startX, startY) is
     * kept. The rest is skipped so that the stream ends exactly at the object section, which
     * readObjects reads next.
     */
    private static void readLevelTiles(DataInputStream stream, int mode,
            short startX, short startY, short width, short height) {
        try {
            // The first byte is the stripe count, indexed by startX and width. The second is the
            // stripe length.
            short actualRows = (short) stream.readUnsignedByte();
            short actualCols = (short) stream.readUnsignedByte();
            mapWidth = width;
            mapHeight = height;
            drawColor = 0;
            for (int i = 0; i < 3; i++) {
                // The three colour bytes are little-endian: bytes 0x10, 0x20, 0x30 give 0x302010.
                drawColor += (stream.readByte() & 0xFF) << i * 8;
            }
            // Sized from mapWidth and mapHeight, so those must be set first. Two shorts per cell.
            tileIds = new short[mapHeight * mapWidth << 1];
            // Skips the stripes left of the window, startX stripes of actualCols entries each.
            stream.skipBytes(actualCols * startX * (mode == 0 ? 1 : 2));
            for (int col = 0; col < mapWidth; col++) {
                stream.skipBytes(startY * (mode == 0 ? 1 : 2));
                for (int row = 0; row < mapHeight; row++) {
                    if (mode == 0) {
                        // Rows are stored bottom-up, so stored row r lands in grid row mapHeight -
                        // r - 1. Each cell takes two shorts and only the even slot is filled here.
                        // Example: mapWidth 4, mapHeight 3, col 1, row 0 gives (8 * 2) + 2 = 18.
                        tileIds[(mapWidth << 1) * (mapHeight - row - 1)
                                + col * 2] = (short) stream
                                .readUnsignedByte();
                    } else {
                        tileIds[(mapWidth << 1) * (mapHeight - row - 1)
                                + col * 2] = (short) stream
                                .readUnsignedShort();
                    }
                }
                // Skips the entries below and above the window inside this stripe, so the next
                // stripe starts aligned.
                stream.skipBytes((actualCols - startY - height)
                        * (mode == 0 ? 1 : 2));
            }
            // Skips the stripes right of the window. Without it, readObjects would start inside
            // the tile data.
            stream.skipBytes(actualCols * (actualRows - startX - width)
                    * (mode == 0 ? 1 : 2));
        } catch (IOException e) {
        } catch (Exception e) {
        }
    }

    /**
     * Reads the object list, whose entries are a kind short, x and y bytes, an argument count byte
     * and that many shorts. Any exception, including an entry with too few args for its case, ends
     * the whole read silently, because the catch is outside the loop.
     */
    private static void readObjects(DataInputStream stream, short startX,
            short startY, short width, short height) {
        try {
            int count = stream.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                short kind = stream.readShort();
                short x = (short) stream.readUnsignedByte();
                short y = (short) stream.readUnsignedByte();
                short argCount = (short) stream.readByte();
                // Only objects inside the loaded area are created
                if (x < startX || x > startX + width || y < startY
                        || y > startY + height) {
                    // Rejected entries still consume their args, which keeps the stream aligned
                    // for the next entry.
                    stream.skipBytes(argCount << 1);
                } else {
                    short[] args = new short[argCount];
                    for (int a = 0; a < argCount; a++) {
                        args[a] = stream.readShort();
                    }
                    // High byte is the category and low byte the subtype: kind 0x0605 gives
                    // category 6, subtype 5.
                    int category = kind >> 8 & 0xFF;
                    int subtype = kind & 0xFF;
                    switch (category) {
                        case 4:
                            // Here args must hold at least 6 values. args[2] and args[3] are
                            // scaled by 1000.
                            MenuScreen dialogA = new MenuScreen(args[5], 3,
                                    (short) tileToScreenX(x),
                                    (short) tileToScreenY(y),
                                    (short) tileToScreenX(args[0]),
                                    (short) tileToScreenY(args[1]),
                                    args[2] * 1000, args[3] * 1000,
                                    args[4]);
                            // New dialogs are pushed on the front of the list, so the list holds
                            // them newest first.
                            dialogA.next = dialog;
                            dialog = dialogA;
                            break;
                        case 5:
                            MenuScreen dialogB = new MenuScreen(args[2], 0,
                                    (short) tileToScreenX(x),
                                    (short) tileToScreenY(y),
                                    (short) tileToScreenX(args[0]),
                                    (short) tileToScreenY(args[1]), 0,
                                    0, 0);
                            dialogB.next = dialog;
                            dialog = dialogB;
                            break;
                        case 6:
                            short meta = getAnimFrame(category, subtype)[0];
                            Enemy enemy;
                            MenuScreen dialogC;
                            int zoneType = 1;
                            // Dispatch is on the first value of the frame table for this kind.
                            // Values not listed create nothing.
                            switch (meta) {
                                case 0:
                                    zoneType = 2;
                                    // falls through
                                case 1:
                                    dialogC = new MenuScreen(args[2],
                                            zoneType, (short) tileToScreenX(x),
                                            (short) tileToScreenY(y),
                                            (short) tileToScreenX(args[0]),
                                            (short) tileToScreenY(args[1]),
                                            0, 0, 0);
                                    dialogC.next = dialog;
                                    dialog = dialogC;
                                    break;
                                case 0x5:
                                    Sprite bullet1 = new Bullet();
                                    bullet1.init(category, subtype, 0, false);
                                    GameCanvas.pushApartScaled(bullet1,
                                            bullet1.place(category,
                                                    subtype, x, y, args));
                                    break;
                                case 0x6:
                                    Sprite missile2 = new Missile();
                                    missile2.init(category, subtype, 0, false);
                                    GameCanvas.pushApartScaled(missile2,
                                            missile2.place(category,
                                                    subtype, x, y, args));
                                    break;
                                case 0x7:
                                    enemy = new Enemy();
                                    enemy.init(category, subtype, 0, false);
                                    enemy.mode = 1;
                                    GameCanvas.pushApartScaled(enemy,
                                            enemy.place(category,
                                                    subtype, x, y, args));
                                    break;
                                case 0x8:
                                    enemy = new Enemy();
                                    enemy.init(category, subtype, 0, false);
                                    enemy.mode = 2;
                                    GameCanvas.pushApartScaled(enemy,
                                            enemy.place(category,
                                                    subtype, x, y, args));
                                    break;
                                case 0x9:
                                    dialogC = new MenuScreen(args[2],
                                            5, (short) tileToScreenX(x),
                                            (short) tileToScreenY(y),
                                            (short) tileToScreenX(args[0]),
                                            (short) tileToScreenY(args[1]),
                                            0, 0, 0);
                                    dialogC.next = dialog;
                                    dialog = dialogC;
                                    break;
                                case 0xA:
                                    short rx1 = x;
                                    short ry1 = y;
                                    short rx2 = args[0];
                                    short ry2 = args[1];
                                    // Orders the corners so that rx1 <= rx2 and ry1 >= ry2, which
                                    // matches the upward y axis of the flipped grid.
                                    if (rx1 > rx2) {
                                        rx1 = (short) args[0];
                                        rx2 = x;
                                    }
                                    if (ry1 < ry2) {
                                        ry1 = (short) args[1];
                                        ry2 = y;
                                    }
                                    dialogC = new MenuScreen(args[2],
                                            6, (short) tileToScreenX(rx1),
                                            (short) tileToScreenY(ry1),
                                            (short) tileToScreenX(rx2),
                                            (short) tileToScreenY(ry2),
                                            0, 0, 0);
                                    dialogC.next = dialog;
                                    dialog = dialogC;
                                    break;
                            }
                            break;
                        case 0xA:
                        case 0xE:
                            break;
                        case 0xD:
                            // Allocated on first use from the current map size, so readLevelTiles
                            // must have run first.
                            if (cellMask == null) {
                                cellMask = new boolean[mapWidth
                                        * mapHeight];
                            }
                            if (args[0] == 7) {
                                // Marks the cell one row below the flipped y. Example: mapWidth
                                // 10, mapHeight 8, x 3, y 2 gives 3 + 10 * 4 = 43.
                                cellMask[x
                                        + mapWidth
                                        * (mapHeight - y
                                                - 2)] = true;
                                break;
                            }
                            if (activeTable != -1 && (args[0] == 0 || args[0] == 8)) {
                                // The bit is 1 for args[0] 0 with args[1] 0, 2 for args[0] 0
                                // otherwise, and 4 for args[0] 8.
                                int mask = args[0] == 0 ? args[1] == 0 ? 1 : 2 : 4;
                                if (unlockAll) {
                                    // With unlockAll the bit is recorded. Otherwise the object is
                                    // placed only if its bit is already set, and each refusal
                                    // increments shakeX.
                                    counters[activeTable] |= mask;
                                } else if ((counters[activeTable] & mask) == 0) {
                                    shakeX++;
                                    break;
                                }
                            }
                            placeSprite(category, subtype, x, y,
                                    args);
                            break;
                        default:
                            placeSprite(category, subtype, x, y,
                                    args);
                    }
                }
            }
        } catch (IOException e) {
        } catch (Exception e) {
        }
    }

    /**
     * Loads a level: its header, tileset and brushes, then the tile grid and
     * the objects of the first bloc of the map.
     */
    public static void loadLevel(int levelIndex, int loadTabId) {
        levelNumber = levelIndex;

        String levelDatasRes = "Maps_LvlDatas_nb_" + levelNumber + "";
        try {
            DataInputStream levelDatas = openResource(levelDatasRes);

            byte tileIndexSize = levelDatas.readByte();

            try {
                tileCols = (short) levelDatas.readUnsignedByte();
                tileRows = (short) levelDatas.readUnsignedByte();
                // The 3 covers the colour bytes. The tile block is skipped here because this pass
                // only needs the header behind it.
                levelDatas.skipBytes(3 + tileCols * tileRows
                        * (tileIndexSize == 0 ? 1 : 2));
            } catch (IOException ioe) {
            } catch (Exception e) {
            }

            // Skip the object entries
            skipEntries(levelDatas);

            // The header is a count byte followed by that many shorts. It sits after the object
            // list.
            short[] values = new short[levelDatas.readUnsignedByte()];
            for (int i = 0; i < values.length; i++) {
                values[i] = levelDatas.readShort();
            }
            header = values;

            /*
             * Map dimension in bloc's grid
             */
            cellWidth = header[3];
            cellHeight = header[4];

            // Clamped to at least 1 so that the divisions below cannot divide by zero.
            cellWidth = cellWidth < 1 ? (short) 1 : cellWidth;
            cellHeight = cellHeight < 1 ? (short) 1 : cellHeight;

            /*
             * Size of one bloc in tiles
             */
            blocksX = (short) (tileCols / cellWidth);
            blocksY = (short) (tileRows / cellHeight);

            // Close datas file
            levelDatas.close();
            levelDatas = null;

            System.gc();

            resetBuffers();

            for (int i = 0; i < levelMap.length; i++) {
                levelMap[i][1] = levelMap[i][1];
                levelMap[i][2] = levelMap[i][2];
            }

            DataInputStream tilesetDatas = openResource("Maps_Tileset_nb_"
                    + levelNumber + "");
            DataInputStream patchesTiles = openResource("Maps_Brushes_Tileset_nb_");

            byte layer1Tileset = (byte) header[1];
            byte layer2Tileset = (byte) header[2];

            // Index is layer2 + layer1 * 2. A value of -1 means no brush patch, and null is passed
            // on.
            byte patchValue = dirDeltas[layer2Tileset + layer1Tileset * 2];
            byte[] patches = new byte[1];
            if (patchValue == -1) {
                patches = null;
            } else {
                patches[0] = patchValue;
            }

            loadMapData(tilesetDatas, patchesTiles, patches);

            tilesetDatas.close();
            tilesetDatas = null;
            patchesTiles.close();
            patchesTiles = null;

            System.gc();
        } catch (IOException ioe) {
            ioe.getMessage();
        } catch (Exception e) {
            e.getMessage();
        }

        loadPatches("Maps_Brushes_Datas_nb_");

        // Start at the first bloc of the grid
        short blockRow = (short) (0 / cellWidth);
        originX = (short) (0 % cellWidth) * blocksX;
        originY = blockRow * blocksY;

        /*
         * Read and add the level content to the map
         */
        short a = (short) originX;
        short b = (short) originY;
        short c = blocksX;
        short d = blocksY;

        levelDatasRes = "Maps_LvlDatas_nb_" + levelNumber + "";
        try {
            // Reopened from the start, because the first pass has read past the tiles. The layout
            // is read again in the same order.
            DataInputStream levelDatas = openResource(levelDatasRes);

            byte tileIndexSize = levelDatas.readByte();

            // Load map datas
            readLevelTiles(levelDatas, tileIndexSize, a, b, c, d);

            // Then the objects placed in the map
            readObjects(levelDatas, a, b, c, d);

            // Close datas file
            levelDatas.close();
            levelDatas = null;

            System.gc();

            // Reached only if the tiles and objects loaded without an exception, as is
            // scrollPending.
            Sprite.setBlockSize(c, d);

            scrollPending = true;
        } catch (IOException ioe) {
        } catch (Exception e) {
        }

        releaseEffects();
    }

    /**
     * Clears all level state held in static fields. sprites must be non-null: its entries are
     * released and nulled, but the array itself is kept.
     */
    private static void resetLevel() {
        moverCount = 0;
        movers = null;
        lineCount = 0;
        lineBuffer = null;
        imageCount = 0;
        images3 = null;
        imageData = null;
        levelEntity = null;
        updateSprites();
        Sprite.clearStatics();
        Sprite.clearCaches();
        reset();
        Sprite s = gameState;
        if (s != null) {
            // The play screen is released only when one exists.
            s.releaseResources();
            s.releaseState();
        }
        System.gc();
        endSequence();
        mapHeight = 0;
        mapWidth = 0;
        drawColor = 0;
        images2 = null;
        animTable = null;
        frameTable = null;
        tileGrid = null;
        tileIds = null;
        initTimers();
        resetSprites();
        headerImage = null;
        if (hud != null)
            hud.release();
        hud = null;
        arrowLeftImage = null;
        arrowRightImage = null;
        pageImage = null;
        pageDimImage = null;
        dotImage = null;
        soundOnImage = null;
        soundOffImage = null;
        curveDx = 0;
        curveDy = 0;
        lastKeyCode = 0;
        resetState2();
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null) {
                sprites[i].release();
                sprites[i] = null;
            }
        }
        sizes = null;
        System.gc();
    }

    private static void resetVars() {
        // -1 in every slot of the three 3-entry colour arrays.
        for (int i = 0; i < 3; i++) {
            colorA[i] = -1;
            colorB[i] = -1;
            colorC[i] = -1;
        }
        baseRow = 0;
        byteE = 0;
        shortA = 0;
        byteB = 1;
        byteC = 0;
        byteD = 0;
        intA = 0;
        // Copies byteC, byteB and byteD, so these assignments must stay after theirs.
        facing = byteC;
        PlayScreen.stageLevel = byteB;
        PlayScreen.stageStep = byteD;
        version = 1;
    }

    /**
     * Layout: colorA, colorB, colorC, then byteE, byteC, byteB, byteD, version, shortA as 2 bytes
     * and intA as 4 bytes, both big-endian. With 3-entry arrays that is 20 bytes. Any reader must
     * take the fields in this order.
     */
    private static void writeState(ByteArrayOutputStream buffer) {
        try {
            for (int i = 0; i < colorA.length; i++) {
                // write keeps the low 8 bits, so -1 is stored as 0xFF.
                buffer.write(colorA[i]);
            }
            for (int i = 0; i < colorB.length; i++) {
                buffer.write(colorB[i]);
            }
            for (int i = 0; i < colorC.length; i++) {
                buffer.write(colorC[i]);
            }
            buffer.write(byteE);
            buffer.write(byteC);
            buffer.write(byteB);
            buffer.write(byteD);
            buffer.write(version);

            short objState = shortA;
            buffer.write((objState >> 8) & 255);
            buffer.write((objState) & 255);

            int countState = intA;
            // Example: 0x01020304 is written as 01 02 03 04.
            buffer.write(countState >>> 24);
            buffer.write((countState >> 16) & 255);
            buffer.write((countState >> 8) & 255);
            buffer.write((countState) & 255);
        } catch (Exception e) {
        }
    }

    private static boolean unlockAll;
    private static short shakeX;
    private static short[] header;
    public static byte activeTable;

    private static byte[] colorA, colorB, colorC;
    private static byte curtainPos;
    private static byte byteE;
    private static byte curtainTarget;
    private static MenuScreen dialog;
    private static int moverCount;
    private static short[] movers;
    private static int lineCount;
    private static short[] lineBuffer;
    private static int imageCount;
    private static Image[] images3;
    private static int[] imageData;
    public static boolean[] cellMask;

    public static byte getCurtainPos() {
        return curtainPos;
    }

    /**
     * Sets curtainPos from type, and curtainTarget, which is -1 unless set below. t indexes the
     * three colour arrays, so it must be 0 to 2.
     */
    private static void clampScroll(int t, int type) {
        byte colType = (byte) header[1];

        curtainTarget = -1;

        // Only the column type read from header[1] looks at colorA and colorB. A type other than 1
        // or 2, or an unmatched type 1, passes through unchanged.
        if (t == colType) {
            switch (type) {
                case 1:
                    if (activeTable == colorA[t]) // light
                        type = 3;
                    break;

                case 2:
                    if (activeTable == colorB[t])
                        type = 3;// dark
                    else if (activeTable != colorA[t])
                        switch (t) {
                            default:
                                break;
                            case 0:
                                curtainTarget = 8;
                                break;
                            case 1:
                                curtainTarget = 17;
                                break;
                            case 2:
                                curtainTarget = 18;
                                break;
                        }
                    else
                        type = 3;// light
                    break;
            }

            // byteE overrides any target chosen from t. Values not listed keep it.
            switch (byteE) // levelType
            {
                case 3:
                    curtainTarget = 2;
                    break;
                case 5:
                    curtainTarget = 8;
                    break;
                case 4:
                    curtainTarget = 13;
                    break;
                case 11:
                    curtainTarget = 17;
                    break;
                case 17:
                    curtainTarget = 18;
                    break;
                case 9:
                    curtainTarget = 21;
                    break;
                case 10:
                    curtainTarget = 22;
                    break;
                case 16:
                    curtainTarget = 24;
                    break;
                case 15:
                    curtainTarget = 23;
                    break;
            }
        } else {
            // Other columns give 4 on a colorC match and 3 otherwise, whatever type was passed.
            if (activeTable == colorC[t]) // 2 colors
            {
                type = 4;
            } else {
                type = 3;// light
            }
        }

        curtainPos = (byte) type;
    }

    public static short getHeaderValue(int i) {
        // header is set only by loadLevel, so this and isLevelTypeTwo need a level loaded first.
        return header[i];
    }

    public static boolean isLevelTypeTwo() {
        if (header[1] == 2)
            return true;

        return false;
    }
}
