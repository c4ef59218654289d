import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static boolean exitRequested;
    private static boolean suspended;
    private static long startTime;
    private static long lastFrameTime;
    private static long frameTime;
    private static byte pendingCountdown;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static boolean menuActive;
    private static int lives3;
    private static int cameraX3;
    private static byte currentState2;
    private static byte[] tileData;
    private static boolean menuLocked;
    private static byte[] data;
    private static int letterSpacing;
    private static int currentScreen;
    private static int loadedFontOffset;
    private static int scale;
    private static int cursor;
    private static byte[][] itemRows;
    private static boolean loaded;
    private static byte level;
    private static int[] pendingKeyMasks;
    private static boolean busy2;
    private static boolean gameOver2;
    private static int currentTrack;
    private static boolean keyHeld;
    private static int height;
    private static Thread gameThread;
    private static GameLoop loop;
    private static int focusIndex;
    private static int animFrame;
    private static byte[][][] mapLayers;
    private static int animationStep;
    private static int animationPhase;
    private static Graphics graphics;
    private static int animationTick;
    private static int frameCount;
    private static int cursorIndex;
    private static int column;
    private static int cursorLimit;
    private static int layoutX;
    private static int[] activeKeyMasks;
    private static int chunkStart;
    private static boolean cheatEnabled;
    private static int byteCount;
    private static int[] activeIndices;
    private static int activeCount;
    private static GameCanvas instance;
    private static long currentTime;
    private static long lastTime;
    private static int stateFlags;
    public static short loadTimeout;
    private static boolean rendering;
    public static boolean cheatsEnabled;
    private static boolean autoMode;
    private static long demoTimeLimit;
    private static long demoElapsed_Ms;
    private static int countLimit;
    private static String demoUrl;
    private static String footerText;
    private static boolean demoTimeSet;
    private static boolean countLimitActive;
    private static boolean demoExpired;
    private static boolean bonusShown;
    private static boolean altLayout;
    private static int leftKeyCode;
    private static int minY;
    private static String language;
    private static int localeIndex;
    private static int idleThreshold;
    private static int cacheCursor;
    private static int countLimitUsed;
    private static byte fadeLevel;
    private static GameState gameLogic;
    private static long lastPaintTime;
    private static Image backgroundImage;
    private static short selectedColor;
    private static int lives2;
    private static Crashmi midlet;
    private static boolean inputPending;
    private static int mode;
    private static boolean dirty;
    private static long accumulatedTime;
    public static int currentState;
    private static boolean isForeground;
    private static long delayMs;
    private static boolean fullScreen;
    private static int initialLevel;
    private static boolean loadFailed;
    private static boolean confirmed;
    private static String hintText;
    private static long loadStartTime;
    public static int lastGameState;
    private static boolean paused;
    private static boolean skipFrame;
    private static int[] history;
    private static Image overlayImage;
    private static boolean initialized;
    private static Image overlayImage2;
    private static int currentTrackAlt;
    private static boolean altToggle;
    private static boolean autoPlay;
    private static short altCodeB;
    private static int startDelayB;
    private static short altCodeA;
    private static int startDelayA;
    private static boolean replayFlag;
    private static boolean exitFlag;
    public static Image logo;
    private static long currentTime2;
    private static long pauseEnd;

    private static void loadAppProperties() {

        //font check setting is read but not used
        if (null != midlet) {
            try {
                midlet.getAppProperty("Glu-Checkfont-Enabled");
            } catch (Exception e) {
            }
        }

        //check if upsell is enabled
        bonusShown = false;
        if (null != midlet) {
            String upsellenabled = midlet.getAppProperty("Glu-Upsell-Enabled");
            if (null != upsellenabled && !"".equals(upsellenabled)) {
                // Any value other than "true", in any case, leaves the flag false.
                bonusShown = "true".equals(upsellenabled.toLowerCase());
            }
        }

        altLayout = false;
        if (null != midlet) {
            String keyReverse = midlet.getAppProperty("Glu-Softkey-Reverse");
            if (null != keyReverse && !"".equals(keyReverse)) {
                altLayout = "true".equals(keyReverse.toLowerCase());
            }
        }

        //get overriden key codes if available
        if (null != midlet) {
            try {
                String leftkeycode = midlet.getAppProperty("Glu-Left-Key-Code");
                if (null == leftkeycode) {
                    leftkeycode = "-255";
                }
                // "-255" or an absent property keeps the existing key code. The left and right
                // codes share one try, so a bad left value also skips the right one.
                if (!leftkeycode.toLowerCase().equals("-255")) {
                    leftKeyCode = Integer.parseInt(leftkeycode);
                }
                String rightkeycode = midlet.getAppProperty("Glu-Right-Key-Code");
                if (null == rightkeycode) {
                    rightkeycode = "-255";
                }
                if (!rightkeycode.toLowerCase().equals("-255")) {
                    minY = Integer.parseInt(rightkeycode);
                }

            } catch (Exception e) {
                //do nothing
            }
        }

        //get language to be used
        if (null != midlet) {
            language = midlet.getAppProperty("Glu-Locale");
            if (null == language) {
                language = "multi";
            }

            // An unrecognised code leaves localeIndex unchanged and language is not "multi", so
            // that index is loaded later.
            if (language.equals("en")) {
                localeIndex = 0;
            } else if (language.equals("fr")) {
                localeIndex = 1;
            } else if (language.equals("it")) {
                localeIndex = 2;
            } else if (language.equals("de")) {
                localeIndex = 3;
            } else if (language.equals("es")) {
                localeIndex = 4;
            } else if (language.equals("pt")) {
                localeIndex = 5;
            }
        }

        //check if cheats are enabled
        cheatsEnabled = false;
        if (null != midlet) {
            String cheats_enable = midlet.getAppProperty("Glu-Cheats-Enable");
            if (null != cheats_enable && !"".equals(cheats_enable)) {
                cheatsEnabled = "true".equals(cheats_enable.toLowerCase());
            }
        }

        //check if demo mode is enabled
        autoMode = false;
        if (null != midlet) {
            String demoenabled = midlet.getAppProperty("Glu-Demo-Enabled");
            String demourl = midlet.getAppProperty("Glu-Demo-URL");
            // Demo mode also requires a non-empty demo URL.
            if (null != demoenabled && !"".equals(demoenabled)
                    && null != demourl && !"".equals(demourl)) {
                autoMode = "true".equals(demoenabled.toLowerCase());
            }
        }

        //get alternative time limit if available
        demoTimeLimit = 1000 * 60;
        if (null != midlet) {
            String demotimelimit = midlet.getAppProperty("Glu-Demo-Time-Limit");
            if (null != demotimelimit && !"".equals(demotimelimit)) {
                try {
                    int demotimelimitSecs = Integer.parseInt(demotimelimit);
                    // The property is in seconds. For example, "90" gives 90000 ms, and the
                    // default is 60000.
                    demoTimeLimit = 1000 * demotimelimitSecs;
                    demoTimeSet = true;
                } catch (NumberFormatException e) {
                }
            }
        }

        //get alternative game limit if available
        countLimit = 1;
        if (null != midlet) {
            String demogamelimit = midlet.getAppProperty("Glu-Demo-Game-Limit");
            if (null != demogamelimit && !"".equals(demogamelimit)) {
                try {
                    countLimit = Integer.parseInt(demogamelimit);
                    countLimitActive = true;
                } catch (NumberFormatException e) {
                }
            }
        }

        //get the URL to use in demo mode
        demoUrl = "http://www.glu.com";
        if (null != midlet) {
            String demourl_ = midlet.getAppProperty("Glu-Demo-URL");
            if (null != demourl_ && !"".equals(demourl_)) {
                demoUrl = demourl_;
            }
        }

        //get the Upsell URL to use
        footerText = "http://www.glu.com";
        if (null != midlet) {
            String upsellurl = midlet.getAppProperty("Glu-Upsell-URL");
            if (null != upsellurl && !"".equals(upsellurl)) {
                footerText = upsellurl;
            }
        }

        //get idle threshold settings if available
        if (null != midlet) {
            String idlethreshold = midlet.getAppProperty("Glu-Idle-Threshold");
            if (null == idlethreshold) {
                idlethreshold = "0";
            }

            if (!idlethreshold.equals("0")) {
                idleThreshold = Integer.parseInt(idlethreshold);
            }
        }

        //special switches and overrides for WAP
        if (null != midlet) {
            String waptype = midlet.getAppProperty("Glu-Wap-Type");
            if (null != waptype && !"".equals(waptype)) {
                // Runs last so that type "0" overrides the demo and upsell settings read above.
                if ("0".equals(waptype.toLowerCase())) {
                    autoMode = false;
                    bonusShown = false;
                }
            }
        }
    }

    public final void run() {
        while ((stateFlags & 1) == 1) {
            try {
                if (exitRequested) {
                    exitApp();
                    return;
                }
                if ((stateFlags & 3) == 3) { //game is paused
                    Thread.sleep(100L);
                    repaint();
                    continue;
                }
            } catch (Exception e) {
            }

            try {
                Thread.sleep(5);
            } catch (Exception e) {
            }

            currentTime = System.currentTimeMillis();
            // On the first frame lastTime is still 0, so the delta starts at 0 instead of the
            // whole clock value.
            if (lastTime == 0) {
                lastTime = currentTime;
            }

            // This is the gap since the previous frame, measured before the pacing sleep. The idle
            // checks below compare against this gap, not against time since the last key.
            long timeDiff = currentTime - lastTime;

            //check for idle threshold if set
            if (0 != idleThreshold) {
                // Only pauses when no input arrived since the last frame (refresh sets
                // inputPending) and bit 4 allows pausing.
                if (!inputPending && (stateFlags & 4) == 4 && timeDiff > idleThreshold) {
                    pauseGame();
                }
            }
            inputPending = false;

            //in absence of threshold, check for default timeout
            if (loadTimeout > 0) {
                // The fixed 5000 ms gap applies only when loadTimeout is positive and no idle
                // threshold is configured.
                if (0 == idleThreshold && (stateFlags & 4) == 4 && timeDiff > 5000) {
                    pauseGame();
                }
            }

            //sleep to control the flow
            if (timeDiff < 32) {
                try {
                    // Pads every frame to at least 32 ms. For example, a 10 ms gap sleeps 22 ms
                    // more, and timeDiff is then re-measured.
                    Thread.sleep(32 - timeDiff);
                } catch (Exception e) {
                }
                currentTime = System.currentTimeMillis();
                timeDiff = currentTime - lastTime;
            }

            //too much slip time?
            int TIME_CAP = 1000 * 2;
            // Caps the frame delta at 2 s before any state sees it. Game updates cap it again at
            // 125 ms below.
            if (timeDiff > TIME_CAP) {
                timeDiff = TIME_CAP;
            }

            updateKeyQueue();
            // Level 1 saves the current key masks, injects a fixed mask, and moves to level 2.
            // Level 2 replays the saved masks.
            if (level != 0) {
                if (level == 1) {
                    pendingKeyMasks = activeKeyMasks;
                    handleKeys(new int[]{4128});
                    level = 2;
                }
                if (level == 2) {
                    for (int i = 0; i < activeCount; i++) {
                        handleKeys(pendingKeyMasks);
                        level = 0;
                        pendingKeyMasks = null;
                    }
                }
            } else if ((stateFlags & 3) != 3) {
                rendering = true;
                long CURRENT_TIME_DIFF_CAP = 125L;
                if (timeDiff > CURRENT_TIME_DIFF_CAP) {//too much slip time
                    timeDiff = CURRENT_TIME_DIFF_CAP;
                }
                // Entering state 1 restores currentTime2 from pauseEnd and zeroes this frame's
                // delta, so time spent outside play is not applied. Leaving state 1 stores
                // currentTime2 back into pauseEnd.
                if (currentState == 1 && lastGameState != 1) {
                    isForeground = false;
                    overlayImage = null;
                    overlayImage2 = null;
                    currentTime2 = pauseEnd;
                    timeDiff = 0L;
                } else if (currentState != 1 && lastGameState == 1) {
                    pauseEnd = currentTime2;
                    currentTime2 = 0L;
                }
                lastGameState = currentState;
                // A foreground return routes through state 10 with a 400 ms delay before audio is
                // resumed.
                if (isForeground) {
                    isForeground = false;
                    delayMs = 400L;
                    altToggle = true;
                    replayFlag = true;
                    currentState = 10;
                }
                // Counts delayMs down by frame deltas. At about 32 ms per frame, 400 ms lasts
                // roughly 13 frames, and the track check and updatePlayer run once when it reaches
                // zero.
                if (delayMs > 0L && (delayMs -= timeDiff) <= 0L) {
                    delayMs = 0L;
                    autoPlay = (isTrackPlaying(32771) || isTrackPlaying(32770));
                    updatePlayer();
                }
                // Skips exactly one update. The flag clears itself.
                if (skipFrame) {
                    skipFrame = false;
                } else {
                    boolean ready = false;
                    switch (currentState) {
                        case 0: {
                            resetResources(true);
                            // Reloads the font only if a different screen or offset is loaded.
                            if (0 != currentScreen || -1 != loadedFontOffset) {
                                loadFont(0, -1);
                                currentScreen = 0;
                                loadedFontOffset = -1;
                            }
                            letterSpacing = 1;
                            // Shows the loading screen and starts the loader thread before the
                            // heavy loading below. stopLoading further down must pair with it.
                            startLoading(true);
                            initTable((byte) 0);
                            createBuffer(240, 320);
                            initialized = true;
                            resetAnimTimers();
                            loadState();
                            loop = new GameLoop();
                            gameThread = new Thread(loop);
                            gameThread.start();
                            resetCaches();
                            loadTextIndex();
                            selectPack(initialLevel);
                            if (!loadFailed || itemRows.length == 1) {
                                loadPack(0);
                                loadPack(1);
                                loadPack(3);
                                loadPack(2);
                                loadPack(5);
                                loadPack(4);
                            }
                            loadStrings(false);
                            int c = 0;
                            startDelayB = 3;
                            startDelayA = 3;
                            altCodeB = 25;
                            altCodeA = 25;
                            c++;
                            if (itemRows.length > 1) {
                                c++;
                            }
                            if (c == 1) {
                                altCodeB = 13;
                                startDelayB = 4;
                            }
                            altCodeA = 13;
                            startDelayA = 4;
                            if (logo == null) {
                                logo = loadImageWithFlags((short) 27649, (byte) -1, (byte) 0);
                            }
                            resetState2();
                            stopLoading();
                            initMenu();
                            initTable((byte) 0);
                            currentState = 7;
                            int sceneMode;
                            // "multi" goes to scene 0 without loading a locale. Any other value
                            // loads the locale at localeIndex and goes to scene 1.
                            if (language.equals("multi")) {
                                sceneMode = 0;
                            } else {
                                loadLocale(localeIndex, false);
                                sceneMode = 1;
                            }
                            goTo(sceneMode);
                            fullScreen = true;
                            saveState();
                            confirmed = true;
                            break;
                        }
                        case 1: {
                            if (autoMode && !demoExpired) {
                                // Demo time accrues only during play (state 1) and stops once the
                                // demo has expired.
                                demoElapsed_Ms += timeDiff;
                            }
                            updateFrame(timeDiff);
                            break;
                        }
                        case 2: {
                            exitApp();
                            break;
                        }
                        case 3: {
                            switchTrack(32768);
                            if (advanceFrame(timeDiff)) {
                                initTable((byte) 0);
                                currentState = 7;
                                goTo(2);
                            }
                            break;
                        }
                        case 4: {
                            // The paused flag makes saveState run only once, however many frames
                            // state 4 lasts.
                            if (!paused) {
                                saveState();
                                paused = true;
                            }
                            stopAudio(true);
                            if (advanceFrameCopy(timeDiff)) {
                                currentState = 2;
                            }
                            break;
                        }
                        case 6:
                        case 20: {
                            updatePhase(timeDiff);
                            tickMenu();
                            break;
                        }
                        case 7: {
                            long TIMESCALE = timeDiff;
                            if (currentState2 == 2) {
                                if (pendingCountdown < 0) {
                                    frameTime += TIMESCALE;
                                    // Subtracts one from lives3 for every whole 30 ms and keeps
                                    // the remainder. For example, frameTime 75 gives i = 2, lives3
                                    // drops by 2, and frameTime becomes 15.
                                    int i = (int) frameTime / 30;
                                    long rem = frameTime % 30;
                                    if (i >= 1) {
                                        lives3 -= i;
                                        frameTime = rem;
                                        // When the sum drops below zero, lives3 restarts at 2. The
                                        // -1500 start keeps i below 1 until frameTime climbs back
                                        // to 30, which holds off the next decrement for about 1530
                                        // ms.
                                        if (cameraX3 + lives3 < 0) {
                                            lives3 = 2;
                                            frameTime = -1500L;
                                        }
                                    }
                                }
                            }
                            if (currentState2 == 0) {
                                updatePhase(timeDiff);
                                tickMenu();
                                ready = true;
                            }
                            break;
                        }

                        case 10: {
                            currentState = 11;
                            currentState = 6;
                            initMenu();
                            initTable((byte) 0);
                            if (altToggle) {
                                goTo(12);
                                break;
                            }
                            goTo(21);
                            break;
                        }

                        case 12: {
                            if (replayFlag) {
                                advanceLevel();
                                currentState = 13;
                                currentState = 1;
                                break;
                            }
                            exitFlag = true;
                            initTable((byte) 3);
                            history = null;
                            altToggle = false;
                            currentState = 19;
                            currentState = 9;
                            break;
                        }
                        case 15: {
                            startLoading(true);
                            showTitle();
                            break;
                        }
                        case 16: {
                            startLoading(true);
                            showTitle();
                            break;
                        }
                        case 17: {
                            stopLoading();
                            // dirty is set by refresh when the tested key bit is seen during
                            // loading. In that case the level state is reset instead of resuming
                            // play.
                            if (dirty) {
                                dirty = false;
                                initTable((byte) 0);
                                resetLevelState();
                            } else {
                                currentState = 1;
                            }
                            break;
                        }
                        case 18: {
                            currentState = 1;
                            break;
                        }
                        case 21: {
                            // Returns to state 0 once no further splash image can be created.
                            if (advanceSplash(timeDiff)) {

                                currentState = 0;
                            }
                            break;
                        }
                        case 25: {
                            initTable((byte) 0);
                            currentState = 21;
                            break;
                        }
                        default:
                            break;
                    }

                    // cheatEnabled is true only for a frame in which state 7 ran with
                    // currentState2 equal to 0.
                    cheatEnabled = ready;
                }

                rendering = false;
            }

            lastTime = currentTime;
            activeCount = 0;

            // Bit 8 is the pause request set by pauseGame from another thread. This thread waits
            // until pauseGame has set bits 3 before clearing the request, so no new frame starts
            // while a pause is half done.
            if ((stateFlags & 8) == 8) {
                while ((stateFlags & 3) != 3) {
                    try {
                        Thread.sleep(1);
                    } catch (Exception e) {
                    }
                }
                stateFlags &= ~8;
            }

            if ((stateFlags & 1) == 1) {
                repaint();
                serviceRepaints();
            }
        }
    }

    public final void paint(Graphics g) {

        if (exitRequested) {
            return;
        }

        // fadeLevel 1 is set only between startLoading and stopLoading. It draws the loading
        // screen instead of the game.
        if (fadeLevel == 1) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            if (confirmed) {
                drawText(g, 6, 120, 240, 3);
            } else {
                drawString(g, hintText, 120, 240, 3);
            }
            g.setClip(0, 0, 240, 320);
            if ((stateFlags & 3) == 3) {
                drawFrame(g);
            }
        } else {
            if (level != 0) {
                g.setColor(0x000000);
                g.fillRect(0, 0, 240, 320);
                g.setColor(0XFFFFFF);
                // Centres the text block vertically. For example, 3 lines at scale 20 give h = 60
                // and a top of (320 - 60) / 2 = 130.
                int h = countLines(19, 120) * scale;
                drawLines(g, 19, 60, (320 - h) >> 1, 120, h, 0, 3);
            } else {
                // Skips state drawing while the run thread is mid-update, so a half-updated frame
                // is never painted.
                if (!rendering) {
                    switch (currentState) {
                        case 1:
                        case 17:
                        case 13: {
                            paintState(g);
                            drawScene(g);
                            break;
                        }
                        case 21: {
                            paintSplash(g);
                            break;
                        }
                        case 4:
                        case 3: {
                            paintState(g);
                            break;
                        }
                        case 15: {
                            g.setColor(0x000000);
                            g.fillRect(0, 0, 240, 320);
                            break;
                        }
                        case 16: {
                            g.setColor(0x000000);
                            g.fillRect(0, 0, 240, 320);
                            clipToScreen(g);
                            break;
                        }
                        case 20:
                        case 11:
                        case 24:
                        case 6: {
                            drawScreen(g);
                            break;
                        }
                        case 12: {
                            g.setColor(0x000000);
                            g.fillRect(0, 0, 240, 320);
                            break;
                        }
                        case 7: {
                            drawScreen(g);
                            paintState(g);
                            break;
                        }
                        case 10: {
                            g.setColor(0x000000);
                            g.fillRect(0, 0, 240, 320);
                            break;
                        }
                        case 18: {
                            drawScene(g);
                            clipToScreen(g);
                            break;
                        }
                        default:
                            break;
                    }
                    if (skipFrame) {
                        clipToScreen(g);
                    }
                }

                if ((stateFlags & 3) == 3) {
                    drawFrame(g);
                }
            }
        }

        g.setColor(0);

        // Draws 1-pixel black lines at x = 239 and x = 0 on top of whatever was painted.
        g.drawLine(240 - 1, 0, 240 - 1, 320 - 1);
        g.drawLine(0, 0, 0, 320 - 1);
    }

    public final void hideNotify() {
        // When loadTimeout is positive, hiding does not pause here. The run loop's timeout checks
        // handle it instead.
        if (loadTimeout <= 0) {
            pauseGame();
        }
    }

    public static void pauseGame() {
        // A pause needs bit 4 (set by stopLoading) and loaded. Bits 1 (running), no existing pause
        // and no pending request are also required.
        if ((stateFlags & 4) == 4 && loaded) {
            if ((stateFlags & 1) == 1 && (stateFlags & 3) != 3 && (stateFlags & 8) != 8) {
                // Marks a pause as in progress before waiting, so the run loop holds still at the
                // end of its frame. It also stops a second caller from entering, because bit 8 is
                // checked above.
                stateFlags |= 8;

                while (gameOver2) {
                    try {
                        Thread.sleep(1L);
                    } catch (Exception e) {
                    }
                }

                waitWhileLocked();

                // busy2 guards the worker and player shutdown, and this code never clears it.
                if (!busy2) {
                    busy2 = true;
                    pauseWorker();
                    focusIndex = -1;

                    // A held key counts height down to a floor of 0. Otherwise height resets to 0,
                    // and at 0 the current track is forgotten.
                    if (keyHeld) {
                        if (height != 0) {
                            height--;
                        }
                    } else {
                        height = 0;
                    }

                    if (height == 0) {
                        currentTrack = -1;
                    }

                    closePlayer();
                }

                stateFlags |= 3;
            }
        }
    }

    public static void stopGame() {
        if ((stateFlags & 1) == 1) {
            stopAudio(true);
            // Clearing every bit ends the run loop, because its while test needs bit 1.
            stateFlags = 0;
        }
    }

    private static void startLoading(boolean wantTransition) {
        System.gc();
        fadeLevel = 1;
        loadStartTime = System.currentTimeMillis();
        hintText = ".";

        // Starts the loader and blocks until it reports ready, polling every 1 ms.
        new Thread(gameLogic).start();

        while (!gameLogic.ready) {
            try {
                Thread.sleep(1L);
            } catch (InterruptedException e) {
            }
        }

        // Clears bit 4 so idle and hide pauses cannot fire during loading. stopLoading sets it
        // again.
        if (loadTimeout > 0) {
            stateFlags &= ~4;
        }
    }

    private static void stopLoading() {
        System.gc();

        GameState g = gameLogic;
        if (g.ready) {
            g.stopRequested = true;
            g.ready = false;

            // Handshake: the loader thread must clear stopRequested itself. This waits, polling
            // every 100 ms, and only when the loader was ready.
            while (g.stopRequested) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        }

        hintText = "";
        elapsedSinceLast();
        fadeLevel = 0;

        if (loadTimeout > 0) {
            stateFlags |= 4;
        }
    }

    public static void refresh() {
        // Marks input as seen, so the idle pause in run is skipped for this frame.
        inputPending = true;
        if ((stateFlags & 3) != 3) {
            long currentTimeMillis = System.currentTimeMillis();
            accumulatedTime += currentTimeMillis - loadStartTime;

            updateKeyQueue();
            int[] masks = activeKeyMasks;
            for (int i = 0; i < activeCount; i++) {
                // The tested key bit exits when pressed in state 0, and otherwise flags dirty for
                // state 17.
                if ((masks[activeIndices[i]] & 524288) > 0) {
                    if (currentState == 0) {
                        exitApp();
                    }
                    dirty = true;
                }
            }

            activeCount = 0;
            loadStartTime = currentTimeMillis;

            // Animates the dots: one more every 250 ms, and back to "." after four. For example,
            // "." becomes "..", then "...", then "....", then ".".
            if (hintText.length() > 3) {
                hintText = ".";
            } else if (accumulatedTime > 250L) {
                accumulatedTime = 0L;
                hintText = new StringBuffer().append(hintText).append(".").toString();
            }
        }

        // Paints synchronously, so the loading screen updates while the run thread is busy
        // loading.
        instance.repaint();
        instance.serviceRepaints();
    }

    private static boolean advanceSplash(long milis) {
        lastPaintTime += milis;

        for (int i = 0; i < activeCount; i++) {
            if ((activeKeyMasks[activeIndices[i]] & 524288) > 0) {
                exitApp();
            }
        }

        // selectedColor -1 loads at once. Otherwise each image stays 2000 ms, after which the
        // index advances, so -1 gives spl0 next.
        if (lastPaintTime >= 2000L || selectedColor == -1) {
            lastPaintTime = 0L;
            selectedColor++;

            backgroundImage = null;
            int color = 0;

            //find the PLTE chunk; its first entry is the background colour
            try {
                int chunkLength = 0;
                // The palette read uses a name without a leading slash. The Image.createImage call
                // below needs the "/" form.
                DataInputStream inputStream = openResource(new StringBuffer().append("spl").append(selectedColor).append(".png").toString());
                inputStream.skip(8L);

                // Walks the PNG chunks: skip the 8-byte signature, then read each chunk's length
                // and type, and skip data plus the 4-byte CRC (length + 4) until the type is PLTE.
                // For example, a 13-byte IHDR makes the next pass skip 17 bytes. The stream is
                // then left at the first palette entry.
                for (int chunkType = 0; chunkType != 1347179589; chunkType = inputStream.readInt()) {
                    inputStream.skip(chunkLength);
                    chunkLength = inputStream.readInt() + 4;
                }

                // Packs the first palette entry's R, G, B bytes into 0xRRGGBB. For example, bytes
                // 0x12, 0x34, 0x56 give 0x123456. If anything throws, such as a PNG with no PLTE
                // chunk reaching end of stream, color stays 0 and the fill is black.
                for (int i = 0; i < 3; i++) {
                    color = (color << 8) + inputStream.readUnsignedByte();
                }
                inputStream.close();
            } catch (Exception e) {
            }

            lives2 = color;

            try {
                backgroundImage = Image.createImage(new StringBuffer().append("/spl").append(selectedColor).append(".png").toString());
            } catch (Exception e) {
            }

            elapsedSinceLast();
            // True when the next image cannot be created, which ends the splash sequence.
            return backgroundImage == null;
        }

        return false;
    }

    private static void paintSplash(Graphics g) {
        mode++;
        // After 100 paints, the splash falls back to spl1.png on a black fill.
        if (mode <= 100) {
            if (selectedColor < 0 || backgroundImage == null) {
                return;
            }
            g.setClip(0, 0, 240, 320);
            g.setColor(lives2);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(backgroundImage, 120, 160, 3);
        } else {
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            try {
                backgroundImage = Image.createImage("/spl1.png");
            } catch (Exception ex) {
            }
            if (backgroundImage != null) {
                g.drawImage(backgroundImage, 120, 160, 3);
            }
        }
    }
}
