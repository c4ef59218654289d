import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so every use of the canvas shares one set of fields.
 */
public final class GameCanvas extends Canvas implements Runnable 
{
    private static boolean started;
    private static boolean shown;
    private static long startTime;
    private static long lastFrameTime;
    private static long frameTime;
    private static int loadStep;
    private static byte[] resourceData;
    private static String[] textLines;
    private static byte[] levelData;
    private static int levelIndex;
    private static boolean levelLoaded;
    private static boolean transitionActive;
    private static byte[] tileData;
    private static short[] tileIndices;
    private static byte[] paletteData;
    private static Image tilesetImage;
    private static int tileColumns;
    private static int tileRows;
    private static boolean redrawBackground;
    private static int[] pixelBuffer;
    private static int bufferWidth;
    private static int bufferHeight;
    private static Image backImage;
    private static short clipRight;
    private static short clipBottom;
    private static short scrollX2;
    private static short scrollY;
    public static short mapHeight;
    public static short mapWidth;
    public static int cameraX;
    public static int cameraY;
    public static int viewportX;
    public static int viewportY;
    private static int animationPhase;
    private static int animationStep;
    private static int animationTick;
    private static int column;
    private static int cursorRight;
    private static int bottomY;
    private static int scrollStep;
    private static int frameEvents;
    private static GameCanvas instance;
    private static long lastTick;
    private static int stateFlags;
    private static boolean autoMode;
    private static long demoTimeLimit;
    private static long demoElapsed;
    private static int countLimit;
    private static int countReached;
    private static String statusText;
    private static boolean demoTimeSet;
    private static boolean countLimitActive;
    private static boolean demoExpired;
    private static boolean altLayout;
    private static int menuSelection;
    private static boolean dirty;
    public static int currentState;
    private static Image buttonIconA;
    private static Image buttonIconE;
    private static Image bottomImage;
    private static Image bottomAltImage;
    private static int effectCount;
    private static int introStep;
    private static int sequenceTimer;
    private static int sequenceIndex;
    private static int pendingState;
    private static Animation[] sprites;
    private static short[] sizes;
    private static Image heartRightFull;
    private static Image heartLeftFull;
    private static Image heartRightEmpty;
    private static Image heartLeftEmpty;
    private static Image headerImage;
    private static Image dotImage;
    private static Image soundOffImage;
    private static Image soundOnImage;
    private static String scoreText;
    private static short lastScore;
    private static short lives;
    private static Animation hud;
    private static short curveDx;
    private static short curveDy;
    private static byte curveCount;
    private static short[] curveX;
    private static short[] curveY;
    private static short[] spriteBuffer;
    private static Sprite currentSprite;
    public static short[] commandTable;
    private static short[] animFrameI;
    private static int lastSlot;
    private static boolean buttonPressedA;
    private static boolean buttonPressedB;
    private static boolean paused2;
    private static int spawnTimer;
    private static PlayScreen gameState;
    public static boolean ready;
    private static LevelScene menu;
    private static boolean effectActive;
    public static byte musicMode;
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static byte curtainTarget;
    private static boolean active;
    private static short[] dataTable;
    private static short dataPosB;
    private static short dataPosC;
    private static short dataPosD;
    public static boolean debugMode;
    private static boolean finished;
    private static Sprite scriptLayer;
    private static int canvasHeight;
    private static boolean active2;
    private static boolean inMenu;
    private static Sprite layers;
    private static int drawFlags;
    private static int moverCount;
    private static short[] movers;
    private static int lineCount;
    private static short[] lineBuffer;
    private static int imageCount;
    private static Image[] images3;
    private static int[] imageData;
    public static boolean[] cellMask;
    private static int backgroundColor;
    private static long currentTime2;


    private static void sendSoftKeys(byte softKeyCode, boolean isRightSoftKey, boolean isLeftSoftKey)
    {
        // In most branches 32770 is sent first and the mode code second. For mode 0 with the right
        // key held, 32769 comes before 32770. Mode 4 sends 32770 alone, and other modes send
        // nothing.
        switch (softKeyCode)
        {
            case 0:
                if (isLeftSoftKey)
                {
                    switchTrack(32770);
                    switchTrack(32774);
                }
                else if (isRightSoftKey)
                {
                    switchTrack(32769);
                    switchTrack(32770);
                }
                else
                {
                    switchTrack(32770);
                    switchTrack(32777);
                }
                return;

            case 1:
                if (isLeftSoftKey)
                {
                    switchTrack(32770);
                    switchTrack(32775);
                }
                else
                {
                    switchTrack(32770);
                    switchTrack(32772);
                }
                return;

            case 2:
                if (isLeftSoftKey)
                {
                    switchTrack(32770);
                    switchTrack(32776);
                }
                else
                {
                    switchTrack(32770);
                    switchTrack(32773);
                }
                return;

            default:
                return;

            case 4:
                if (isLeftSoftKey)
                {
                    switchTrack(32770);
                }
                else if (isRightSoftKey)
                {
                    switchTrack(32770);
                }
                else
                {
                    switchTrack(32770);
                }
                return;
        }
    }

    public static void pressSoftKey()
    {
        boolean right = rightHeld;
        boolean left = leftHeld;

        int keyCode;
        // Picks the same second code sendSoftKeys sends for this mode. Any mode above 2 queues
        // nothing.
        switch (musicMode)
        {
            case 0:
                keyCode = left ? 32774 : right ? 32769 : 32777;
                break;
            case 1:
                keyCode = left ? 32775 : 32772;
                break;
            case 2:
                keyCode = left ? 32776 : 32773;
                break;
            default:
                return;
        }
        queueRequest(keyCode, -1);
    }

    public static void pressFireKey()
    {
        queueRequest(32771, 1);
    }

    public static void pressCancelKey()
    {
        queueRequest(32770, 1);
    }

    public static void pollFire()
    {
        if (isTrackPlaying(-1))
            return;
    }

    public static void pollBack()
    {
        if (isTrackPlaying(-1))
            return;
    }

    public static void pollLeft()
    {
        if (isTrackPlaying(-1))
            return;
    }

    public static void pollRight()
    {
        if (isTrackPlaying(-1))
            return;
    }

    public static int scaleToScreen(int value)
    {
        // Converts to a 320-line screen with truncating division; e.g. 50 at canvasHeight 160
        // gives 100. A zero canvasHeight throws ArithmeticException.
        return (value * 320) / canvasHeight;
    }

    public static short identityShort(short value)
    {
        return value;
    }

    public static int identityInt(int value)
    {
        return value;
    }

    private static boolean allFlagBitsSet()
    {
        return (stateFlags & 0x3) == 0x3;
    }

    // Timer ids handled by updateFrame
    private static final short TIMER_ANIM            = (short)0x03E8; // 1000
    private static final short TIMER_DROP_A          = (short)0x0021; //   33
    private static final short TIMER_DROP_B          = (short)0x0072; //  114

    private static void updateFrame(long deltaTime)
    {
        // A set active2 makes this call skip the whole frame once, timers and sprites included,
        // and then clears itself.
        if (active2)
        {
            active2 = false;
            return;
        }
        if (!paused2)
            currentTime2 += deltaTime;

        updatePhase(deltaTime);

        // Drain the timer queue and dispatch each fired id
        short fired;
        // pollTimer returns -1 once the queue is empty. Every fired id goes through handleCommand
        // before the switch below sees it.
        for (;;)
        {
            fired = pollTimer();
            if (fired == -1) break;

            handleCommand(fired);
            short timerValue = fired;


            if (debugMode && finished && timerValue != -1 && readAmShort() == timerValue)
                startTimer();

            switch (timerValue)
            {
                case TIMER_ANIM:
                    if (debugMode)
                    {
                        // Offset 3 of the current record is a delay; -1 means no timer is
                        // scheduled.
                        short delay = dataTable[dataPosC + 3];
                        if (delay != -1) scheduleTimer(delay, 0L, scriptLayer);
                        dataPosD = dataPosC;
                        // dataTable holds length-prefixed records: dataTable[dataPosC] is the
                        // record's length and dataPosB + dataTable[dataPosB] marks the end of the
                        // sequence. dataPosD keeps the record just finished before dataPosC steps
                        // past it.
                        if ((dataPosC += dataTable[dataPosC]) < dataPosB + dataTable[dataPosB])
                            resumeSequence();
                        else
                            stopSequence();
                    }
                    break;
            }
        }


        long stepDelta = deltaTime;

        // Either the time limit or the count limit ends demo play. Curtain target 4 with
        // demoExpired set sends the next transition back to the menu.
        if (autoMode && demoTimeSet && demoElapsed >= demoTimeLimit)
        {
            stepIntro();
            curtainTarget = 4;
            demoExpired   = true;
        }
        if (autoMode && countLimitActive && countReached >= countLimit)
        {
            stepIntro();
            curtainTarget = 4;
            demoExpired   = true;
        }

        frameEvents = 0;
        // A pending reset takes up the whole frame: no mover, sprite, camera or curtain update
        // runs alongside it.
        if (ready)
        {
            ready = false;
            gameState.reset();
        }
        else
        {
            // While paused, effect ages, the HUD and sprite updates freeze, but moveSprites,
            // advanceAll and the camera below still run.
            if (!paused2)
            {
                // movers is packed as (x, y, age) triples; age is a short, so it grows by the
                // frame delta and wraps past 32767.
                for (int i = 0; i < moverCount; i++)     movers[i*3+2] = (short) (movers[i*3+2] + stepDelta);
                for (int i = 0; i < moverCount; i++)
                {
                    if (movers[i*3+2] > getTimerValue(2))
                    {
                        // Removal shifts later entries down one slot, keeping their order.
                        // Decrementing i re-checks the entry that moved into the freed slot; e.g.
                        // removing index 1 of 3 moves entry 2 to index 1.
                        for (int j = i + 1; j < moverCount; j++)
                        {
                            movers[(j-1)*3]   = movers[j*3];
                            movers[(j-1)*3+1] = movers[j*3+1];
                            movers[(j-1)*3+2] = movers[j*3+2];
                        }
                        --moverCount;
                        --i;
                    }
                }
                // lineBuffer is packed as (x, y, type, age) quads; an entry lives until its age
                // exceeds sizes[type].
                for (int i = 0; i < lineCount; i++) lineBuffer[(i << 2) + 3] = (short) (lineBuffer[(i << 2) + 3] + stepDelta);
                for (int i = 0; i < lineCount; i++)
                {
                    if (lineBuffer[(i << 2) + 3] > sizes[lineBuffer[(i << 2) + 2]])
                    {
                        for (int j = i + 1; j < lineCount; j++)
                        {
                            lineBuffer[(j - 1) << 2]       = lineBuffer[(j << 2)];
                            lineBuffer[((j - 1) << 2) + 1] = lineBuffer[(j << 2) + 1];
                            lineBuffer[((j - 1) << 2) + 2] = lineBuffer[(j << 2) + 2];
                            lineBuffer[((j - 1) << 2) + 3] = lineBuffer[(j << 2) + 3];
                        }
                        --lineCount;
                        --i;
                    }
                }

                // imageData is packed as (x, y, remaining) triples, with images3 as a parallel
                // array. Here the time counts down rather than up, and both arrays shift together.
                for (int i = 0; i < imageCount; i++)
                {
                    imageData[i + i + i + 2] -= stepDelta;
                    if (imageData[i + i + i + 2] <= 0)
                    {
                        for (int j = i + 1; j < imageCount; j++)
                        {
                            images3[j - 1] = images3[j];
                            imageData[j + j + j - 3] = imageData[j + j + j];
                            imageData[j + j + j - 2] = imageData[j + j + j + 1];
                            imageData[j + j + j - 1] = imageData[j + j + j + 2];
                        }
                        --imageCount;
                        --i;
                    }
                }

                sprites[11].update(stepDelta);
                if (isDrawFlagSet(8192))
                {
                    hud.update(stepDelta);
                    if (curveCount > 0)
                    {
                        for (byte i = 0; i < curveCount; ++i)
                        {
                            // Each flying dot moves a quarter of the way toward (curveDx, curveDy)
                            // per frame; e.g. x 100 with target 0 goes 75, 56, 42. Once a dot is
                            // within 24 px on both axes, the score gains curveCount - i and
                            // curveCount drops to i, so that dot and every later one vanish
                            // together.
                            curveX[i] = (short) ((curveX[i] * 3 + curveDx) >> 2);
                            curveY[i] = (short) ((curveY[i] * 3 + curveDy) >> 2);
                            if (abs(curveX[i] - curveDx) < 24 && abs(curveY[i] - curveDy) < 24)
                            {
                                // Score is capped at 999 so the zero-padded score text stays three
                                // digits.
                                if ((PlayScreen.score += curveCount - i) > 999) PlayScreen.score = 999 ;
                                scheduleTimer(TIMER_DROP_B, 0L, null);
                                curveCount = i;
                            }
                        }
                    }
                }
                PlayScreen.flagA = false;
                Sprite.updateAll(Sprite.pick(true), stepDelta, spriteBuffer);
                Sprite.lateUpdateAll(Sprite.pick(true), stepDelta, spriteBuffer);
            }

            moveSprites(stepDelta);
            Sprite.advanceAll(Sprite.pick(true));
            updateCamera(deltaTime);

            // effectActive takes precedence over curtainTarget. After -2 the curtain target
            // becomes 9, so the next transition dispatches state 9. After -3 it becomes -1, so the
            // next transition restarts.
            if (active)
            {
                stopAudio(true);
                clearEffects();
                inMenu = false;
                if (effectActive)
                {
                    dirty = false;
                    initTable((byte)0);
                    resetLevel();
                    effectActive = false;
                }
                else
                {
                    switch (curtainTarget)
                    {
                        case -3:
                            beginLevel(2);
                            curtainTarget = -1;
                            break;
                        case -2:
                            beginLevel(1);
                            curtainTarget = 9;
                            break;

                        case -1:
                            restart();
                            break;

                        case 4:
                            if (autoMode && demoExpired)
                            {
                                currentState = 24;
                                currentState = 20;
                                initMenu();
                                initTable((byte)0);
                                queueRequest(32768, 1);
                                goTo(23);
                                curtainTarget = -1;
                            }
                            else
                            {
                                dispatchState(curtainTarget);
                                curtainTarget = -1;
                            }
                            break;
                        default:
                            dispatchState(curtainTarget);
                            curtainTarget = -1;
                            break;
                    }
                }
            }
        }
        // The drop sound is scheduled only if no hit was flagged this frame. hitPending is cleared
        // every frame either way.
        if (!PlayScreen.hitPending && PlayScreen.jumpPending)
        {
            PlayScreen.jumpPending = false;
            scheduleTimer(TIMER_DROP_A, 0L, null);
        }
        PlayScreen.hitPending = false;
    }

    private static void drawScene(Graphics g)
    {
        // Nothing is drawn unless inMenu is set. The screen is fixed at 240x320.
        if (inMenu)
        {
            g.setClip(0, 0, 240, 320);
            for (Sprite layer = layers; layer != null; layer = layer.next)
                layer.prepareFrame();
            if (isDrawFlagSet(4))
            {
                g.setClip(viewportX, viewportY, animationPhase, animationStep);
                // When scrolled, the back image is drawn again at cursorRight and/or bottomY to
                // fill past clipRight/clipBottom. Anchor 20 is TOP|LEFT.
                int right = scrollX2 + animationPhase;
                g.drawImage(backImage, animationTick, column, 20);
                if (scrollX2 != 0 || scrollY != 0)
                {
                    if (right > clipRight)   g.drawImage(backImage, cursorRight, column, 20);
                    if (scrollY + animationStep > clipBottom)
                    {
                        g.drawImage(backImage, animationTick,  bottomY, 20);
                        if (right > clipRight)
                            g.drawImage(backImage, cursorRight, bottomY, 20);
                    }
                }
                g.setClip(viewportX, viewportY, animationPhase, animationStep);
            }
            for (int i = 0; i < 8; ++i) {

                // Layer i is enabled by bit 8 << i, so bits 8 through 1024. Layer 0 is clipped to
                // the panel while a scene exists.
                if (isDrawFlagSet((short)(8 << i)))
                    if (i == 0 && hasScene()) {
                        LevelScene.clipToPanel(g);
                        paintLayer(g, i);
                        LevelScene.clipToScreen(g);
                    }
                    else
                        paintLayer(g, i);
            }
            // cellMask is a row-major grid of 24 px cells, mapWidth wide; e.g. Sprite.posX 50
            // starts at column 2. Only the far edges are clamped to the map. Markers sit at the
            // horizontal centre (+12) and bottom edge ((i+1)*24) of each cell.
            if (cellMask != null && isDrawFlagSet(16384)) {
                int x0 = Sprite.posX / 24;
                int y0 = Sprite.posY / 24;
                int x1 = Sprite.boundsRight / 24 + 1;
                int y1 = Sprite.boundsBottom / 24 + 1;
                if (x1 > mapWidth) x1 = mapWidth;
                if (y1 > mapHeight) y1 = mapHeight;
                int idx = y0 * mapWidth;
                for (int i = y0; i < y1; ++i) {
                    for (int j = x0; j < x1; ++j)
                        if (cellMask[idx + j])
                            sprites[11].paint(g, viewportX + j * 24 + cameraX + 12, viewportY + (i+1) * 24 + cameraY);
                    idx += mapWidth;
                }
            }
            if (isDrawFlagSet(32768)) {
                for (int i = 0; i < moverCount; ++i) {
                    int j = i * 3;
                    drawEffect(2, g, viewportX + movers[j] + cameraX, viewportY + movers[j+1] + cameraY, movers[j+2]);
                }
                for (int i = 0; i < lineCount; ++i)
                {
                    int j = i << 2;
                    drawEffectFrame(3, g, viewportX + lineBuffer[j] + cameraX, viewportY + lineBuffer[j + 1] + cameraY, lineBuffer[j + 3], lineBuffer[j + 2]);
                }
            }
            if (isDrawFlagSet(65536)) {
                for (int i = 0; i < imageCount; ++i) {
                    int j = i + i + i;
                    int x = viewportX + imageData[j]   + cameraX;
                    int y = viewportY + imageData[j+1] + cameraY;
                    // Anchor 3 is HCENTER|VCENTER, so the image is centered on its stored point.
                    g.drawImage(images3[i], x, y, 3);
                }
            }
            // This fill covers everything drawn so far in one colour. Only the overlays drawn
            // after it stay visible.
            if (isDrawFlagSet(131072)) {
                g.setColor(backgroundColor);
                fillRect(g, 0, 0, 240, 320);
            }

            for (int i = 0; i < 2; ++i) {
                if (hasSpriteFlag(i, 1))
                {
                    g.setColor(0, 0, 0);
                    // Each slot in animFrameI is 11 shorts wide; the first four are used as x, y,
                    // width and height.
                    fillRect(g, animFrameI[i * 11], animFrameI[i * 11 + 1], animFrameI[i * 11 + 2], animFrameI[i * 11 + 3]);
                }
            }

            if (buttonPressedB)
                buttonPressedA = drawLines(g, lastSlot, 10, 245, 220, 65, spawnTimer, 3);


            if (isDrawFlagSet(8192))
            {
                g.setClip(0, 0, 240, 320);
                int y = menu != null ? menu.paintGauge(g) : 0;

                // Health icons in two rows of five, each made of a left and a right half
                int rowY = y + 14;
                // Even i draws a left half and odd i a right half, so heartX advances 15 px per
                // pair. After i == 9, five whole icons, the second row starts 11 px lower.
                int heartX = 45;
                int heartY = rowY;
                for (int i = 0; i < PlayScreen.maxHealth; ++i)
                {
                    if (i % 2 == 0)
                    {
                        if (i + 1 < PlayScreen.health)
                            g.drawImage(heartLeftFull, heartX, heartY, 20);
                        else
                            g.drawImage(heartLeftEmpty, heartX, heartY, 20);
                    }
                    else
                    {
                        // Anchor 24 is TOP|RIGHT, so the right half ends where the left half
                        // begins.
                        g.drawImage(i - 1 < PlayScreen.health ? heartRightFull : heartRightEmpty, heartX, heartY, 24);
                        heartX += 15;
                    }
                    if (i == 9)
                    {
                        heartX = 45;
                        heartY = rowY + 11;
                    }
                }

                g.drawImage(headerImage, 6, y + 6, 20);
                if (PlayScreen.bonusCount > 0 && PlayScreen.score >= 30)
                    hud.paint(g, curveDx, curveDy + y);
                g.drawImage(dotImage, 218, y + 9, 20);
                if (lastScore != PlayScreen.score)
                {
                    // Zero-padded to three digits, e.g. 7 gives "007" and 42 gives "042". The text
                    // is rebuilt only when the score changes.
                    scoreText = (PlayScreen.score < 10 ? "00" : PlayScreen.score < 100 ? "0" : "") + PlayScreen.score;
                    lastScore = PlayScreen.score;
                }
                if (curveCount > 0)
                    for (byte i = 0; i < curveCount; ++i)
                        g.drawImage(dotImage, curveX[i], curveY[i] + y, 3);
                drawString(g, scoreText, 215, lives + y, 24);

                g.setClip(0, 0, 240, 320);
                // lives is added to the score text's y. While below 6 it rises 12 per frame and
                // clamps at 6; e.g. -30 goes -18, -6, 6.
                if (lives < 6 && (lives += 12) > 6) lives = 6;
                if (!altLayout)
                {
                    if (isButtonDown((short)1))
                    {
                        if (isButtonDown((short)2))
                        {
                            g.drawImage(soundOffImage, 219, 26, 24);
                            g.drawImage(soundOnImage, 215, 26, 20);
                        }
                        else
                            g.drawImage(soundOffImage, 215, 26, 20);
                    }
                }
                else
                {
                    if (isButtonDown((short)1))
                    {
                        if (isButtonDown((short)2))
                        {
                            g.drawImage(soundOnImage, 219, 26, 24);
                            g.drawImage(soundOffImage, 215, 26, 20);
                        }
                        else
                            g.drawImage(soundOffImage, 219, 26, 24);
                    }
                }
            }


            if (!altLayout)
            {
                // With both low bits of stateFlags set, the soft-key icons are not drawn.
                if (allFlagBitsSet())
                {}
                else
                {
                    g.setClip(0, 0, 240, 320);
                    if (buttonPressedB)
                    {
                        // Anchors 36 = BOTTOM|LEFT and 40 = BOTTOM|RIGHT pin the soft-key icons to
                        // the screen's bottom corners; altLayout swaps the corners.
                        g.drawImage(buttonIconA, 0, 320, 36);
                        if (!buttonPressedA)
                            g.drawImage(buttonIconE, 240, 320, 40);
                    }
                    else
                    {
                        g.drawImage(bottomImage, 0, 320, 36);
                        if (!hasSpriteFlag(0, 1))
                            g.drawImage(bottomAltImage, 240, 320, 40);
                    }
                }
            }
            else
            {
                if (allFlagBitsSet())
                {}
                else
                {
                    g.setClip(0, 0, 240, 320);
                    if (buttonPressedB)
                    {
                        g.drawImage(buttonIconA, 240, 320, 40);
                        if (!buttonPressedA)
                            g.drawImage(buttonIconE, 0, 320, 36);
                    }
                    else
                    {
                        g.drawImage(bottomImage, 240, 320, 40);
                        if (!hasSpriteFlag(0, 1))
                            g.drawImage(bottomAltImage, 0, 320, 36);
                    }
                }
            }

            g.setClip(0, 0, 240, 320);
        }
    }

    public static void setDrawFlags(int flags)
    {
        // Flags only accumulate here; clearDrawFlags is the only way to remove them.
        drawFlags |= flags;
    }

    private static void clearDrawFlags(int flags)
    {
        drawFlags &= ~flags;
    }

    private static boolean isDrawFlagSet(int flag)
    {
        // True if any bit of the given mask is set.
        return (drawFlags & flag) != 0;
    }
}
