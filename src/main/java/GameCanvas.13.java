import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so only one game exists at a time and every method works on these shared
 * fields.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static long startTime;
    private static long elapsedTime;
    private static int lives3;
    private static byte[] tileData;
    private static int frameCount2;
    private static byte[] tileData3;
    private static byte[] mapData;
    private static Image backBuffer;
    private static int pairCount;
    private static byte[][] cachedLines;
    private static int cacheCursor;

    private static boolean allowStart;
    private static boolean allowStop;

    private static GameLoop loop;
    private static Image backImage;
    private static short[][] tileGrid;
    public static short mapHeight;
    private static long dataChecksum;
    private static Image mainImage;
    private static Graphics bufferGraphics;

    private static long lastTime;
    private static int stateFlags;
    private static Random random;
    private static boolean autoMode;
    private static int countReached;
    private static GameState gameLogic;
    public static short[][] levelMap;

    public static int currentState;
    private static boolean hasFocus;
    private static long delayMs;
    private static int idleFlagA;
    private static int idleFlagB;
    private static int historyDepth;
    private static int idleFlagE;
    private static int areaWidth;
    private static int cellSpan;
    private static boolean altToggle;
    private static boolean replayFlag;
    private static byte[] flagsBytes;
    private static byte[] counters;

    private static short lives;

    private static AssetLoader hud;

    private static Sprite currentSprite;
    private static byte currentKind;
    public static short cameraX2;
    public static short cameraY2;
    public static short[] colorRed;

    public static int[] palette1;
    public static byte[] commandArgs;
    private static short[] animFrameA;
    private static short[] animFrameB;
    private static short[] animFrameC;
    private static short[] animFrameD;
    private static short[] animFrameE;
    private static short[] animFrameF;
    private static short[] animFrameG;
    private static short[] animFrameH;
    public static boolean gameOver;
    private static boolean buttonPressedA;
    private static boolean buttonPressedB;

    private static boolean paused2;
    private static int baseRow;

    public static boolean debugOn;
    private static int originX;
    private static int originY;

    private static PlayScreen gameState;
    public static byte facing;
    public static byte lastInput2;
    private static short shortA;
    private static byte byteB;
    private static byte byteC;
    private static byte byteD;
    private static int intA;

    private static LevelScene menu;
    private static boolean exitFlag;
    private static byte restartIndex;
    private static short shakeX;

    public static boolean enabled;
    private static Sprite[] effects;
    public static byte activeTable;
    public static byte musicMode;
    private static boolean rightHeld;
    private static byte byteE;

    private static byte curtainTarget;
    private static boolean active;

    private static MenuScreen dialog;
    private static int halfWidthA;
    private static int halfHeightA;
    private static int restWidthA;
    private static int restHeightA;

    private static int halfWidthB;
    private static int halfHeightB;
    private static int restWidthB;
    private static int restHeightB;
    private static int deltaX;
    private static int moveDx;
    private static int deltaY2;
    private static int moveDy;
    private static int gridDistX;
    private static int gridDistY;
    private static Sprite scriptLayer;
    private static int[] table0Data;
    private static short[] table0Index;
    private static int[] table1Data;
    private static short[] table1Index;
    private static int[] table2Data;
    private static short[] table2Index;

    private static int[] table3Data;
    private static short[] table3Index;
    private static int[] table4Data;
    private static short[] table4Index;
    private static int[] table6Data;
    private static short[] table6Index;
    private static int[] table5Data;
    private static short[] table5Index;
    private static int[] table8Data;
    private static short[] table8Index;
    private static int[] table9Data;
    private static short[] table9Index;
    private static int[] table10Data;
    private static short[] table10Index;
    private static int[] table11Data;
    private static short[] table11Index;

    private static int[] table14Data;
    private static short[] table14Index;
    private static byte phase;
    private static byte inputFlags;
    private static byte lastInput;
    private static long pendingTime;
    private static int[] tableE;
    private static short[] tableEIndex;
    private static int[] tableF;
    private static short[] tableFIndex;
    private static int[] tableG;
    private static short[] tableGIndex;

    /**
     * Snapshots player values, then moves byteE one step through a fixed, non-contiguous sequence,
     * and each step sets a new curtainTarget. Step 18 moves to 21 with target -3. Any byteE not
     * listed, including 21, leaves both fields unchanged.
     */
    private static void stepIntro() {
        endSequence();
        // A negative activeTable means no table slot is written.
        if (activeTable >= 0) {
            flagsBytes[activeTable] = 2;
            counters[activeTable] = lastInput2;
        }
        shortA = PlayScreen.rowOrder;
        byteB = PlayScreen.inputState;
        byteC = facing;
        byteD = PlayScreen.speedLevel;
        intA = baseRow;
        switch (byteE) {
            case 0:
                curtainTarget = -2;
                byteE = 3;
                break;
            case 3:
                curtainTarget = 2;
                byteE = 4;
                break;
            case 4:
                curtainTarget = 13;
                byteE = 5;
                break;
            case 5:
                curtainTarget = 8;
                byteE = 6;
                break;
            case 6:
                curtainTarget = 14;
                byteE = 9;
                break;
            case 9:
                curtainTarget = 21;
                byteE = 10;
                break;
            case 10:
                curtainTarget = 22;
                byteE = 11;
                break;
            case 11:
                curtainTarget = 17;
                byteE = 12;
                break;
            case 12:
                curtainTarget = 11;
                byteE = 15;
                break;
            case 15:
                curtainTarget = 23;
                byteE = 16;
                break;
            case 16:
                curtainTarget = 24;
                byteE = 17;
                break;
            case 17:
                curtainTarget = 18;
                byteE = 18;
                break;
            case 18:
                byteE = 21;
                curtainTarget = -3;
                break;
        }
        if (autoMode) {
            countReached++;
        }
        active = true;
    }

    public static void handleCommand(short command) {
        switch (command) {
            case 101:
                stepIntro();
                break;
            case 103:
                // Rewinds only on the transition into flag 32, so repeating 103 while the flag is
                // set does not rewind again.
                if (menu != null && !hasFlag(32)) {
                    menu.rewind();
                }
                setFlags(32);
                break;
            case 104:
                clearFlags(32);
                if (menu != null) {
                    menu.refreshTarget();
                }
                break;
            case 105:
                markIdle();
                break;
            case 106:
                markIdle();
                break;
            case 107:
                markIdleCopy();
                break;
            case 108:
                markIdleCopy();
                break;
            case 110:
                // exitFlag must be set before selectTable, which does nothing while it is false.
                if (isState((byte) 0)) {
                    currentSprite = gameState;
                    currentKind = 1;
                    exitFlag = true;
                    selectTable(restartIndex);
                } else {
                    currentSprite = null;
                    currentKind = 0;
                    initTable((byte) 1);
                }
                break;
            case 111:
                tickSprites();
                break;
            case 112:
                // Acts once per B press: the flag is cleared here, so a repeated 112 does nothing.
                if (buttonPressedB) {
                    buttonPressedB = false;
                    debugOn = false;
                    if (paused2) {
                        addSideSprites();
                    } else {
                        gameOver = false;
                    }
                    paused2 = false;
                }
                break;
            case 113:
                hasFocus = true;
                break;
            case 114:
                // Only an exact value of 6 is reset.
                if (lives == 6) {
                    lives = 0;
                }
                break;
            case 115:
                setDrawFlags(1 << 17);
                break;
            case 116:
                clearDrawFlags(1 << 17);
                break;
            case 117:
                Score.tally();
                break;
            case 118:
                // These draws are discarded; they only advance the shared generator.
                switch (musicMode) {
                    case 0:
                        if (rightHeld) {
                            random.nextInt();
                        } else {
                            random.nextInt();
                        }
                        break;
                    case 3:
                        random.nextInt();
                        break;
                }
                // Reschedules itself with a delay between 3000 and 10000, so once started this
                // command keeps repeating.
                long delay = randomRange(3000, 10000);
                scheduleTimer((short) 118, delay, null);
                break;
            case 119:
                delayMs = 400L;
                altToggle = false;
                replayFlag = true;
                currentState = 10;
                break;
            case 121:
                if (buttonPressedB) {
                    tickSprites();
                    break;
                }
                // Without B pressed this falls back to command 113.
                handleCommand((short) 113);
                break;
            case 122:
                Trigger.unlockTriggers();
                break;
            case 123:
                if (!buttonPressedA) {
                    scheduleTimer((short) 112, 0L, null);
                }
                break;
            case 2400:
                short arg0 = getSequenceShort(0);
                gameState.prepareFrame();
                beginRound(arg0);
                break;
            case 2401:
                gameState.requestAt(scriptLayer.posX, scriptLayer.posY, 2402);
                break;
            case 2403:
                short arg0_1 = getSequenceShort(0);
                short arg1_1 = getSequenceShort(1);
                byte value = (byte) getSequenceShort(2);
                gameState.setPose((int) arg0_1, (int) arg1_1, value);
                break;
            case 2404:
                byte value_1 = (byte) getSequenceShort(0);
                gameState.selectAction(value_1);
                break;
            case 2406:
                currentSprite = scriptLayer;
                currentKind = 2;
                break;
            case 2407:
                short arg0_2 = getSequenceShort(0);
                short baseX = cameraX2;
                short baseY = cameraY2;
                // Anchor selector: 0 is the player and 1 the script layer. 2 or any other value
                // keeps the camera position set above. Args 1 and 2 are offsets from the anchor.
                switch (arg0_2) {
                    case 0:
                        baseX = gameState.posX;
                        baseY = gameState.posY;
                        break;
                    case 1:
                        baseX = scriptLayer.posX;
                        baseY = scriptLayer.posY;
                        break;
                    case 2:
                        baseX = cameraX2;
                        baseY = cameraY2;
                        break;
                }
                beginDrag(baseX + getSequenceShort(1), baseY + getSequenceShort(2), getSequenceShort(3), true);
                break;
            case 2409:
                short arg0_3 = getSequenceShort(0);
                short baseX_1 = cameraX2;
                short baseY_1 = cameraY2;
                switch (arg0_3) {
                    case 0:
                        baseX_1 = gameState.posX;
                        baseY_1 = gameState.posY;
                        break;
                    case 1:
                        baseX_1 = scriptLayer.posX;
                        baseY_1 = scriptLayer.posY;
                        break;
                    case 2:
                        baseX_1 = cameraX2;
                        baseY_1 = cameraY2;
                        break;
                }
                short arg1_3 = getSequenceShort(1);
                short arg2 = getSequenceShort(2);
                // Arg 3 equal to 1 spawns at the point; any other value only requests it.
                if (getSequenceShort(3) == 1) {
                    gameState.spawnAt(baseX_1 + arg1_3, baseY_1 + arg2, 2402);
                } else {
                    gameState.requestAt(baseX_1 + arg1_3, baseY_1 + arg2, 2402);
                }
                break;
            case 2411:
                lockAndShow(getSequenceShort(0));
                if (!debugOn) {
                    scheduleTimer((short) 112, 0L, null);
                }
                break;
        }
        // Codes 0 to 69 match no case above and are only forwarded, to the player and, if present,
        // the scene. Other unmatched codes are ignored.
        if (command < 70 && command >= 0) {
            gameState.onCommand(command);
            if (menu != null) {
                menu.onCode(command);
            }
        }
    }

    /**
     * Either records a new sprite in the next effects slot (enabled) or reuses the sprite recorded
     * there by an earlier pass. Call order must therefore match between the recording pass and
     * later ones. shakeX is the slot cursor and is not checked against effects.length.
     */
    private static void placeSprite(int x, int y, int width, int height, short[] frames) {
        Sprite sprite;
        if (enabled) {
            sprite = Sprite.create(x, y, 0);
            effects[shakeX] = sprite;
        } else {
            sprite = effects[shakeX];
        }
        shakeX++;
        // A null slot is skipped but still uses up its index.
        if (sprite != null) {
            boolean wasTested = sprite.testFlag((short) 128);
            sprite.prepare();
            int placed = sprite.place(x, y, width, height, frames);
            // A flag 128 set before placement is cleared afterwards, because updateSprites
            // destroys sprites that still carry it. A flag set during prepare or place is kept.
            if (wasTested) {
                sprite.clearFlag((short) 128);
            }
            insertNode(sprite, placed);
        }
    }

    public static int tileToScreenX(int tx) {
        // Returns the tile's horizontal centre at 24 pixels per tile: with originX 5, tile 7 gives
        // (7 - 5) * 24 + 12 = 60.
        return (tx - originX) * 24 + 12;
    }

    public static int tileToScreenY(int ty) {
        // Rows count upward while screen y counts downward, so the row is flipped against
        // mapHeight and the result is the tile's top edge. With mapHeight 10 and originY 0, row 0
        // gives 216 and row 9 gives 0.
        return (mapHeight - (ty - originY) - 1) * 24;
    }

    private static void releaseEffects() {
        while (dialog != null) {
            // The next link is read before close so the chain can still be followed; dialog ends
            // as null.
            MenuScreen nextMenu = dialog.nextMenu;
            dialog.close();
            dialog = nextMenu;
        }
    }

    public static void setPlayer(PlayScreen screen) {
        gameState = screen;
    }

    public static PlayScreen getPlayer() {
        return gameState;
    }

    public static void setScene(LevelScene scene) {
        menu = scene;
    }

    public static LevelScene getScene() {
        return menu;
    }

    public static boolean hasScene() {
        return menu != null;
    }

    public static int tileValueD(int x, int y) {
        short index = getTileAttr(x, y);
        // -1 means no entry; it is returned as is instead of being used to index levelMap.
        if (index == -1) {
            return -1;
        }
        return levelMap[index][3];
    }

    public static int tileValueA(int x, int y) {
        short index = getTileAttr(x, y);
        if (index == -1) {
            return -1;
        }
        return levelMap[index][0];
    }

    /**
     * Must stay in step with tileArray, where the same id groups map to the same arrays. Ids 342
     * and 343 have arrays there but category -1 here.
     */
    public static int typeCategory(int id) {
        switch (id) {
            case 0:
            case 2:
            case 366:
            case 368:
                return 6;
            case 1:
            case 3:
            case 367:
            case 369:
                return 7;
            case 171:
            case 172:
            case 179:
            case 362:
            case 363:
            case 364:
            case 365:
                return 5;
            case 173:
            case 175:
            case 178:
            case 180:
            case 182:
            case 354:
            case 358:
                return 8;
            case 174:
            case 176:
            case 177:
            case 181:
            case 183:
            case 355:
            case 359:
                return 9;
            case 450:
            case 451:
            case 452:
            case 453:
                return 1;
        }
        return -1;
    }

    public static short[] tileArray(int id) {
        switch (id) {
            case 0:
            case 2:
            case 366:
            case 368:
                return animFrameB;
            case 1:
            case 3:
            case 367:
            case 369:
                return animFrameC;
            case 171:
            case 172:
            case 179:
            case 362:
            case 363:
            case 364:
            case 365:
                return animFrameD;
            case 173:
            case 175:
            case 178:
            case 180:
            case 182:
            case 354:
            case 358:
                return animFrameE;
            case 174:
            case 176:
            case 177:
            case 181:
            case 183:
            case 355:
            case 359:
                return animFrameF;
            case 342:
                return animFrameH;
            case 343:
                return animFrameG;
            case 450:
            case 451:
            case 452:
            case 453:
                return animFrameA;
        }
        return null;
    }

    public static int tileAttribute(int x, int y) {
        short index = getTileAttr(x, y);
        short[] values;
        // An id with its own frame array overrides the map entry. With neither, 0 is returned, not
        // -1.
        if ((values = tileArray(getTileId(x, y))) != null) {
            return values[2];
        }
        if (index == -1) {
            return 0;
        }
        return levelMap[index][2];
    }

    /**
     * exitFlag is cleared even when which is 2, 3 or unknown and no scene starts. 0 and 5 start
     * the same table.
     */
    private static void initTable(byte which) {
        exitFlag = false;
        byte mode = which;
        int[] table;
        short[] indexTable;
        int baseValue;
        byte flag;
        switch (which) {
            case 0:
                table = tableE;
                indexTable = tableEIndex;
                baseValue = 0;
                flag = 0;
                break;
            case 1:
                table = tableF;
                indexTable = tableFIndex;
                baseValue = 2176;
                flag = 2;
                break;
            case 2:
                return;
            case 3:
                return;
            case 4:
                table = tableG;
                indexTable = tableGIndex;
                baseValue = 32;
                flag = 0;
                break;
            case 5:
                table = tableE;
                indexTable = tableEIndex;
                baseValue = 0;
                flag = 0;
                break;
            default:
                return;
        }
        startScene(table, indexTable, baseValue, flag);
    }

    public static void selectTable(byte index) {
        // Only acts while exitFlag is set; restartIndex is recorded either way.
        if (exitFlag) {
            byte wanted = index;
            int[] data;
            short[] indexTable;
            int baseValue;
            int count;
            int flag;
            switch (index) {
                case 0:
                    data = table0Data;
                    indexTable = table0Index;
                    baseValue = 150190;
                    count = 2;
                    flag = 1;
                    break;
                case 1:
                    data = table1Data;
                    indexTable = table1Index;
                    baseValue = 149678;
                    count = 2;
                    flag = 0;
                    break;
                case 2:
                    data = table2Data;
                    indexTable = table2Index;
                    baseValue = 2048;
                    count = 2;
                    flag = 0;
                    break;
                case 3:
                    data = table3Data;
                    indexTable = table3Index;
                    baseValue = 2048;
                    count = 2;
                    flag = 0;
                    break;
                case 4:
                    data = table4Data;
                    indexTable = table4Index;
                    baseValue = 0;
                    count = 0;
                    flag = 0;
                    break;
                case 5:
                    data = table5Data;
                    indexTable = table5Index;
                    baseValue = 18464;
                    count = 2;
                    flag = 0;
                    break;
                case 6:
                    data = table6Data;
                    indexTable = table6Index;
                    baseValue = 2048;
                    count = 2;
                    flag = 0;
                    break;
                case 7:
                default:
                    // 7 and unlisted indices such as 12 and 13 start nothing.
                    restartIndex = index;
                    return;
                case 8:
                    data = table8Data;
                    indexTable = table8Index;
                    baseValue = 18464;
                    count = 2;
                    flag = 0;
                    break;
                case 9:
                    data = table9Data;
                    indexTable = table9Index;
                    baseValue = 0;
                    count = 0;
                    flag = 0;
                    break;
                case 10:
                    data = table10Data;
                    indexTable = table10Index;
                    baseValue = 18464;
                    count = 2;
                    flag = 0;
                    break;
                case 11:
                    data = table11Data;
                    indexTable = table11Index;
                    baseValue = 0;
                    count = 0;
                    flag = 0;
                    break;
                case 14:
                    data = table14Data;
                    indexTable = table14Index;
                    baseValue = 0;
                    count = 0;
                    flag = 0;
                    break;
            }
            int countCopy = flag;
            int countValue = count;
            int baseCopy = baseValue;
            short[] indexCopy = indexTable;
            int[] dataCopy = data;
            // The count goes in as startScene's byte argument; the flag only decides the phase
            // below.
            startScene(data, indexCopy, baseCopy, (byte) countValue);
            byte newPhase;
            // A nonzero flag enters phase 1 only from phase 0, clearing input state once. A flag
            // of 0 always returns to phase 0.
            if (countCopy != 0) {
                if (phase == 0) {
                    inputFlags = 0;
                    lastInput = 0;
                    pendingTime = 0L;
                    newPhase = 1;
                    phase = newPhase;
                }
            } else {
                newPhase = 0;
                phase = newPhase;
            }
        }
        restartIndex = index;
    }

    public static void enterLevel(int index, Sprite sprite) {
        prepareLevel(index, sprite);
        addDefaultSprites();
        initTable((byte) 4);
        if (PlayScreen.needsRefresh) {
            gameState.clearPath();
        }
        gameState.prepareFrame();
        clearDrawFlags(1 << 13);
    }

    public static void updateSprites() {
        // Only the first shakeX slots are visited. Flag 128 marks a sprite for destruction, after
        // which its slot is null and skipped.
        for (int i = 0; i < shakeX; i++) {
            if (effects[i] != null) {
                if (effects[i].testFlag((short) 128)) {
                    effects[i].destroy();
                    effects[i].release();
                    effects[i] = null;
                } else {
                    effects[i].update();
                }
            }
        }
    }

    public static void removeSprite(Sprite sprite) {
        // Every slot holding this sprite is cleared, not just the first. The sprite is only
        // flagged with 1 << 21, not destroyed or released here.
        for (int i = 0; i < shakeX; i++) {
            if (effects[i] == sprite) {
                effects[i].addFlag(1 << 21);
                effects[i] = null;
            }
        }
    }

    public static void resetSprites2() {
        // Turns off recording and rewinds the cursor, so later placeSprite calls reuse existing
        // slots from index 0. All slots are reset, including those past the old cursor.
        enabled = false;
        shakeX = 0;
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] != null) {
                effects[i].reset();
            }
        }
    }

    public static short tileAt(int px, int py) {
        // Integer division truncates toward zero, so pixels -23 to -1 map to tile 0, the same as
        // pixels 0 to 23.
        return getTileAttr(px / 24, py / 24);
    }

    public static boolean inRect(int px, int py, int rx, int ry, int rw, int rh) {
        // Both edges are inclusive: a point at rx + rw still counts as inside, so the box spans rw
        // + 1 pixels.
        if (px < rx || px > rx + rw || py < ry || py > ry + rh) {
            return false;
        }
        return true;
    }

    // Overlap test of two boxes; on a hit the push-out vector is written to out.
    private static boolean collideRectsFull(int xA, int yA, int widthA, int heightA, int xB, int yB, int widthB, int heightB, int[] out, short velX, short velY, boolean stopPosX, boolean stopPosY, boolean stopNegX, boolean stopNegY) {
        halfWidthA = widthA >> 1;
        halfHeightA = heightA >> 1;
        restWidthA = widthA - halfWidthA;
        restHeightA = heightA - halfHeightA;
        halfWidthB = widthB >> 1;
        halfHeightB = heightB >> 1;
        restWidthB = widthB - halfWidthB;
        restHeightB = heightB - halfHeightB;
        gridDistX = abs(deltaX = xA + halfWidthA - xB - halfWidthB);
        int overlapX;
        // When moving toward a side that stops movement while A's centre is already at or past B's
        // on that side, the push direction is forced. The overlap becomes the centre distance plus
        // both halves.
        if (velX > 0 && stopPosX && deltaX >= 0 || velX < 0 && stopNegX && deltaX <= 0) {
            deltaX = stopPosX ? -1 : 1;
            if (stopNegX) {
                deltaX = 12;
            }
            int gridX = gridDistX;
            int halfA;
            int halfB;
            if (deltaX > 0) {
                halfA = halfWidthA;
                halfB = restWidthB;
            } else {
                halfA = restWidthA;
                halfB = halfWidthB;
            }
            overlapX = gridX + (halfA + halfB);
        } else {
            // Exactly aligned centres give no direction, so one is picked from stopPosX.
            if (deltaX == 0) {
                deltaX = stopPosX ? -1 : 1;
            }
            int halfA;
            int halfB;
            if (deltaX > 0) {
                halfA = halfWidthA;
                halfB = restWidthB;
            } else {
                halfA = restWidthA;
                halfB = halfWidthB;
            }
            overlapX = halfA + halfB - gridDistX;
        }
        moveDx = overlapX;
        // The vertical axis is only computed when there is horizontal overlap; a miss leaves out
        // untouched.
        if (overlapX > 0) {
            gridDistY = abs(deltaY2 = yA + halfHeightA - yB - halfHeightB);
            int overlapY;
            if (velY > 0 && stopPosY && deltaY2 >= 0 || velY < 0 && stopNegY && deltaY2 <= 0) {
                deltaY2 = stopPosY ? -1 : 1;
                int gridY = gridDistY;
                int halfAY;
                int halfBY;
                if (deltaY2 > 0) {
                    halfAY = halfHeightA;
                    halfBY = restHeightB;
                } else {
                    halfAY = restHeightA;
                    halfBY = halfHeightB;
                }
                overlapY = gridY + (halfAY + halfBY);
            } else {
                if (deltaY2 == 0) {
                    deltaY2 = stopPosY ? -1 : 1;
                }
                int halfAY;
                int halfBY;
                if (deltaY2 > 0) {
                    halfAY = halfHeightA;
                    halfBY = restHeightB;
                } else {
                    halfAY = restHeightA;
                    halfBY = halfHeightB;
                }
                overlapY = halfAY + halfBY - gridDistY;
            }
            moveDy = overlapY;
            if (overlapY > 0) {
                // Overlaps are magnitudes up to here; the signs of the centre offsets turn them
                // into the push written to out.
                if (deltaX < 0) {
                    moveDx = -moveDx;
                }
                if (deltaY2 < 0) {
                    moveDy = -moveDy;
                }
                out[0] = moveDx;
                out[1] = moveDy;
                return true;
            }
        }
        return false;
    }

    /**
     * Plain overlap test. Each size is split into a floor half and the remaining ceiling half
     * (width 5 gives 2 and 3), and the side facing the other box uses the matching half. Touching
     * edges give zero overlap and no hit. Offsets and overlaps are left in deltaX, deltaY2, moveDx
     * and moveDy, and the next call of either test overwrites them.
     */
    public static boolean collideRects(int xA, int yA, int widthA, int heightA, int xB, int yB, int widthB, int heightB) {
        halfWidthA = widthA >> 1;
        halfHeightA = heightA >> 1;
        restWidthA = widthA - halfWidthA;
        restHeightA = heightA - halfHeightA;
        halfWidthB = widthB >> 1;
        halfHeightB = heightB >> 1;
        restWidthB = widthB - halfWidthB;
        restHeightB = heightB - halfHeightB;
        int halfA;
        int halfB;
        if ((deltaX = xA + halfWidthA - xB - halfWidthB) > 0) {
            halfA = halfWidthA;
            halfB = restWidthB;
        } else {
            halfA = restWidthA;
            halfB = halfWidthB;
        }
        // Example: A at x 10 with width 4, and B at x 6 with width 5. Their centres are 12 and 8,
        // so deltaX is 4. The overlap is 2 + 3 - 4 = 1, so the vertical axis is checked next.
        if ((moveDx = halfA + halfB - abs(deltaX)) > 0) {
            int halfAY;
            int halfBY;
            if ((deltaY2 = yA + halfHeightA - yB - halfHeightB) > 0) {
                halfAY = halfHeightA;
                halfBY = restHeightB;
            } else {
                halfAY = restHeightA;
                halfBY = halfHeightB;
            }
            if ((moveDy = halfAY + halfBY - abs(deltaY2)) > 0) {
                return true;
            }
            return false;
        }
        return false;
    }
}
