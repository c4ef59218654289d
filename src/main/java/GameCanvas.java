import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The class is final and every field below is static, so all state lives at class level. A second
 * GameCanvas object would share these values, not get its own copies. As a Canvas it receives
 * LCDUI paint and key callbacks, and as a Runnable it can be the body of a Thread.
 */
public final class GameCanvas extends Canvas implements Runnable {


	/**
	 * Static fields are not given values here except the last one, so each starts at the language
	 * default: false, 0, 0L or null.
	 */
	private static boolean exitRequested;

	private static boolean infoScrollDone;

	private static long splashTimeLeft;

	private static long elapsedTime;

	private static long infoScrollTime;

	private static int splashBackgroundColor;

	/**
	 * Byte fields hold -128 to 127. Storing an int expression into one needs a cast, and that cast
	 * silently wraps values outside the range.
	 */
	private static byte groupSplashItem;

	public static Image boardImage;

	private static boolean splashLoadPending;

	private static boolean splashShown;

	private static boolean splashFinished;

	private static boolean barVisible;

	private static int infoScrollX;

	private static int infoTextWidth;

	private static int cameraY3;

	private static byte splashState;

	private static byte prevSplashState;

	private static int splashIndex;

	private static String[] messages;

	private static String[] resourceNames;

	private static String linkUrl;

	/**
	 * Array fields such as this one are only declared, so they are null until an array is
	 * assigned. Indexing or taking length before that throws NullPointerException.
	 */
	private static byte[][] packBuffers;

	private static byte[] data;

	private static boolean advancePending;

	private static String[] fileNames;

	// splash item of each link group, beside fileNames
	private static byte[] groupItems;

	private static byte[] sceneData;

	private static byte[] tileData;

	private static boolean[] flagArray;

	private static byte[] dataBuffer;

	private static byte[] tileData2;

	private static boolean[] optionFlags;

	private static int barHeight;

	private static int barTop;

	private static int panelHeight;

	private static int frameCount2;

	private static volatile boolean splashUpdating;

	private static byte[] charWidths;

	private static byte[] glyphHeight;

	private static byte[] glyphAscent;

	private static byte[] glyphAtlasX;

	private static byte[] glyphAtlasY;

	private static short[] glyphIndexMap;

	private static byte[] pairChars;

	private static byte[] pairOffsetX;

	private static byte[] pairOffsetY;

	private static Image fontAtlas;

	private static int fontBaseline;

	private static int letterSpacing;

	private static Image[] fontImages;

	private static char[] charTable;

	private static int charCount;

	private static int glyphCount;

	private static boolean hasPairs;

	private static int pairCount;

	private static byte spaceWidth;

	private static int fontSize;

	private static byte[][] expandedTexts;

	private static short[] nestedRefRows;

	private static byte[][] textRows;

	private static byte currentPack;

	private static byte[][] languageNames;

	private static int[] intTable;

	private static boolean loaded;

	private static Player mediaPlayer;

	private static InputStream dataStream;

	private static int loopsLeft;

	private static int deferredLoops;

	private static Thread gameThread;

	private static GameLoop loop;

	private static boolean playerRunning;

	private static byte[][] palettes;

	private static byte[][][] paletteVariants;

	private static byte[] outBuffer;

	private static byte[] sourceBuffer;

	private static int alphaPairBytes;

	private static int outPos;

	private static int chunkStart;

	private static int drawColor;

	private static Image backImage;

	private static Graphics graphics;

	private static short clipRight;

	private static short clipBottom;

	private static short bufferWrapX;

	public static short bufferWrapY;

	private static boolean scrollPending;

	public static int pendingDx;

	private static int pendingDy;

	private static long animTimer;

	private static int cameraTargetX;

	private static int cameraTargetY;

	private static int speedX;

	private static int cameraSpeedY;

	private static int accumX;

	private static int accumY;

	private static int tileImageCount;

	private static short[][] tileGrid;

	private static Image[] tileImages;

	private static short[][] frameTable;

	private static short[][] animTable;

	private static byte restartIndex;

	private static int[][] checksumTable;

	private static short[] indexTable;

	/**
	 * Public static fields like this one can be read and written by any class, so a change here
	 * takes effect everywhere at once. Short fields hold -32768 to 32767. Arithmetic on them is
	 * done in int, so writing a result back needs a cast, and that cast wraps on overflow.
	 */
	public static short mapHeight;

	public static short mapWidth;

	public static int cameraX;

	public static int cameraY;

	private static Image mainImage;

	private static Graphics bufferGraphics;

	private static int contentHeight;

	private static int keyModulus;

	private static long[] keyTimestamps;

	private static int[] keyMaskQueue;

	private static byte keyRepeatMode;

	private static int pendingKeyMask;

	private static int[] activeIndices;

	private static int actionFlags;

	/**
	 * This single static reference is shared by all static code in the class and stays null until
	 * assigned. While set, it keeps the object it points to reachable.
	 */
	private static GameCanvas instance;

	private static long currentTime;

	/**
	 * This Random is null until created. Because it is static, every caller draws from the same
	 * sequence once one instance is stored.
	 */
	private static Random random;

	public static short loadTimeout;

	private static boolean rendering;

	public static boolean cheatsEnabled;

	// When set, the player's position is stored as the checkpoint on every logic tick.
	public static boolean autoSave;

	// Index into itemTypes of the item the player holds, -1 for none.
	public static byte heldItem = -1;

	public static byte[] itemTypes;

	private static byte volumeLevel;

	private static GameState gameLogic;

	private static int splashFillColor;

	private static int[] crcTable;

	private static Crashmi midlet;

	private static boolean quitRequested;

	/**
	 * This is a public static two-level array. Other classes can replace it outright or change any
	 * row or element in place, and every reader sees the change.
	 */
	public static short[][] levelMap;

	public static int mapOffset;

	private static long lastUpdateTime;

	private static int initialLevel;

	private static boolean loadFailed;

	private static AssetLoader assetLoader;

	private static long loadStartTime;

	private static byte defaultScreen;

	private static short[] stepCodes;

	private static int menuScreen;

	private static int screenFirstItem;

	private static int selectedMenuItem;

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

	private static byte shadeLevel;

	private static byte rightButtonCode;

	private static Image overlayImage;

	private static Image frameImage;

	private static short marginX;

	private static short areaHeight;

	private static short rowsVisible;

	private static short columnX;

	private static short topY;

	private static short listWidth;

	private static short listLineHeight;

	private static short cellGap;

	private static byte[] rowHeights;

	private static short firstVisibleIdx;

	private static short lastVisibleIdx;

	private static boolean initialized;

	private static Image overlayImage2;

	private static int textScrollLine;

	private static int maxScroll;

	private static int pageStepLines;

	private static int textAreaHeight;

	private static int cellSpan;

	private static int[] selectionSizes;

	private static int totalTextLines;

	private static short arrowLeftX;

	private static short arrowLeftY;

	private static short arrowRightX;

	private static short arrowRightY;

	private static short pageOffset;

	private static short itemStartX;

	private static int sequenceIndex;

	private static boolean scrollable;

	private static int rowDrawHeight;

	private static int pageIndex;

	private static int visibleItemCount;

	private static int totalHeight;

	private static int totalItems;

	private static int headerHeight;

	private static int lastRow;

	private static boolean upPressed;

	private static boolean downPressed;

	private static short altCodeA;

	private static int startDelayA;

	private static int startDelayB;

	private static short altCodeB;

	private static boolean replayFlag;

	private static AssetLoader[] assetLoaders;

	private static short[] sizes;

	public static int frameSkip;

	public static byte[] keyOrder;

	private static byte[] flagsBytes;

	private static byte[] counters;

	private static Image arrowLeftImage;

	private static Image arrowRightImage;

	private static Image pageImage;

	private static Image pageDimImage;

	private static Image headerImage;

	private static Image dotImage;

	private static Image soundOnImage;

	private static Image soundOffImage;

	private static short gridStepX;

	private static short boxStepX;

	private static short boxStepY;

	private static AssetLoader hud;

	private static short curveDx;

	private static short curveDy;

	private static byte curveCount;

	private static short[] stepTable;

	private static short[] rowTable;

	private static short[] baseTargets;

	private static short[] offsetTable;

	private static Sprite currentSprite;

	private static int stepCount;

	private static int scrollSpeedY;

	private static byte currentKind;

	private static int flags;

	private static short dragX;

	private static short dragY;

	private static short velocityX;

	private static short velocityY;

	private static short accelX;

	private static short accelY;

	private static short minX;

	public static short cameraMinY;

	private static short viewWidth;

	private static int threshold;

	private static int limit;

	private static int margin;

	public static short floorY;

	public static short cameraLeft;

	public static short cameraTop;

	private static short prevCameraX;

	private static short prevCameraY;

	private static int anchorX;

	private static int anchorY;

	private static int lastTargetType;

	public static short cellWidth;

	public static short cellHeight;

	public static short cellSize;

	public static short narrowOuterBarTop;

	public static short narrowMiddleBarTop;

	public static short narrowInnerBarTop;

	public static short[] colorRed;

	public static short[] colorGreen;

	public static short[] colorBlue;

	public static short[] clipBoundsA;

	public static short[] clipBoundsB;

	public static short[] clipBoundsC;

	public static short[] paletteA;

	private static short[] paletteB;

	public static short[] paletteDelta;

	public static short[] ringOffsets;

	public static int[] ringCoreColors;

	public static int[] ringMiddleColors;

	public static int[] ringOuterColors;

	public static byte[] commandArgs;

	public static byte[] dirMap;

	public static short[] standingBox;

	public static short[] airBox;

	public static short[] ledgeBox;

	public static short[] barBox;

	public static short[] lyingBox;

	public static short[] creatureBox;

	public static short[] followerBox;

	private static short[] animFrameA;

	private static short[] animFrameB;

	private static short[] animFrameC;

	private static short[] animFrameD;

	private static short[] animFrameE;

	private static short[] animFrameF;

	private static short[] animFrameG;

	private static short[] animFrameH;

	public static byte[] dirDeltas;

	private static short[] cellOffsets;

	private static int captionTextId;

	public static boolean captionOpen;

	private static boolean captionAllShown;

	private static byte captionPageLines;

	private static boolean captionShowing;

	private static boolean captionPaused;

	private static boolean panelsOpen;

	private static boolean panelsClosing;

	private static int captionLineOffset;

	private static int baseRow;

	public static boolean alertShowing;

	private static int lastSection;

	private static short slopeX;

	private static short slopeY;

	private static short rowX;

	private static short rowY;

	private static short rowZ;

	private static short rowW;

	private static int originX;

	private static int originY;

	private static PlayScreen gameState;

	public static byte bonusLives;

	private static byte savedVersion;

	public static byte levelPickupsLeft;

	private static short keptScore;

	private static byte savedWeaponLevel;

	private static byte savedBonusLives;

	private static byte savedArmorLevel;

	private static int savedBaseRow;

	public static boolean ready;

	private static LevelScene menu;

	private static short timeLimit;

	private static boolean playKeysActive;

	private static byte decorCount;

	public static short shakeX;

	public static boolean enabled;

	private static Sprite[] spriteList;

	private static boolean effectActive;

	private static short[] effectData;

	public static byte activeTable;

	public static byte soundIndex;

	private static boolean stepMark;

	public static byte musicMode;

	private static boolean leftHeld;

	private static boolean rightHeld;

	public static Image logo;

	private static byte[] colorA;

	private static byte[] colorB;

	private static byte[] colorC;

	private static byte curtainPos;

	private static byte campaignStep;

	private static byte curtainTarget = -1;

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

	private static int centerDy;

	private static int moveDy;

	private static int gridDistX;

	private static int gridDistY;

	private static int boxX;

	private static int boxY;

	private static int boxW;

	private static int boxH;

	private static int boxOffX;

	private static int boxOffY;

	private static int[] collisionOut;

	private static int absDx;

	private static int absDy;

	private static int slopeOffset;

	private static int newVelX;

	private static int newVelY;

	private static int slopeIndex;

	private static boolean moved;

	private static boolean slopeHit;

	private static short[] dataTable;

	private static short dataPos;

	private static short sequencePos;

	private static short stepPos;

	private static short finishedStepPos;

	private static short[] sectionTable;

	private static int[] hazardPoints;

	public static boolean debugMode;

	private static boolean finished;

	private static Sprite targetSprite;

	public static int[] bitMasks;

	private static int maxDistance;

	private static short[] tableT;

	private static int[] resultBuf;

	private static boolean skipUpdateOnce;

	private static boolean inMenu;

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

	private static Sprite headNode;

	private static Sprite[] spriteSlots;

	private static Sprite layers;

	private static int drawFlags;

	private static int moverCount;

	private static short[] movers;

	private static int lineCount;

	private static short[] lineBuffer;

	private static int imageCount;

	private static Image[] addedImages;

	private static int[] holdTimes;

	public static boolean[] cellMask;

	private static int backgroundColor;

	/**
	     * Maps key indices to the timer events they trigger.
	     */
	private static short[] actionCodes;

	private static int inputMask;

	private static int lastMask;

	private static byte selectedLayer;

	private static byte inputFlags;

	private static byte shiftState;

	private static long pendingTime;

	private static int[] bitTable;

	private static short[] tableEIndex;

	private static int[] tableF;

	private static short[] tableFIndex;

	private static int[] tableG;

	private static short[] tableGIndex;

	/**
	     * Ids of the queued timer events, a ring buffer between headIndex and tailIndex.
	     */
	private static short[] timerIds;

	/**
	     * Times at which the queued timer events fire.
	     */
	private static long[] timerDue;

	private static Sprite[] nodeSlots;

	private static int headIndex;

	private static int tailIndex;

	private static long timerClock;

	private static long pauseEnd;

	private static String pauseText;

	public static short[] ringTable;

	public static short[] sequenceData;
    private static int counter;
    private static int auxValue;

	private static long storedTime;

	private static long referenceTime;

	private static boolean stateFlag;

	private static String[] textLines;

	private static boolean optionFlag;

	private static boolean loadingResourcesFailed;

	private static boolean reloadInProgress;

	private static int loadingState;

	private static int loadingI;

	private static int loadingGameState;

	private static int loadingSubState;

	private static boolean loadingActive;

	private static int extraCount;

	private static short secondSectionStart;

	private static int slotA;

	private static int slotB;

	private static int slotC;

	private static int keyBuffer;

	private static int[] autoReleaseKeys;

	private static int loadingMask;

	private static byte loadingTotalPercentage;

	private static boolean loadingComplete;

	private static int rightKeyCode = -255;
    private static boolean suspended;
    private static long lastFrameTime;
    private static byte pendingCountdown;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static boolean menuActive;
    private static boolean menuLocked;
    private static int[] pendingKeyMasks;
    private static long demoElapsed_Ms;
    private static int countLimitUsed;
    private static boolean isForeground;
    private static boolean skipFrame;
    private static int currentTrackAlt;
    public static byte[] levelData;
    private static boolean[] keyStates;
    private static boolean redrawPending;
    private static boolean layoutDirty;
    private static short[] tileIds;
    private static byte[] tileFlags;
    private static int tileCount;
    private static int[] imageData;
    public static int[] palette;
    private static int textOffset;
    private static byte[][] fontData;
    private static int[][] animFrames;
    public static short levelId;
    public static int score;
    private static int viewX;
    private static int viewY;
    private static int targetX;
    private static int targetY;
    private static int menuTimer;
    private static int menuOffset;
    private static short contentTop;
    private static int scrollPos;
    private static int scrollLimit;
    private static byte leftButtonCode;
    private static short phaseTopY;
	private static boolean isRunning;

	private static boolean isPaused;

	private static Image bufferImage;

	private static boolean settingEnabled;

	private static boolean settingChanged;

	private static boolean loadComplete;

	private static boolean repaintPending;

	private static int frameCounter;

	private static byte[] saveBuffer;

	private static int loadStep;

	private static int screenMode;

	private static short[] valueTable;

	private static boolean textVisible;

	private static boolean textChanged;

	private static int overlayState;

	private static Image[] iconImages;

	public static short displayValue;

	private static long lastTickTime;

	private static int tickCount;

	private static GameObject gameObject;

	private static int levelIndex;

	private static int[][][] levelTable;

	private static int levelCount;

	private static GameData gameData;

	private static int rangeStart;

	private static int rangeEnd;

	private static int stepSize;

	private static int stepIndex;

	private static short[] curveX;

	private static short[] curveY;

	private static short[] deltaY;

	private static int scrollSpeedX;

	// Two panels of 11 shorts each: x, y, width, height, width speed, height speed,
	// target width, target height, width time rest, height time rest, flags.
	private static short[] letterboxPanels = new short[22];

	private static int alertFlags;

	public static boolean transitionFlag;
    private static int resultCode;
    private static short lastKeyCode;
    public static int levelNumber;
    private static short tileCols;
    private static short mapRows;
    private static short blocksX;
    private static short blocksY;
    private static byte version;
    private static LevelEntity levelEntity;

    private static boolean unlockAll;
    private static short[] header;

    private static short lives;
    private static Sprite[] effects;
    private static Sprite scriptLayer;
    /**
         * Current state of the key pattern detection.
         */
    private static byte phase;
    private static byte lastInput;
    private static int[] tableE;

	private static long time;

	private static int stateTimer;

	public static int offsetX;

	public static int offsetY;

	private static byte[] hasShownSplash;

	private static byte[] animData;

	private static int totalPages;

	private static int menuStackPtr;

	private static int[] staticNumbers;

	private static int selectedIndex;

	private static int selectedIndex2;

	private static byte[][] originalPixelData;

	private static short[][] fixedTable;

	private static short[] treeData;

	private static short[] dirVectors;
    private static boolean started;
    private static boolean shown;
    private static byte[] resourceData;
    private static boolean levelLoaded;
    private static boolean transitionActive;
    private static short[] tileIndices;
    private static byte[] paletteData;
    private static Image tilesetImage;
    private static int tileColumns;
    private static boolean redrawBackground;
    private static int[] pixelBuffer;
    private static int bufferWidth;
    private static int bufferHeight;
    public static int viewportX;
    public static int viewportY;
    private static int scrollStep;
    private static int frameEvents;
    private static long lastTick;
    private static int menuSelection;
    private static int effectCount;
    private static int introStep;
    private static int sequenceTimer;
    private static int pendingState;
    private static Image heartRightFull;
    private static Image heartLeftFull;
    private static Image heartRightEmpty;
    private static Image heartLeftEmpty;
    private static short lastScore;
    // Top of the HUD row: the boss gauge's height while a scene shows one, else 0.
    public static int statusHeight;
    private static short[] spriteBuffer;
    public static short[] commandTable;
    private static int canvasHeight;

    private static Sprite[] layerLists;

    /**
     * Sprites the queued timer events are delivered to, or null.
     */
    private static Sprite[] timerTargets;
    public static volatile boolean busy = false;
    /**
     * labelTexts, labelWidths and labelStrings each hold nine entries. Keep the lengths equal if they
     * are indexed together.
     */
    private static byte[][] labelTexts = new byte[9][];
    private static int[] labelWidths = new int[9];
    private static String[] labelStrings = new String[9];
    private static int loadedFontId = -1;
    private static int loadedFontOffset = 0;
    private static int nestedRefCursor = 0;
    /**
         * Entries 0 to 5 hold the pack loaded for each group (-1 for none), 6 to 11 hold its first
         * row, and 12 to 17 hold its row count.
         */
    private static short[] textGroups = new short[18];
    private static short[][] layoutCache = new short[5][];
    private static byte nextLayoutSlot = 0;
    private static String altText = "";
    private static boolean saveFailed = false;
    private static byte saveErrorStage = 0;
    private static int[] colors = null;
    private static boolean musicAllowed = true;
    private static boolean effectsAllowed = true;
    private static boolean audioSuspended = false;
    private static boolean audioLocked = false;
    private static boolean trackSwitching = false;
    private static int currentTrack = -1;
    private static boolean playingMusic = false;
    private static int deferredTrack = -1;
    private static volatile boolean playerIdle = false;
    private static volatile boolean playerPauseRequested = false;
    private static int requestTrack = -1;
    private static int requestLoops = 0;
    private static int stopRequestTrack = -1;
    private static int repeatLimitTrack = -1;
    // PNG signature followed by an IHDR chunk template
    private static byte[] headerTemplate = new byte[]{
            -119, 80, 78, 71, 13, 10, 26, 10, 0, 0,
            0, 13, 73, 72, 68, 82, 0, 0, 0, 0,
            0, 0, 0, 0, 8, 3, 0, 0, 0
    };
    // PNG IEND chunk
    private static byte[] pngTrailerBytes = new byte[]{
            0, 0, 0, 0, 73, 69, 78, 68, -82, 66,
            96, -126
    };
    public static int mouseX = 0;
    public static int mouseY = 0;
    private static int animationPhase = 240;
    private static int animationStep = 320;
    private static int animationTick = 0;
    private static int column = 0;
    private static int cursorRight = 240;
    private static int bottomY = 320;
    private static long dataChecksum = -1L;
    private static int[] activeKeyMasks = null;
    private static boolean cheatEnabled = true;
    private static int keyQueueSize = 0;
    /**
     * These are the same two codes as digitKeys entries 12 and 13.
     */
    private static int[] keyCodes = new int[]{-6, -7};
    /**
     * This has twenty entries. The digit and symbol keys hold their character codes ('0' is 48),
     * and the last entry is an empty array, so readers must handle length 0.
     */
    // key codes belonging to each key group; bit i of a key mask stands for group i
    private static final short[][] digitKeys = new short[][]{{'0'}, {'1'}, {'2'}, {'3'}, {'4'}, {'5'}, {'6'}, {'7'}, {'8'}, {'9'}, {'#'}, {'*'}, {-6}, {-7}, {-5}, {-3}, {-4}, {-1}, {-2}, new short[0]};
    private static int activeCount = 0;
    private static long lastTime = 0L;
    private static int stateFlags = 1;
    /**
     * The same 240 × 320 pair also sets the starting values of cursorRight, bottomY,
     * animationPhase, animationStep and viewHeight.
     */
    private static int boardWidth = 240;
    private static int boardHeight = 320;
    private static boolean autoMode = false;
    private static long demoTimeLimit = 60000L;
    private static long demoElapsed = 0L;
    private static int countLimit = 1;
    private static int countReached = 0;
    private static String playerName = "";
    private static String countSuffix = "";
    private static String demoUrl = "";
    private static String footerText = "";
    private static boolean demoTimeSet = false;
    private static boolean countLimitActive = false;
    private static boolean demoExpired = false;
    private static boolean bonusShown = false;
    private static boolean altLayout = false;
    private static int leftKeyCode = -255;
    private static int minY;
    private static String language = "en";
    private static int localeIndex = 0;
    private static int idleThreshold = 0;
    private static int layoutX = 0;
    private static int cursorLimit = 0;
    private static long lastPaintTime = 0L;
    private static Image backgroundImage = null;
    private static short selectedColor = -1;
    private static boolean inputPending = false;
    private static int mode = 0;
    private static int[][][] mapLayers2 = null;
    private static boolean dirty = false;
    private static long accumulatedTime = 0L;
    private static boolean hasFocus = false;
    private static boolean fullScreen = false;
    private static boolean confirmed = false;
    private static byte lastDirection = -1;
    private static boolean soundFlag = true;
    private static boolean hasItems = false;
    private static String hintText = "";
    private static String labelOne = "";
    private static String infoText = "";
    private static String appVersion = "";
    private static String labelFour = "";
    private static String errorText = "";
    private static String hashSymbol = "#";
    public static int lastGameState = -1;
    private static boolean hasSave = false;
    private static boolean hasBonus = false;
    private static short[] itemCodes = new short[]{16, -1, 11, 12, -1, 68, 67, 69, 23, 24, 59, 25, 26, -1, 13, -1, 11, 12, -1, 11, 12, -1, 16, -1, 16, -1, 73, 27, -1, 81, -1, 76, 77, -1, 28, -1, 33, 13, 73, 34, -1, 11, 12, -1, -1, 11, 12, -1, 12, 11, -1, 32, -1, 95, 96, 97, -1, 99, 100, 101, -1, 102, 103, -1, 77, -1, 43, 36, 37, 38, 49, 46, 53, 60, 47, 42, 61, 62, 50, -1, 66, -1};
    /**
     * This has 24 entries, like backgroundTable and frameLinks. Keep the three aligned if they
     * share an index.
     */
    private static short[] screenKinds = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 1, 2, 2, 2, 1, 0, 1};
    private static int entrySpacingLines = 1;
    private static boolean altToggle = false;
    private static boolean pauseFlag = false;
    private static boolean autoPlay = false;
    private static String scoreText = "000";
    private static short viewHeight = 320;
    public static byte[] shadowOffsets = new byte[]{1, -54, -10, -54, -10, 2, 40, -53, -40, -27};
    // cosine over a quarter turn, scaled by 4096
    private static short[] cosTable = new short[]{4096, 4095, 4095, 4095, 4095, 4095, 4094, 4094, 4093, 4092, 4092, 4091, 4090, 4089, 4088,
            4087, 4086, 4084, 4083, 4081, 4080, 4078, 4077, 4075, 4073, 4071, 4069, 4067, 4065, 4063, 4060, 4058,
            4056, 4053, 4051, 4048, 4045, 4042, 4039, 4036, 4033, 4030, 4027, 4024, 4020, 4017, 4013, 4010, 4006,
            4002, 3998, 3995, 3991, 3986, 3982, 3978, 3974, 3969, 3965, 3961, 3956, 3951, 3947, 3942, 3937, 3932,
            3927, 3922, 3917, 3911, 3906, 3901, 3895, 3889, 3884, 3878, 3872, 3866, 3861, 3855, 3848, 3842, 3836,
            3830, 3823, 3817, 3810, 3804, 3797, 3791, 3784, 3777, 3770, 3763, 3756, 3749, 3741, 3734, 3727, 3719,
            3712, 3704, 3696, 3689, 3681, 3673, 3665, 3657, 3649, 3641, 3633, 3624, 3616, 3608, 3599, 3591, 3582,
            3573, 3564, 3556, 3547, 3538, 3529, 3520, 3510, 3501, 3492, 3483, 3473, 3464, 3454, 3444, 3435, 3425,
            3415, 3405, 3395, 3385, 3375, 3365, 3355, 3344, 3334, 3324, 3313, 3303, 3292, 3281, 3271, 3260, 3249,
            3238, 3227, 3216, 3205, 3194, 3183, 3171, 3160, 3149, 3137, 3126, 3114, 3102, 3091, 3079, 3067, 3055,
            3043, 3031, 3019, 3007, 2995, 2983, 2971, 2958, 2946, 2933, 2921, 2908, 2896, 2883, 2870, 2858, 2845,
            2832, 2819, 2806, 2793, 2780, 2767, 2754, 2740, 2727, 2714, 2700, 2687, 2673, 2660, 2646, 2632, 2619,
            2605, 2591, 2577, 2563, 2549, 2535, 2521, 2507, 2493, 2479, 2465, 2450, 2436, 2422, 2407, 2393, 2378,
            2363, 2349, 2334, 2319, 2305, 2290, 2275, 2260, 2245, 2230, 2215, 2200, 2185, 2170, 2155, 2140, 2124,
            2109, 2094, 2078, 2063, 2048, 2032, 2016, 2001, 1985, 1970, 1954, 1938, 1922, 1907, 1891, 1875, 1859,
            1843, 1827, 1811, 1795, 1779, 1763, 1747, 1731, 1714, 1698, 1682, 1665, 1649, 1633, 1616, 1600, 1583,
            1567, 1550, 1534, 1517, 1501, 1484, 1467, 1451, 1434, 1417, 1400, 1384, 1367, 1350, 1333, 1316, 1299,
            1282, 1265, 1248, 1231, 1214, 1197, 1180, 1163, 1146, 1129, 1111, 1094, 1077, 1060, 1042, 1025, 1008,
            990, 973, 956, 938, 921, 903, 886, 869, 851, 834, 816, 799, 781, 764, 746, 728, 711, 693, 676, 658, 640,
            623, 605, 587, 570, 552, 534, 516, 499, 481, 463, 445, 428, 410, 392, 374, 356, 339, 321, 303, 285, 267,
            250, 232, 214, 196, 178, 160, 142, 125, 107, 89, 71, 53, 35, 17, 0};

	/**
	 * This is the only field that gets a value at declaration, so it holds these five entries as
	 * soon as the class is initialized, with -1 as the last one. It is public and not final, so
	 * any class can reassign the array or overwrite its elements.
	 */
	public static short[] sequenceTable = {-30,-13,61,48,-1};
    private static byte fadeLevel = 0;
    public static int currentState = 25;
    private static long delayMs = 0L;
    private static short[] backgroundTable = new short[]{-1, 13, -1, 25, 13, 13, 16, 16, 26, 80, 73, 27, 10, 13, 26, 30, 35, 24, -1, -1, -1, -1, 34, 70};
    private static AssetLoader[] sprites = new AssetLoader[12];
    // Objects-file entry of effect slot 0; the slots and the HUD marker follow it.
    private static final int EFFECT_ANIMS = 30;
    /**
     * soundIds lists the 14 levels that keep a progress slot (loadCurrentLevel); soundLoops and
     * soundVolumes are those slots' first values (flagsBytes and counters, set in the static block).
     */
    public static byte[] soundIds = new byte[]{14, 21, 22, 9, 2, 13, 11, 23, 24, 19, 0, 3, 7, 5};
    private static byte[] soundLoops = new byte[]{0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1};
    private static byte[] soundVolumes = new byte[]{16, 16, 16, 16, 16, 16, 16, 16, 16, 0, 0, 0, 0, 16};
    private static short scoreValue = 0;
    private static short scoreDigits = 6;
    private static byte scoreState = 0;
    private static short[] cornerX = new short[4];
    private static short[] cornerY = new short[4];
    private static byte panelState = 0;
    private static int panelTop = 80;
    private static int panelWidth = 240;
    private static int panelLineHeight = 24;
    private static int panelSelection = -1;
    /**
     * Static fields are initialized in textual order, so anything scale() reads must already be
     * set above this line. The (int) cast truncates toward zero before (short) keeps the low 16
     * bits, so a result above 32767 would wrap negative.
     */
    public static short iconSizeLarge = (short) (int) scale(52.0);
    public static short iconSizeMedium = (short) (int) scale(44.0);
    public static short iconSizeSmall = (short) (int) scale(36.0);
    public static short rangeLarge = (short) (int) scale(180.0);
    public static short rangeMedium = (short) (int) scale(125.0);
    public static short rangeSmall = (short) (int) scale(80.0);
    public static short[] gradientRed = new short[]{205, 255, 255, 255};
    public static short[] gradientGreen = new short[]{0, 74, 153, 205};
    public static short[] gradientBlue = new short[]{0, 0, 0, 0};
    /**
     * Each of these boxes holds five values, and the last is always -1.
     */
    public static short[] largeBounds = new short[]{-22, -46, 44, 46, -1};
    public static short[] narrowBounds = new short[]{-9, -28, 24, 28, -1};
    public static short[] wideBounds = new short[]{-15, -28, 24, 28, -1};
    public static short[] colorFrom = new short[]{3, 193, 255, 8, 86, 115, 255, 0, 0};
    /**
     * colorDelta is computed from this array and colorFrom only once, during class initialization.
     * Both must stay declared above it, and later writes to either do not update it. Index 6 gives
     * 247 - 255 = -8, so deltas can be negative.
     */
    private static short[] colorTo = new short[]{237, 253, 173, 250, 240, 255, 247, 247, 12};
    // per-component difference between colorTo and colorFrom
    public static short[] colorDelta = new short[]{(short) (colorTo[0] - colorFrom[0]), (short) (colorTo[1] - colorFrom[1]),
            (short) (colorTo[2] - colorFrom[2]), (short) (colorTo[3] - colorFrom[3]), (short) (colorTo[4] - colorFrom[4]),
            (short) (colorTo[5] - colorFrom[5]), (short) (colorTo[6] - colorFrom[6]), (short) (colorTo[7] - colorFrom[7]),
            (short) (colorTo[8] - colorFrom[8])};
    public static short[] panelBounds = new short[]{-72, -96, 144, 96};
    /**
     * Taken in consecutive threes, every group descends: 32, 28, 20, then 24, 18, 10, and so on up
     * to 70, 60, 50.
     */
    public static short[] levelThresholds = new short[]{32, 28, 20, 24, 18, 10, 24, 20, 14, 50, 40, 30, 10, 4, 1, 70, 60, 50};
    /**
     * paletteFill, paletteLight and paletteDark hold eight entries each. The largest value,
     * 16777215, is 0xFFFFFF, so every entry fits in 24 bits.
     */
    public static int[] paletteFill = new int[]{15596973, 10026237, 16250636, 10026237, 16777215, 15967035, 16711728, 16008191};
    public static int[] paletteLight = new int[]{7667456, 246271, 14915100, 16777215, 16777062, 15890711, 15794221, 13041875};
    public static int[] paletteDark = new int[]{620033, 199167, 16711680, 6684672, 16776960, 15225631, 13828096, 11534523};
    public static byte[] frameLinks = new byte[]{-1, -1, 2, 16, 3, 19, 4, 14, 5, 17, 6, -1, 7, 18, -1, -1, 9, 20, -1, -1, 11, -1, 12, -1};
    public static short[] shortBounds = new short[]{-16, -44, 32, 44, -1};
    public static short[] slimBounds = new short[]{-14, -56, 28, 48, -1};
    public static short[] compactBounds = new short[]{-15, -44, 30, 44, -1};
    public static short[] standardBounds = new short[]{-16, -56, 32, 52, -1};
    public static short[] pointBounds = new short[]{-1, -1, 2, 2, -1};
    public static short[] mediumBounds = new short[]{-19, -62, 38, 62, -1};
    public static short[] tallBounds = new short[]{-25, -70, 50, 70, -1};
    /**
     * Each animation is four shorts, the same shape as fallAnim in the static block.
     */
    private static short[] idleAnim = new short[]{1, 0, 0, 0};
    private static short[] runAnim = new short[]{6, 5, 15, 0};
    private static short[] jumpAnim = new short[]{7, 5, 15, 0};
    private static short[] walkAnim = new short[]{5, 0, 8, 0};
    private static short[] swingAnim = new short[]{8, 5, 8, 0};
    private static short[] hitAnim = new short[]{9, 5, 8, 0};
    private static short[] celebrateAnim = new short[]{10, 12, 12, 4};
    private static short[] loseAnim = new short[]{12, 12, 0, 4};
    public static byte[] directionSteps = new byte[]{-1, 0, 2, 0, 1, 0, -1, 0};
    private static short[] statValues = new short[22];
    private static int statIndex = -1;
    public static byte stage = 0;
    public static byte subStage = 0;
    private static short timer = 0;
    private static byte moveX = 0;
    private static byte moveY = 0;
    private static byte moveState = 0;
    private static int moveCounter = 0;
    private static short frameDelay = 60;
    private static boolean frameDelayed = false;
    private static byte frameIndex = 0;
    private static short frameTicks = 0;
    public static boolean redrawAll = true;
    /**
     * Capacity is fixed at 500, and every slot stays null until filled.
     */
    private static Sprite[] particles = new Sprite[500];
    private static boolean particlesActive = false;
    public static Image screenshot = null;
    private static byte[] topDigits = new byte[3];
    private static byte[] midDigits = new byte[3];
    private static byte[] lowDigits = new byte[3];
    private static byte topIndex = 0;
    private static byte midIndex = 0;
    private static byte lowIndex = -1;
    private static boolean overlayShown = false;
    private static Overlay overlay = null;
    private static int[] touchPoint = new int[2];
    private static short[] courseData = null;
    /**
     * The table reads as blocks, each a count n followed by n triples. The first block is 8
     * followed by (-112, 176, 1800) and seven more triples. The six blocks give 6 + 3 × 51 = 159
     * values, and one wrong count misaligns every later block.
     */
    private static short[] courseTable = new short[]{8, -112, 176, 1800, -80, 240, 2000, 0, 304, 2000, -48, 352, 1750, 32, 384, 2000, -64, 432,
            1750, -96, 496, 1750, 0, 528, 1500, 8, -112, 192, 2000, -64, 256, 2000, -48, 352, 2000, -96, 432, 1750,
            -96, 496, 1750, -32, 496, 1500, 32, 496, 2000, 0, 448, 2000, 6, -64, 272, 1750, 0, 336, 1250, -48, 368,
            1250, 48, 384, 1500, -96, 432, 1750, 96, 448, 2000, 8, 0, 288, 1750, -48, 352, 1300, 0, 352, 1400, 48,
            352, 1800, -64, 400, 1400, 0, 400, 1400, 48, 400, 1400, 96, 448, 2000, 11, -64, 272, 1000, 48, 288,
            1000, 0, 320, 1000, -64, 352, 1000, 0, 352, 1000, 48, 368, 1000, 0, 384, 1000, -48, 400, 1000, -96, 432,
            1000, -96, 464, 1000, 96, 448, 1000, 10, -64, 272, 1000, 0, 288, 1000, 48, 352, 1000, -48, 352, 1000,
            48, 368, 1000, -48, 368, 1000, 48, 384, 1000, -48, 384, 1000, 48, 400, 1000, -48, 400, 1000};
    private static int[] targetPositions = new int[]{-112, 464, -112, 400, -80, 320, -48, 512, 0, 448, 48, 512, 64, 320, 96, 464, 96, 400};
    /**
     * The rows of pieces that build the mode one boss in its intro, bottom row first: a count,
     * then (x offset, piece) pairs. One piece a row, in the order the intro plays them: 1 to 4,
     * then 0 on top.
     */
    public static short[] sequenceLayout = {1, 0, 1, 1, 0, 2, 1, 0, 3, 1, 0, 4, 1, 0, 0};
    public static boolean showTargets = false;
    private static boolean targetsLocked = false;
    public static int[] directionBits = new int[]{0, 1, 2, 4, 8, 16, 18, 17};
    /**
     * Each entry is four shorts. The second pair of each has a length of about 1000, since 707² +
     * 707² ≈ 1000² and 447² + 894² ≈ 1000². These are unit directions scaled by 1000.
     */
    private static short[] directionVectors = new short[]{-1, -1, -707, -707, 1, -1, 707, -707, -1, -1, -447, -894, 1, -1, 447, -894};
    private static int[] vectorResult = new int[2];
    private static boolean tableReady = true;
    private static boolean tableDirty = false;
    /**
     * 16777215 is 0xFFFFFF.
     */
    private static int textColor = 16777215;
    private static final int CONTENT_W = 240;
    private static final int CONTENT_H = 320;
    static int screenWidth = CONTENT_W;
    static int screenHeight = CONTENT_H;

    // Timer ids handled by updateFrame
    private static final short TIMER_ANIM            = (short)0x03E8; // 1000
    private static final short TIMER_DROP_A          = (short)0x0021; //   33
    private static final short TIMER_DROP_B          = (short)0x0072;

    // Tables built by the static block below
    private static short[] itemBounds;
    private static short[] rowLayout;
    private static String mapObjectsFile;
    private static short[] slotIds;
    private static long[] slotTimes;
    private static Sprite[] slotSprites;
    private static int maxSlots;
    private static int maxSlotsPlusOne;
    private static byte inputState;
    private static byte inputValue;
    private static byte inputPrevious;
    private static long inputTime;
    // Key masks and the actions they map to, one pair per input mode (see selectScreenKeyMap and selectPlayKeyMap)
    private static int[] menuKeyMasks, gameKeyMasks, dialogKeyMasks;
    private static short[] menuKeyActions, gameKeyActions, dialogKeyActions, extraKeyActions;
    private static int[] playKeyMasks, walkKeyMasks, aimKeyMasks, shotKeyMasks, putKeyMasks, pauseKeyMasks;
    private static short[] playKeyActions, walkKeyActions, aimKeyActions, shotKeyActions, putKeyActions, pauseKeyActions;
    private static int[] shopKeyMasks, infoKeyMasks, resultKeyMasks, replayKeyMasks, optionKeyMasks, listKeyMasks;
    private static short[] shopKeyActions, infoKeyActions, resultKeyActions, replayKeyActions, optionKeyActions, listKeyActions;

    private static AssetLoader carryObject;
    private static int carryLength;
    /**
     * The camera's own flags: the run loop's flags are stateFlags.
     */
    private static int viewFlags;
    // Depth that SelectableUnit gives its floating states before its place sets depth 0.
    public static byte defaultDepth;

    static {
        itemBounds = new short[]{-14, -22, 26, 28, -1};
        // The table reads as blocks of a count n followed by n pairs. The first values of each
        // pair step by 55 and are centred on 0, so n = 9 runs from -220 to 220 and n = 8 runs from
        // -193 to 192.
        rowLayout = new short[]{9, -220, 4, -165, 4, -110, 3, -55, 2, 0, 1, 55, 2, 110, 0, 165, 0, 220, 0, 8, -193, 4, -138,
                4, -83, 3, -28, 2, 27, 2, 82, 0, 137, 0, 192, 0, 7, -165, 4, -110, 3, -55, 2, 0, 2, 55, 2, 110, 0, 165,
                0, 6, -138, 4, -83, 4, -28, 3, 27, 3, 82, 0, 137, 0, 5, -110, 4, -55, 4, 0, 3, 55, 0, 110, 0, 5, -110,
                4, -55, 4, 0, 3, 55, 0, 110, 0, 5, -110, 4, -55, 4, 0, 3, 55, 0, 110, 0, 5, -110, 4, -55, 4, 0, 3, 55,
                0, 110, 0, 5, -110, 4, -55, 4, 0, 3, 55, 0, 110, 0};
        // Both offset tables read as triples whose third value is always 0 or 1.
        short[] obstacleOffsets = {-130, 40, 0, -108, 38, 1, -60, 26, 0, -42, 42, 0, -5, 47, 1, 10, 34, 0, 45, 26, 1, -120, 30, 0,
                -80, 30, 0, -5, 40, 1, 20, 30, 0, 100, 38, 1, -20, 10, 0, 0, 8, 1, 38, 12, 0};
        short[] pathOffsets = {0, 150, 1, 3, 230, 0, 3, 400, 0, -5, 420, 1, 1, 450, 0, 0, 150, 1, -5, 260, 0, -3, 380, 1, -5,
                413, 1, 1, 450, 1, -4, 480, 0};
        mapObjectsFile = "Maps_Objects_Datas.bin";
        // Particle rings: descending outer, middle, core sizes per size index; core, middle and
        // outer colours per colour index.
        ringOffsets = levelThresholds;
        ringCoreColors = paletteFill;
        ringMiddleColors = paletteLight;
        ringOuterColors = paletteDark;
        // slotIds, slotTimes and slotSprites each hold 20 entries, twice maxSlots. Keep the three
        // lengths equal if they are indexed together.
        slotIds = new short[20];
        slotTimes = new long[20];
        slotSprites = new Sprite[20];
        maxSlots = 10;
        // This is the literal 10 + 1, not maxSlots + 1, so changing maxSlots leaves it at 11.
        maxSlotsPlusOne = 10 + 1;
        // Each mask table pairs element by element with the action table of the same length below
        // it. Adding a mask without its action shifts every later pair. Several masks join two or
        // three bits: 131076 is 131072 | 4, 262400 is 262144 | 256, and 20512 is 16384 | 4096 |
        // 32.
        menuKeyMasks = new int[]{131076, 262400, 20512, 8192, 2048, 1024, 0};
        menuKeyActions = new short[]{400, 403, 404, 405, 300, 301, 406};
        gameKeyMasks = new int[]{131076, 262400, 32784, 65600, 128, 2048, 4096};
        gameKeyActions = new short[]{108, 107, 105, 106, 110, 300, 113};
        int[] editKeyMasks = {131076, 262400, 32784, 65600, 16416, 1024, 4096, 8192};
        short[] editKeyActions = {1101, 1100, 1102, 1103, 1104, 1104, 113, 119};
        int[] editKeyMasksShort = {131076, 262400, 32784, 65600, 16416, 4096};
        short[] editKeyActionsShort = {1302, 1303, 1300, 1301, 1304, 113};
        // Unlike most tables, this one maps 8192 and 4096 to 123 and 121 rather than to 119 and
        // 113.
        dialogKeyMasks = new int[]{16416, 4096, 8192};
        (new int[1])[0] = 20512;
        dialogKeyActions = new short[]{111, 121, 123};
        extraKeyActions = null;
        inputState = 0;
        inputValue = 0;
        inputPrevious = 0;
        inputTime = 0L;
        playKeyMasks = new int[]{131076, 2, 8, 32784, 65600, 128, 512, 16416, 1024, 2048, 8192, 4096};
        playKeyActions = new short[]{6, 4, 5, 1, 0, 300, 301, 21, 45, 47, 119, 113};
        walkKeyMasks = new int[]{131076, 2, 8, 32784, 65600, 128, 16416, 8192, 4096};
        walkKeyActions = new short[]{6, 4, 5, 11, 12, 300, 8, 119, 113};
        aimKeyMasks = new int[]{131076, 2, 8, 32784, 65600, 262400, 128, 512, 8192, 4096};
        aimKeyActions = new short[]{15, 17, 16, 14, 13, 18, 20, 19, 119, 113};
        shotKeyMasks = new int[]{131076, 2, 8, 32784, 65600, 262400, 128, 8192, 4096};
        shotKeyActions = new short[]{25, 30, 31, 24, 23, 28, 300, 119, 113};
        // Two masks lead to the same action here: 2 and 32784 both map to 30, and 8 and 65600 both
        // map to 31. The table is therefore not one-to-one.
        putKeyMasks = new int[]{128, 2, 32784, 8, 65600, 8192, 4096};
        putKeyActions = new short[]{300, 30, 30, 31, 31, 119, 113};
        pauseKeyMasks = new int[]{128, 8192, 4096};
        pauseKeyActions = new short[]{300, 119, 113};
        int[] pauseKeyMasksAlt = {128, 16416, 8192, 4096};
        short[] pauseKeyActionsAlt = {300, 36, 119, 113};
        shopKeyMasks = new int[]{128, 16416, 262400, 8192, 4096};
        shopKeyActions = new short[]{300, 38, 41, 119, 113};
        infoKeyMasks = new int[]{128, 16416, 8192, 4096};
        infoKeyActions = new short[]{300, 39, 119, 113};
        resultKeyMasks = new int[]{128, 16416, 8192, 4096};
        resultKeyActions = new short[]{300, 42, 119, 113};
        replayKeyMasks = new int[]{131076, 2, 8, 32784, 65600, 262400, 128, 512, 16416, 8192, 4096};
        replayKeyActions = new short[]{15, 17, 16, 14, 13, 18, 20, 19, 44, 119, 113};
        optionKeyMasks = new int[]{131076, 32784, 65600, 262400, 128, 8192, 4096};
        optionKeyActions = new short[]{50, 52, 53, 51, 300, 119, 113};
        int[] tipKeyMasks = {16416, 128, 8192, 4096};
        short[] tipKeyActions = {21, 300, 119, 113};
        int[] tipKeyMasksAlt = {16416, 128, 8192, 4096};
        short[] tipKeyActionsAlt = {21, 300, 119, 113};
        listKeyMasks = new int[]{32784, 65600, 16416, 128, 8192, 4096};
        listKeyActions = new short[]{61, 62, 60, 300, 119, 113};
        // This uses the same count-then-triples layout as courseTable: a block of 8 triples, then
        // a block of 12.
        short[] courseStartData = {8, -160, 160, 1750, -128, 240, 1750, -64, 320, 2000, 48, 352, 1750, -48, 416, 1500, 32, 464,
                1500, 96, 528, 1700, 0, 640, 500, 12, -160, 192, 2000, 128, 224, 2500, -96, 304, 1500, 64, 336, 1500,
                -64, 368, 2000, 32, 400, 2000, -64, 464, 2500, 64, 496, 2000, -64, 560, 1000, -32, 608, 1000, 16, 608,
                2500, 0, 688, 2000};
        int[] holePositions = {-64, 384, -48, 544, -32, 432, 0, 528, 32, 432, 48, 544, 64, 384};
        short[] fallAnim = {11, 12, 12, 0};
        short[] gradientRedCopy = {205, 255, 255, 255};
        short[] gradientGreenCopy = {0, 74, 153, 205};
        short[] gradientBlueCopy = {0, 0, 0, 0};
        // mainImage and bufferGraphics are assigned together, so bufferGraphics draws into this 16
        // × 16 image, and replacing one alone breaks that link. getGraphics works only on a
        // mutable image, which createImage(w, h) returns.
        bufferGraphics = (mainImage = Image.createImage(16, 16)).getGraphics();
        // The 46 entries fall from 1000 to 0, so 1000 stands for the full value.
        short[] fadeCurve = {1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939, 927, 913, 898, 882, 866, 848, 829, 809,
                788, 766, 743, 719, 694, 669, 642, 615, 587, 559, 529, 500, 469, 438, 406, 374, 342, 309, 275, 241, 207,
                173, 139, 104, 69, 34, 0};
        new Random();
        int[] scrollSteps = {2, 120, 14, -240, 9, 120, 8, -240};
        int[] scrollLimits = {-2, 10};
        // selectScreenKeyMap and selectPlayKeyMap switch between these layouts by index
        tableE = menuKeyMasks; tableEIndex = menuKeyActions;
        tableF = gameKeyMasks; tableFIndex = gameKeyActions;
        tableG = dialogKeyMasks; tableGIndex = dialogKeyActions;
        table0Data = playKeyMasks; table0Index = playKeyActions;
        table1Data = walkKeyMasks; table1Index = walkKeyActions;
        table2Data = aimKeyMasks; table2Index = aimKeyActions;
        table3Data = shotKeyMasks; table3Index = shotKeyActions;
        table4Data = putKeyMasks; table4Index = putKeyActions;
        table5Data = shopKeyMasks; table5Index = shopKeyActions;
        table6Data = pauseKeyMasks; table6Index = pauseKeyActions;
        table8Data = infoKeyMasks; table8Index = infoKeyActions;
        table9Data = resultKeyMasks; table9Index = resultKeyActions;
        table10Data = replayKeyMasks; table10Index = replayKeyActions;
        table11Data = optionKeyMasks; table11Index = optionKeyActions;
        table14Data = listKeyMasks; table14Index = listKeyActions;
        // Progress of the levels listed in soundIds (a slot per level, see loadCurrentLevel): state and
        // pickups left, as item 95 of screen 18 resets them
        flagsBytes = soundLoops;
        counters = soundVolumes;
        // The player's boxes {left, top, width, height} around its feet: standing, in the air,
        // hanging from a ledge, hanging from a bar, lying. dirMap gives two icon directions per
        // slot, -1 for none.
        standingBox = new short[] {-8, -40, 16, 40};
        airBox = new short[] {-8, -32, 16, 32};
        ledgeBox = new short[] {-8, -40, 16, 40};
        barBox = new short[] {-8, -44, 16, 44};
        lyingBox = new short[] {-8, -16, 16, 16};
        dirMap = new byte[] {0, -1, 1, -1, 0, 1, 2, -1, 3, -1, -1, -1};
        // The push {dx, dy} that collideRectsFull writes for moveEntity and pushApart.
        collisionOut = new int[2];
        // The view rectangle {x, y, width, height} relative to the camera, and the same moved
        // by the camera (updateViewRect, getViewRect).
        baseTargets = new short[] {0, 0, 240, 320};
        deltaY = new short[4];
        // Everything is drawn into the CONTENT_H-line buffer, so scaleToScreen scales from it.
        canvasHeight = GameCanvas.CONTENT_H;
    }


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
            g.setColor(splashBackgroundColor);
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
            g.drawImage(boardImage, CONTENT_W / 2, y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private static void loadSplash(byte mode) {
        try {
            if (boardImage != null) {
                boardImage = null;
                System.gc();
            }

            boardImage = Image.createImage("/" + (String) null);
            splashBackgroundColor = readResourceValue((String) null);

            if (mode < 0) {
                infoTextWidth = measureText((byte[]) null);
            }

        } catch (Exception ex) {
        }

    }

    private static void updateState() {
        if (advancePending) {
            prevSplashState = splashState;
            splashState = 0;

            if (splashIndex + ((byte[]) null)[splashIndex] >= 0) {
                splashFinished = true;
            } else {
                splashIndex += ((byte[]) null)[splashIndex];
                resetTimers();
            }

            // The pending advance is consumed once per frame, whether or not the sequence ended.
            advancePending = false;
        }

    }

    private static void advanceTimers(byte mode, boolean autoAdvance, long delta) {
        // State 4 is skipped entirely, so the link confirmation screen never times out. It only
        // leaves on a key press.
        if (splashState != 4) {
            if (splashLoadPending) {
                loadSplash(mode);
                // A scrolling screen starts with a 1500 ms gap between elapsedTime and splashTimeLeft,
                // so its text holds still for about 1.5 s before the first step. Non-scrolling
                // screens simply stay up for 2000 ms.
                if (mode < 0) {
                    splashTimeLeft = 3000L;
                    elapsedTime = 1500L;
                } else {
                    splashTimeLeft = 2000L;
                }
                splashLoadPending = false;
                splashState = prevSplashState;
                splashShown = false;
            }

            splashTimeLeft -= delta;
            if (mode < 0 && infoTextWidth >= CONTENT_W) {
                // Text wider than the screen scrolls one pixel every 30 ms
                int steps = (int) (elapsedTime - splashTimeLeft) / 30;
                long remainder = (elapsedTime - splashTimeLeft) % 30L;
                if (steps >= 1) {
                    infoScrollX -= steps;
                    if (infoTextWidth + infoScrollX >= 0) {
                        elapsedTime = splashTimeLeft + remainder;
                    } else {
                        // Once the text has scrolled fully off the left edge, it restarts at
                        // offset 2. With elapsedTime 1500 ms below splashTimeLeft, no further step is
                        // taken until about 1530 ms more have passed.
                        infoScrollX = 2;
                        splashTimeLeft = 0L;
                        elapsedTime = -1500L;
                        infoScrollDone = true;
                    }
                }
            } else {
                infoScrollDone = true;
            }

            if (autoAdvance && infoScrollDone && splashTimeLeft <= 0L) {
                prevSplashState = splashState;
                splashState = 0;
                ++splashIndex;
                switch (prevSplashState) {
                    case 1:
                        // The index climbs toward zero; reaching 0 after a screen of state 1 or 3
                        // ends the sequence.
                        if (splashIndex >= 0) {
                            splashState = 0;
                            splashFinished = true;
                        }
                        break;
                    case 3:
                        if (splashIndex >= 0) {
                            splashState = 0;
                            splashFinished = true;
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
        splashLoadPending = true;
        infoScrollDone = false;
        infoScrollX = 2;
    }

    private static void drawInfoBar(Graphics g, byte mode) {
        if (mode < 0) {
            int bottom;
            int height;
            // While the bottom bar is shown, the panel is lifted above it. drawScreen draws the
            // bar first so barVisible is current here.
            if (barVisible) {
                bottom = CONTENT_H;
                height = panelHeight + Math.min(2 * fontSize, 24);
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
            // drawn at the scroll offset infoScrollX.
            if (infoTextWidth < CONTENT_W) {
                drawTextRange(g, (byte[]) null, CONTENT_W / 2, top + Math.min(3 * fontSize, 36) / 3 - 2, 17);
                return;
            }
            drawTextAt(g, (byte[]) null, infoScrollX, top + Math.min(3 * fontSize, 36) / 3 - 2);
        }

    }

    private static void drawBottomBar(Graphics g, byte mode, byte hasNext) {
        boolean hasLink = mode < 0 && ((String) null).compareTo("") != 0;

        if (hasNext == 0 && !hasLink) {
            barVisible = false;
        } else {
            barVisible = true;
            g.setClip(0, barTop, CONTENT_W, barHeight);
            g.setColor(7804174);
            g.fillRect(0, barTop, CONTENT_W, barHeight);
            if (hasNext != 0) {
                // Right-aligned text keeps a margin of one space width.
                int x = CONTENT_W - spaceWidth;
                // Centres the font height in the bar. Example: a 24 px bar with height 12 gives
                // barTop + 6.
                int y = barTop + (barHeight - fontSize) / 2;
                drawTextRange(g, encodeText(">>"), x, y, 24);
            }

            if (hasLink) {
                drawSmallLabel(g, spaceWidth, barTop + (barHeight - fontSize) / 2, 20);
            }

        }
    }

    private static void setUrlState(String url) {
        // The previous state is saved so key 8192 can return to it from state 4.
        prevSplashState = splashState;
        splashState = 4;
        linkUrl = url;
    }

    private static void initMenuLinks() {
        fileNames = new String[3];
        fileNames[0] = "http://www.publisher.example";
        fileNames[1] = demoUrl;
        fileNames[2] = footerText;
        // Heights scale with the font height but are capped. Example: height 12 gives a 24 px bar
        // and a 36 px panel.
        barHeight = Math.min(2 * fontSize, 32);
        panelHeight = Math.min(3 * fontSize, 48);
        // barTop is the top y of the bottom bar.
        barTop = boardHeight - barHeight;
    }

    private static boolean advanceStartSplash(long delta) {
        splashUpdating = true;

        // Frame updates and key handling exclude each other through splashUpdating and busy. Each side
        // raises its own flag first, then sleeps in 1 ms steps while the other's flag is up; the
        // key side lowers its flag while it sleeps, so the two never wait for each other.
        while (busy) {
            try {
                Thread.sleep(1L);
            } catch (Throwable e) {
            }
        }

        updateState();
        if (!splashFinished) {
            advanceTimers(((byte[]) null)[splashIndex], ((byte[]) null)[splashIndex] != 0, delta);
        }

        splashUpdating = false;
        return splashFinished;
    }

    private static boolean advanceExitSplash(long delta) {
        splashUpdating = true;

        while (busy) {
            try {
                Thread.sleep(1L);
            } catch (Throwable e) {
            }
        }

        updateState();
        if (!splashFinished) {
            advanceTimers(((byte[]) null)[splashIndex], ((byte[]) null)[splashIndex] != 0, delta);
        }

        splashUpdating = false;
        return splashFinished;
    }

    private static void paintState(Graphics g) {
        switch (splashState) {
            case 1:
                drawSplash(g, ((byte[]) null)[splashIndex], ((byte[]) null)[splashIndex]);
                drawBottomBar(g, ((byte[]) null)[splashIndex], ((byte[]) null)[splashIndex]);
                drawInfoBar(g, ((byte[]) null)[splashIndex]);
                splashShown = true;
                return;
            case 2:
                drawSplash(g, groupSplashItem, (byte) 1);
                drawInfoBar(g, groupSplashItem);
                barVisible = true;
                g.setClip(0, barTop, CONTENT_W, barHeight);
                g.setColor(7804174);
                g.fillRect(0, barTop, CONTENT_W, barHeight);
                // altLayout swaps the label to the left edge.
                if (altLayout) {
                    drawLabel(g, 0, barTop + (barHeight - fontSize) / 2, 20);
                } else {
                    drawLabel(g, CONTENT_W - spaceWidth, barTop + (barHeight - fontSize) / 2, 24);
                }
                return;
            case 3:
                drawSplash(g, ((byte[]) null)[splashIndex], ((byte[]) null)[splashIndex]);
                drawBottomBar(g, ((byte[]) null)[splashIndex], ((byte[]) null)[splashIndex]);
                drawInfoBar(g, ((byte[]) null)[splashIndex]);
                splashShown = true;
                return;
            case 4:
                int inset = Math.min(2 * fontSize, 24);
                g.setClip(0, 0, CONTENT_W, CONTENT_H);
                g.setColor(6250854);
                g.fillRect(0, 0, CONTENT_W, CONTENT_H);
                g.setColor(8231114);
                g.fillRect(30, (CONTENT_H - inset) / 8, 180, CONTENT_W - inset / 2);
                g.setColor(856089);
                g.drawRect(30, (CONTENT_H - inset) / 8, 179, CONTENT_W - inset / 2 - 1);
                drawLines(g, 0, 30, (CONTENT_H - barHeight) / 8 + fontSize, 179, CONTENT_W - barHeight / 2, 0, 1);
                g.setClip(0, barTop, CONTENT_W, barHeight);
                g.setColor(7804174);
                g.fillRect(0, barTop, CONTENT_W, barHeight);
                // altLayout swaps which side each label sits on.
                if (altLayout) {
                    drawLabel(g, spaceWidth, barTop + (barHeight - fontSize) / 2, 20);
                    drawSmallLabel(g, CONTENT_W - spaceWidth, barTop + (barHeight - fontSize) / 2, 24);
                } else {
                    drawLabel(g, CONTENT_W - spaceWidth, barTop + (barHeight - fontSize) / 2, 24);
                    drawSmallLabel(g, spaceWidth, barTop + (barHeight - fontSize) / 2, 20);
                }
                break;
            default:
                break;
        }

    }

    private static boolean handleKey(int key) {
        // Pairs with the splashUpdating wait in advanceStartSplash. busy must be cleared on every path, or
        // frame updates stall forever.
        busy = true;

        while (splashUpdating) {
            busy = false;
            try {
                Thread.sleep(1L);
            } catch (Throwable e) {
            }
            busy = true;
        }

        boolean handled = true;
        switch (splashState) {
            case 1:
                // splashShown is set only after states 1 and 3 have been painted and is cleared when a
                // new screen loads. Keys are therefore ignored until the current screen has been
                // shown once.
                if (splashShown) {
                    if (key == 8192) {
                        if (((byte[]) null)[splashIndex] != 0) {
                            advancePending = true;
                        }
                        break;
                    }
                    if (key == 4096 && ((byte[]) null)[splashIndex] < 0 && ((String) null).compareTo("") != 0) {
                        setUrlState(null);
                    }
                }
                break;
            case 2:
                if (key == 8192) {
                    splashState = prevSplashState;
                }
                break;
            case 3:
                if (splashShown) {
                    if (key == 8192) {
                        if (((byte[]) null)[splashIndex] != 0) {
                            advancePending = true;
                        }
                        break;
                    }
                    if (key == 4096 && ((byte[]) null)[splashIndex] < 0 && ((String) null).compareTo("") != 0) {
                        setUrlState(null);
                    }
                }
                break;
            case 4:
                if (key == 4096) {
                    try {
                        ((MIDlet) midlet).platformRequest(linkUrl);
                    } catch (Exception e) {
                    }
                    // exitRequested is set even when platformRequest throws.
                    exitRequested = true;
                    break;
                }
                if (key == 8192) {
                    splashState = prevSplashState;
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
        if (fontImages == null) {
            fontImages = new Image[1];
        }

        if (fontImages[slot] != null) {
            fontAtlas = fontImages[slot];
        } else {
            fileName = "Font_nb_" + fontId + ".png";

            try {
                fontAtlas = Image.createImage("/" + fileName);
            } catch (Exception e) {
            }

            fontImages[slot] = fontAtlas;
        }
    }

    private static void readFontData(DataInputStream stream) {
        short pairIndex = 0;

        try {
            // The +2 leaves room in the per-character tables for space and no-break space, which
            // loadFont adds after reading. The file holds only the stored count of plain glyphs.
            glyphCount = stream.readShort() + 2;
            pairCount = hasPairs ? stream.readShort() : 0;
            resetFontTables(false);

            for (int i = 2; i < glyphCount; ++i) {
                int index = charIndex(stream.readChar());
                charWidths[index] = stream.readByte();
                glyphHeight[index] = stream.readByte();
                glyphAtlasX[index] = stream.readByte();
                glyphAtlasY[index] = stream.readByte();
                glyphAscent[index] = stream.readByte();
                // -1 marks a plain glyph; any other value is the index of the first of its two
                // parts.
                glyphIndexMap[index] = -1;
            }

            // Composed glyphs, each made of two other glyphs with their offsets
            for (int i = 0; i < pairCount; ++i) {
                int index = charIndex(stream.readChar());
                charWidths[index] = stream.readByte();
                glyphHeight[index] = stream.readByte();
                glyphAscent[index] = stream.readByte();
                glyphIndexMap[index] = pairIndex;

                for (int part = 0; part < 2; ++part) {
                    pairChars[pairIndex] = encodeText("" + stream.readChar())[0];
                    pairOffsetX[pairIndex] = stream.readByte();
                    pairOffsetY[pairIndex] = stream.readByte();
                    // Each composed glyph uses two consecutive part slots, which is why the part
                    // arrays hold pairCount << 1 entries.
                    ++pairIndex;
                }
            }
        } catch (Exception e) {
        }

        // Drops the image cache so the next loadFontImage allocates it afresh for this font.
        fontImages = null;
    }

    private static void drawGlyph(Graphics g, int index, int x, int y) {
        if (glyphIndexMap[index] != -1) {
            int pair = glyphIndexMap[index];
            int firstX;
            byte secondX;
            // A negative second offset shifts the first part right by its size and puts the second
            // at x. Example: offsets (5, -3) draw the first part at x+3 and the second at x.
            if (pairOffsetX[pair + 1] < 0) {
                firstX = -pairOffsetX[pair + 1];
                secondX = 0;
            } else {
                firstX = pairOffsetX[pair];
                secondX = pairOffsetX[pair + 1];
            }

            drawGlyph(g, pairChars[pair], x + firstX, y + pairOffsetY[pair]);
            ++pair;
            drawGlyph(g, pairChars[pair], x + secondX, y + pairOffsetY[pair]);
            return;
        }

        int top = y - glyphAscent[index];
        byte width = charWidths[index];
        byte height = glyphHeight[index];
        // Atlas positions are unsigned, 0 to 255.
        int srcX = glyphAtlasX[index] & 255;
        int srcY = glyphAtlasY[index] & 255;
        // Glyphs entirely off screen or with zero width or height are not drawn.
        if (x <= CONTENT_W
                && top <= CONTENT_H
                && x + width >= 0 && top + height >= 0
                && width != 0 && height != 0) {
            // The clip is limited to the glyph box and the whole atlas is drawn shifted, so only
            // this glyph's cell lands at (x, top).
            g.setClip(x, top, width, height);
            g.drawImage(fontAtlas, x - srcX, top - srcY, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static int labelWidth(int labelId) {
        cacheLabel(labelId);
        return labelWidths[labelId];
    }

    private static byte[] getLabelText(int labelId) {
        cacheLabel(labelId);
        return labelTexts[labelId];
    }

    // Caches the encoded text and width of a label; returns whether the cached text was still current.
    private static boolean cacheLabel(int labelId) {
        String label = getLabel(labelId);
        boolean unchanged = label.equals(labelStrings[labelId]);
        // The text is also re-encoded when the cached width is 0, which covers the first use and
        // empty labels. The return value reports only whether the string was unchanged.
        if (!unchanged || labelWidths[labelId] == 0) {
            byte[] encoded = encodeText(label);
            labelStrings[labelId] = label;
            labelWidths[labelId] = measureText(encoded);
            labelTexts[labelId] = encoded;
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
            glyphHeight = new byte[glyphCount + pairCount];
            glyphAtlasX = new byte[glyphCount];
            glyphAtlasY = new byte[glyphCount];
            glyphAscent = new byte[glyphCount + pairCount];
            fontAtlas = null;
            glyphIndexMap = new short[glyphCount + pairCount];
            if (hasPairs) {
                pairChars = new byte[pairCount << 1];
                pairOffsetX = new byte[pairCount << 1];
                pairOffsetY = new byte[pairCount << 1];
            }

            if (resetChars) {
                charTable = null;
            }

            // The table survives font reloads unless resetChars is set, so encoded indices stay
            // valid across fonts.
            if (charTable == null) {
                charTable = new char[glyphCount + pairCount];
                if (glyphCount + pairCount > 10) {
                    // Digits and '-' always occupy the first table slots
                    for (int i = 0; i < 10; ++i) {
                        // Digits '0' to '9' get indices 0 to 9.
                        charTable[i] = (char) (i + 48);
                    }

                    charTable[10] = '-';
                    charCount = 11;
                }
            }

            loadedFontId = -1;
            fontAtlas = null;
            fontImages = null;
            charWidths = new byte[glyphCount + pairCount];
            glyphHeight = new byte[glyphCount + pairCount];
            glyphAtlasX = new byte[glyphCount + pairCount];
            glyphAtlasY = new byte[glyphCount + pairCount];
            glyphAscent = new byte[glyphCount + pairCount];
            glyphIndexMap = new short[glyphCount + pairCount];
            if (hasPairs) {
                pairChars = new byte[pairCount << 1];
                pairOffsetX = new byte[pairCount << 1];
                pairOffsetY = new byte[pairCount << 1];
            }
        }

    }

    private static boolean loadFont(int fontId, int slot) {
        ++slot;
        // This font's metrics are already loaded, so only its image is fetched.
        if (loadedFontId == fontId) {
            loadFontImage(fontId, slot);
        } else {
            try {
                DataInputStream stream = openResource("Font_nb_" + fontId + "");
                byte fontHeight = stream.readByte();
                byte baseline = stream.readByte();
                spaceWidth = stream.readByte();
                // An "FAC" header marks a font that also holds composed glyphs
                hasPairs = fontHeight == 70 && baseline == 65 && spaceWidth == 67;
                if (hasPairs) {
                    fontHeight = stream.readByte();
                    baseline = stream.readByte();
                    spaceWidth = stream.readByte();
                }

                fontBaseline = baseline;
                fontSize = fontHeight;
                readFontData(stream);
                // These must be set after readFontData, because resetFontTables reallocates every
                // per-character table. Both spaces advance by spaceWidth and draw nothing.
                int space = charIndex(' ');
                charWidths[space] = spaceWidth;
                glyphIndexMap[space] = -1;
                int noBreakSpace = charIndex('\u00a0');
                charWidths[noBreakSpace] = spaceWidth;
                glyphIndexMap[noBreakSpace] = -1;
                stream.close();
                loadFontImage(fontId, slot);
                System.gc();
            } catch (Exception e) {
            }
        }

        // Only the first successful load records the font; loadedFontOffset undoes the increment
        // applied to slot at entry.
        if (loadedFontId == -1) {
            loadedFontId = fontId;
            loadedFontOffset = slot - 1;
        }

        // Always returns true, even when loading failed.
        return true;
    }

    private static void drawText(Graphics g, byte[] text, int x, int y, int start, int end) {
        int penX = x;
        // Glyphs are placed from the baseline. drawGlyph subtracts each glyph's glyphAscent to
        // find its top.
        int baseY = y + fontBaseline;

        for (int i = start; i <= end; ++i) {
            int code;
            int nextX;
            if ((code = text[i] & 255) != 255) {
                // Code 254 advances by spaceWidth without drawing.
                if (code != 254) {
                    drawGlyph(g, code, penX, baseY);
                    nextX = penX + ((code & 255) == 254 ? spaceWidth : charWidths[code & 255] + letterSpacing);
                } else {
                    nextX = penX + spaceWidth;
                }
            } else {
                // 255 is followed by the id of a label drawn in place
                ++i;
                byte labelId = text[i];
                // Labels get the unshifted y, since drawText adds fontBaseline itself.
                drawTextAt(g, getLabelText(labelId), penX, y);
                nextX = penX + labelWidth(labelId);
            }
            penX = nextX;
        }

    }

    private static void drawAlignedText(Graphics g, byte[] text, int x, int y, int start, int end, int anchor) {
        // Anchors follow the Graphics constants. BASELINE (64) lifts by fontBaseline, BOTTOM (32) by
        // the full font height and VCENTER (2) by half of it. Example: a height of 12 with VCENTER
        // at y 100 draws from y 94.
        if ((anchor & Graphics.BASELINE) != 0) {
            y -= fontBaseline;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= fontSize;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= fontSize >> 1;
        }

        // HCENTER (1) shifts left by half the width and RIGHT (8) by the full width. Example: 50
        // px wide text centred at 120 starts at 95.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= measureTextRange(text, start, end) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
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
                    width += labelWidth(text[i]);
                } else {
                    // The advances must match drawText exactly, or centred and right-aligned text
                    // will be misplaced.
                    width += (text[i] & 255) == 254 ? spaceWidth : charWidths[text[i] & 255] + letterSpacing;
                }
            }

            return width;
        }
    }


    // Converts text to glyph indexes: a line break becomes -2, and 0xFFFF marks
    // a reference whose following char is stored as a raw byte.
    private static byte[] encodeText(String s)
    {
        char[] chars = s.toCharArray();
        int k = chars.length;
        byte[] encoded = new byte[k];

        for (int i = 0; i < k; i++)
        {
            char c;
            if ((c = chars[i]) == '\n')
            {
                encoded[i] = -2;
            }
            else if (c == 65535)
            {
                // Once masked, -1 and -2 read as 255 and 254, the markers the other methods test
                // for. The raw byte keeps only the low 8 bits of the char.
                encoded[i] = -1;
                encoded[++i] = (byte) chars[i];
            }
            else
            {
                int j;
                for (j = 0; j < charCount; j++)
                {
                    if (c == charTable[j])
                    {
                        encoded[i] = (byte) j;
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

        return encoded;
    }

    private static byte[] expandEntry(int index)
    {
        byte[] src = textRows[index];
        if (hasNestedRefs(index))
        {
            int slot = findLayoutSlot(index);

            int dstLen = src.length;
            for (int i = 0; i < src.length; i++)
            {
                if ((src[i] & 255) == 255)
                {
                    // Each 255 marker and its argument byte are two source bytes replaced by a
                    // label. The size comes from getLabel's length while the bytes come from
                    // getLabelText, so both must give the same count.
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
                    byte[] labelText = getLabelText(src[++i]);
                    for (int j = 0; j < labelText.length; j++)
                    {
                        result[wPos] = labelText[j];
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
            if (expandedTexts[slot] != null)
            {
                if (layoutCache[slot] == null)
                {
                    return result;
                }

                byte[] cached = expandedTexts[slot];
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
            expandedTexts[slot] = result;
            layoutCache[slot] = new short[2];
            layoutCache[slot][0] = (short) index;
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
        for (int j = 0; j < nestedRefRows.length; j++)
        {
            // The low 15 bits hold the row index and the top bit records whether the row has 255
            // markers. The -1 fill masks to 32767, which matches no row.
            if ((nestedRefRows[j] & 32767) == index)
            {
                return (nestedRefRows[j] & 32768) == 32768;
            }
        }

        boolean contains255 = false;
        byte[] glyphBytes = textRows[index];
        for (int i = 0; i < glyphBytes.length; i++)
        {
            if ((glyphBytes[i] & 255) == 255)
            {
                contains255 = true;
                break;
            }
        }

        nestedRefRows[nestedRefCursor] = (short) index;
        if (contains255)
        {
            nestedRefRows[nestedRefCursor] = (short) (nestedRefRows[nestedRefCursor] | 32768);
        }

        // Remembers the last five rows checked, overwriting them in turn.
        nestedRefCursor = ++nestedRefCursor % 5;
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
                || layoutCache[slot][2] != loadedFontId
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
            int[] layout = new int[(glyphBytes.length << 1) + 4];
            layout[0] = index;
            layout[1] = maxWidth;
            layout[2] = loadedFontId;
            layout[3] = letterSpacing;
            int rowOffset = 4;
            int lineStart = 0;
            int lineWidth = 0;
            int breakPos = 0;
            int breakWidth = 0;

            for (short pos = 0; pos < glyphBytes.length; pos++)
            {
                if ((glyphBytes[pos] & 255) == 254)
                {
                    layout[rowOffset] = pos;
                    rowOffset++;
                    layout[rowOffset] = lineWidth;
                    rowOffset++;
                    lineStart = pos + 1;
                    lineWidth = 0;
                    breakPos = pos;
                    breakWidth = 0;
                    continue;
                }

                if (glyphBytes[pos] == spaceGlyph)
                {
                    breakPos = pos;
                    // breakWidth holds the width before this space is added, so a line broken here does not
                    // count the space.
                    breakWidth = lineWidth;
                }

                lineWidth += (glyphBytes[pos] & 255) == 254 ? spaceWidth
                        : (charWidths[glyphBytes[pos] & 255] + letterSpacing);
                // Each glyph adds its trailing spacing, so the limit allows one extra spacing.
                // With maxWidth 100, spacing 1 and glyphs of width 9, ten glyphs sum to 100 and
                // fit, and the eleventh reaches 110 and wraps.
                if (lineWidth > maxWidth + letterSpacing)
                {
                    // No usable space on this line: break right before the current glyph
                    if (breakPos == 0 || rowOffset > 4 && breakPos == layout[rowOffset - 2])
                    {
                        breakPos = pos - 1;
                        breakWidth = measureTextRange(glyphBytes, lineStart, pos - 1);
                    }

                    layout[rowOffset] = breakPos;
                    rowOffset++;
                    layout[rowOffset] = breakWidth;
                    rowOffset++;
                    lineStart = breakPos + 1;
                    // The new line's running width restarts with the glyphs carried over to it, up
                    // to the current one.
                    lineWidth = measureTextRange(glyphBytes, lineStart, pos);
                }
            }

            // Text ending in a line break has already recorded its last line, so no empty trailing
            // line is added.
            if (glyphBytes.length > 0 && lineStart != glyphBytes.length)
            {
                layout[rowOffset] = glyphBytes.length - 1;
                rowOffset++;
                layout[rowOffset] = lineWidth;
                rowOffset++;
            }

            // Positions and widths are narrowed to short, so they must stay below 32768.
            layoutCache[slot] = new short[rowOffset];

            for (int k = 0; k < rowOffset; k++)
            {
                layoutCache[slot][k] = (short) layout[k];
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
        layoutCache[nextLayoutSlot] = null;
        byte slot = nextLayoutSlot;
        nextLayoutSlot = (byte) (++nextLayoutSlot % 5);
        return slot;
    }

    private static void resetCaches()
    {
        textRows = new byte[151][];

        for (int i = 0; i < 6; i++)
        {
            textGroups[i] = -1;
        }

        expandedTexts = new byte[5][];
        nestedRefRows = new short[5];

        for (int i = 0; i < 5; i++)
        {
            nestedRefRows[i] = -1;
        }
    }

    private static void loadTextIndex()
    {
        try
        {
            DataInputStream dis;
            int k = (dis = openResource("Txts_Packs_Indexes.txt")).readByte();
            languageNames = new byte[k][];
            intTable = new int[k];

            for (int j = 0; j < k; j++)
            {
                // A string that fails to encode leaves a null row. A read failure stops loading
                // and leaves later entries unset.
                languageNames[j] = encodeText(readString(dis));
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
        if (textGroups[index] == currentPack)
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

            textGroups[index + 6] = i;
            textGroups[index + 12] = j;

            for (int k = 0; k < j; k++)
            {
                String s = readString(dis);
                textRows[i] = encodeText(s);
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
                textRows[24] = textRows[71];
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

                textRows[32] = encodeText(msg);
            }

            dis.close();
            System.gc();
            // The group is marked loaded only at the end, so a failed read leaves it to be retried
            // on the next call.
            textGroups[index] = currentPack;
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

        // textGroups no longer matches the new pack, so every group loaded before is reread. Then
        // all layout and expansion caches are dropped because the text changed.
        for (int i = 0; i < 6; i++)
        {
            if (textGroups[i] != -1)
            {
                loadPack(i);
            }
        }

        for (int i = 0; i < 5; i++)
        {
            layoutCache[i] = null;
        }

        expandedTexts = new byte[5][];
        nestedRefRows = new short[5];

        for (int i = 0; i < 5; i++)
        {
            nestedRefRows[i] = -1;
        }
    }

    private static void drawText(Graphics g, int textRow, int x, int y, int alignFlags)
    {
        // k is the last index, so an empty row gives -1.
        int k = textRows[textRow].length - 1;
        byte[] glyphBytes = textRows[textRow];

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

            int yOffset = fontSize;
            int prevBreak = 0;
            // The last line allowed starts at y + animBlock - fontSize. Each line is fontSize pixels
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

                drawText(g, glyphBytes, bx - wOffset, y, prevBreak, layout[lineRef]);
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
        byte[] t = textRows[index];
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
        // saveFailed is set after any failed write and then blocks every further read and write.
        if (saveFailed)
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
        if (saveFailed)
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

            // A failure sets saveFailed for good and saveErrorStage to 1. A success sets saveErrorStage to 0.
            saveFailed |= !b;
            saveErrorStage = (byte) (b ? 0 : 1);
            return b;
        }
    }

    private static void releaseTrack()
    {
        currentTrack = -1;
        loopsLeft = 0;
        closePlayer();
        playingMusic = false;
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

        loopsLeft = 0;
        deferredTrack = -1;
    }

    // Asks the player loop to pause and waits until it does
    private static void pauseWorker()
    {
        // playerIdle is set true only by playerLoop while it sleeps, and that loop keeps sleeping
        // while playerPauseRequested is set. On return the caller alone touches the player until it
        // clears playerPauseRequested. This never returns unless playerLoop is running.
        for (playerPauseRequested = true; !playerIdle; )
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
        // trackSwitching stays raised during the switch and is lowered on every return. The result is
        // -1 only when audioSuspended is set.
        trackSwitching = true;
        waitWhileLocked();
        if (audioSuspended)
        {
            trackSwitching = false;
            return -1;
        }
        else if (currentTrack == trackId)
        {
            trackSwitching = false;
            return 0;
        }
        else
        {
            if (currentTrack >= 0)
            {
                releaseTrack();
            }

            currentTrack = trackId;
            openTrack();
            trackSwitching = false;
            return 0;
        }
    }

    private static void queueRequest(int requestId, int arg)
    {
        // Only one request can wait. While audioSuspended is set, only requests with the 0x8000 bit are
        // remembered and the rest are dropped. Otherwise this waits until playerLoop has taken the
        // previous request.
        waitWhileLocked();
        if (audioSuspended)
        {
            if ((requestId & 0x8000) != 0)
            {
                deferredTrack = requestId;
                deferredLoops = arg;
            }

        }
        else
        {
            while (requestTrack >= 0)
            {
                try
                {
                    Thread.sleep(1L);
                }
                catch (Exception e)
                {
                }
            }

            requestTrack = requestId;
            requestLoops = arg;
        }
    }

    private static void waitWhileLocked()
    {
        while (audioLocked)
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
        deferredTrack = -1;
        waitWhileLocked();
        if (audioSuspended)
        {
            return;
        } else {
            pauseWorker();
            if (mediaPlayer != null)
            {
                releaseTrack();
            }

            playingMusic = false;
            playerPauseRequested = false;
            System.gc();
        }
    }

    public static void updatePlayer()
    {
        if (!audioSuspended)
        {
            pauseWorker();
            if (currentTrack >= 0)
            {
                if (mediaPlayer != null && mediaPlayer.getState() == Player.STARTED)
                {
                    stopPlayer();
                }
                else
                {
                    loopsLeft = 0;
                }
            }

            playerPauseRequested = false;
        }
    }

    public static void playSound(int trackId, int loops)
    {
        queueRequest(trackId, loops);
    }

    /**
     * Asks playerLoop to stop the given track, or with a negative id the loaded track if it is not
     * music. Any other track is left alone, so a stop never replaces a pending one for nothing.
     */
    public static void stopSound(int trackId)
    {
        if (trackId == currentTrack || trackId < 0 && (currentTrack & 0x8000) == 0)
        {
            stopRequestTrack = currentTrack;
        }
    }

    /**
     * A non-negative id must equal currentTrack, -3 matches only a track with the 0x8000 bit, and
     * any other negative id matches any started track. 400 is Player.STARTED.
     */
    private static boolean isTrackPlaying(int trackId)
    {
        if (mediaPlayer != null && mediaPlayer.getState() == Player.STARTED)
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
        playerRunning = true;

        while (true)
        {
            int trackId;
            // stopRequestTrack carries a stop request. The named track is stopped if started,
            // otherwise its pending repeats are cleared, and a queued request for the same track
            // is cancelled.
            if (stopRequestTrack >= 0)
            {
                trackId = stopRequestTrack;
                if (currentTrack == trackId)
                {
                    if (mediaPlayer != null && mediaPlayer.getState() == Player.STARTED)
                    {
                        stopPlayer();
                    }
                    else
                    {
                        loopsLeft = 0;
                    }
                }

                if (stopRequestTrack == requestTrack)
                {
                    requestTrack = -1;
                }

                stopRequestTrack = -1;
            }

            if (repeatLimitTrack >= 0)
            {
                trackId = repeatLimitTrack;
                if (currentTrack == trackId)
                {
                    // Leaves at most one pending repeat for a started track and none otherwise.
                    loopsLeft = mediaPlayer != null && mediaPlayer.getState() == Player.STARTED ? 1 : 0;
                }

                if (repeatLimitTrack == requestTrack)
                {
                    requestTrack = -1;
                }

                repeatLimitTrack = -1;
            }

            request:
            if (requestTrack >= 0)
            {
                int requestedTrack = requestTrack;
                requestTrack = -1;
                int loops = requestLoops;
                if (audioSuspended)
                {
                    if ((requestedTrack & 0x8000) != 0)
                    {
                        deferredTrack = requestedTrack;
                        deferredLoops = loops;
                    }
                }
                else if (((requestedTrack >> 13) & 3) < 1)
                {
                    if (mediaPlayer != null)
                    {
                        mediaPlayer.getState();
                    }

                    // Requests with bits 13 to 14 set are ignored. A request with 0x8000 needs
                    // musicAllowed and interrupts the current track. Others need effectsAllowed and are
                    // dropped while a track is already started.
                    boolean conditionMet = (requestedTrack & 0x8000) != 0;
                    if ((!conditionMet || musicAllowed) && (conditionMet || effectsAllowed))
                    {
                        if (mediaPlayer != null)
                        {
                            if (conditionMet)
                            {
                                releaseTrack();
                            }
                            else if (mediaPlayer.getState() == Player.STARTED)
                            {
                                break request;
                            }
                        }

                        playingMusic = conditionMet;
                        if (currentTrack != requestedTrack)
                        {
                            switchTrack(requestedTrack);
                        }

                        loopsLeft = loops;
                        startPlayer();
                    }
                }
            }

            if (mediaPlayer != null)
            {
                // Restart the track while loops remain
                if (loopsLeft != 0 && mediaPlayer.getState() != Player.STARTED && --loopsLeft != 0)
                {
                    // With loops 3 the track plays three times: the counter goes from 3 to 2 and
                    // from 2 to 1 with a restart each time, and from 1 to 0 it stops. A count of 0
                    // plays once.
                    startPlayer();
                }

                if (playingMusic)
                {
                    mediaPlayer.getState();
                }
            }

            // playerIdle tells pauseWorker the loop is idle. The loop stays in this sleep while
            // fired is set, polling every 20 ms.
            playerIdle = true;
            do
            {
                try
                {
                    Thread.sleep(20L);
                }
                catch (Exception e)
                {
                }
                // playerIdle falls before the last look at playerPauseRequested, so a pause asked meanwhile
                // finds the loop still sleeping, and one asked after it waits for the next sleep.
                playerIdle = playerPauseRequested;
            }
            while (playerIdle || playerPauseRequested);

            // Clearing playerRunning ends the loop after the current sleep.
            if (!playerRunning)
            {
                return;
            }
        }
    }

    private static void writeChunkTag(long value)
    {
        // Writes the low 32 bits of value big-endian and advances outPos by 4, so outBuffer needs
        // 4 free bytes.
        outBuffer[outPos++] = (byte) (value >>> 24);
        outBuffer[outPos++] = (byte) (value >>> 16);
        outBuffer[outPos++] = (byte) (value >>> 8);
        outBuffer[outPos++] = (byte) value;
    }


	private static Image createPngImage(long dictionary, byte orientation) 
	{
		int iw = sourceBuffer[0] & 0xFF;
		int ih = sourceBuffer[1] & 0xFF;
		byte priorFilter;
		if ((priorFilter = sourceBuffer[2]) == -1)
			priorFilter = 0;
		// Bits 4 and 16 mark the rotating orientations (4, 5, 6, 16, 17, 18), whose output swaps
		// width and height.
		if ((orientation & 20) != 0) 
		{
			int t = iw;
			iw = ih;
			ih = t;
		}
		// IHDR chunk
		System.arraycopy(headerTemplate, 0, outBuffer, 0, headerTemplate.length);
		// Only the low byte of each IHDR dimension is set, which caps images at 255 pixels a side.
		outBuffer[19] = (byte) iw;
		outBuffer[23] = (byte) ih;
		outPos = 29;
		// The IHDR CRC covers its type and 13 data bytes, offsets 12 to 28.
		writeChunkTag(crc32(outBuffer, 12, 17));
		byte paletteIndex = priorFilter;
		byte[] paletteBytes;
		// The palette number picks one 4-bit slot of dictionary, and the priorFilter bits are
		// masked off again. A slot value of 15 keeps the base palette; any other value selects
		// variant paletteVariants[palette][value].
		int index = (byte) ((byte) (priorFilter << 4) | (byte) (dictionary >> priorFilter * 4 & 15)) & 15;
		if (index == 15) 
		{
			alphaPairBytes = palettes[paletteIndex][0] & 0xFF;
			paletteBytes = palettes[paletteIndex];
		} 
		else 
		{
			// Palette records hold a count byte, the RGB entries, four CRC bytes and then count
			// bytes of (index, alpha) pairs, with c ending at the CRC. Variant records are 5 bytes
			// each: index, R, G, B and alpha.
			byte[] variantRecords = paletteVariants[paletteIndex][index];
			alphaPairBytes = palettes[paletteIndex][0] & 0xFF;
			int c = palettes[paletteIndex].length - alphaPairBytes;
			int m = variantRecords.length / 5;
			byte[] alphaPairs;
			if (alphaPairBytes == 0) 
			{
				// With no base pairs, a zero pair (index 0, alpha 0) goes first; it matches the
				// transparency forced on entry 0 below.
				alphaPairBytes = 2;
				alphaPairs = new byte[2 + (m << 1)];
			}
			else
			{
				System.arraycopy(palettes[paletteIndex], c, alphaPairs = new byte[alphaPairBytes + (m << 1)], 0, alphaPairBytes);
			}
			for (int j = 0; j < m; j++) 
			{
				// Variant alphas follow the base pairs, so for a repeated index the variant's
				// value is written last and wins.
				alphaPairs[alphaPairBytes++] = variantRecords[j * 5];
				alphaPairs[alphaPairBytes++] = variantRecords[j * 5 + 4];
			}
			byte[] variantPalette = new byte[alphaPairBytes + c];
			System.arraycopy(palettes[paletteIndex], 0, variantPalette, 0, c);
			System.arraycopy(alphaPairs, 0, variantPalette, variantPalette.length - alphaPairBytes, alphaPairBytes);
			variantPalette[0] = (byte) alphaPairBytes;

			int k = 0;
			for (int i = 0; i < variantRecords.length; i += 5) {
				k = (variantRecords[i] & 0xFF) * 3 + 1;
				System.arraycopy(variantRecords, i + 1, variantPalette, k, 3);
			}
			long crc = crc32(variantPalette, 1, c - 5);
			variantPalette[c - 4] = (byte) (crc >>> 24);
			variantPalette[c - 3] = (byte) (crc >>> 16);
			variantPalette[c - 2] = (byte) (crc >>> 8);
			variantPalette[c - 1] = (byte) crc;
			paletteBytes = variantPalette;
		}
		byte[] outBuffer2 = paletteBytes;
		int g = paletteBytes.length - 5, h = 0;
		// PLTE chunk
		writeChunkTag(g -= alphaPairBytes);
		chunkStart = outPos;
		writeChunkTag(1347179589L);
		// The 4 extra bytes copied are the stored CRC, which the CRC written next overwrites.
		System.arraycopy(outBuffer2, 1, outBuffer, outPos, g + 4);
		writeChunkTag(crc32(outBuffer, chunkStart, (outPos += g) - chunkStart));
		byte[] h0 = outBuffer2;
		h = g + 5;
		if (alphaPairBytes == 0) 
		{
			h0 = new byte[alphaPairBytes = 2];
			h0[0] = h0[1] = 0;
			h = 0;
		}
		// tRNS chunk
		writeChunkTag(g = g / 3);
		chunkStart = outPos;
		writeChunkTag(1951551059L);
		for (int j = 0; j < g; j++)
			outBuffer[outPos + j] = -1;
		for (int i = h; i < h + alphaPairBytes; i += 2)
			outBuffer[outPos + (h0[i] & 0xFF)] = h0[i + 1];
		// Palette entry 0 is always fully transparent.
		outBuffer[outPos] = 0;
		writeChunkTag(crc32(outBuffer, chunkStart, (outPos += g) - chunkStart));
		// Each row is one filter byte plus iw palette indices, so the stored block holds (iw + 1)
		// * ih bytes. The extra 11 are 2 zlib header bytes, 5 block header bytes and the Adler-32.
		// At 255 x 255 this is 65280, which still fits the 16-bit stored length.
		writeChunkTag((g = (iw + 1) * ih) + 11);     // IDAT
		chunkStart = outPos;
		writeChunkTag(1229209940L);
		// zlib header followed by a single stored block
		outBuffer[outPos++] = 120;
		outBuffer[outPos++] = -38;
		outBuffer[outPos++] = 1;
		// Deflate stored block: LEN is little-endian and NLEN is its ones' complement.
		outBuffer[outPos++] = (byte) g;
		outBuffer[outPos++] = (byte) (g >>> 8);
		outBuffer[outPos] = (byte) ~outBuffer[outPos - 2];
		outPos++;
		outBuffer[outPos] = (byte) ~outBuffer[outPos - 2];
		outPos++;
		if (orientation == 0) 
		{
			int j = 4;
			for (int i = 0; i < ih; i++) 
			{
				outBuffer[outPos++] = 0;
				System.arraycopy(sourceBuffer, j, outBuffer, outPos, iw);
				outPos += iw;
				j += iw;
			}
			// Unrotated data is copied as it is, so the source must end with the Adler-32 and IDAT
			// CRC that follow the pixels here. The other orientations compute both.
			System.arraycopy(sourceBuffer, j, outBuffer, outPos, 8);
			outPos += 8;
		}
		else 
		{
			// Adler-32 sums of the transformed rows
			int u1 = 1, u2 = 0;
			int w = ih, k = iw;
			byte orientation1 = orientation;
			int sourcePos = outPos;
			int b = ih + 4 - 1;
			// Each branch writes filter byte 0 and one output row, where w and k are the output
			// height and width. Source pixels start at offset 4, in rows of the source width. 2
			// mirrors each row, 1 reverses the row order and 3 and 8 do both. 4 rotates clockwise
			// and 16 counter-clockwise. 5 and 18 transpose, and 6 and 17 transpose across the
			// other diagonal.
			if (orientation1 == 2) 
			{
				for (int i = 0; i < w; i++) 
				{
					int j = (i + 1) * k - 1 + 4;
					outBuffer[outPos++] = 0;
					for (int l = 0; l < k; l++)
						outBuffer[outPos++] = sourceBuffer[j--];
				}
			}
			else if (orientation1 == 1) 
			{
				for (int i = 0; i < w; i++) 
				{
					int j = (w - i - 1) * k + 4;
					outBuffer[outPos++] = 0;
					System.arraycopy(sourceBuffer, j, outBuffer, outPos, k);
					outPos += k;
				}
			}
			else if (orientation1 == 4) 
			{
				for (int i = 0; i < w; i++) 
				{
					int j = (k - 1) * w + 4 + i;
					outBuffer[outPos++] = 0;
					for (int l = 0; l < k; l++, j -= w)
						outBuffer[outPos++] = sourceBuffer[j];
				}
			}
			else if (orientation1 == 8 || orientation1 == 3) 
			{
				for (int i = 0; i < w; i++) 
				{
					int j = (w - i) * k - 1 + 4;
					outBuffer[outPos++] = 0;
					for (int l = 0; l < k; l++)
						outBuffer[outPos++] = sourceBuffer[j--];
				}
			}
			else if (orientation1 == 16) 
			{
				for (int i = 0; i < w; i++) 
				{
					int j = b - i;
					outBuffer[outPos++] = 0;
					for (int l = 0; l < k; l++, j += w)
						outBuffer[outPos++] = sourceBuffer[j];
				}
			}
			else if (orientation1 == 6 || orientation1 == 17) 
			{
				for (int i = 0; i < w; i++) 
				{
					int j = (w * k + 4 - 1) - i;
					outBuffer[outPos++] = 0;
					for (int l = 0; l < k; l++, j -= w)
						outBuffer[outPos++] = sourceBuffer[j];
				}
			}
			else if (orientation1 == 5 || orientation1 == 18) 
			{
				for (int i = 0; i < w; i++) 
				{
					int j = i + 4;
					outBuffer[outPos++] = 0;
					for (int l = 0; l < k; l++, j += w)
						outBuffer[outPos++] = sourceBuffer[j];
				}
			}
			// Reducing modulo 65521 at every byte keeps both sums far below int overflow.
			for (int i = 0, e = (k + 1) * w; i < e; i++) 
			{
				u1 += outBuffer[sourcePos + i] & 255;
				u2 += u1;
				u1 %= 65521;
				u2 %= 65521;
			}
			writeChunkTag(u2 << 16 | u1);
			writeChunkTag(crc32(outBuffer, chunkStart, outPos - chunkStart));
		}
		System.arraycopy(pngTrailerBytes, 0, outBuffer, outPos, pngTrailerBytes.length);
		outPos += pngTrailerBytes.length;
		return Image.createImage(outBuffer, 0, outPos);
	}

	private static void loadResources(int maxDataLength) 
	{
		if (palettes == null) 
		{
			try 
			{
				DataInputStream is = openResource("Boards_Palettes.bin");
				palettes = new byte[is.read()][];
				for (int i = 0; i < palettes.length; i++) {
					palettes[i] = new byte[is.readShort()];
					for (int offset = 0, len = palettes[i].length, j = 0; ((j = is.read(palettes[i], offset, len)) < len); len -= j, offset += j);
				}
				is.close();
			}
			catch (Exception e) 
			{}
		}
		if (paletteVariants == null) 
		{
			try 
			{
				DataInputStream is = openResource("Boards_Styles_Datas.bin");
				paletteVariants = new byte[is.read()][][];
				for (int i = 0; i < paletteVariants.length; i++) {
					paletteVariants[i] = new byte[is.read()][];
					for (int j = 0; j < paletteVariants[i].length; j++) {
						int m = is.read(), len = m * 5, offset = 0, s = 0;
						paletteVariants[i][j] = new byte[len];
						for (; ((s = is.read(paletteVariants[i][j], offset, len)) < len); len -= s, offset += s);
					}
				}
				is.close();
			}
			catch (Exception e) 
			{}
		}
		if (outBuffer == null)
			outBuffer = new byte[maxDataLength + 625 + 236];
		if (sourceBuffer == null)
			sourceBuffer = new byte[maxDataLength];

		initCrcTable();
	}

	public static long bytesToLong(byte[] dictionary) 
	{
		long l = -1L;
		// Every slot starts at 15. A key byte's high nibble names the slot and its low nibble the
		// value. The whole byte is ORed in, so its upper bits also reach higher slots, which
		// changes nothing while those are still 15. Key 0x23 gives 0xFFFFFFFFFFFFF3FF. Key -1
		// shifts by -4, that is 60, and leaves all slots at 15, so loadImage gets base palettes.
		for (int j = 0, k = 0, h = 0; j < dictionary.length; j++)
			l = l & ~(15L << (k = (h = dictionary[j] >> 4) * 4)) | (long) dictionary[j] << k;
		return l;
	}
	
	public static Image loadImage(short index)
	{
		return loadImageWithFlags(index, (byte)-1, (byte)0);
	}

	public static Image loadImageWithFlags(short index, byte key, byte orientation)
	{
		return loadTileImage(index, bytesToLong(new byte[]{key}), orientation);
	}
	
	/**
	 * @param index
	 *            the resource number in the high byte and the image number in the low byte
	 * @param dictionary
	 *            the packed palette variant keys
	 * @param key
	 *            the orientation of the image
	 * @return the decoded image
	 */
	public static Image loadTileImage(short index, long dictionary, byte key) 
	{
		int imageSource = index >>> 8 & 255, imageIndex = index & 255;
		try 
		{
			// A leading 0 is added for 1 to 9: 5 gives "05", 12 gives "12" and 0 gives "0".
			DataInputStream is = openResource( (imageSource > 0 && imageSource < 10 ? "0" : "") + imageSource + "");
			int offset = 0;
			// The file holds one byte, then a 4-byte offset per image counted from the file start,
			// so only the remainder past the bytes consumed is skipped.
			offset += is.skip(1 + imageIndex * 4);
			int imageOffset = is.readInt();
			offset += 4;
			is.skip(imageOffset - offset);
			int maxDataLength = is.readUnsignedShort();
			offset = 0;
			int len = maxDataLength, s = 0;
			outBuffer = null;
			sourceBuffer = null;
			loadResources(maxDataLength + 1000);
			if (len > sourceBuffer.length) 
			{
				outBuffer = null;
				sourceBuffer = null;
				loadResources(maxDataLength);
			}
			for (; ((s = is.read(sourceBuffer, offset, len)) < len); len -= s, offset += s);
			is.close();
		}
		catch (Exception e) 
		{}
		Image image = createPngImage(dictionary, key);
		outBuffer = null;
		sourceBuffer = null;
		return image;
	}
	
	public static Image[] loadTileImages(byte imageSource, Image[] images, short[] displayTileset, short[][] tileset, long dictionary)
	{
		return loadTileImagesInto(imageSource, images, displayTileset, tileset, dictionary, false);
	}
	
	/**
	 * @param imageSource
	 *            the number of the resource holding the images
	 * @param images
	 *            the array to be loaded while preserving existing images
	 * @param displayTileset
	 *            the IDs of the images to load, -1 for none
	 * @param tileset
	 *            per image ID: its data block, its orientation and its palette key
	 * @param dictionary
	 *            the packed palette variant keys
	 * @param boardUsed
	 *            whether each image takes its palette key from the tileset
	 * @return images - the loaded images array
	 */
	private static Image[] loadTileImagesInto(byte imageSource, Image[] images, short[] displayTileset, short[][] tileset, long dictionary, boolean boardUsed) 
	{
		if (images != null) 
		{
			boolean draw = true;
			for (int j = 0; j < displayTileset.length; j++) 
			{
				if (displayTileset[j] != -1 && images[displayTileset[j]] == null)
				{
					draw = false;
					break;
				}
			}
			if (draw) 
			{
				return images;
			}
		}
		try 
		{
			DataInputStream is = openResource( (imageSource > 0 && imageSource < 10 ? "0" : "") + imageSource + "");
			is.skip(1L);
			is.skip(is.readInt() - 5);
			int m = 0;
			short lastBlock = -1;
			if (images == null)
				images = new Image[tileset.length];
			for (short i2 : displayTileset) 
			{
				short i;
				if ((i = i2) != -1 && images[i] == null) 
				{
					short block;
					if ((block = tileset[i][0]) != lastBlock) 
					{
						lastBlock = block;
						// Blocks are read strictly forward and m counts the next block in the
						// stream, so within one call the images must name their blocks in
						// ascending order. A block number below m never equals m, and the skipping
						// runs on to the end of the stream. Images reuse a decoded block only when
						// they are consecutive in displayTileset.
						for (; m != block; m++) 
						{
							is.skip(is.readUnsignedShort());
						}
						int maxDataLength = is.readUnsignedShort();
						int offset = 0;
						int len = maxDataLength, s = 0;
						outBuffer = null;
						sourceBuffer = null;
						loadResources(maxDataLength + 1000);
						for (; ((s = is.read(sourceBuffer, offset, len)) < len); len -= s, offset += s);
						m++;
					}
					byte key = (byte) tileset[i][1];
					if (boardUsed) 
					{
						dictionary = bytesToLong(new byte[] 
								{ (byte) tileset[i][2] });
					}
					images[i] = createPngImage(dictionary, key);
				}
			}
			is.close();
			outBuffer = null;
			sourceBuffer = null;
		}
		catch (Exception e) 
		{}
		return images;
	}
	
	public static int getTileId(int x, int y) 
	{
		int i = 0;
		// Cells outside the map have no tile.
		if (x < 0 || y < 0 || x >= GameCanvas.mapWidth || y >= GameCanvas.mapHeight)
			return -1;
		// Two shorts per cell, row-major: for mapWidth 10, cell (3, 2) is at 46.
		if ((i = GameCanvas.indexTable[2 * GameCanvas.mapWidth * y + x * 2]) == -1)
			return -1;
		return 0 < GameCanvas.animTable[i].length ? GameCanvas.animTable[i][0] : -1;
	}

	private static void createBuffer(int width, int height) 
	{
		while (backImage == null) 
		{
			try 
			{
				backImage = Image.createImage(width, height);
			}
			catch (Exception e) 
			{}
		}
		graphics = backImage.getGraphics();
		clipRight = (short) width;
		clipBottom = (short) height;
	}

	private static void setScrollPending() 
	{
		scrollPending = true;
	}

	/**
	 * The back buffer is a ring wrapping at bufferWrapX and bufferWrapY. A move across an edge is split
	 * there: with clipRight 240, bufferWrapX 200 and dx 60, it scrolls 40, wraps to 0, then scrolls
	 * 20.
	 */
	private static void scroll(int dx, int dy) 
	{
		if (dx != 0) 
		{
			int startX;
			startX = bufferWrapX;

			if (bufferWrapX + dx > clipRight) 
			{
				dx = startX + dx - clipRight;
				scroll(clipRight - bufferWrapX, 0);
				startX = bufferWrapX = 0;
			}
			else if (bufferWrapX + dx < 0) 
			{
				dx = startX + dx;
				scroll(-bufferWrapX, 0);
				startX = bufferWrapX = clipRight;
			}
			bufferWrapX += dx;
			int drawX, dlen, checkX;

			if (dx < 0) 
			{
				drawX = bufferWrapX;
				dlen = -dx;
				checkX = bufferWrapX;
			}
			else 
			{
				drawX = startX;
				dlen = dx;
				checkX = -((clipRight - bufferWrapX) % clipRight);
			}
			int baseY = bufferWrapY;
			int varY = clipBottom - baseY;
			int baseX = drawX;
			int varX = dlen;
			int tileX = checkX;

			cameraX -= dx;
			drawMapRegion(graphics, baseX, baseY, varX, varY, tileX, baseY);
			if (baseY != 0)
			{
				drawMapRegion(graphics, baseX, 0, varX, baseY, tileX, baseY - clipBottom);
			}
		}
		if (dy != 0) 
		{
			if (bufferWrapY + dy > clipBottom) 
			{
				dy = bufferWrapY + dy - clipBottom;
				scroll(0, clipBottom - bufferWrapY);
				bufferWrapY = 0;
			}
			else if (bufferWrapY + dy < 0) 
			{
				dy = bufferWrapY + dy;
				scroll(0, -bufferWrapY);
				bufferWrapY = clipBottom;
			}
			int startY = bufferWrapY;
			bufferWrapY += dy;

			int stepY = dy;
			int drawY;
			int drawHeight;
			if (dy < 0) 
			{
				drawY = bufferWrapY;
				drawHeight = stepY;
				drawHeight = -drawHeight;
			}
			else 
			{
				drawY = startY;
				drawHeight = stepY;
			}
			int baseYY;
			if (dy >= 0) 
			{
				baseYY = -((clipBottom - bufferWrapY) % clipBottom);
			}
			else
			{
				baseYY = bufferWrapY;
			}

			cameraY -= dy;
			drawMapRegion(graphics, bufferWrapX, drawY, clipRight - bufferWrapX, drawHeight, bufferWrapX, baseYY);
			if (bufferWrapX != 0) 
			{
				drawMapRegion(graphics, 0, drawY, bufferWrapX, drawHeight, bufferWrapX - clipRight, baseYY);
			}
		}
	}

	private static void applyPendingScroll() 
	{
		if (pendingDx != 0 || pendingDy != 0) 
		{
			if (!scrollPending) 
			{
				// A move of a whole screen or more would redraw everything anyway, so the camera
				// jumps and the buffer is redrawn once below.
				if ((pendingDx > 0 ? pendingDx : -pendingDx) < clipRight && (pendingDy > 0 ? pendingDy : -pendingDy) < clipBottom) 
				{
					scroll(pendingDx, pendingDy);
				}
				else 
				{
					cameraX -= pendingDx;
					cameraY -= pendingDy;
					scrollPending = true;
				}
				animationTick = mouseX - bufferWrapX;
				column = mouseY - bufferWrapY;
				cursorRight = animationTick + animationPhase;
				bottomY = column + animationStep;
			}
			else 
			{
				cameraX -= pendingDx;
				cameraY -= pendingDy;
			}
			pendingDx = 0;
			pendingDy = 0;
		}
		if (scrollPending) 
		{
			scrollPending = false;
			resetScroll();
		}
	}

	private static void resetScroll() 
	{
		bufferWrapX = 0;
		bufferWrapY = 0;
		animationTick = mouseX;
		column = mouseY;
		cursorRight = animationTick + animationPhase;
		bottomY = column + animationStep;
		drawMapRegion(graphics, 0, 0, clipRight, clipBottom, 0, 0);
	}

	private static void setTarget(int x, int y, long hint) 
	{
		if (cameraTargetX == x && cameraTargetY == y) 
		{
			return;
		}
		cameraTargetX = x;
		cameraTargetY = y;
		// With the timer at 0, the next updateScrolling jumps the remaining distance at once.
		animTimer = 0;
		accumX = 0;
		accumY = 0;
	}

	private static void updateScrolling(long delta) 
	{
		// animTimer >= 0 means moving, -1 means arrived and the target is checked again, and -2
		// means idle.
		if (animTimer == -1) 
		{
			if (cameraTargetX != cameraX || cameraTargetY != cameraY) 
			{
				setTarget(cameraTargetX, cameraTargetY, 0);
			}
			else 
			{
				animTimer = -2;
				speedX = 0;
				cameraSpeedY = 0;
			}
		}
		if (animTimer >= 0) 
		{
			animTimer -= delta;
			if (animTimer <= 0) 
			{
				pendingDx = cameraX - cameraTargetX;
				pendingDy = cameraY - cameraTargetY;
				accumX = 0;
				accumY = 0;
				animTimer = -1;
				return;
			}
			accumX += delta;
			// Speeds are pixels per 1000 time units, and the time spent on whole pixels leaves
			// accumX so the fraction carries over. With speedX 150 and accumX 10, dx is 1 and 4
			// stays. The division is reached only when dx != 0, so speedX is nonzero there.
			int dx = speedX * accumX / 1000;
			if (dx != 0) 
			{
				accumX -= dx * 1000 / speedX;
				pendingDx += dx;
				if (cameraTargetX == cameraX) 
				{
					pendingDx = 0;
					speedX = 0;
				}
				// A step that would pass the target is cut to end on it.
				if (cameraTargetX < cameraX - pendingDx && cameraTargetX > cameraX)  
				{
					pendingDx = cameraX - cameraTargetX;
					speedX = 0;
				}
				if (cameraTargetX > cameraX - pendingDx && cameraTargetX < cameraX)  
				{
					pendingDx = cameraX - cameraTargetX;
					speedX = 0;
				}
			}
			accumY += delta;
			int dy = cameraSpeedY * accumY / 1000;
			if (dy != 0) 
			{
				accumY -= dy * 1000 / cameraSpeedY;
				pendingDy += dy;
				if (cameraTargetY == cameraY)  
				{
					pendingDy = 0;
					cameraSpeedY = 0;
				}
				if (cameraTargetY < cameraY - pendingDy && cameraTargetY > cameraY) 
				{
					pendingDy = cameraY - cameraTargetY;
					cameraSpeedY = 0;
				}
				if (cameraTargetY > cameraY - pendingDy && cameraTargetY < cameraY) 
				{
					pendingDy = cameraY - cameraTargetY;
					cameraSpeedY = 0;
				}
			}
		}
	}


	private static void loadMapData(DataInputStream dis4, DataInputStream dis5, byte[] checksumData) {
		boolean noChecksum = true;

		// -1 stands for "no checksum data".
		dataChecksum = -1;
		if (checksumData != null) {
			noChecksum = false;
			dataChecksum = checksumOf(checksumData);
		}

		try {
			// 0 means one-byte texture indices, anything else two-byte ones
			int indexFormat = dis4.readUnsignedByte();
			int tileCount = (indexFormat == 0 ? dis4.readUnsignedByte()
					: dis4.readUnsignedShort());
			// Entries from dis5 are stored after this index, behind the tileCount entries from
			// dis4.
			secondSectionStart = (short) tileCount;

			// The index format comes from dis4 only, so dis5's first byte is skipped.
			dis5.readUnsignedByte();
			int secondTileCount = (indexFormat == 0 ? dis5.readUnsignedByte()
					: dis5.readUnsignedShort());

			frameTable = new short[tileCount + secondTileCount][];
			animTable = new short[tileCount + secondTileCount][];

			boolean[] textureUsed = new boolean[tileImageCount];

			readTileEntries(dis4, 0, secondSectionStart, textureUsed, indexFormat);
			readTileEntries(dis5, secondSectionStart, frameTable.length - secondSectionStart,
					textureUsed, indexFormat);

			if (tileImages == null) {
				tileImages = new Image[tileImageCount];
			}

			// Textures that no frame references are dropped, so their images can be reclaimed
			// before the tile images load.
			for (int i = 0; i < tileImageCount; i++) {
				if (!textureUsed[i])
					tileImages[i] = null;
			}

			short[] t = new short[tileImageCount];
			for (short i = 0; i < tileImageCount; ++i) {
				// Used textures map to their own index, and unused ones to -1.
				t[i] = textureUsed[i] ? i : -1;
			}
			loadTileImagesInto((byte) 0, tileImages, t, tileGrid, dataChecksum, noChecksum);
		}
		catch (Exception e) {}
	}


	private static void loadTextureTable() {
		try {
			DataInputStream dis = openResource("Maps_Textures_Datas_nb_");
			byte indexFormat = dis.readByte();
			dis.readByte();
			tileImageCount = (indexFormat == 0 ? dis.readUnsignedByte()
					: dis.readUnsignedShort());
			tileGrid = new short[tileImageCount][3];

			short[][] extraData = new short[tileImageCount][];

			for (int i = 0; i < tileImageCount; i++) {
				tileGrid[i][0] = (short) dis.readUnsignedByte();

				tileGrid[i][1] = (short) dis.readUnsignedByte();

				int tileDataSize = dis.readByte();

				tileGrid[i][2] = -1;

				// This reads one byte per two units of tileDataSize and keeps only the last one.
				// If tileDataSize is 0 or less, the value stays -1.
				for (int j = 0; j < tileDataSize; j += 2) {
					tileGrid[i][2] = (short) dis.readUnsignedByte();
				}

				extraData[i] = new short[dis.readShort()];

				for (int j = 0; j < extraData[i].length; j++) {
					extraData[i][j] = dis.readShort();
				}
			}

			dis.close();
			System.gc();

			// levelMap is replaced only after the whole file has been read. On failure it keeps
			// its old value.
			levelMap = extraData;
		}
		catch (IOException e) {}
		catch (Exception e) {}
	}

	private static void readTileEntries(DataInputStream dis, int offset,
									 int len, boolean[] textureUsed, int indexFormat) {
		try {

			int subTileArrayLength;

			for (int i = 0; i < len; i++) {

				int sIndex = i + offset;
				short texture;

				if (indexFormat == 0) {
					texture = (short) dis.readUnsignedByte();

					// In the one-byte format, 0xff marks "no texture", stored as -1 as in the
					// two-byte format.
					if (texture != 0xff) {
						textureUsed[texture] = true;
					} else {
						texture = -1;
					}

				} else {
					texture = (short) dis.readUnsignedShort();

					// An index of 0xffff becomes -1 after the short cast and marks "no texture".
					if (texture != -1) {
						textureUsed[texture] = true;
					}
				}

				frameTable[sIndex] = new short[3];
				frameTable[sIndex][0] = texture;
				frameTable[sIndex][1] = 0;
				frameTable[sIndex][2] = 0;

				subTileArrayLength = dis.readUnsignedByte() * 3;

				animTable[sIndex] = new short[subTileArrayLength];

				// each sub tile: texture index, x offset, y offset
				for (int z = 0; z < subTileArrayLength; z += 3) {
					if (indexFormat == 0) {
						animTable[sIndex][z] = ((short) dis
								.readUnsignedByte());

						if (animTable[sIndex][z] != 0xff) {
							textureUsed[animTable[sIndex][z]] = true;
						} else {
							animTable[sIndex][z] = -1;
						}

					} else {
						animTable[sIndex][z] = ((short) dis
								.readUnsignedShort());
						if (animTable[sIndex][z] != -1) {
							textureUsed[animTable[sIndex][z]] = true;
						}
					}
					animTable[sIndex][z + 1] = ((short) dis.readUnsignedByte());
					animTable[sIndex][z + 2] = ((short) dis.readUnsignedByte());
				}
			}
		}
		catch (Exception e) {}
	}


	private static void drawMapRegion(Graphics g, int clipX, int clipY, int clipWidth, int clipHeight,
									  int tileX, int tileY) {

		int y;
		int x;

		int srcX = 0;
		int srcY = 0;

		int left = clipX - 24;
		int top = clipY - 24;
		int right = clipX + clipWidth;
		int bottom = clipY + clipHeight;

		g.setClip(clipX, clipY, clipWidth, clipHeight);
		g.clipRect(clipX, clipY, clipWidth, clipHeight);

		bufferGraphics.setColor(drawColor);
		bufferGraphics.fillRect(0, 0, 16, 16);

		for (y = clipY; y < clipHeight + clipY; y += 16)
			for (x = clipX; x < clipWidth + clipX; x += 16)
				g.drawImage(mainImage, x, y, 20);

		// first column and row whose 24 pixel tiles can reach the clip area
		x = tileX + cameraX - 24;
		y = tileY + cameraY - 24;
		// Java division truncates toward zero, so the remainder term rounds positive quotients up.
		// Example: with tileX + cameraX = 0 and clipX = 100, this gives (100 + 24 - 48) / 24 = 3
		// remainder 4, so column 4 (left edge 96) is the first one to reach past left = 76.
		int startColumn = (clipX - x - 48) / 24 + (((clipX - x - 48) % 24) > 0 ? 1 : 0);
		int startRow = (clipY - y - 48) / 24 + (((clipY - y - 48) % 24) > 0 ? 1 : 0);

		startColumn = (startColumn < 0 ? 0 : startColumn);
		startRow = (startRow < 0 ? 0 : startRow);

		x += 24 * startColumn;

		for (int col = startColumn; col < mapWidth; col++) {

			x += 24;
			y = tileY + cameraY - 24 + 24 * startRow;

			for (int row = startRow; row < mapHeight; row++) {
				y += 24;

				// Columns only move right, so once x passes the clip area both loops end; y
				// passing the bottom ends only this column.
				if (x > right) {
					row = mapHeight;
					col = mapWidth;
					continue;
				} else if (y > bottom) {
					row = mapHeight;
					continue;
				} else if (x < left || y < top) {
					// Tiles above or left of the area are skipped one by one, because the start
					// row and column are only estimates clamped at 0.
					continue;
				}

				// Each cell holds two shorts, and only the low byte of the first one picks the
				// frame.
				int t = indexTable[(mapWidth << 1) * row + col * 2] & 0xff;

				short[] frame = frameTable[t];
				short[] animData = animTable[t];

				// Clip to this tile's 24 by 24 square, then intersect with the region so sub tiles
				// cannot spill outside it.
				g.setClip(x + srcX, y + srcY, 24, 24);
				g.clipRect(clipX, clipY, clipWidth, clipHeight);

				if (frame[0] != -1) {
					g.drawImage(tileImages[frame[0]], x + srcX, y + srcY, 20);
				}

				for (int z = 0; z < animData.length; z += 3) {
					if (animData[z] != -1) {
						g.drawImage(tileImages[animData[z]], x + srcX
								+ animData[z + 1], y + srcY + animData[z + 2],
								20);
					}
				}
			}
		}
	}



	private static void loadPatches(String filename) {
		// Patches are loaded once, and later calls are ignored while checksumTable is set.
		if (checksumTable != null)
			return;

		try {
			DataInputStream dis = openResource(filename);

			byte indexFormat = dis.readByte();
			checksumTable = new int[dis.readByte()][];

			for (short i = 0; i < checksumTable.length; i++) {
				checksumTable[i] = new int[dis.readByte()];

				for (short j = 0; j < checksumTable[i].length; j++) {
					// packed entry: column in bits 0-7, row in bits 8-15, tile in bits 16-31
					checksumTable[i][j] = (checksumTable[i][j] & ~0xff) + dis.readByte();

					// The row is stored negated, so a file byte of -3 gives row 3. Sign bits above
					// bit 15 are cleared by the 0xffff mask in the next step.
					checksumTable[i][j] = (checksumTable[i][j] & ~0xff00) + ((byte) -dis.readByte() << 8);

					if (indexFormat == 0) {
						checksumTable[i][j] = (checksumTable[i][j] & 0xffff) + ((dis.readByte()) << 16);
					} else {
						checksumTable[i][j] = (checksumTable[i][j] & 0xffff) + ((dis.readShort()) << 16);
					}
				}
			}

			dis.close();
			System.gc();
		}
		catch (IOException e) {}
		catch (Exception e) {}
	}

	public static void applyPatch(int patchNum, int offsetX, int offsetY) {

		for (int p = 0; p < checksumTable[patchNum].length; p++) {

			int x = (checksumTable[patchNum][p] & 0xff) + offsetX;
			int y = ((checksumTable[patchNum][p] >>> 8) & 0xff) + offsetY;
			int frame = (checksumTable[patchNum][p] >>> 16) & 0xffff;

			// Patch tiles index the second section of frameTable, which starts at
			// secondSectionStart. The caller must keep x and y inside the map.
			indexTable[(mapWidth << 1) * y + x * 2] = (short) (frame + secondSectionStart);
		}
	}

	private static boolean isKeyInGroup(int key, int groupMask) {

		for (int k = 0; k < digitKeys.length; k++) {
			// groupMask has to be a single-bit mask to match any group.
			if ((1 << k) == groupMask) {
				for (int i = 0; i < digitKeys[k].length; i++) {
					if (digitKeys[k][i] == key)
						return true;
				}
			}
		}

		return false;
	}

	private static int groupOfKey(int key) {
		for (int i = 0; i < digitKeys.length; i++) {
			for (int j = 0; j < digitKeys[i].length; j++) {
				if (digitKeys[i][j] == key)
					return i;
			}
		}

		// A key in no group gets group 19, so its mask bit is 1 << 19.
		return 19;
	}

	private static void removeKeyFromQueue(int key) {
		if (activeKeyMasks == null)
			return;

		int group = groupOfKey(key);
		int groupMask = 1 << group;

		for (int i = 0; i < keyQueueSize; i++) {
			if ((keyMaskQueue[i] & groupMask) != 0) {

				// The last of the six slots has nothing after it to shift, so the decrement alone
				// removes it.
				if (i < 5) {
					System.arraycopy(keyMaskQueue, i + 1, keyMaskQueue, i,
							keyQueueSize - i - 1);
					System.arraycopy(keyTimestamps, i + 1, keyTimestamps, i,
							keyQueueSize - i - 1);
				}
				--keyQueueSize;
				// Check slot i again, since the next entry has moved into it.
				--i;
			}
		}
	}

	public final void keyPressed(int key) {

		int appKeyCode = 1 << groupOfKey(key);

		if (key == leftKeyCode)
			appKeyCode = 4096;
		if (key == rightKeyCode)
			appKeyCode = 8192;

		if (altLayout) {
			// the two soft keys swap their roles
			if (isKeyInGroup(key, 4096))
				appKeyCode = 8192;
			else if (isKeyInGroup(key, 8192))
				appKeyCode = 4096;
		}

		// While both low loading bits are set, only a group 5 key acts, and every other key is
		// ignored.
		if ((stateFlags & 3) == 3
		) {
			if (isKeyInGroup(key, 32)) {
				keyQueueSize = 0;
				if ((stateFlags & 3) == 3
				) {
					System.gc();

					if (loadingResourcesFailed) {

						reloadInProgress = true;
						loadingResourcesFailed = false;

						if (loadingState >= 0) {
							loadScriptTable(loadingState);
						}
						// loadingI is decremented before loadUnloadedSDAnimations is called.
						if (loadingI != 0) {
							loadingI--;
							loadUnloadedSDAnimations();
						}
						loadingActive = false;
						reloadInProgress = false;
						if (loadingGameState >= 0) {
							restoreLoadingState(loadingGameState, loadingSubState);
							loadingGameState = -1;
						}
					}
					System.gc();
					loadingComplete = false;

					if (loadingTotalPercentage != 0) {
						stateFlags = 1;
						instance.repaint();
						instance.serviceRepaints();
					}
					stateFlags = 1;
					stateFlags = 1
							| 4;
					resumeGame();
					// This resets lastTime so that the time spent loading is not counted as
					// elapsed game time.
					elapsedSinceLast();
				}
				return;
			}
			return;
		}
		else if (cheatEnabled && appKeyCode >= 1 && appKeyCode <= 512) {

			// the last eight group indices typed form the cheat code
			int cheatDiff = indexOfKeyBit(appKeyCode) - indexOfKeyBit(1);
			// keyModulus is 10^8, so the buffer keeps the last eight digits typed. Example:
			// 12345678 followed by group 3 gives 23456783.
			keyBuffer *= 10;
			keyBuffer += cheatDiff;
			keyBuffer %= keyModulus;

			switch (keyBuffer) {

				case 84832208:

					actionFlags |= 1;

					keyBuffer = 0;
					break;
				case 84838483:

					actionFlags |= 2;
					keyBuffer = 0;

					break;
			}
		}

		// One press queues one entry for each active mask that contains its bit. The queue arrays
		// hold six entries.
		if (!handleKey(appKeyCode) && activeKeyMasks != null && keyQueueSize < 6) {
			for (int i = 0; i < activeKeyMasks.length; ++i) {
				if ((activeKeyMasks[i] & appKeyCode) > 0 && keyQueueSize < 6) {
					keyMaskQueue[keyQueueSize] = activeKeyMasks[i];
					keyTimestamps[keyQueueSize] = 0;
					keyQueueSize++;
				}
			}
		}
	}

	public final void keyRepeated(int keyCode) {
	}

	public final void keyReleased(int key) {
		// In mode 0 the queue is cleared on each update, so releases need no handling.
		if (keyRepeatMode != 0) {
			removeKeyFromQueue(key);
		}
	}

	// Reloads the animation of slot loadingI when it was released while resources were short.
	private static void loadUnloadedSDAnimations() {
		if (assetLoaders != null && assetLoaders[loadingI] == null) {
			assetLoaders[loadingI] = AssetLoader.load(loadingI);
		}
	}

	// Goes back to the state and link sub-state that were current when the reload was needed.
	private static void restoreLoadingState(int state, int subState) {
		currentState = state;
		splashState = (byte) subState;
	}

	private static void initKeyState() {

		keyModulus = 1;

		actionFlags = 0;
		keyBuffer = 0;

		int modulusSize = 8;
		// 10^8 keeps eight cheat digits.
		for (int i = 0; i < modulusSize; i++)
			keyModulus *= 10;

		keyTimestamps = new long[6];
		keyMaskQueue = new int[6];
		activeIndices = new int[6];
	}
	private static void updateKeyQueue() {
		if (activeKeyMasks == null)
			return;

		int i;

		i = 0;
		while (i < keyQueueSize && activeCount < 6) {

			if (keyTimestamps[i] <= currentTime) {
				int groupIdx = -1;
				int keyValue = keyMaskQueue[i];

				groupIdx = -1;
				for (int i1 = 0; i1 < activeKeyMasks.length; ++i1) {

					if ((activeKeyMasks[i1] & keyValue) != 0) {
						groupIdx = i1;
						break;
					}
				}

				if (groupIdx != -1)
					activeIndices[activeCount++] = groupIdx;

				if (keyRepeatMode == 1
						|| keyTimestamps[i] == 0)
					keyTimestamps[i] += currentTime - keyTimestamps[i];
			}
			++i;
		}

		// In mode 0 a press acts for one update only, which is why releases are ignored there.
		if (keyRepeatMode == 0)
			keyQueueSize = 0;

		for (int j = 0; j < keyCodes.length; ++j)
			removeKeyFromQueue(keyCodes[j]);

		// Every key of each group set in pendingKeyMask is dropped from the queue.
		for (int j = 0, mask = pendingKeyMask; mask != 0; mask >>= 1, ++j) {

			if ((mask & 1) != 0) {
				short[] keysInGroup = digitKeys[j];
				for (int k = 0; k < keysInGroup.length; k++)
					removeKeyFromQueue(keysInGroup[k]);
			}
		}
	}

	private static void setActiveKeys(int[] mapping) {
		activeKeyMasks = mapping;
		// Switching the mapping drops queued masks that belong to the old one.
		pendingKeyMask = activeCount = 0;
		keyQueueSize = 0;
	}

	private static void setKeyRepeatMode(int mode) {
		keyRepeatMode = (byte) mode;
		if (keyRepeatMode == 0) {
			keyQueueSize = 0;
		}
	}

	private static int indexOfKeyBit(int key) {
		for (int i = 0; i < digitKeys.length; i++) {

			int bit = (1 << i);
			if (bit == key)
				return i;
		}

		// This is returned when key is not exactly one group bit.
		return Integer.MIN_VALUE;
	}



	protected GameCanvas() {
		loadAppProperties();
	}

	public GameCanvas(Crashmi parent) {
		this.midlet = parent;
		instance = this;
		loadAppProperties();


		loadTimeout = 5000;
		try {
			DataInputStream dis = openResource("c.p");
			dis.readByte();
			dis.readByte();
			dis.readByte();

			short val = dis.readShort();

			// A stored value of 0 keeps the default of 5000.
			if (val != 0)
				loadTimeout = val;

			dis.close();
		}
		catch (Throwable e) {
		}

		random = new Random();
		setFullScreenMode(true);
		initKeyState();

		gameLogic = new GameState(instance);

		// This sets lastTime so the first elapsed value is measured from construction.
		elapsedSinceLast();

		stateFlags |= 4;
	}

	private static long elapsedSinceLast() {
		currentTime = System.currentTimeMillis();
		long elapsed = currentTime - lastTime;
		lastTime = currentTime;
		return elapsed;
	}

	private static void exitApp() {
		try {
			// If stopGame throws, notifyDestroyed is skipped and the exception is swallowed.
			stopGame();
			midlet.notifyDestroyed();
		}
		catch (Exception e) {}
	}

	public static DataInputStream openResource(String filename) {
		try {
			InputStream is;
			String resourcePath = "/" + filename;

			// getResourceAsStream returns null for a missing resource, and that becomes an
			// IOException here.
			if ((is = Class.forName("Crashmi").getResourceAsStream(resourcePath)) == null) {
				throw new IOException("File not found: " + resourcePath);
			}
			return new DataInputStream(is);
		}
		catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	// Rethrows e unchanged, checked or not; the return type only lets callers write "throw".
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
		throw (T) e;
	}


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
                    rightKeyCode = Integer.parseInt(rightkeycode);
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
                // A stall inside the sleep (the VM frozen by an interruption) was not seen by the
                // gap checks above: the frame starts again, and they measure it.
                if (timeDiff > 125) {
                    continue;
                }
            }

            //too much slip time?
            int TIME_CAP = 1000 * 2;
            // Caps the frame delta at 2 s before any state sees it. Game updates cap it again at
            // 125 ms below.
            if (timeDiff > TIME_CAP) {
                timeDiff = TIME_CAP;
            }

            updateKeyQueue();
            // Stage 1 saves the current key masks, injects a fixed mask, and moves to stage 2.
            // Stage 2 replays the saved masks.
            if (saveErrorStage != 0) {
                if (saveErrorStage == 1) {
                    pendingKeyMasks = activeKeyMasks;
                    setActiveKeys(new int[]{4128});
                    saveErrorStage = 2;
                }
                if (saveErrorStage == 2) {
                    for (int i = 0; i < activeCount; i++) {
                        setActiveKeys(pendingKeyMasks);
                        saveErrorStage = 0;
                        pendingKeyMasks = null;
                    }
                }
            } else if ((stateFlags & 3) != 3) {
                rendering = true;
                long CURRENT_TIME_DIFF_CAP = 125L;
                if (timeDiff > CURRENT_TIME_DIFF_CAP) {//too much slip time
                    timeDiff = CURRENT_TIME_DIFF_CAP;
                }
                // Entering state 1 restores timerClock from pauseEnd and zeroes this frame's
                // delta, so time spent outside play is not applied. Leaving state 1 stores
                // timerClock back into pauseEnd.
                if (currentState == 1 && lastGameState != 1) {
                    isForeground = false;
                    overlayImage = null;
                    overlayImage2 = null;
                    timerClock = pauseEnd;
                    timeDiff = 0L;
                } else if (currentState != 1 && lastGameState == 1) {
                    pauseEnd = timerClock;
                    timerClock = 0L;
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
                    boolean menuTicked = false;
                    switch (currentState) {
                        case 0: {
                            resetResources(true);
                            // Reloads the font only if a different screen or offset is loaded.
                            if (0 != loadedFontId || -1 != loadedFontOffset) {
                                loadFont(0, -1);
                                loadedFontId = 0;
                                loadedFontOffset = -1;
                            }
                            letterSpacing = 1;
                            // Shows the loading screen and starts the loader thread before the
                            // heavy loading below. stopLoading further down must pair with it.
                            startLoading(true);
                            selectScreenKeyMap((byte) 0);
                            createBuffer(CONTENT_W, CONTENT_H);
                            initialized = true;
                            createTimerQueue();
                            loadState();
                            loop = new GameLoop();
                            gameThread = new Thread(loop);
                            gameThread.start();
                            resetCaches();
                            loadTextIndex();
                            selectPack(initialLevel);
                            if (!loadFailed || languageNames.length == 1) {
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
                            if (languageNames.length > 1) {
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
                            resetCameraState();
                            stopLoading();
                            initMenu();
                            selectScreenKeyMap((byte) 0);
                            currentState = 7;
                            int sceneMode;
                            // "multi" goes to scene 0 without loading a locale. Any other value
                            // loads the locale at localeIndex and goes to scene 1.
                            if (language.equals("multi")) {
                                sceneMode = 0;
                            } else {
                                selectLanguage(localeIndex, false);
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
                                demoElapsed += timeDiff;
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
                            if (advanceStartSplash(timeDiff)) {
                                selectScreenKeyMap((byte) 0);
                                currentState = 7;
                                goTo(2);
                            }
                            break;
                        }
                        case 4: {
                            // splashLoadPending makes saveState run only once, however many frames
                            // state 4 lasts.
                            if (!splashLoadPending) {
                                saveState();
                                splashLoadPending = true;
                            }
                            stopAudio(true);
                            if (advanceExitSplash(timeDiff)) {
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
                            if (splashState == 2) {
                                if (pendingCountdown < 0) {
                                    infoScrollTime += timeDiff;
                                    // Subtracts one from infoScrollX for every whole 30 ms and keeps
                                    // the remainder. For example, infoScrollTime 75 gives i = 2, infoScrollX
                                    // drops by 2, and infoScrollTime becomes 15.
                                    int i = (int) infoScrollTime / 30;
                                    long rem = infoScrollTime % 30;
                                    if (i >= 1) {
                                        infoScrollX -= i;
                                        infoScrollTime = rem;
                                        // When the sum drops below zero, infoScrollX restarts at 2. The
                                        // -1500 start keeps i below 1 until infoScrollTime climbs back
                                        // to 30, which holds off the next decrement for about 1530
                                        // ms.
                                        if (infoTextWidth + infoScrollX < 0) {
                                            infoScrollX = 2;
                                            infoScrollTime = -1500L;
                                        }
                                    }
                                }
                            }
                            if (splashState == 0) {
                                updatePhase(timeDiff);
                                tickMenu();
                                menuTicked = true;
                            }
                            break;
                        }

                        case 10: {
                            currentState = 11;
                            currentState = 6;
                            initMenu();
                            selectScreenKeyMap((byte) 0);
                            if (altToggle) {
                                goTo(12);
                                break;
                            }
                            goTo(21);
                            break;
                        }

                        case 12: {
                            if (replayFlag) {
                                // The pause menu stopped the level's music (updatePlayer).
                                resumeLevelMusic();
                                returnToLevel();
                                currentState = 13;
                                currentState = 1;
                                break;
                            }
                            playKeysActive = true;
                            selectScreenKeyMap((byte) 3);
                            history = null;
                            altToggle = false;
                            currentState = 19;
                            currentState = 9;
                            break;
                        }
                        case 15: {
                            startLoading(true);
                            loadCurrentLevel();
                            break;
                        }
                        case 16: {
                            startLoading(true);
                            loadCurrentLevel();
                            break;
                        }
                        case 17: {
                            stopLoading();
                            // dirty is set by refresh when the tested key bit is seen during
                            // loading. In that case the level state is reset instead of resuming
                            // play.
                            if (dirty) {
                                dirty = false;
                                selectScreenKeyMap((byte) 0);
                                exitToMainMenu();
                            } else {
                                currentState = 1;
                                resumeLevelMusic();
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
                            selectScreenKeyMap((byte) 0);
                            currentState = 21;
                            break;
                        }
                        default:
                            break;
                    }

                    // cheatEnabled is true only for a frame in which state 7 ran with
                    // splashState equal to 0.
                    cheatEnabled = menuTicked;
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
            g.setClip(0, 0, CONTENT_W, CONTENT_H);
            g.setColor(0);
            g.fillRect(0, 0, CONTENT_W, CONTENT_H);
            if (confirmed) {
                drawText(g, 6, 120, 240, 3);
            } else {
                drawString(g, hintText, 120, 240, 3);
            }
            g.setClip(0, 0, CONTENT_W, CONTENT_H);
            if ((stateFlags & 3) == 3) {
                drawPausedBox(g);
            }
        } else {
            if (saveErrorStage != 0) {
                g.setColor(0x000000);
                g.fillRect(0, 0, CONTENT_W, CONTENT_H);
                g.setColor(0XFFFFFF);
                // Centres the text block vertically. For example, 3 lines at fontSize 20 give h = 60
                // and a top of (320 - 60) / 2 = 130.
                int h = countLines(19, 120) * fontSize;
                drawLines(g, 19, 60, (CONTENT_H - h) >> 1, 120, h, 0, 3);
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
                            g.fillRect(0, 0, CONTENT_W, CONTENT_H);
                            break;
                        }
                        case 16: {
                            g.setColor(0x000000);
                            g.fillRect(0, 0, CONTENT_W, CONTENT_H);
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
                            g.fillRect(0, 0, CONTENT_W, CONTENT_H);
                            break;
                        }
                        case 7: {
                            drawScreen(g);
                            paintState(g);
                            break;
                        }
                        case 10: {
                            g.setColor(0x000000);
                            g.fillRect(0, 0, CONTENT_W, CONTENT_H);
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
                    drawPausedBox(g);
                }
            }
        }

        g.setColor(0);

        // Draws 1-pixel black lines at x = 239 and x = 0 on top of whatever was painted.
        g.drawLine(CONTENT_W - 1, 0, CONTENT_W - 1, CONTENT_H - 1);
        g.drawLine(0, 0, 0, CONTENT_H - 1);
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

                while (trackSwitching) {
                    try {
                        Thread.sleep(1L);
                    } catch (Exception e) {
                    }
                }

                waitWhileLocked();

                // audioSuspended guards the worker and player shutdown, and this code never clears it.
                if (!audioSuspended) {
                    audioSuspended = true;
                    pauseWorker();
                    requestTrack = -1;

                    // A held key counts loopsLeft down to a floor of 0. Otherwise loopsLeft resets to 0,
                    // and at 0 the current track is forgotten.
                    if (playingMusic) {
                        if (loopsLeft != 0) {
                            loopsLeft--;
                        }
                    } else {
                        loopsLeft = 0;
                    }

                    if (loopsLeft == 0) {
                        currentTrack = -1;
                    }

                    closePlayer();
                }

                stateFlags |= 3;
            }
        }
    }

    /**
     * Undoes the audio side of pauseGame: the worker may run again, and the music that was left
     * with loops to go, or was asked for during the pause, is started again.
     */
    private static void resumeGame() {
        if (!audioSuspended) {
            return;
        }
        int track = deferredTrack >= 0 ? deferredTrack : currentTrack;
        int loops = deferredTrack >= 0 ? deferredLoops : loopsLeft;
        deferredTrack = -1;
        // The player was closed, so the track must be opened again.
        currentTrack = -1;
        audioSuspended = false;
        playerPauseRequested = false;
        if (track >= 0 && (track & 0x8000) != 0) {
            queueRequest(track, loops);
        }
    }

    public static void stopGame() {
        if ((stateFlags & 1) == 1) {
            stopAudio(true);
            // The music worker ends too, from a pause as well: nothing may wait for it after this.
            playerPauseRequested = playerRunning = false;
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

        GameState loader = gameLogic;
        if (loader.ready) {
            loader.stopRequested = true;
            loader.ready = false;

            // Handshake: the loader thread must clear stopRequested itself. This waits, polling
            // every 100 ms, and only when the loader was ready.
            while (loader.stopRequested) {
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

    private static boolean advanceSplash(long elapsed) {
        lastPaintTime += elapsed;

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

            splashFillColor = color;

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
            g.setClip(0, 0, CONTENT_W, CONTENT_H);
            g.setColor(splashFillColor);
            g.fillRect(0, 0, CONTENT_W, CONTENT_H);
            g.drawImage(backgroundImage, 120, 160, 3);
        } else {
            g.setClip(0, 0, CONTENT_W, CONTENT_H);
            g.setColor(0);
            g.fillRect(0, 0, CONTENT_W, CONTENT_H);
            try {
                backgroundImage = Image.createImage("/spl1.png");
            } catch (Exception ex) {
            }
            if (backgroundImage != null) {
                g.drawImage(backgroundImage, 120, 160, 3);
            }
        }
    }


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

    private static long checksumOf(byte[] data) {
        initCrcTable();
        return crc32(data, 0, data.length);
    }

    private static void drawPausedBox(Graphics graphics) {
        graphics.setClip(0, 0, CONTENT_W, CONTENT_H);
        graphics.setColor(2512550);
        // The fill stops one pixel short on the right and bottom. drawRect then covers that last
        // column and row.
        graphics.fillRect(0, 0, 239, 319);
        graphics.setColor(2568795);
        graphics.drawRect(0, 0, 239, 319);
        // The box is 120 wide at x 60, centred on the 240-pixel screen. The line count times fontSize
        // is its height, centred vertically: 4 lines at fontSize 12 give 48, so y = 136.
        int boxHeight = countLines(15, 120) * fontSize;
        drawLines(graphics, 15, 60, ((CONTENT_H - boxHeight) >> 1), 120, boxHeight, 0, 3);
    }

    private static String getLabel(int index) {
        switch (index) {
            case 0: return hintText;
            case 1: return labelOne;
            case 2: return infoText;
            case 3: return appVersion;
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
        restorePlayerStats();
        // defaultScreen is updated to curtainTarget before that screen opens.
        selectLevel(defaultScreen = curtainTarget);
    }

    private static void showStoryScreen(int story) {
        currentState = 24;
        currentState = 20;
        initMenu();
        selectScreenKeyMap((byte) 0);
        // On first entry this request is also queued by goTo(2), but showStoryScreen opens screen 19 or
        // 20, so it is queued here.
        queueRequest(32768, 1);
        // initMenu must run before goTo so the new screen starts with empty history.
        goTo(story == 1 ? 19 : 20);
    }

    private static void exitToMenuWithoutContinue() {
        selectScreenKeyMap((byte) 0);
        // A lastDirection of -1 hides item 23 on screen 2 (see isItemShown).
        lastDirection = -1;
        exitToMainMenu();
    }

    /**
     * Opens a level from the menus: it becomes the continue target, and states 15 and 17 load and
     * start it. A negative level (no curtain target) returns to the main menu.
     */
    private static void selectLevel(int level) {
        if (level < 0) {
            exitToMainMenu();
            return;
        }
        defaultScreen = (byte) level;
        lastDirection = (byte) level;
        saveState();
        stopAudio(true);
        currentState = 15;
    }

    // Goes on from a finished level to the next one; state 16 loads it.
    private static void openNextLevel(byte level) {
        selectLevel(level);
        if (level >= 0) {
            currentState = 16;
        }
    }

    /**
     * Loads level defaultScreen behind the loading screen; state 17 then stops the loader and
     * starts play. Levels listed in soundIds keep their state and pickups in the slot of the same
     * index of flagsBytes and counters; bit 16 of a counter marks a level not played yet.
     */
    private static void loadCurrentLevel() {
        currentState = 17;
        resetLevel();
        activeTable = -1;
        for (byte i = 0; i < soundIds.length; i++) {
            if (soundIds[i] == defaultScreen) {
                activeTable = i;
            }
        }
        unlockAll = activeTable >= 0 && (counters[activeTable] & 16) != 0;
        loadLevel(defaultScreen, 0);
        // The level's type (header[1], see isLevelTypeTwo) picks its music; state 17 starts it.
        musicMode = (byte) header[1];
        startLevelMusic(musicMode, rightHeld, leftHeld);
        if (activeTable >= 0) {
            counters[activeTable] &= ~16;
            levelPickupsLeft = counters[activeTable];
        }
        // The level's start is its first checkpoint, once its objects (the player, the pickup
        // cells) are all read.
        PlayScreen.savedPickups = null;
        PlayScreen.storeCheckpoint(gameState.posX, gameState.posY, gameState.facing);
        clearEffects();
        // back buffer, the eight sprite layers (8 << i), the HUD (until a dialogue hides it), cell
        // markers and effects
        drawFlags = 4 | 2040 | 8192 | 16384 | 32768;
        inMenu = true;
        currentSprite = gameState;
        currentKind = 1;
        // The camera runs (64) inside the map (1) and starts on the player; its first move draws
        // the map into the back buffer.
        setFlags(64 | 1);
        tick();
        playKeysActive = true;
        selectPlayKeyMap((byte) 0);
    }

    /**
     * Buffers of the level being loaded, which resetLevel drops: effect lists, sprite slots and
     * layers, the lifetimes of the line effects, and the texture table its tileset refers to.
     */
    private static void resetBuffers() {
        movers = new short[60];
        lineBuffer = new short[120];
        addedImages = new Image[9];
        imageData = new int[27];
        effects = new Sprite[128];
        enabled = true;
        shakeX = 0;
        if (layerLists == null) {
            layerLists = new Sprite[8];
        }
        // Effect slot i plays entry EFFECT_ANIMS + i of the objects file (11: the collectible
        // cells, always running); the HUD's strike marker is the entry after the last slot.
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = AssetLoader.create(EFFECT_ANIMS + i);
        }
        if (sprites[11] != null) {
            sprites[11].play();
        }
        (hud = AssetLoader.create(EFFECT_ANIMS + sprites.length)).play();
        // Pack 98: heart halves full then empty, the portrait, the pickup icon, sound on/off.
        heartLeftFull = loadImage((short) 25088);
        heartRightFull = loadImage((short) 25089);
        heartLeftEmpty = loadImage((short) 25090);
        heartRightEmpty = loadImage((short) 25091);
        headerImage = loadImage((short) 25092);
        dotImage = loadImage((short) 25093);
        soundOnImage = loadImage((short) 25094);
        soundOffImage = loadImage((short) 25095);
        // Collected pickups fly to the centre of the counter's icon, where the marker shows.
        curveDx = (short) (218 + (dotImage.getWidth() >> 1));
        curveDy = (short) (9 + (dotImage.getHeight() >> 1));
        sizes = new short[3];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = (short) effectDuration(3, i);
        }
        loadTextureTable();
    }

    // Back from the pause menu or the quick help to the level, with the key layout it had.
    private static void returnToLevel() {
        altToggle = false;
        history = null;
        playKeysActive = true;
        selectPlayKeyMap(restartIndex);
        // the menus were drawn over the back buffer: the map is drawn whole again
        setScrollPending();
    }

    // Leaves the level for the main menu; the progress stays saved.
    private static void exitToMainMenu() {
        stopAudio(true);
        clearEffects();
        inMenu = false;
        resetLevel();
        saveState();
        altToggle = false;
        currentState = 7;
        initMenu();
        selectScreenKeyMap((byte) 0);
        goTo(2);
    }

    // Gives the player back the values finishLevel kept at the end of the previous level.
    private static void restorePlayerStats() {
        bonusLives = savedBonusLives;
        baseRow = savedBaseRow;
        PlayScreen.startWeaponLevel = savedWeaponLevel;
        PlayScreen.startArmorLevel = savedArmorLevel;
        PlayScreen.score = keptScore;
    }

    // Drops the short-lived effects: moving dots, line effects, images and flying pickups.
    public static void clearEffects() {
        moverCount = 0;
        lineCount = 0;
        for (int i = 0; i < imageCount; i++) {
            addedImages[i] = null;
        }
        imageCount = 0;
        curveCount = 0;
    }

    /**
     * Time in ms that sequence seq of effect slot takes to play once, or 0 when the slot is empty.
     */
    public static int effectDuration(int slot, int seq) {
        AssetLoader a = sprites[slot];
        int time = 0;
        if (a != null) {
            a.selectAnimation(seq);
            a.play();
            for (; !a.ended && time < 30000; time += 10) {
                a.update(10L, false);
            }
        }
        return time;
    }

    // Draws effect slot at the frame that sequence seq shows time ms after it started.
    public static void drawEffectFrame(int slot, Graphics g, int x, int y, long time, int seq) {
        AssetLoader a = sprites[slot];
        if (a != null) {
            a.selectAnimation(seq);
            a.play();
            a.update(time, false);
            a.paint(g, x, y);
        }
    }

    // Draws effect slot for owner, mirrored as the owner faces, time ms into its first sequence.
    public static void drawObject(int slot, Graphics g, int x, int y, int time, Sprite owner) {
        if (sprites[slot] != null) {
            sprites[slot].setOwner(owner);
            drawEffectFrame(slot, g, x, y, time, 0);
            sprites[slot].setOwner(null);
        }
    }

    /**
     * How far (ms into its animation) the carrying object of effect slot 1 may have played and
     * still carry: the length of that animation, measured once for each object loaded there.
     */
    public static int maxCarryTime() {
        if (carryObject != sprites[1]) {
            carryObject = sprites[1];
            carryLength = effectDuration(1, 0);
        }
        return carryLength;
    }

    /**
     * Whether the pickup of the given bit (1 or 2, see SelectableUnit), present when the level
     * started, has been taken since; the HUD shows an icon for each.
     */
    private static boolean isPickupTaken(short mask) {
        return activeTable >= 0 && (counters[activeTable] & mask) != 0 && (levelPickupsLeft & mask) == 0;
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

            campaignStep = (byte) bytesStream.read();
            hasItems = campaignStep == 21;
            savedBonusLives = (byte) bytesStream.read();
            savedWeaponLevel = (byte) bytesStream.read();
            savedArmorLevel = (byte) bytesStream.read();
            savedVersion = (byte) bytesStream.read();
            // Big-endian: bytes 0x01, 0x02 give 258.
            keptScore = (short) (((bytesStream.read() & 0xFF) << 8) | (bytesStream.read() & 0xFF));

            savedBaseRow = ((bytesStream.read() & 0xFF) << 24)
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

    /**
     * Allocates the per-stage arrays of the save record (3 entries each, see writeState) and, when
     * full, sets the progress to that of a new game, which a loaded record then overwrites.
     */
    private static void resetResources(boolean full) {
        if (colorA == null) {
            colorA = new byte[3];
            colorB = new byte[3];
            colorC = new byte[3];
        }
        if (full) {
            resetVars();
            lastDirection = -1;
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
                appVersion = ((MIDlet) midlet).getAppProperty("MIDlet-Version");
            } catch (Exception e) {
                appVersion = "1.0.2";
            }
        }
    }

    private static void clipToScreen(Graphics graphics) {
        graphics.setClip(0, 0, CONTENT_W, CONTENT_H);
    }

    /**
     * On these screens, or for these item codes, nothing is selectable. This is separate from
     * isItemShown, which hides items entirely.
     */
    private static boolean isSelectable() {
        if (menuScreen == 9) return false;
        if (menuScreen == 10) return false;
        if (menuScreen == 11) return false;
        if (menuScreen == 14) return false;
        if (menuScreen == 18 && itemCodes[selectedMenuItem] == 96) return false;
        if (menuScreen == 18 && itemCodes[selectedMenuItem] == 97) return false;
        if (menuScreen == 19 && itemCodes[selectedMenuItem] == 100) return false;
        if (menuScreen == 19 && itemCodes[selectedMenuItem] == 101) return false;
        if (menuScreen == 20 && itemCodes[selectedMenuItem] == 103) return false;

        return true;
    }

    /**
     * Acts on the item at selectedMenuItem of screen menuScreen. Items 11 and 12 turn sound on and off.
     * The second argument of setSoundEnabled is true only on screen 1.
     */
    private static void activateSelectedItem() {
        switch (menuScreen) {
            case 0:
                switch (itemCodes[selectedMenuItem]) {
                    case 16:
                        selectLanguage(lastRow, true);
                        break;
                }
                break;
            case 1:
                switch (itemCodes[selectedMenuItem]) {
                    case 11:
                        setSoundEnabled(true, true);
                        break;
                    case 12:
                        setSoundEnabled(false, true);
                        break;
                }
                break;
            case 2:
                switch (itemCodes[selectedMenuItem]) {
                    case 23:
                        // A lastDirection of -2 means restart at curtainTarget. Otherwise it names
                        // the screen to reopen.
                        if (lastDirection == -2) {
                            restart();
                        } else {
                            restorePlayerStats();
                            selectLevel(lastDirection);
                        }
                        break;
                    case 24: goTo(17); break;
                    case 25: goTo(3); break;
                    case 26: goTo(8); break;
                    case 59: goTo(22); break;
                    case 67: goTo(17); break;
                    case 68: loadGroup(1); break;
                    case 69: loadGroup(2); break;
                }
                break;
            case 3:
                switch (itemCodes[selectedMenuItem]) {
                    case 13: goTo(4); break;
                }
                break;
            case 4:
                switch (itemCodes[selectedMenuItem]) {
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
                switch (itemCodes[selectedMenuItem]) {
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
                switch (itemCodes[selectedMenuItem]) {
                    case 16:
                        selectLanguage(lastRow, false);
                        goTo(3);
                        break;
                }
                break;

            case 7:
                switch (itemCodes[selectedMenuItem]) {
                    case 16:
                        selectLanguage(lastRow, false);
                        goTo(2);
                        break;
                }
                break;

            case 8:
                switch (itemCodes[selectedMenuItem]) {
                    case 27: goTo(11); break;
                    case 73: goTo(10); break;
                }
                break;
            case 12:
                switch (itemCodes[selectedMenuItem]) {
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
                switch (itemCodes[selectedMenuItem]) {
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
                switch (itemCodes[selectedMenuItem]) {
                    case 11:
                        initMenuLinks();
                        splashState = 0;
                        splashFinished = true;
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
                switch (itemCodes[selectedMenuItem]) {
                    case 11:
                        if (autoMode) {
                            demoExpired = true;
                            goTo(23);
                        } else {
                            exitToMainMenu();
                        }
                        break;
                    case 12:
                        goBack();
                        break;
                }
                break;

            case 17:
                switch (itemCodes[selectedMenuItem]) {
                    case 32:
                        goTo(18);
                        break;
                }
                break;

            case 18:
                switch (itemCodes[selectedMenuItem]) {
                    case 95:
                        if (autoMode) {
                            demoExpired = false;
                            countReached = 0;
                            demoElapsed = 0;
                        }

                        resetVars();
                        restorePlayerStats();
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

                        selectLevel(5);
                        break;
                }
                break;

            case 19:
                switch (itemCodes[selectedMenuItem]) {
                    case 99:
                        restart();
                        break;
                }
                break;

            case 20:
                switch (itemCodes[selectedMenuItem]) {
                    case 102:
                        exitToMenuWithoutContinue();
                        break;
                }
                break;

            case 21:
                switch (itemCodes[selectedMenuItem]) {
                    case 77:
                        currentState = 12;
                        break;
                }
                break;

            case 22:
                switch (itemCodes[selectedMenuItem]) {
                    case 36: selectLevel(9); break;
                    case 37: selectLevel(2); break;
                    case 38: selectLevel(13); break;
                    case 42: selectLevel(11); break;
                    case 43: selectLevel(5); break;
                    case 46: selectLevel(14); break;
                    case 47: selectLevel(17); break;
                    case 49: selectLevel(8); break;
                    case 50: selectLevel(18); break;
                    case 53: selectLevel(21); break;
                    case 60: selectLevel(22); break;
                    case 61: selectLevel(23); break;
                    case 62: selectLevel(24); break;
                }
                break;

            case 23:
                switch (itemCodes[selectedMenuItem]) {
                    case 66:
                        exitToMenuWithoutContinue();
                        break;
                }
                break;
        }
    }

    /**
     * Switches every text group to the language of the given row of the language list
     * (Txts_Packs_Indexes order) and keeps it in initialLevel. The first-run list goes on to the
     * sound question; a change made later is saved.
     */
    private static void selectLanguage(int row, boolean firstRun) {
        initialLevel = row;
        selectPack(row);
        loadPack(0);
        loadPack(1);
        loadPack(3);
        loadPack(2);
        loadPack(5);
        loadPack(4);
        loadStrings(true);
        // the main-menu logo is drawn in the chosen language
        logoImage = null;
        if (firstRun) {
            goTo(1);
        } else {
            saveState();
        }
    }

    /**
     * Sound On/Off lets the worker start music and effects (musicAllowed/effectsAllowed) and is saved.
     * The first-run answer goes on to the slides of state 3. Turned on from the front-end menus,
     * the menu music starts; in the pause menu (state 6) the level's music comes back with play.
     */
    private static void setSoundEnabled(boolean on, boolean firstRun) {
        boolean changed = soundFlag != on;
        if (changed || firstRun) {
            soundFlag = on;
            musicAllowed = on;
            effectsAllowed = on;
            stopAudio(true);
            saveState();
        }
        if (firstRun) {
            // As on the exit path, no slides are left to show, so state 3 ends at once.
            initMenuLinks();
            splashState = 0;
            splashFinished = true;
            currentState = 3;
        } else if (changed && on && currentState != 6) {
            queueRequest(32768, 1);
        }
    }

    /**
     * Hides items whose conditions are not met. The hidden items are skipped by nextItem, prevItem
     * and nextCyclicItem, so they can never be selected.
     */
    private static boolean isItemShown(int code) {
        if (menuScreen == 2 && code == 68 && !autoMode) return false;
        if (menuScreen == 2 && code == 67 && !autoMode) return false;
        if (menuScreen == 2 && code == 69 && !bonusShown) return false;
        if (menuScreen == 2 && code == 23 && (saveFailed || lastDirection == -1 || autoMode)) return false;
        if (menuScreen == 2 && code == 24 && autoMode) return false;
        if (menuScreen == 2 && code == 59 && !hasItems) return false;
        if (menuScreen == 8 && code == 27 && altToggle) return false;

        return true;
    }

    /**
     * Counts only items that pass isItemShown. getRawItemCount below counts every raw entry up to
     * the marker, hidden ones included. Screens 0 and 6 take their rows from languageNames instead.
     */
    private static int getItemCount() {
        if (menuScreen == 6 || menuScreen == 0) return languageNames.length;

        int index = screenFirstItem;
        int count = 0;
        while (itemCodes[index] != -1) {
            index = nextItem(index);
            count++;
        }
        return count;
    }

    private static int getRawItemCount() {
        if (menuScreen == 6 || menuScreen == 0) return languageNames.length;

        int index = screenFirstItem;
        while (itemCodes[index] != -1) {
            index++;
        }
        return index - screenFirstItem;
    }

    /**
     * itemCodes is one flat list of screens, each ending in a -1 marker. A marker never matches a
     * rule in isItemShown, so this skip always stops at the next marker. It returns itemCodes.length
     * only when called on the last index.
     */
    private static int nextItem(int index) {
        if (index == itemCodes.length - 1) {
            return index + 1;
        }
        int next = index + 1;
        while (!isItemShown(itemCodes[next])) {
            next++;
        }
        return next;
    }

    /**
     * Wraps to the screen's first item on reaching a marker or the end of the list. This loops
     * forever if the screen has no visible item.
     */
    private static int nextCyclicItem(int index) {
        if (menuScreen == 6 || menuScreen == 0) {
            return index == languageNames.length - 1 ? 0 : index + 1;
        }

        while (true) {
            if (++index == itemCodes.length || itemCodes[index] == -1) {
                index = screenFirstItem;
            }

            if (isItemShown(itemCodes[index])) {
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
        while (prev >= 0 && !isItemShown(itemCodes[prev])) {
            prev--;
        }
        return prev;
    }

    /**
     * history is sized to itemCodes.length. Clearing menuScreen and selectedMenuItem makes the next goTo
     * start with an empty stack.
     */
    private static void initMenu() {
        history = new int[itemCodes.length];
        historyDepth = -1;
        menuScreen = -1;
        selectedMenuItem = -1;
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

        // selectedMenuItem is -1 only right after initMenu, so the first screen after a reset leaves no
        // entry to return to.
        if (selectedMenuItem != -1) {
            history[++historyDepth] = selectedMenuItem;
        }

        menuScreen = 0;
        selectedMenuItem = 0;
        screenFirstItem = 0;

        if (menuScreen == screen) {
            while (itemCodes[selectedMenuItem] != -1 && !isItemShown(itemCodes[selectedMenuItem])) {
                selectedMenuItem = nextItem(selectedMenuItem);
            }
        } else {
            // Walks the list from index 0, counting markers to find the screen. screenFirstItem becomes
            // the first visible item after the marker and selectedMenuItem moves on with it.
            while (menuScreen != screen) {
                if (itemCodes[selectedMenuItem] == -1) {
                    menuScreen++;
                    screenFirstItem = nextItem(selectedMenuItem);
                }
                selectedMenuItem = nextItem(selectedMenuItem);
            }
        }

        // These screens preselect the item matching the current sound setting (11 on, 12 off). If
        // that item is not visible on the screen, nextCyclicItem never finds it and this loop does
        // not end.
        if (screen == 1 || screen == 4 || screen == 13) {
            int wanted = soundFlag ? 11 : 12;
            while (itemCodes[selectedMenuItem] != wanted) {
                selectedMenuItem = nextCyclicItem(selectedMenuItem);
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
        menuScreen = countMarkers(previous = history[historyDepth + 1]);

        int index;
        selectedMenuItem = index = previous;
        // Walks back to the marker before the saved item, or to -1 at the start of screen 0, so
        // the screen's first visible item can be found.
        while (index >= 0 && itemCodes[index] != -1) {
            index = prevItem(index);
        }

        screenFirstItem = index == 0 ? index : nextItem(index);

        // Screen 12 always reopens on its first item rather than the remembered one.
        if (menuScreen == 12) {
            selectedMenuItem = screenFirstItem;
        }

        enterScreen(screenKinds[menuScreen]);
    }

    private static void loadMenuImages() {
        if (menuScreen == 2) {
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
            buttonIconA = loadImageWithFlags((short) 30464, (byte) -1, (byte) 0);
            buttonIconC = loadImageWithFlags((short) 30465, (byte) -1, (byte) 0);
            buttonIconE = loadImageWithFlags((short) 30467, (byte) -1, (byte) 0);
            bottomImage = loadImageWithFlags((short) 30468, (byte) -1, (byte) 0);
            buttonIconB = loadImageWithFlags((short) 30469, (byte) -1, (byte) 0);
            bottomAltImage = loadImageWithFlags((short) 30470, (byte) -1, (byte) 0);
            buttonIconD = loadImageWithFlags((short) 30471, (byte) -1, (byte) 0);
        }

        if (frameImage == null) {
            frameImage = loadImageWithFlags((short) 30466, (byte) -1, (byte) 0);
            // Both images come from resource 30466 and differ only in the last argument.
            overlayImage = loadImageWithFlags((short) 30466, (byte) -1, (byte) 1);
        }

        marginX = 12;
        // 12 + 24 = 36, so listWidth = 240 - 72 = 168.
        columnX = 12 + 24;
        listWidth = (short) (CONTENT_W - 2 * columnX);
        listLineHeight = (short) fontSize;
        // With listLineHeight equal to fontSize, this is always 0.
        contentTop = (short) ((listLineHeight - fontSize) / 2);

        createBuffer(CONTENT_W, CONTENT_H);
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
        graphics.setClip(0, 0, CONTENT_W, CONTENT_H);
        graphics.setColor(2512550);
        fillRect(graphics, 0, 0, CONTENT_W, CONTENT_H);
    }

    private static void drawScreenHeader(Graphics graphics, int x, int y, int w, int h) {
        graphics.setClip(0, 0, CONTENT_W, CONTENT_H);
        // A -1 entry means the screen has no background.
        if (backgroundTable[menuScreen] != -1) {
            drawLines(graphics, backgroundTable[menuScreen], x, y, w, h, 0, 3);
        }
    }

    private static void drawMenuItem(Graphics graphics, int x, int y, int w, int h, int index, short code) {
        // Zero-height rows are skipped, selected or not.
        if (h == 0) {
            return;
        }

        graphics.setClip(0, 0, CONTENT_W, CONTENT_H);

        if (index == selectedMenuItem) {
            graphics.setColor(5446660);
            fillRect(graphics, x, y, w, h);
            graphics.setColor(12751620);
            graphics.drawLine(x, y + h, x + w, y + h);
            graphics.drawLine(x + w, y, x + w, y + h);
        }

        // Item 69 blinks: it is drawn only during the first 500 ms of each second.
        if (code != 69 || System.currentTimeMillis() % 1000 < 500) {
            drawLines(graphics, code, x, y, w, h, 0, 3);
        }
    }

    private static void drawUpArrow(Graphics graphics, int x, int y) {
        graphics.setClip(0, 0, CONTENT_W, CONTENT_H);
        // Anchor 3 is HCENTER | VCENTER, so x and y give the image's centre.
        graphics.drawImage(overlayImage, x, y, 3);
    }


    private static void drawDownArrow(Graphics graphics, int x, int y) {
        // The clip is shared Graphics state, so it is reset to the whole 240 x 320 screen before
        // the image is centred on x, y.
        graphics.setClip(0, 0, CONTENT_W, CONTENT_H);

        graphics.drawImage(frameImage, x, y, Graphics.HCENTER | Graphics.VCENTER);


    }

    /**
     * Icon codes run from 1 to 5; 0 or any other value draws nothing.
     */
    private static void drawIcon(Graphics graphics, int x, int anchor, byte code) {
        Image icon = null;
        switch (code) {
            case 1:
                icon = buttonIconA;
                break;
            case 2:
                icon = buttonIconB;
                break;
            case 3:
                icon = buttonIconC;
                break;
            case 4:
                icon = buttonIconD;
                break;
            case 5:
                icon = buttonIconE;
                break;
            default:
                break;
        }
        if (icon != null) {
            // soft key icons sit on the bottom line of the screen
            graphics.drawImage(icon, x, 317, anchor);
        }
    }

    private static void drawSoftKeys(Graphics graphics) {
        if (allFlagBitsSet()) {
            return;
        }
        graphics.setClip(0, 0, CONTENT_W, CONTENT_H);
        // altLayout swaps the side each code is drawn on.
        if (!altLayout) {
            // Anchor 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT, so the icons sit in the bottom
            // corners, 6 pixels in.
            drawIcon(graphics, 6, 36, leftButtonCode);
            drawIcon(graphics, 234, 40, rightButtonCode);
        } else {
            drawIcon(graphics, 6, 36, rightButtonCode);
            drawIcon(graphics, 234, 40, leftButtonCode);
        }

    }

    // heights of the entries of the current list, which ends at the code -1
    private static void measureRows(int width) {
        int index = screenFirstItem;
        int j = 0;
        totalHeight = 0;
        totalItems = 0;
        visibleItemCount = 0;
        // The first entry is measured before the end code is checked, so a list needs at least one
        // entry before its -1. rowHeights is indexed from 0 for the entry at screenFirstItem.
        do {
            int count = 0;
            short code = itemCodes[index];
            if (isItemShown(code)) {
                count = countLines(code, width);
            }
            rowHeights[j] = (byte) (count * listLineHeight);
            totalHeight += rowHeights[j];
            totalItems += count;
            j++;
            // An entry counts as visible only while the running height fits the area minus the
            // header and two arrow lines, and only if it has lines. E.g. areaHeight 304, no header
            // and listLineHeight 16 give a limit of 272 pixels.
            if (totalHeight <= areaHeight - headerHeight - 2 * listLineHeight && count != 0) {
                visibleItemCount++;
            }
            index++;
        } while (itemCodes[index] != -1);
    }

    /**
     * Finds the smallest pageIndex for which the visibleItemCount - pageIndex - 1 entries after
     * the selection all lie before the -1 end code. It always stops by pageIndex =
     * visibleItemCount - 1, when the inner loop runs zero times.
     */
    private static void findPageIndex() {
        pageIndex = -1;
        boolean loop;
        do {
            pageIndex++;
            int nextIndex = selectedMenuItem;
            loop = false;
            for (int j = 0; j < visibleItemCount - pageIndex - 1; j++) {
                nextIndex = nextItem(nextIndex);
                if (itemCodes[nextIndex] == -1) {
                    loop = true;
                    break;
                }
            }
        } while (loop);
    }

    /**
     * Sets firstVisibleIdx, lastVisibleIdx and visibleItemCount so that the selected entry
     * selectedMenuItem is on the page, with pageIndex entries above it where the list allows.
     */
    private static void layoutRows() {
        if (scrollable) {
            visibleItemCount = 0;
            int startIdx = selectedMenuItem;
            // step back pageIndex entries from the selected one
            for (int j = 0; j < pageIndex; j++) {
                int prevIdx;
                if (menuScreen == 6 || menuScreen == 0) {
                    // Plain lists wrap from the first row straight to the last.
                    prevIdx = startIdx == 0 ? languageNames.length - 1 : startIdx - 1;
                } else {
                    prevIdx = startIdx;
                    // Steps back to the previous entry whose code is in range. On passing the
                    // start of the list (index below 0 or the -1 of an earlier list), it jumps
                    // forward to the last entry before this list's -1, so stepping back wraps.
                    do {
                        prevIdx--;
                        if (prevIdx < 0 || itemCodes[prevIdx] == -1) {
                            while (itemCodes[prevIdx + 1] != -1) {
                                prevIdx++;
                            }
                        }
                    } while (!isItemShown(itemCodes[prevIdx]));
                }
                startIdx = prevIdx;
            }
            boolean selectionPlaced = false;
            firstVisibleIdx = (short) startIdx;
            lastVisibleIdx = (short) startIdx;
            // One line is kept above the rows and one below for the scroll arrows: used starts at
            // the header plus one line, and remaining stops one line short of the area.
            int used = headerHeight + listLineHeight;
            int index = startIdx;
            int remaining = areaHeight - listLineHeight;
            int height;
            // Ends only when a row overflows after the selected entry has been placed. A
            // scrollable list is taller than the area, so some row always overflows, wrapping
            // through nextCyclicItem if needed.
            while (true) {
                short item = itemCodes[index];
                if (item == 25) {
                    // Code 25 stands for altCodeA or altCodeB, chosen by altToggle; here only
                    // whether the result is -1 matters.
                    item = !altToggle ? altCodeA : altCodeB;
                }
                if (item != -1 || menuScreen == 6 || menuScreen == 0) {
                    // rowHeights is indexed relative to screenFirstItem.
                    height = rowHeights[index - screenFirstItem];
                    used += height;
                    // While the selected entry is not yet placed, rows are dropped from the top so
                    // the selection stays on the page; once it is placed, an overflow ends the
                    // page instead.
                    while (used > remaining && !selectionPlaced) {
                        used -= rowHeights[firstVisibleIdx - screenFirstItem];
                        firstVisibleIdx = (short) nextCyclicItem(firstVisibleIdx);
                        visibleItemCount--;
                    }
                    if (used > remaining) {
                        break;
                    }

                    if (index == selectedMenuItem) {
                        selectionPlaced = true;
                    }
                    lastVisibleIdx = (short) index;
                    visibleItemCount++;
                }
                index = nextCyclicItem(index);
            }
        } else {
            firstVisibleIdx = (short) screenFirstItem;
            lastVisibleIdx = (short) (firstVisibleIdx + visibleItemCount - 1);
        }
    }

    /**
     * Every plain row is one line high; with a header, the header plus one line is kept free. E.g.
     * 25 rows, areaHeight 304, listLineHeight 16 and no header: 400 > 304, so 19 rows are visible.
     */
    private static void layoutAllRows() {
        int height = 0;
        totalHeight = 0;
        if (headerHeight > 0) {
            height += headerHeight + listLineHeight;
        }
        totalItems = languageNames.length;
        for (int j = 0; j < totalItems; j++) {
            rowHeights[j] = (byte) listLineHeight;
        }
        totalHeight = listLineHeight * totalItems;
        if (totalHeight <= areaHeight - height) {
            visibleItemCount = totalItems;
        } else {
            visibleItemCount = (areaHeight - height) / listLineHeight;
        }
    }

    private static void drawListItem(Graphics graphics, int x, int y, int w, int h, int idx, byte[] item) {
        graphics.setClip(0, 0, CONTENT_W, CONTENT_H);
        // The selected row gets a dark fill with light bottom and right edges. Text is centred
        // with anchor 3 (HCENTER | VCENTER).
        if (idx == selectedMenuItem) {
            graphics.setColor(0x531C04);
            fillRect(graphics, x, y, w, h);
            graphics.setColor(0xC29304);
            graphics.drawLine(x, y + h, x + w, y + h);
            graphics.drawLine(x + w, y, x + w, y + h);
        }
        drawTextRange(graphics, item, x + w / 2, y + h / 2, 3);
    }

    private static void setupScrollList() {
        loadMenuImages();
        overlayImage2 = null;
        headerHeight = 0;
        if (backgroundTable[menuScreen] != -1) {
            // Header height is the lines of the background text plus one spare line; -1 in
            // backgroundTable means no header.
            headerHeight = listLineHeight * (countLines(backgroundTable[menuScreen], listWidth) + 1);
        }
        topY = 8;
        areaHeight = CONTENT_H;
        areaHeight -= topY;
        // The area is rounded down to whole lines: 320 - 8 = 312 with listLineHeight 16 gives 19
        // rows, 304 pixels.
        rowsVisible = (short) (areaHeight / listLineHeight);
        areaHeight = (short) (rowsVisible * listLineHeight);

        // Entries are copied from itemCodes starting at screenFirstItem.
        int[] items = new int[getItemCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = itemCodes[screenFirstItem + i];
        }
        textScrollLine = 0;
        // A height in pixels: the part of the area below the header, rounded down to whole lines.
        textAreaHeight = (areaHeight - headerHeight) / listLineHeight * listLineHeight;
        cellSpan = listWidth;
        selectionSizes = items;

        maxScroll = 0;
        pageStepLines = 0;
        pageOffset = 0;
        entrySpacingLines = 1;
        totalTextLines = 0;
        // total lines of all entries, with entrySpacingLines spacing lines between them
        for (int i = 0; i < selectionSizes.length; i++) {
            totalTextLines += countLines(selectionSizes[i], cellSpan);
            if (selectionSizes.length != 1 && i != selectionSizes.length - 1) {
                totalTextLines += entrySpacingLines;
            }
        }
        // Lines to scroll past to reach the end; negative when everything fits.
        maxScroll = totalTextLines - textAreaHeight / listLineHeight;
        itemStartX = (short) textAreaHeight;
        if (textAreaHeight / listLineHeight < totalTextLines) {
            // leave a line above and below for the scroll arrows
            pageOffset = listLineHeight;
            itemStartX = (short) (textAreaHeight - 2 * listLineHeight);
            // The two arrow lines push the end two lines further. E.g. 18 visible lines and 25
            // lines of text turn maxScroll 7 into 9.
            maxScroll += 2;
            arrowLeftX = (short) (cellSpan / 2);
            arrowLeftY = (short) (listLineHeight / 2);
            arrowRightX = arrowLeftX;
            arrowRightY = (short) (textAreaHeight - listLineHeight / 2);
        }

        // Page step in lines. With arrows it is the usable lines, 25 - 9 = 16 in the example; when
        // all fits it equals the visible lines. It is kept at least 1 so a scroll key always
        // moves.
        pageStepLines = totalTextLines - maxScroll;
        if (pageStepLines <= 0) {
            pageStepLines = 1;
        }
    }

    private static void handleInput() {
        short key;
        while ((key = pollTimer()) != -1) {
            short action = key;
            switch (key) {
                case 404:
                    // On a text screen (kind 2) not yet scrolled to its end, the left soft key
                    // pages down instead of firing its action.
                    if (screenKinds[menuScreen] == 2 && textScrollLine < maxScroll) {
                        action = 403;
                    } else {
                        handleSoftKey(leftButtonCode);
                        action = -1;
                    }
                    break;
                case 405:
                    handleSoftKey(rightButtonCode);
                    action = -1;
                    break;
                case 2048:
                    if (!pauseFlag) {
                        pauseFlag = true;
                        currentState = 6;
                        initMenu();
                        selectScreenKeyMap((byte) 0);
                    } else {
                        pauseFlag = false;
                        resumeGame();
                    }
                    action = -1;
                    break;
                default:
                    break;
            }
            switch (action) {
                case 400: // up
                    // Up and down move a whole page of pageStepLines lines. Up stops at 0, and down
                    // moves only while below maxScroll.
                    textScrollLine -= pageStepLines;
                    if (textScrollLine < 0) {
                        textScrollLine = 0;
                    }
                    // These flags shift the matching arrow by 2 pixels when it is drawn.
                    upPressed = true;
                    break;
                case 403: // down
                    if (maxScroll > 0 && textScrollLine < maxScroll) {
                        textScrollLine += pageStepLines;
                    }
                    downPressed = true;
                    break;
                default:
                    break;
            }
            // Empty body: cancelTimer(key) is called again until it returns false.
            do {
            } while (cancelTimer(key));
        }
    }

    /**
     * Menu keys, once per frame. Text screens scroll in handleInput. On list screens Up and Down
     * move the selection, wrapping inside the screen, and keep pageIndex rows above it on the
     * page; the soft keys act through handleSoftKey. On the plain lists (0, 6) the chosen row is
     * kept in lastRow and the screen's single item is acted on.
     */
    private static void tickMenu() {
        upPressed = false;
        downPressed = false;
        if (screenKinds[menuScreen] != 0) {
            handleInput();
            updateButtons();
            return;
        }
        short key;
        while ((key = pollTimer()) != -1) {
            boolean plain = menuScreen == 6 || menuScreen == 0;
            switch (key) {
                case 400: {
                    upPressed = true;
                    int prev;
                    if (plain) {
                        prev = selectedMenuItem == 0 ? languageNames.length - 1 : selectedMenuItem - 1;
                    } else if ((prev = prevItem(selectedMenuItem)) < 0 || itemCodes[prev] == -1) {
                        // above the first item: wrap to the last one of the screen
                        prev = selectedMenuItem;
                        while (itemCodes[nextItem(prev)] != -1) {
                            prev = nextItem(prev);
                        }
                    }
                    pageIndex = prev > selectedMenuItem ? visibleItemCount - 1 : Math.max(pageIndex - 1, 0);
                    selectedMenuItem = prev;
                    layoutRows();
                    break;
                }
                case 403: {
                    downPressed = true;
                    int next = nextCyclicItem(selectedMenuItem);
                    pageIndex = next < selectedMenuItem ? 0 : Math.min(pageIndex + 1, visibleItemCount - 1);
                    selectedMenuItem = next;
                    layoutRows();
                    break;
                }
                case 404:
                    if (plain) {
                        lastRow = selectedMenuItem;
                        selectedMenuItem = screenFirstItem;
                    }
                    handleSoftKey(leftButtonCode);
                    break;
                case 405:
                    handleSoftKey(rightButtonCode);
                    break;
                default:
                    break;
            }
            do {
            } while (cancelTimer(key));
        }
    }

    private static void drawScreen(Graphics graphics) {
        switch (screenKinds[menuScreen]) {
            case 0: {
                if (initialized) {
                    Graphics buffer = GameCanvas.graphics;
                    drawBackdrop(buffer);
                    drawShadowBox(buffer, marginX, topY, CONTENT_W - 2 * marginX, areaHeight);
                    drawScreenHeader(buffer, columnX, topY + listLineHeight, listWidth, headerHeight);
                    // The logo sits above the panel with its bottom 10 pixels over topY, which
                    // enterScreen moves down to make room.
                    if (menuScreen == 2 && logoImage != null) {
                        buffer.setClip(0, 0, CONTENT_W, CONTENT_H);
                        buffer.drawImage(logoImage, columnX + listWidth / 2, topY - 10, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                }
                // The panel and header are drawn through the shared graphics field only when
                // initialized. backImage is copied to the screen on every frame, before the rows
                // and arrows.
                graphics.drawImage(backImage, 0, 0, 0);
                int y = topY + headerHeight + listLineHeight;
                rowDrawHeight = listLineHeight;
                // arrow
                if (scrollable) {
                    // Up arrow in the line kept above the rows, raised 2 pixels while up is held.
                    drawUpArrow(graphics, 120, y - listLineHeight + listLineHeight / 2 - (upPressed ? 2 : 0));
                }
                if (scrollable) {
                    if (menuScreen != 6 && menuScreen != 0) {
                        int idx = firstVisibleIdx;
                        for (int j = 0; j < visibleItemCount; j++) {
                            short code = itemCodes[idx];
                            if (code == 25) {
                                code = !altToggle ? altCodeA : altCodeB;
                            }
                            if (code != -1) {
                                rowDrawHeight = rowHeights[idx - screenFirstItem];
                                drawMenuItem(graphics, columnX, y + phaseTopY, listWidth, rowDrawHeight, idx, code);
                                y += rowDrawHeight;
                            }
                            idx = nextCyclicItem(idx);
                        }
                    } else {
                        for (int j = firstVisibleIdx; j <= lastVisibleIdx; j++) {
                            rowDrawHeight = listLineHeight;
                            graphics.setClip(0, 0, CONTENT_W, CONTENT_H);
                            drawListItem(graphics, columnX, y + phaseTopY, listWidth, rowDrawHeight, j, languageNames[j]);
                            y += rowDrawHeight;
                        }
                    }
                } else {
                    // centre the whole list vertically
                    y += (((areaHeight + topY - y) / listLineHeight - totalItems - 1) / 2) * listLineHeight;
                    // With topY 8, no header, listLineHeight 16, areaHeight 304 and 5 items, y starts
                    // at 24. The offset is (288 / 16 - 5 - 1) / 2 = 6 lines, so rows start at 120.
                    if (menuScreen != 6 && menuScreen != 0) {
                        int idx = screenFirstItem;
                        for (int j = 0; j < visibleItemCount; j++) {
                            short code = itemCodes[idx];
                            if (code == 25) {
                                code = !altToggle ? altCodeA : altCodeB;
                            }
                            if (code != -1) {
                                rowDrawHeight = countLines(code, listWidth) * listLineHeight;
                                graphics.setClip(0, 0, CONTENT_W, CONTENT_H);
                                drawMenuItem(graphics, columnX, y + phaseTopY, listWidth, rowDrawHeight, idx, code);
                                y += rowDrawHeight;
                            }
                            idx = nextItem(idx);
                        }
                    } else {
                        for (int j = 0; j < languageNames.length; j++) {
                            rowDrawHeight = listLineHeight;
                            graphics.setClip(0, 0, CONTENT_W, CONTENT_H);
                            drawListItem(graphics, columnX, y + phaseTopY, listWidth, rowDrawHeight, j, languageNames[j]);
                            y += rowDrawHeight;
                        }
                    }
                }
                // arrow
                if (scrollable) {
                    // Down arrow centred in the last line of the area, lowered 2 pixels while down
                    // is held.
                    drawDownArrow(graphics, 120, topY + phaseTopY + areaHeight - listLineHeight / 2 + (downPressed ? 2 : 0));
                }

                drawSoftKeys(graphics);
                if (autoMode && menuScreen == 2) {
                    drawText(graphics, 71, boardWidth / 2, topY - 20, Graphics.HCENTER | Graphics.TOP);
                    return;
                }
                break;
            }
            case 1:
            case 2: {
                if (initialized) {
                    Graphics buffer = GameCanvas.graphics;
                    drawBackdrop(buffer);
                    drawShadowBox(buffer, marginX, topY, CONTENT_W - 2 * marginX, headerHeight + textAreaHeight);
                    drawScreenHeader(buffer, columnX, topY + listLineHeight, listWidth, headerHeight);
                }
                graphics.drawImage(backImage, 0, 0, 0);
                rowDrawHeight = listLineHeight;
                int textTop = headerHeight + topY;
                int x = (CONTENT_W - listWidth) / 2;
                graphics.setClip(0, 0, CONTENT_W, CONTENT_H);
                int width = cellSpan;
                int y = textTop + pageOffset;
                int remaining = itemStartX;
                if (selectionSizes.length == 1 && maxScroll <= 0) {
                    // a single entry that fits is centred vertically
                    int rows = textAreaHeight / listLineHeight;
                    y += (rows - countLines(selectionSizes[0], cellSpan)) / 2 * listLineHeight;
                    drawLines(graphics, selectionSizes[0], x, y, width, remaining, textScrollLine, 3);
                } else {
                    int skipLines = 0;
                    int lines = 0;
                    // The loop keeps lines as a running total that includes entrySpacingLines spacing.
                    // Entries ending above textScrollLine are skipped together with their spacing, so y
                    // grows only for what is drawn. An entry ending exactly at textScrollLine adds only
                    // its spacing.
                    for (int i = 0; i < selectionSizes.length; i++) {
                        lines += countLines(selectionSizes[i], cellSpan);
                        if (i > 0) {
                            lines += entrySpacingLines;
                        }
                        if (textScrollLine >= lines) {
                            if (lines != textScrollLine) {
                                continue;
                            }
                        } else {
                            // lines of this entry already scrolled out at the top
                            if (textScrollLine < lines
                                    && (skipLines = textScrollLine - (lines - countLines(selectionSizes[i], cellSpan))) < 0) {
                                skipLines = 0;
                            }
                            // Entries starting at or below the bottom of the text area are not
                            // drawn.
                            if (y >= textTop + pageOffset + itemStartX) {
                                continue;
                            }
                            drawLines(graphics, selectionSizes[i], x, y, width, remaining, skipLines, 6);
                            // y and remaining move by fontSize pixels per drawn line, so remaining
                            // tells drawList how much room is left.
                            y += fontSize * (countLines(selectionSizes[i], cellSpan) - skipLines);
                            remaining -= fontSize * (countLines(selectionSizes[i], cellSpan) - skipLines);
                        }
                        y += fontSize * entrySpacingLines;
                        remaining -= fontSize * entrySpacingLines;
                    }
                }

                graphics.setClip(0, 0, CONTENT_W, CONTENT_H);
                // Each arrow is shown only when there is more text in its direction.
                if (textScrollLine > 0) {
                    drawUpArrow(graphics, x + arrowLeftX, textTop + arrowLeftY - (upPressed ? 2 : 0));
                }
                if (textScrollLine < maxScroll) {
                    drawDownArrow(graphics, x + arrowRightX, textTop + arrowRightY + (downPressed ? 2 : 0));
                }
                drawSoftKeys(graphics);
                break;
            }
            default:
                break;
        }
    }

    private static void enterScreen(int type) {
        switch (type) {
            case 0:
                loadMenuImages();
                overlayImage2 = null;
                topY = 8;
                // States 6 and 11 keep a top margin of 8. Otherwise screen 2 with a logo starts
                // below it: a 40-pixel logo gives topY 62.
                if (currentState == 6 || currentState == 11) {
                    topY = 8;
                } else if (menuScreen == 2 && logoImage != null) {
                    topY = (short) (12 + logoImage.getHeight() + 10);
                }
                areaHeight = (short) (CONTENT_H - topY);
                rowsVisible = (short) (areaHeight / listLineHeight);
                areaHeight = (short) (rowsVisible * listLineHeight);
                headerHeight = 0;
                if (backgroundTable[menuScreen] != -1) {
                    headerHeight = listLineHeight * (countLines(backgroundTable[menuScreen], listWidth) + 1);
                }
                scrollable = false;
                // rowHeights only grows; a larger earlier array is kept.
                if (rowHeights == null || rowHeights.length < getRawItemCount()) {
                    rowHeights = new byte[getRawItemCount()];
                }
                if (menuScreen != 6 && menuScreen != 0) {
                    measureRows(listWidth);
                    if (visibleItemCount < getItemCount()) {
                        scrollable = true;
                        pageIndex = 0;
                        measureRows(listWidth);
                    } else {
                        findPageIndex();
                    }
                } else {
                    screenFirstItem = 0;
                    layoutAllRows();
                    if (visibleItemCount < languageNames.length) {
                        scrollable = true;
                        layoutAllRows();
                    } else {
                        findPageIndex();
                    }
                    // Plain lists take the selection from initialLevel, limited to a valid row,
                    // and pageIndex gets the same value. When scrollable, layoutRows steps back
                    // exactly that many rows, so the page starts at row 0.
                    pageIndex = initialLevel;
                    if (pageIndex < 0 || pageIndex >= languageNames.length) {
                        pageIndex = 0;
                    }
                    selectedMenuItem = pageIndex;
                }
                layoutRows();

                // Assets load once, on the first list screen entered.
                if (assetLoader == null) {
                    assetLoader = AssetLoader.load(4);
                    AssetLoader.load(5);
                }
                break;
            case 1:
                setupScrollList();
                break;
            case 2:
                setupScrollList();
                break;
            default:
                break;
        }
        updateButtons();
    }

    private static void updateButtons() {
        leftButtonCode = isSelectable() ? (byte) 1 : (byte) 0;
        // No back key in auto mode on screen 23, on screen 15, or when historyDepth is below 0.
        // The && binds before the ||.
        boolean canGoBack = !(autoMode && menuScreen == 23 || menuScreen == 15 || historyDepth < 0);
        // Codes select icons in drawIcon, with 0 for none. Non-list screens with a selection get
        // 3, others 2.
        rightButtonCode = canGoBack
                ? screenKinds[menuScreen] != 0 && isSelectable() ? (byte) 3 : (byte) 2
                : (byte) 0;

        byte code;
        // Per-screen overrides of the right key; any other screen keeps the values set above.
        switch (menuScreen) {
            case 2:
            case 12:
                code = 4;
                break;
            case 16:
                code = 0;
                break;
            case 17:
                code = 2;
                break;
            case 18:
            case 19:
            case 20:
                leftButtonCode = 1;
                // Screens 18 to 20 always offer the left key. The right key shows code 5 until the
                // text is scrolled to its end, then nothing.
                code = textScrollLine >= maxScroll ? (byte) 0 : (byte) 5;
                break;
            case 21:
                leftButtonCode = 0;
                // falls through
            case 23:
                code = 2;
                break;
            default:
                return;
        }
        rightButtonCode = code;
    }

    private static void handleSoftKey(byte code) {
        switch (code) {
            case 1:
                // In auto mode on screen 23, the left key stops audio, opens demoUrl and requests
                // exit. Exit is requested even if the platform request throws.
                if (autoMode && menuScreen == 23) {
                    try {
                        stopAudio(true);
                        try {
                            ((MIDlet) midlet).platformRequest(demoUrl);
                        } catch (Exception e) {
                        }
                        exitRequested = true;
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                activateSelectedItem();
                return;
            case 2:
            case 3:
                // These are back keys; in auto mode on screen 23 they clear the selection instead
                // of going back.
                if (menuScreen != 21) {
                    if (autoMode && menuScreen == 23) {
                        exitToMenuWithoutContinue();
                        return;
                    }
                    goBack();
                    return;
                }
                // falls through: on screen 21 these keys confirm
            case 5:
                activateSelectedItem();
                break;
            // Code 4, shown on screens 2 and 12, goes to screen 15.
            case 4:
                goTo(15);
                return;
            default:
                break;
        }
    }

	public static void buildCurve(byte count, short x, short y)
    {
        if(count <= 0 || count > 5)
            return;
        curveCount = count;
        if(curveX == null || curveX.length < count)
        {
            curveX = new short[count];
            curveY = new short[count];
        }
        curveX[0] = x;
        curveY[0] = y;
        for(int i = 1; i < count; i++)
        {
            // The shift applies after the addition, so each point is the midpoint of the previous
            // point and (curveDx, curveDy). For example, a previous x of 100 and a curveDx of 20
            // give 60.
            curveX[i] = (short)(curveX[i - 1] + curveDx >> 1);
            curveY[i] = (short)(curveY[i - 1] + curveDy >> 1);
        }

    }

	private static void setFlags(int flags)
	{
		viewFlags = viewFlags | flags;
	}
	public static void clearFlags(final int mask)
	{
		viewFlags = (viewFlags & ~mask);
	}
	private static boolean hasFlag(final int mask)
	{
		// True if any bit of the mask is set. The test relies on the result being positive, so
		// masks must stay below the sign bit.
		return ((viewFlags & mask) > 0);
	}

	private static void resetView()
    {
        minX = 0;
        cameraMinY = 0;
        viewWidth = CONTENT_W;
        viewHeight = CONTENT_H;
        computeLayout();
    }
	private static void computeLayout()
    {
        // A third of the width and three quarters of the height. For example, 240x320 gives 80 and
        // 240.
        threshold = viewWidth / 3;
        limit = viewHeight - (viewHeight >> 2);
    }
	private static boolean isState(final byte state)
	{
		return (currentKind == state);
	}

	public static void setStateIdle()
	{
		currentKind = 0;
	}

	private static boolean isIdle()
	{
		return isState((byte) 0);
	}

	public static void setStateAim()
	{
		currentKind = 2;
	}

	public static void setStateBoss()
	{
		currentKind = 3;
	}

	public static void setStateFollow()
	{
		currentKind = 1;
	}

	public static void focusOn(Sprite sprite)
	{
		// The sprite the follow state tracks, with a fresh anchor; the state itself is left alone.
		currentSprite = sprite;
		lastTargetType = -1;
	}

	public static boolean isFollowing()
	{
		return isState((byte) 1);
	}

	public static void resetCameraTarget()
	{
		setFlags(1);
		setTarget(-GameCanvas.cameraLeft, -GameCanvas.cameraTop, 0L);
		updateScrolling(0L);
	}

	public static void setShakeAmount(int amountX, int amountY)
	{
		scrollSpeedX = amountX;
		scrollSpeedY = amountY;
	}

	private static void requestCenterIfIdle()
	{
		// Centering is only requested while idle.
		if(isState((byte) 0))
		{
			setFlags(64);
		}
	}

	public static void requestCenter()
	{
		setFlags(64);
	}

	public static void resetCameraState()
	{
		viewFlags = 0;
		resetView();
		// -1 lets the next follow call take its anchor immediately.
		lastTargetType = -1;
	}

	public static short[] getViewRect()
	{
		return deltaY;
	}

	private static void updateViewRect()
	{
		// Only the position entries are shifted by the camera. The size entries are copied
		// unchanged.
		deltaY[0] = (short) (baseTargets[0] + cameraLeft);
		deltaY[1] = (short) (baseTargets[1] + cameraTop);
		deltaY[2] = baseTargets[2];
		deltaY[3] = baseTargets[3];
	}

	public static void beginDrag(final int x, final int y, final int duration, final boolean animate)
	{
		currentKind = 0;
		// The target is the top-left corner that would centre (x, y), clamped between min and
		// world size minus view size.
		dragX = (short) (x - (viewWidth >> 1));
		dragY = (short) (y - (viewHeight >> 1));
		final int maxX;
		if(dragX < minX)
		{
			dragX = minX;
		}
		else if(dragX > (maxX = Sprite.worldWidth - viewWidth))
		{
			dragX = (short) maxX;
		}
		final int maxY;
		if(dragY < cameraMinY)
		{
			dragY = cameraMinY;
		}
		else if(dragY > (maxY = Sprite.worldHeight - viewHeight))
		{
			dragY = (short) maxY;
		}
		final int distanceX = dragX - cameraLeft;
		final int distanceY = dragY - cameraTop;
		accelY = 0;
		accelX = 0;
		// The velocity is in pixels per second and is truncated to a short. The duration must not
		// be zero. For example, a distance of 120 over 400 ms gives 300.
		velocityX = (short) (distanceX * 1000 / duration);
		velocityY = (short) (distanceY * 1000 / duration);
		// Flag 128 drives the drag movement. Flag 256 makes arrival fire event 2408 once.
		setFlags(128);
		setFlags(256);
	}

	private static void updateCamera(final long elapsed)
	{
		if(hasFlag(64))
		{
			if(!isState((byte) 0))
			{
				long blendTime = elapsed;
				if(currentSprite != null)
				{
					if(isState((byte) 1))
	                {
	                    int focusX;
	                    int focusY;
	                    final byte kind;
	                    if((kind = currentSprite.getCategory()) == 24) {
	                        focusX = GameCanvas.viewWidth / 2;
	                        focusY = GameCanvas.viewHeight / 2;
	                        // Kind 24 always snaps, because a blend time of 300 skips the blend.
	                        blendTime = 300L;
	                    }
	                    else {
	                        if (kind == 22) {
	                            focusX = GameCanvas.viewWidth / 2;
	                            focusY = GameCanvas.viewHeight / 2;
	                        } else {
	                            focusX = ((kind == 25 || kind == 21) ? GameCanvas.viewWidth / 2 : (currentSprite.isFacingRight() ? GameCanvas.threshold : (GameCanvas.viewWidth - GameCanvas.threshold)));
	                            focusY = GameCanvas.limit;
	                        }
	                    }
	                    // The anchor is only taken when the kind is unchanged, or on the first
	                    // follow after a reset. When the kind changes, the old anchor is kept for
	                    // one call.
	                    if(GameCanvas.lastTargetType == -1 || kind == GameCanvas.lastTargetType)
	                    {
	                        GameCanvas.anchorX = focusX;
	                        GameCanvas.anchorY = focusY;
	                    }
	                    GameCanvas.lastTargetType = kind;
	                    GameCanvas.prevCameraX = GameCanvas.cameraLeft;
	                    GameCanvas.prevCameraY = GameCanvas.cameraTop;
	                    short targetX = (short)(currentSprite.x - GameCanvas.anchorX);
	                    short targetY = (short)(currentSprite.y - GameCanvas.anchorY);
	                    // Kinds 3 and 4 above the floor keep the camera at floor level instead of
	                    // rising with the sprite.
	                    if((kind == 3 || kind == 4) && (currentSprite.y < GameCanvas.floorY))
	                        targetY = (short)(GameCanvas.floorY - GameCanvas.anchorY);
	                    if(blendTime >= 300L)
	                    {
	                        GameCanvas.cameraLeft = targetX;
	                        GameCanvas.cameraTop = targetY;
	                    }
	                    else
	                    {
	                        // This is a linear blend over 300 ms: the result is prev weighted by
	                        // 300 - blendTime plus target weighted by blendTime. For example, prev
	                        // 0, target 300 and 100 ms elapsed give 100.
	                        GameCanvas.cameraLeft = (short)(((300L - blendTime) * (long)GameCanvas.prevCameraX + blendTime * (long)targetX) / 300L);
	                        GameCanvas.cameraTop = (short)(((300L - blendTime) * (long)GameCanvas.prevCameraY + blendTime * (long)targetY) / 300L);
	                    }
	                    short bound;
	                    // The sprite's bottom is kept at least margin above the view bottom and
	                    // its top at least margin below the view top. The top bound is applied
	                    // last, so it wins when the two conflict.
	                    if((bound = (short)(currentSprite.getBottom() - GameCanvas.viewHeight + GameCanvas.margin)) > GameCanvas.cameraTop)
	                        GameCanvas.cameraTop = bound;
	                    if((bound = (short)(currentSprite.getTop() - GameCanvas.margin)) < GameCanvas.cameraTop)
	                        GameCanvas.cameraTop = bound;
	                }
	                else if (isState((byte) 2)) {
	                    prevCameraX = cameraLeft;
	                    prevCameraY = cameraTop;
	                    short targetX = (short) (currentSprite.getCenterX() - (viewWidth >> 1));
	                    short targetY = (short) (currentSprite.getCenterY() - (viewHeight >> 1));
	                    if (blendTime >= 300L) {
	                        cameraLeft = targetX;
	                        cameraTop = targetY;
	                    } else {
	                        cameraLeft = (short) (((300L - blendTime) * prevCameraX + blendTime * targetX) / 300L);
	                        cameraTop = (short) (((300L - blendTime) * prevCameraY + blendTime * targetY) / 300L);
	                    }
	                }
	                else if (isState((byte) 3))
	                {
	                    prevCameraX = cameraLeft;
	                    prevCameraY = cameraTop;
	                    short targetX = (short) (currentSprite.getCenterX() - (viewWidth >> 1));
	                    short targetY = (short) (menu.getFocusY() - limit);
	                    // The shift applies after the sum, so this is (prev + 3 * target) / 4 and
	                    // moves three quarters of the way each call. For example, prev 0 and
	                    // target 100 give 75.
	                    cameraLeft = (short) (prevCameraX + targetX * 3 >> 2);
	                    cameraTop = (short) (prevCameraY + targetY * 3 >> 2);
	                }
				}
            }
			else if(hasFlag(128))
			{
				// Move towards the drag target, keeping the time remainders between frames
				final short speedX = velocityX;
				final short speedY = velocityY;
				accelX = (short) (accelX + elapsed);
				accelY = (short) (accelY + elapsed);
				final int stepX = speedX * accelX / 1000;
				final int stepY = speedY * accelY / 1000;
				// Only the time actually turned into whole pixels is consumed, so slow speeds
				// still move. For example, at speed 300, 16 ms gives a step of 4, and 3 ms carries
				// over to the next frame.
				accelX = speedX != 0 ? (short) (accelX - (short) (stepX * 1000 / speedX)) : (short) 0;
				accelY = speedY != 0 ? (short) (accelY - (short) (stepY * 1000 / speedY)) : (short) 0;
				cameraLeft += stepX;
				cameraTop += stepY;
				final boolean reachedX;
				// A zero velocity on an axis counts as already reached.
				if(velocityX < 0)
				{
					reachedX = dragX >= cameraLeft;
				}
				else
				{
					reachedX = !(velocityX > 0 && dragX > cameraLeft);
				}
				final boolean reachedY;
				if(velocityY < 0)
				{
					reachedY = dragY >= cameraTop;
				}
				else
				{
					reachedY = !(velocityY > 0 && dragY > cameraTop);
				}
				if(reachedX && reachedY)
				{
					// The camera snaps to the exact target to drop any overshoot from truncated
					// steps.
					cameraLeft = dragX;
					cameraTop = dragY;
					if(hasFlag(256))
					{
						scheduleTimer((short) 2408, 0L, null);
						clearFlags(256);
					}
					clearFlags(128);
				}
			}
			if(hasFlag(32) && !captionPaused)
			{
				// The random shake is scaled by elapsed / 64 and is suppressed while the panels
				// are transitioning.
				cameraLeft = (short) (cameraLeft + (randomRange(-scrollSpeedX, scrollSpeedX) * elapsed >> 6));
				cameraTop = (short) (cameraTop + (randomRange(-scrollSpeedY, scrollSpeedY) * elapsed >> 6));
			}
			if(hasFlag(1))
			{
				final int maxX;
				if(cameraLeft < minX)
				{
					cameraLeft = minX;
				}
				else if(cameraLeft > (maxX = Sprite.worldWidth - viewWidth))
				{
					cameraLeft = (short) maxX;
				}
				final int maxY;
				if(cameraTop < cameraMinY)
				{
					cameraTop = cameraMinY;
				}
				else if(cameraTop > (maxY = Sprite.worldHeight - viewHeight))
				{
					cameraTop = (short) maxY;
				}
				// The scroll target is the negated camera offset relative to the view's top-left
				// corner.
				setTarget(-cameraLeft + minX, -cameraTop + cameraMinY, 0L);
				updateScrolling(elapsed);
			}
			updateViewRect();
			applyPendingScroll();
		}
		// The visible rectangle is published on every call, even when camera updates are off.
		Sprite.viewLeft = cameraLeft;
		Sprite.viewTop = cameraTop;
		Sprite.viewRight = (short) (cameraLeft + viewWidth);
		Sprite.viewBottom = (short) (cameraTop + viewHeight);
	}

	public static void tick()
	{
		// A single 300 ms step makes any follow blend snap straight to its target.
		updateCamera(300L);
	}

	public static void setCameraPosition(int x, int y)
	{
		cameraLeft = (short) x;
		cameraTop = (short) y;
	}
	public static void resetPanels()
	{
		captionLineOffset = 0;
		captionShowing = false;
		captionAllShown = false;
		captionOpen = false;
		panelsClosing = false;
		captionTextId = -1;
		captionPaused = false;
		panelsOpen = false;
		transitionFlag = false;
		for(int i = 0; i < letterboxPanels.length; ++i)
		{
			letterboxPanels[i] = 0;
		}
	}

	private static void setPanelFlag(final int slot, final int mask)
	{
		// Each panel uses 11 shorts starting at slot * 11. Entry 10 holds flags: 1 for active, 2
		// for width animating and 4 for height animating.
		letterboxPanels[slot * 11 + 10] |= (short) mask;
	}

	private static void clearPanelFlag(final int slot, final int mask)
	{
		letterboxPanels[slot * 11 + 10] &= (short) ~mask;
	}

	private static boolean hasPanelFlag(final int slot, final int mask)
	{
		return ((letterboxPanels[(slot * 11 + 10)] & mask) > 0);
	}

	public static boolean isPanelActive(final int slot)
	{
		return hasPanelFlag(slot, 1);
	}

	private static void initPanel(final int slot, final int x, int y, final int width, final int height, final int endWidth, final int endY, final long duration)
	{
		// endHeight is taken from the unadjusted y. For slot 1 at y 320 with endY 245 it is -75,
		// so the target height is 75 and the speed is -75 * 1000 / 500 = -150 per second.
		final short endHeight = (short) (endY - y);
		// A negative height means the panel extends upward from y. Here y moves to the top edge
		// and the height is stored as a positive value.
		if(height < 0)
		{
			y += height;
		}
		final int currentWidth = abs(240);
		final int currentHeight = abs(height);
		letterboxPanels[slot * 11] = 0;
		letterboxPanels[(slot * 11 + 1)] = (short) y;
		letterboxPanels[(slot * 11 + 3)] = (short) currentHeight;
		letterboxPanels[(slot * 11 + 2)] = (short) currentWidth;
		letterboxPanels[slot * 11 + 6] = (short) abs(240);
		letterboxPanels[(slot * 11 + 7)] = (short) abs(endHeight);
		letterboxPanels[slot * 11 + 9] = (letterboxPanels[(slot * 11 + 8)] = 0);
		final short heightChange = (short) (endHeight - height);
		letterboxPanels[(slot * 11 + 4)] = 0;
		// The duration must not be zero, or this division throws.
		letterboxPanels[(slot * 11 + 5)] = (short) (heightChange * 1000 / duration);
		setPanelFlag(slot, 2);
		setPanelFlag(slot, 4);
	}

	public static void openCaption(final int textId)
	{
		resetPanels();
		openPanels();
		showCaption(textId);
		// Stays set until the closing panels finish. It suppresses the shake and is reported by
		// isPausedForCaption.
		captionPaused = true;
	}

	private static void showCaption(final int textId)
	{
		captionTextId = textId;
		captionOpen = true;
		captionLineOffset = 0;
		// fontSize must not be zero. The step is 65 / fontSize, stored as a byte.
		captionPageLines = (byte) (65 / fontSize);
		selectScreenKeyMap((byte) 4);
	}

	private static void openPanels()
	{
		// The top panel grows down from 0 to 75 and the bottom panel grows up from 320 to 245,
		// both over 500 ms.
		initPanel(0, 0, 0, 240, 0, 240, 75, 500L);
		setPanelFlag(0, 1);
		initPanel(1, 0, 320, 240, 0, 240, 245, 500L);
		setPanelFlag(1, 1);
		panelsOpen = true;
	}

	private static void advanceCaption()
	{
		if(captionShowing)
		{
			if(!captionAllShown)
			{
				captionLineOffset += captionPageLines;
				return;
			}
			scheduleTimer((short) 112, 0L, null);
		}
	}

	public static void closePanels()
	{
		// This reverses the opening: both panels shrink back to zero height at the screen edges.
		initPanel(0, 0, 0, 240, 75, 240, 0, 500L);
		initPanel(1, 0, 320, 240, -75, 240, 320, 500L);
		panelsClosing = true;
	}

	public static boolean isPausedForCaption()
	{
		return captionPaused;
	}

	private static void movePanels(final long elapsed)
	{
		boolean allDone = true;
		for(int i = 0; i < 2; ++i)
		{
			final boolean moving = hasPanelFlag(i, 2) || hasPanelFlag(i, 4);
			allDone = (!moving && allDone);
			if(moving)
			{
				final short speedW = letterboxPanels[(i * 11 + 4)];
				final short speedH = letterboxPanels[(i * 11 + 5)];
				letterboxPanels[i * 11 + 8] += (short) elapsed;
				letterboxPanels[i * 11 + 9] += (short) elapsed;
				// The same remainder scheme as the camera drag. Speeds are pixels per second, and
				// entries 8 and 9 keep the unconsumed milliseconds.
				final int stepW = speedW * letterboxPanels[(i * 11 + 8)] / 1000;
				final int stepH = speedH * letterboxPanels[(i * 11 + 9)] / 1000;
				letterboxPanels[i * 11 + 8] = (speedW != 0) ? (short) (letterboxPanels[i * 11 + 8] - (short) (stepW * 1000 / speedW)) : 0;
				letterboxPanels[i * 11 + 9] = (speedH != 0) ? (short) (letterboxPanels[i * 11 + 9] - (short) (stepH * 1000 / speedH)) : 0;
				final boolean widthGrowing = letterboxPanels[i * 11 + 2] <= letterboxPanels[i * 11 + 6];
				final boolean heightGrowing = letterboxPanels[i * 11 + 3] <= letterboxPanels[i * 11 + 7];
				if(widthGrowing)
				{
					if(hasPanelFlag(i, 2))
					{
						letterboxPanels[(i * 11 + 2)] += (short) abs(stepW);
						if(letterboxPanels[(i * 11 + 2)] >= letterboxPanels[(i * 11 + 6)])
						{
							if(stepW < 0)
							{
								// A negative step means the panel grows toward lower coordinates,
								// so its position moves by the step. On overshoot the excess is
								// added back.
								letterboxPanels[i * 11] += (short) (stepW + (letterboxPanels[(i * 11 + 2)] - letterboxPanels[(i * 11 + 6)]));
							}
							letterboxPanels[(i * 11 + 2)] = letterboxPanels[(i * 11 + 6)];
							clearPanelFlag(i, 2);
						}
						else if(stepW < 0)
						{
							letterboxPanels[i * 11] += (short) stepW;
						}
					}
				}
				else if(hasPanelFlag(i, 2))
				{
					letterboxPanels[i * 11 + 2] -= abs(stepW);
					if(letterboxPanels[(i * 11 + 2)] <= letterboxPanels[(i * 11 + 6)])
					{
						if(stepW < 0)
						{
							letterboxPanels[i * 11] += (short) (stepW - (letterboxPanels[(i * 11 + 2)] - letterboxPanels[(i * 11 + 6)]));
						}
						letterboxPanels[(i * 11 + 2)] = letterboxPanels[(i * 11 + 6)];
						clearPanelFlag(i, 2);
					}
					else if(stepW > 0)
					{
						letterboxPanels[i * 11] += (short) stepW;
					}
				}
				if(heightGrowing)
				{
					if(hasPanelFlag(i, 4))
					{
						letterboxPanels[i * 11 + 3] += abs(stepH);
						if(letterboxPanels[(i * 11 + 3)] >= letterboxPanels[(i * 11 + 7)])
						{
							if(stepH < 0)
							{
								letterboxPanels[i * 11 + 1] += (short) (stepH + (letterboxPanels[(i * 11 + 3)] - letterboxPanels[(i * 11 + 7)]));
							}
							letterboxPanels[(i * 11 + 3)] = letterboxPanels[(i * 11 + 7)];
							clearPanelFlag(i, 4);
						}
						else if(stepH < 0)
						{
							letterboxPanels[i * 11 + 1] += (short) stepH;
						}
					}
				}
				else if(hasPanelFlag(i, 4))
				{
					letterboxPanels[i * 11 + 3] -= abs(stepH);
					if(letterboxPanels[(i * 11 + 3)] <= letterboxPanels[(i * 11 + 7)])
					{
						if(stepH < 0)
						{
							letterboxPanels[i * 11 + 1] += (short) (stepH - (letterboxPanels[(i * 11 + 3)] - letterboxPanels[(i * 11 + 7)]));
						}
						letterboxPanels[(i * 11 + 3)] = letterboxPanels[(i * 11 + 7)];
						clearPanelFlag(i, 4);
						continue;
					}
					if(stepH > 0)
					{
						// A positive step while shrinking moves the panel edge down, as for the
						// bottom panel closing back to 320.
						letterboxPanels[i * 11 + 1] += (short) stepH;
					}
				}
			}
		}
		if(panelsOpen && !allDone)
		{
			// Fit the camera view between the top and bottom panels
			final short topHeight = letterboxPanels[3];
			minX = 0;
			cameraMinY = topHeight;
			viewWidth = 240;
			// Entry 14 is the bottom panel's height (slot 1, index 3). For example, two 75 high
			// panels leave a view 170 high starting at y 75.
			viewHeight = (short) (320 - letterboxPanels[3] - letterboxPanels[14]);
			computeLayout();
		}
		// Spawning may only tick once a round has begun and both panels have finished moving.
		captionShowing = (captionOpen && allDone);
		// The panels have finished closing, so the full 240x320 view is restored and the camera
		// mode is chosen from the scene: a scene in mode 0 or 1 uses state 3, and having no scene
		// uses the follow state 1.
		if(panelsClosing && allDone)
		{
			clearPanelFlag(0, 1);
			clearPanelFlag(1, 1);
			resetPanels();
			resetView();
			if(hasScene())
			{
				if(menu.getMode() != 0 && menu.getMode() != 1)
				{
					menu.restoreView();
				}
				else
				{
					currentKind = 3;
				}
			}
			else
			{
				currentKind = 1;
			}
			panelsOpen = false;
			if(currentState != 9)
			{
				playKeysActive = true;
				selectPlayKeyMap(restartIndex);
			}
			setDrawFlags(8192);
		}
	}
	public static boolean isAlertUnseen(final int mask)
	{
		return (alertFlags & mask) == 0;
	}

	public static void showAlert(final int mask)
	{
		openAlert(mask);
	}

	public static void showAlertOnce(final int mask)
	{
		// The alert is shown only the first time its bits are set. showAlert shows it every time.
		if(isAlertUnseen(mask))
		{
			alertFlags |= mask;
			openAlert(mask);
		}
	}


    /**
     * Maps a single flag bit to a number. Combined or unknown bits return before any state
     * changes. Three bits share 125 and three others share 126.
     */
    private static void openAlert(int alertBit) {
        int num;
        switch (alertBit) {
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
        if (panelsOpen && !panelsClosing)
            GameCanvas.showCaption(num);
        else
            GameCanvas.openCaption(num);
        alertShowing = true;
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
                stream.skipBytes(stream.readByte() << 1);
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
            indexTable = tileIds = new short[mapHeight * mapWidth << 1];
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
                short argCount = stream.readByte();
                // Only objects inside the loaded area are created
                if (x < startX || x >= startX + width || y < startY
                        || y >= startY + height) {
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
                                    GameCanvas.insertNode(bullet1,
                                            bullet1.place(category,
                                                    subtype, x, y, args));
                                    break;
                                case 0x6:
                                    Sprite missile2 = new Missile();
                                    missile2.init(category, subtype, 0, false);
                                    GameCanvas.insertNode(missile2,
                                            missile2.place(category,
                                                    subtype, x, y, args));
                                    break;
                                case 0x7:
                                    enemy = new Enemy();
                                    enemy.init(category, subtype, 0, false);
                                    enemy.mode = 1;
                                    GameCanvas.insertNode(enemy,
                                            enemy.place(category,
                                                    subtype, x, y, args));
                                    break;
                                case 0x8:
                                    enemy = new Enemy();
                                    enemy.init(category, subtype, 0, false);
                                    enemy.mode = 2;
                                    GameCanvas.insertNode(enemy,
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
                                        rx1 = args[0];
                                        rx2 = x;
                                    }
                                    if (ry1 < ry2) {
                                        ry1 = args[1];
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
        loadObjectTables();
        MenuScreen.clearAll();

        String levelDatasRes = "Maps_LvlDatas_nb_" + levelNumber + "";
        try {
            DataInputStream levelDatas = openResource(levelDatasRes);

            byte tileIndexSize = levelDatas.readByte();

            try {
                tileCols = (short) levelDatas.readUnsignedByte();
                mapRows = (short) levelDatas.readUnsignedByte();
                // The 3 covers the colour bytes. The tile block is skipped here because this pass
                // only needs the header behind it.
                levelDatas.skipBytes(3 + tileCols * mapRows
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
            blocksY = (short) (mapRows / cellHeight);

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
            byte patchValue = dirDeltas == null ? -1 : dirDeltas[layer2Tileset + layer1Tileset * 2];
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
        short startX = (short) originX;
        short startY = (short) originY;
        short width = blocksX;
        short height = blocksY;

        levelDatasRes = "Maps_LvlDatas_nb_" + levelNumber + "";
        try {
            // Reopened from the start, because the first pass has read past the tiles. The layout
            // is read again in the same order.
            DataInputStream levelDatas = openResource(levelDatasRes);

            byte tileIndexSize = levelDatas.readByte();

            // Load map datas
            readLevelTiles(levelDatas, tileIndexSize, startX, startY, width, height);

            // Then the objects placed in the map
            readObjects(levelDatas, startX, startY, width, height);

            // Close datas file
            levelDatas.close();
            levelDatas = null;

            System.gc();

            // Reached only if the tiles and objects loaded without an exception, as is
            // scrollPending.
            Sprite.setBlockSize(width, height);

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
        addedImages = null;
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
        tileImages = null;
        animTable = null;
        frameTable = null;
        tileGrid = null;
        tileIds = null;
        clearTimers();
        resetPanels();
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
        resetCameraState();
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
        campaignStep = 0;
        keptScore = 0;
        savedWeaponLevel = 1;
        savedBonusLives = 0;
        savedArmorLevel = 0;
        savedBaseRow = 0;
        // Copies savedBonusLives, savedWeaponLevel and savedArmorLevel, so these assignments must stay after theirs.
        bonusLives = savedBonusLives;
        PlayScreen.startWeaponLevel = savedWeaponLevel;
        PlayScreen.startArmorLevel = savedArmorLevel;
        version = 1;
    }

    /**
     * Layout: colorA, colorB, colorC, then campaignStep, savedBonusLives, savedWeaponLevel, savedArmorLevel, version, keptScore as 2 bytes
     * and savedBaseRow as 4 bytes, both big-endian. With 3-entry arrays that is 20 bytes. Any reader must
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
            buffer.write(campaignStep);
            buffer.write(savedBonusLives);
            buffer.write(savedWeaponLevel);
            buffer.write(savedArmorLevel);
            buffer.write(version);

            short objState = keptScore;
            buffer.write((objState >> 8) & 255);
            buffer.write((objState) & 255);

            int countState = savedBaseRow;
            // Example: 0x01020304 is written as 01 02 03 04.
            buffer.write(countState >>> 24);
            buffer.write((countState >> 16) & 255);
            buffer.write((countState >> 8) & 255);
            buffer.write((countState) & 255);
        } catch (Exception e) {
        }
    }

    public static byte getCurtainPos() {
        return curtainPos;
    }

    /**
     * Sets curtainPos from type, and curtainTarget, which is -1 unless set below. t indexes the
     * three colour arrays, so it must be 0 to 2.
     */
    private static void setCurtainPos(int t, int type) {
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

            // campaignStep overrides any target chosen from t. Values not listed keep it.
            switch (campaignStep) // levelType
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


    /**
     * Snapshots player values, then moves campaignStep one step through a fixed, non-contiguous sequence,
     * and each step sets a new curtainTarget. Step 18 moves to 21 with target -3. Any campaignStep not
     * listed, including 21, leaves both fields unchanged.
     */
    private static void finishLevel() {
        endSequence();
        // A negative activeTable means no table slot is written.
        if (activeTable >= 0) {
            flagsBytes[activeTable] = 2;
            counters[activeTable] = levelPickupsLeft;
        }
        keptScore = PlayScreen.endScore;
        savedWeaponLevel = PlayScreen.endWeaponLevel;
        savedBonusLives = bonusLives;
        savedArmorLevel = PlayScreen.endArmorLevel;
        savedBaseRow = baseRow;
        switch (campaignStep) {
            case 0:
                curtainTarget = -2;
                campaignStep = 3;
                break;
            case 3:
                curtainTarget = 2;
                campaignStep = 4;
                break;
            case 4:
                curtainTarget = 13;
                campaignStep = 5;
                break;
            case 5:
                curtainTarget = 8;
                campaignStep = 6;
                break;
            case 6:
                curtainTarget = 14;
                campaignStep = 9;
                break;
            case 9:
                curtainTarget = 21;
                campaignStep = 10;
                break;
            case 10:
                curtainTarget = 22;
                campaignStep = 11;
                break;
            case 11:
                curtainTarget = 17;
                campaignStep = 12;
                break;
            case 12:
                curtainTarget = 11;
                campaignStep = 15;
                break;
            case 15:
                curtainTarget = 23;
                campaignStep = 16;
                break;
            case 16:
                curtainTarget = 24;
                campaignStep = 17;
                break;
            case 17:
                curtainTarget = 18;
                campaignStep = 18;
                break;
            case 18:
                campaignStep = 21;
                curtainTarget = -3;
                // the campaign is over: the main menu offers the level select from now on
                hasItems = true;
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
                finishLevel();
                break;
            case 103:
                // Saves the view only on the transition into flag 32, so repeating 103 while the
                // flag is set does not save it again.
                if (menu != null && !hasFlag(32)) {
                    menu.saveView();
                }
                setFlags(32);
                break;
            case 104:
                clearFlags(32);
                if (menu != null) {
                    menu.restoreView();
                }
                break;
            case 105:
                requestCenterIfIdle();
                break;
            case 106:
                requestCenterIfIdle();
                break;
            case 107:
                requestCenterIfIdle();
                break;
            case 108:
                requestCenterIfIdle();
                break;
            case 110:
                // playKeysActive must be set before selectPlayKeyMap, which does nothing while it is false.
                if (isState((byte) 0)) {
                    currentSprite = gameState;
                    currentKind = 1;
                    playKeysActive = true;
                    selectPlayKeyMap(restartIndex);
                } else {
                    currentSprite = null;
                    currentKind = 0;
                    selectScreenKeyMap((byte) 1);
                }
                break;
            case 111:
                advanceCaption();
                break;
            case 112:
                // Acts once per B press: the flag is cleared here, so a repeated 112 does nothing.
                if (captionShowing) {
                    captionShowing = false;
                    alertShowing = false;
                    if (captionPaused) {
                        closePanels();
                    } else {
                        captionOpen = false;
                    }
                    captionPaused = false;
                }
                break;
            case 113:
                isForeground = true;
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
                Enemy.unlockHits();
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
                if (captionShowing) {
                    advanceCaption();
                    break;
                }
                // Without B pressed this falls back to command 113.
                handleCommand((short) 113);
                break;
            case 122:
                Particle.unlockTriggers();
                break;
            case 123:
                if (!captionAllShown) {
                    scheduleTimer((short) 112, 0L, null);
                }
                break;
            case 2400:
                short textId = getSequenceShort(0);
                gameState.prepareFrame();
                showCaption(textId);
                break;
            case 2401:
                gameState.requestAt(scriptLayer.posX, scriptLayer.posY, 2402);
                break;
            case 2403:
                short poseAnimation = getSequenceShort(0);
                short poseDuration = getSequenceShort(1);
                byte poseAfter = (byte) getSequenceShort(2);
                gameState.setPose(poseAnimation, poseDuration, poseAfter);
                break;
            case 2404:
                byte actionId = (byte) getSequenceShort(0);
                gameState.showActionIcon(actionId);
                break;
            case 2406:
                currentSprite = scriptLayer;
                currentKind = 2;
                break;
            case 2407:
                short anchor = getSequenceShort(0);
                short baseX = cameraLeft;
                short baseY = cameraTop;
                // Anchor selector: 0 is the player and 1 the script layer. 2 or any other value
                // keeps the camera position set above. Args 1 and 2 are offsets from the anchor.
                switch (anchor) {
                    case 0:
                        baseX = gameState.posX;
                        baseY = gameState.posY;
                        break;
                    case 1:
                        baseX = scriptLayer.posX;
                        baseY = scriptLayer.posY;
                        break;
                    case 2:
                        baseX = cameraLeft;
                        baseY = cameraTop;
                        break;
                }
                beginDrag(baseX + getSequenceShort(1), baseY + getSequenceShort(2), getSequenceShort(3), true);
                break;
            case 2409:
                short spawnAnchor = getSequenceShort(0);
                short spawnBaseX = cameraLeft;
                short spawnBaseY = cameraTop;
                switch (spawnAnchor) {
                    case 0:
                        spawnBaseX = gameState.posX;
                        spawnBaseY = gameState.posY;
                        break;
                    case 1:
                        spawnBaseX = scriptLayer.posX;
                        spawnBaseY = scriptLayer.posY;
                        break;
                    case 2:
                        spawnBaseX = cameraLeft;
                        spawnBaseY = cameraTop;
                        break;
                }
                short spawnDx = getSequenceShort(1);
                short spawnDy = getSequenceShort(2);
                // Arg 3 equal to 1 spawns at the point; any other value only requests it.
                if (getSequenceShort(3) == 1) {
                    gameState.spawnAt(spawnBaseX + spawnDx, spawnBaseY + spawnDy, 2402);
                } else {
                    gameState.requestAt(spawnBaseX + spawnDx, spawnBaseY + spawnDy, 2402);
                }
                break;
            case 2411:
                showAlertOnce(getSequenceShort(0));
                if (!alertShowing) {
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
            MenuScreen nextMenu = dialog.next;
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

    /**
     * Arguments of the script step whose command is being handled: they follow the step's length,
     * trigger, delay and command id.
     */
    public static short getParam(int index) {
        return getSequenceShort(index);
    }

    /**
     * Puts a sprite made during play into a paint layer and the update lists.
     */
    public static void addSprite(Sprite sprite, int layer) {
        insertNode(sprite, layer);
    }

    /**
     * Moves a sprite to another paint layer.
     */
    public static void setLayer(Sprite sprite, int layer) {
        addToLayer(sprite, layer);
    }

    /**
     * Queues an event to fire at once, for no particular sprite.
     */
    public static void postEvent(short id) {
        scheduleNow(id);
    }

    /**
     * The player has reached the boss. As when the letterbox closes, a boss in mode 0 or 1 is
     * fought with the camera in state 3, which keeps its floor in view.
     */
    public static void beginEncounter() {
        if (menu.getMode() == 0 || menu.getMode() == 1) {
            currentKind = 3;
        }
        requestCenter();
    }

    /**
     * Sets up the boss arena tables (the player's climbing steps and the marker slots) and loads
     * the boss's script table: rf, ri and re for types 0, 1 and 2. Type -1 keeps the loaded table.
     */
    public static void setBossType(int type) {
        treeData = courseTable;
        hazardPoints = targetPositions;
        if (type >= 0) {
            loadScriptTable(type);
        }
    }

    /**
     * Selects the record of the boss script for a phase of the fight: 0 holds the intro and
     * defeat sequences, 1 the patterns before the player reaches the boss's top, 2 those after.
     */
    public static void setBattlePhase(int phase) {
        int pos = 2;
        for (int i = 0; dataTable != null && i < phase && pos < dataTable.length; i++) {
            pos += dataTable[pos];
        }
        // A table without the phase's record keeps the record in use.
        if (dataTable != null && pos < dataTable.length) {
            skipRecords(phase);
        }
    }

    /**
     * Centres the view on the player and holds the camera there; the view becomes the arena that
     * boss attacks use.
     */
    public static void lockArena() {
        setStateIdle();
        setCameraPosition(gameState.posX - (viewWidth >> 1), gameState.getCenterY() - (viewHeight >> 1));
        Sprite.areaLeft = cameraLeft;
        Sprite.areaTop = cameraTop;
        Sprite.areaRight = cameraLeft + viewWidth;
        Sprite.areaBottom = cameraTop + viewHeight;
    }

    /**
     * Stops a camera drag in progress.
     */
    public static void stopScrolling() {
        clearFlags(128 | 256);
    }

    /**
     * Ends a running screen shake at once, as its timer 104 would.
     */
    public static void stopEffects() {
        if (cancelTimer((short) 104)) {
            handleCommand((short) 104);
        }
    }

    /**
     * Removes the creatures still in the level when the boss fight starts.
     */
    public static void clearEnemies() {
        for (Sprite s = Sprite.firstSprite(true), next; s != null; s = next) {
            next = s.nextSibling();
            if (s instanceof Creature) {
                deleteNode(s);
            }
        }
    }

    /**
     * A ring of eight particles flying out from (x, y).
     */
    public static void spawnExplosion(int x, int y) {
        Particle.spawnSpiral((short) x, (short) y, (short) 8, (short) 120, (short) 0, (short) 45, (short) 1, (short) 0, menu, (byte) 0, 0,
                false, (byte) 4);
    }

    public static int tileValueD(int x, int y) {
        short index = getTileRecordIndex(x, y);
        // -1 means no entry; it is returned as is instead of being used to index levelMap.
        if (index == -1) {
            return -1;
        }
        return levelMap[index][3];
    }

    public static int tileShape(int x, int y) {
        short index = getTileRecordIndex(x, y);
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

    public static int tileSurfaceOffset(int x, int y) {
        short index = getTileRecordIndex(x, y);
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
     * playKeysActive is cleared even when which is 2, 3 or unknown and no scene starts. 0 and 5 start
     * the same table.
     */
    private static void selectScreenKeyMap(byte which) {
        playKeysActive = false;
        int[] table;
        short[] indexTable;
        int baseValue;
        byte repeat;
        switch (which) {
            case 0:
                table = tableE;
                indexTable = tableEIndex;
                baseValue = 0;
                repeat = 0;
                break;
            case 1:
                table = tableF;
                indexTable = tableFIndex;
                baseValue = 2176;
                repeat = 2;
                break;
            case 2:
                return;
            case 3:
                return;
            case 4:
                table = tableG;
                indexTable = tableGIndex;
                baseValue = 32;
                repeat = 0;
                break;
            case 5:
                table = tableE;
                indexTable = tableEIndex;
                baseValue = 0;
                repeat = 0;
                break;
            default:
                return;
        }
        applyKeyMap(table, indexTable, baseValue, repeat);
    }

    public static void selectPlayKeyMap(byte index) {
        // Only acts while playKeysActive is set; restartIndex is recorded either way.
        if (playKeysActive) {
            int[] data;
            short[] indexTable;
            int baseValue;
            int repeat;
            int detect;
            switch (index) {
                case 0:
                    data = table0Data;
                    indexTable = table0Index;
                    baseValue = 150190;
                    repeat = 2;
                    detect = 1;
                    break;
                case 1:
                    data = table1Data;
                    indexTable = table1Index;
                    baseValue = 149678;
                    repeat = 2;
                    detect = 0;
                    break;
                case 2:
                    data = table2Data;
                    indexTable = table2Index;
                    baseValue = 2048;
                    repeat = 2;
                    detect = 0;
                    break;
                case 3:
                    data = table3Data;
                    indexTable = table3Index;
                    baseValue = 2048;
                    repeat = 2;
                    detect = 0;
                    break;
                case 4:
                    data = table4Data;
                    indexTable = table4Index;
                    baseValue = 0;
                    repeat = 0;
                    detect = 0;
                    break;
                case 5:
                    data = table5Data;
                    indexTable = table5Index;
                    baseValue = 18464;
                    repeat = 2;
                    detect = 0;
                    break;
                case 6:
                    data = table6Data;
                    indexTable = table6Index;
                    baseValue = 2048;
                    repeat = 2;
                    detect = 0;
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
                    repeat = 2;
                    detect = 0;
                    break;
                case 9:
                    data = table9Data;
                    indexTable = table9Index;
                    baseValue = 0;
                    repeat = 0;
                    detect = 0;
                    break;
                case 10:
                    data = table10Data;
                    indexTable = table10Index;
                    baseValue = 18464;
                    repeat = 2;
                    detect = 0;
                    break;
                case 11:
                    data = table11Data;
                    indexTable = table11Index;
                    baseValue = 0;
                    repeat = 0;
                    detect = 0;
                    break;
                case 14:
                    data = table14Data;
                    indexTable = table14Index;
                    baseValue = 0;
                    repeat = 0;
                    detect = 0;
                    break;
            }
            // repeat goes in as applyKeyMap's byte argument; detect only decides the phase
            // below.
            applyKeyMap(data, indexTable, baseValue, (byte) repeat);
            // A nonzero detect enters phase 1 only from phase 0, clearing input state once. A detect
            // of 0 always returns to phase 0.
            if (detect != 0) {
                if (phase == 0) {
                    inputFlags = 0;
                    lastInput = 0;
                    pendingTime = 0L;
                    phase = 1;
                }
            } else {
                phase = 0;
            }
        }
        restartIndex = index;
    }

    public static void startCutscene(int sequenceNumber, Sprite sprite) {
        startSequence(sequenceNumber, sprite);
        openPanels();
        selectScreenKeyMap((byte) 4);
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
                effects[i].setFlag(1 << 21);
                effects[i] = null;
            }
        }
    }

    /**
     * The canvas's part of a checkpoint (PlayScreen.storeCheckpoint): the level's slot keeps the pickups
     * still in the level, as the end of the level does (finishLevel), so loadStage brings back those.
     */
    public static void saveCheckpoint() {
        if (activeTable >= 0) {
            counters[activeTable] = levelPickupsLeft;
        }
    }

    /**
     * Loads the level again for a return to its checkpoint (PlayScreen.restoreLevel), as its start
     * does (loadCurrentLevel): its objects and cells are read anew, of the pickups those the checkpoint
     * kept, and the player's stats are the level's start values again (restorePlayerStats), so a pickup
     * that comes back gives its bonus once.
     */
    public static void loadStage(int level) {
        restorePlayerStats();
        resetLevel();
        unlockAll = false;
        loadLevel(level, 0);
        if (activeTable >= 0) {
            levelPickupsLeft = counters[activeTable];
        }
    }

    /** Takes out of play the blocks still falling; those a level stands in place stay. */
    public static void clearProjectiles() {
        Sprite next;
        for (Sprite s = Sprite.firstSprite(true); s != null; s = next) {
            next = s.nextSibling();
            if (s instanceof Bullet && s.velocityY != 0) {
                s.removeSelf();
            }
        }
    }

    public static void resetPlacedSprites() {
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
        return getTileRecordIndex(px / 24, py / 24);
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
            if (stopNegX && velX < 0) {
                deltaX = 12;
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
            overlapX = gridDistX + (halfA + halfB);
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
            gridDistY = abs(centerDy = yA + halfHeightA - yB - halfHeightB);
            int overlapY;
            if (velY > 0 && stopPosY && centerDy >= 0 || velY < 0 && stopNegY && centerDy <= 0) {
                centerDy = stopPosY && velY > 0 ? -1 : 1;
                int halfAY;
                int halfBY;
                if (centerDy > 0) {
                    halfAY = halfHeightA;
                    halfBY = restHeightB;
                } else {
                    halfAY = restHeightA;
                    halfBY = halfHeightB;
                }
                overlapY = gridDistY + (halfAY + halfBY);
            } else {
                if (centerDy == 0) {
                    centerDy = stopPosY ? -1 : 1;
                }
                int halfAY;
                int halfBY;
                if (centerDy > 0) {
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
                if (centerDy < 0) {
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
     * edges give zero overlap and no hit. Offsets and overlaps are left in deltaX, centerDy, moveDx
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
            if ((centerDy = yA + halfHeightA - yB - halfHeightB) > 0) {
                halfAY = halfHeightA;
                halfBY = restHeightB;
            } else {
                halfAY = restHeightA;
                halfBY = halfHeightB;
            }
            if ((moveDy = halfAY + halfBY - abs(centerDy)) > 0) {
                return true;
            }
            return false;
        }
        return false;
    }


	public static void moveEntity(Sprite sprite, int tileX, int tileY, short[] commands) {
		if (commands[0] == 0) {
			return;
		}
		// Only codes 1 to 13 are handled, and code 0 is skipped. The box starts as the 24x24 tile,
		// and codes 2 to 9 trim it by cmd[1] and cmd[2].
		if (commands[0] > 0 && commands[0] <= 13) {
			short[] cmd = commands;
			int ty = tileY;
			int tx = tileX;
			Sprite sprite2 = sprite;
			boxX = tx * 24;
			boxY = ty * 24;
			boxW = 24;
			boxH = 24;
			boxOffX = cmd[1];
			boxOffY = cmd[2];
			// shrink the tile box to the solid part of the tile shape
			switch (cmd[0]) {
			case 2:
				boxX += boxOffX;
				boxW -= boxOffX;
				break;

			case 3:
				boxW -= boxOffX;
				break;

			case 4:
				boxH -= boxOffY;
				boxY += boxOffY;
				break;

			case 5:
				boxH -= boxOffY;
				break;

			case 6:
				boxH -= boxOffY;
				boxW -= boxOffX;
				boxX += boxOffX;
				boxY += boxOffY;
				break;

			case 7:
				boxH -= boxOffY;
				boxW -= boxOffX;
				boxY += boxOffY;
				break;

			case 8:
				boxH -= boxOffY;
				boxW -= boxOffX;
				boxX += boxOffX;
				break;

			case 9:
				boxH -= boxOffY;
				boxW -= boxOffX;
				break;
			}
			if (collideRectsFull(sprite2.getLeft(), sprite2.getTop(), sprite2.getWidth(), sprite2.getHeight(), boxX, boxY, boxW, boxH, collisionOut, (short) (sprite2.posX - sprite2.prevX),
					(short) (sprite2.posY - sprite2.prevY), sprite2.wasLeftOf(boxX), sprite2.wasAbove(boxY), sprite2.wasRightOf(boxX + boxW), sprite2.wasBelow(boxY + boxH))) {
				int[] hit = collisionOut;
				int rectX = boxX;
				int rectY = boxY;
				int rectW = boxW;
				int rectH = boxH;
				int h = rectH;
				int w = rectW;
				int y = rectY;
				int x = rectX;
				int[] push = hit;
				short[] cmds = cmd;
				Sprite s = sprite2;
				moveDx = push[0];
				moveDy = push[1];
				absDx = abs(moveDx);
				absDy = abs(moveDy);
				moved = true;
				slopeHit = false;
				// With cmds[3] equal to 2, the side tests in cases 2 and 3 move 4 pixels into the
				// box.
				slopeOffset = cmds[3] == 2 ? 4 : 0;
				switch (cmds[0]) {
				case 1:
					if (!s.wasAbove(y) && !s.wasBelow(y + h)) {
						newVelY = 0;
						moveDy = 0;
						newVelX = moveDx <= 0 ? -1000 : 1000;
					} else {
						newVelX = 0;
						moveDx = 0;
						newVelY = moveDy <= 0 ? -1000 : 1000;
					}
					break;

				case 4:
					newVelX = 0;
					moveDx = 0;
					newVelY = moveDy <= 0 ? -1000 : 1000;
					break;

				case 3:
					newVelY = 0;
					moveDy = 0;
					if (s.wasLeftOf(x + slopeOffset)) {
						newVelX = 0;
						moveDx = 0;
					} else {
						// A hit on this side always pushes toward positive x, whatever direction
						// the overlap reported.
						if (moveDx < 0)
							moveDx = -moveDx;
						newVelX = moveDx <= 0 ? -1000 : 1000;
					}
					break;

				case 2:
					newVelY = 0;
					moveDy = 0;
					if (s.wasRightOf((x + w) - slopeOffset)) {
						newVelX = 0;
						moveDx = 0;
					} else {
						if (moveDx > 0)
							moveDx = -moveDx;
						newVelX = moveDx <= 0 ? -1000 : 1000;
					}
					break;

				case 5:
					newVelX = 0;
					moveDx = 0;
					if (s.wasBelow(y + h))
						newVelY = moveDy <= 0 ? -1000 : 1000;
					else
						newVelX = newVelY = moveDx = moveDy = 0;
					break;

				case 6:
					if (s.wasAbove(y) || s.wasLeftOf(x) || s == getPlayer() && s.getState() == 9)
						if (s.wasAbove(y)) {
							newVelX = 0;
							moveDx = 0;
							newVelY = moveDy <= 0 ? -1000 : 1000;
						} else {
							newVelY = 0;
							moveDy = 0;
							newVelX = moveDx <= 0 ? -1000 : 1000;
						}
					else {
						newVelX = 0;
						moveDx = 0;
						newVelY = moveDy <= 0 ? -1000 : 1000;
					}
					break;

				case 7:
					if (s.wasRightOf(x + w) || s.wasAbove(y) || s == getPlayer() && s.getState() == 9)
						if (s.wasAbove(y)) {
							newVelX = 0;
							moveDx = 0;
							newVelY = moveDy <= 0 ? -1000 : 1000;
						} else {
							newVelY = 0;
							moveDy = 0;
							newVelX = moveDx <= 0 ? -1000 : 1000;
						}
					else {
						newVelX = 0;
						moveDx = 0;
						newVelY = moveDy <= 0 ? -1000 : 1000;
					}
					break;

				case 8:
					if (s.wasBelow(y + h) || s.wasLeftOf(x))
						if (s.wasBelow(y + h)) {
							newVelX = 0;
							moveDx = 0;
							newVelY = moveDy <= 0 ? -1000 : 1000;
						} else {
							newVelY = 0;
							moveDy = 0;
							newVelX = moveDx <= 0 ? -1000 : 1000;
						}
					else
						newVelX = newVelY = moveDx = moveDy = 0;
					break;

				case 9:
					if (s.wasRightOf(x + w) || s.wasBelow(y + h))
						if (s.wasBelow(y + h)) {
							newVelX = 0;
							moveDx = 0;
							newVelY = moveDy <= 0 ? -1000 : 1000;
						} else {
							newVelY = 0;
							moveDy = 0;
							newVelX = moveDx <= 0 ? -1000 : 1000;
						}
					else
						newVelX = newVelY = moveDx = moveDy = 0;
					break;

				case 10:
				case 11:
				case 12:
				case 13:
					int slopeH = h;
					int slopeW = w;
					int slopeY = y;
					int slopeX = x;
					int[] out = push;
					short[] slopeCmd = cmds;
					Sprite target = s;
					boolean slopePushed = false;
					boxOffX = slopeCmd[1];
					switch (slopeCmd[0]) {
					case 10:
						slopePushed = resolveEdge(target, slopeX, slopeY + boxOffX, slopeW - boxOffX, slopeH - boxOffX, out, 0);
						break;

					case 11:
						slopePushed = resolveEdge(target, slopeX + boxOffX, slopeY + boxOffX, slopeW - boxOffX, slopeH - boxOffX, out, 4);
						break;

					case 12:
					case 13:
						// only push once the sprite's leading edge has passed the slope's start
						int dirIdx = slopeCmd[0] == 12 ? 0 : 4;
						short dirX = dirVectors[dirIdx];
						int edgeX = dirX > 0 ? target.getLeft() : target.getRight();
						int cornerX = slopeX;
						// The result is negative only when the leading edge lies beyond the start
						// point along dirX. Otherwise the push is zeroed and slopeHit stays false.
						if ((cornerX + (dirX < 0 ? 24 - boxOffX : boxOffX) - edgeX) * dirX < 0) {
							if (dirX > 0)
								cornerX += boxOffX;
							slopePushed = resolveEdge(target, cornerX, slopeY, slopeW - boxOffX, slopeH - boxOffX, out, dirIdx);
						} else {
							out[0] = 0;
							out[1] = 0;
						}
						break;
					}
					slopeHit = slopePushed;
					moveDx = push[0];
					moveDy = push[1];
					break;

				case 18:
				case 19:
					if (absDx > absDy) {
						newVelX = 0;
						moveDx = 0;
						newVelY = moveDy <= 0 ? -1000 : 1000;
					} else {
						newVelY = 0;
						moveDy = 0;
						newVelX = moveDx <= 0 ? -1000 : 1000;
					}
					if (Sprite.isBlockedAt((short) (s.posX + moveDx), (short) (s.posY + moveDy), s.collisionLayer))
						newVelX = newVelY = moveDx = moveDy = 0;
					break;
				}
				if (slopeHit) {
					slopeIndex = -1;
					switch (cmds[0]) {
					case 10:
					case 12:
						slopeIndex = 0;
						break;

					case 11:
					case 13:
						slopeIndex = 4;
						break;
					}
					// When a slope pushes, the new velocity is that slope's normal (nx, ny) taken
					// from dirVectors.
					newVelX = dirVectors[slopeIndex + 2];
					newVelY = dirVectors[slopeIndex + 3];
				}
				// The collision callback fires only when some displacement is left after the cases
				// above.
				if (moved && (moveDx != 0 || moveDy != 0))
					s.onTileCollision(cmds, moveDx, moveDy, newVelX, newVelY);
			}
		}
	}

	// Projects the sprite's leading corner onto the slope normal; a negative depth means penetration.
	private static boolean resolveEdge(Sprite sprite, int cellX, int cellY, int cellW, int cellH, int[] moveOut, int dirIdx) {
		boolean handled = false;
		short dx = dirVectors[dirIdx];
		short dy = dirVectors[dirIdx + 1];
		short nx = dirVectors[dirIdx + 2];
		short ny = dirVectors[dirIdx + 3];
		int depth = ((dx <= 0 ? sprite.getRight() : sprite.getLeft()) - (cellX + (cellW >> 1))) * nx
				+ ((dy <= 0 ? sprite.getBottom() : sprite.getTop()) - (cellY + (cellH >> 1))) * ny;
		if (depth < 0) {
			handled = true;
			int ox = nx * -depth / 1000000;
			int oy = ny * -depth / 1000000;
			// Rounding can shrink a small push to 0, so the slope direction stands in to keep the
			// push moving.
			if (ox == 0)
				ox = dx;
			if (oy == 0)
				oy = dy;
			moveOut[0] = ox;
			moveOut[1] = oy;
		} else {
			moveOut[1] = 0;
			moveOut[0] = 0;
		}
		return handled;
	}

	public static boolean isSlopeTile(int attr) {
		return attr == 12 || attr == 13 || attr == 10 || attr == 11;
	}

	public static void adjustBounds(Sprite sprite, int newX1, int newY1, int newX2, int newY2) {
		sprite.pushOut(newX1, newY1, newX2, newY2);
	}

	public static void pushApart(Sprite a, Sprite b) {
		// If a did not move this frame, the two sprites are swapped so that the moving one is
		// tested with its own velocity.
		if (a.posX - a.prevX == 0 && a.posY - a.prevY == 0) {
			Sprite tmp = a;
			a = b;
			b = tmp;
		}
		if (collideRectsFull(a.getLeft(), a.getTop(), a.getWidth(), a.getHeight(), b.getLeft(), b.getTop(), b.getWidth(), b.getHeight(), collisionOut, (short) (a.posX - a.prevX), (short) (a.posY - a.prevY),
				a.wasLeftOf(b.getHitLeft()), a.wasAbove(b.getHitTop()), a.wasRightOf(b.getHitRight()), a.wasBelow(b.getHitBottom()))) {
			a.onCollide(b, collisionOut[0], collisionOut[1]);
			// b reacts, with the push negated, when it takes a's type (a pickup or a creature the
			// player walks into; the player's collision mask names the kinds its own handlers take)
			// or when both sprites carry flag 128.
			if (((b.typeMask | b.collisionMask) & a.type) != 0 || a.hasFlag((short) 128) && b.hasFlag((short) 128))
				b.onCollide(a, -collisionOut[0], -collisionOut[1]);
		}
	}

	public static void testAttackHit(Sprite a, Sprite b) {
		// a is cast to Actor for attackDy, so a must be an Actor here.
		if (collideRectsFull(a.getAttackX(), a.getAttackY(), a.getAttackWidth(), a.getAttackHeight(), b.getLeft(), b.getTop(), b.getWidth(), b.getHeight(), collisionOut, a.attackDx, ((Actor) a).attackDy, a.wasLeftOf(b.getLeft()), a.wasAbove(b.getTop()), a.wasRightOf(b.getRight()),
				a.wasBelow(b.getBottom()))) {
			a.onAttackHit(b, collisionOut[0], collisionOut[1]);
			if (a.hasFlag((short) 128) && b.hasFlag((short) 128))
				b.onAttackHit(a, -collisionOut[0], -collisionOut[1]);
		}
	}

	public static void loadScriptTable(int idx) {
		String rid = "";
		switch (idx) {
		case 1:
			rid = "ri";
			break;

		case 2:
			rid = "re";
			break;

		case 3:
			rid = "rc";
			break;

		case 4:
			rid = "rm";
			break;

		case 5:
			rid = "rs";
			break;

		case 0:
			rid = "rf";
			break;
		}
		try {
			DataInputStream dis = openResource(rid);
			// The first short is the total count including itself, and it is kept at index 0. Any
			// read failure is swallowed, which can leave dataTable stale or partly filled.
			short size = dis.readShort();
			dataTable = new short[size];
			dataTable[0] = size;
			for (int i = 1; i < size; i++)
				dataTable[i] = dis.readShort();
			dis.close();
		} catch (Exception e) {
		}
	}

	public static void skipRecords(int amount) {
		// Records start at index 2, and each one begins with its own length in shorts. For
		// example, with dataTable[2] = 5, skipping one record lands at 7.
		dataPos = 2;
		for (int i = 0; i < amount; i++)
			dataPos += dataTable[dataPos];
		sequencePos = (short) (dataPos + 2);
	}

	public static short getPatternCount() {
		return dataTable[dataPos + 1];
	}

	private static short readStepType() {
		return dataTable[stepPos + 1];
	}

	private static short getTableShort(int group, int step, int elementOffset) {
		int pos = 0;
		short[] table = treeData;
		for (int i = 0; i < group; i++)
			pos += table[pos] * 3 + 1;
		return table[(pos + step * 3) + elementOffset + 1];
	}

	public static int getTableStepCount(int group) {
		int pos = 0;
		short[] table = treeData;
		for (int i = 0; i < group; i++)
			pos += table[pos] * 3 + 1;
		// This returns the count word of group a, not a position.
		return table[pos];
	}

	public static short getTableFirst(int a, int b) {
		return getTableShort(a, b, 0);
	}

	public static short getTableSecond(int a, int b) {
		return getTableShort(a, b, 1);
	}

	public static short getTableThird(int a, int b) {
		return getTableShort(a, b, 2);
	}

	public static int getPointX(int idx) {
		// Points are stored as interleaved x, y pairs.
		return hazardPoints[idx << 1];
	}

	public static int getPointY(int idx) {
		return hazardPoints[(idx << 1) + 1];
	}

	public static void startSequence(int sequenceNumber, Sprite sprite) {
		// A level without a script table has no sequence to run: it stops at once, so the sprite
		// still hears 1001.
		if (dataTable == null) {
			scriptLayer = sprite;
			stopSequence();
			return;
		}
		// The search steps over b sub-records inside the current record, and stepPos ends up on
		// the first step of the chosen one.
		sequencePos = (short) (dataPos + 2);
		for (int i = 0; i < sequenceNumber; i++)
			sequencePos += dataTable[sequencePos];
		stepPos = (short) (sequencePos + 2);
		debugMode = true;
		scriptLayer = sprite;
		resumeSequence();
	}

	public static short getSequenceShort(int offset) {
		return dataTable[finishedStepPos + 4 + offset];
	}

	private static void startTimer() {
		finished = false;
		scheduleTimer(TIMER_ANIM, dataTable[stepPos + 2], null);
	}

	private static void resumeSequence() {
		finished = true;
		// A step type of -1 arms timer 1000, using the delay stored two shorts into the step.
		if (readStepType() == -1)
			startTimer();
	}

	private static void stopSequence() {
		debugMode = false;
		// Timer 1001 is given to the sprite 500 ms after the sequence stops.
		if (scriptLayer != null)
			scheduleTimer((short) 1001, 500L, scriptLayer);
	}

	public static void endSequence() {
		// Only a running sequence is torn down, so calling this twice is harmless.
		if(debugMode) {
			cancelTimer(TIMER_ANIM);
			stopSequence();
		}
	}

	// Moves (x2, y2) along (dirX, dirY) by a distance taken from a quadratic in fixed point.
	public static int[] solveIntersection(int x1, int y1, int radius, int x2, int y2, int dirX, int dirY) {
		int dx = x2 - x1;
		int dy = y2 - y1;
		// These are the coefficients of qa*t^2 + qb*t + qc. Below 1000, qa is treated as zero and
		// the linear root is used.
		int qa = radius * radius - (dirX * dirX + dirY * dirY);
		int qb = -2 * (dirX * dx + dirY * dy);
		int qc = -(dx * dx + dy * dy);
		// The returned array is shared, so the next call overwrites it.
		int[] out = resultBuf;
		int dist;
		if (qa < 1000) {
			if (qb != 0)
				dist = abs(qc * 100 / qb);
			else
				dist = 0;
		} else {
			int sa = qa / 1000;
			int sb = qb / 1000;
			int sc = qc / 1000;
			// The root (-b + sqrt(b*b - 4ac)) / 2a. A negative discriminant makes Math.sqrt return
			// NaN, which the int cast turns into 0.
			dist = abs(100 * (int) ((-sb + (double) (int) Math.sqrt(sb * sb - sa * 4 * sc)) / (sa * 2)));
		}
		out[0] = x2 + dist * dirX / 1000;
		out[1] = y2 + dist * dirY / 1000;
		return out;
	}

	public static void collectGarbage() {
		System.gc();
	}

	public static int abs(int i) {
		// Integer.MIN_VALUE comes back unchanged and still negative.
		return i > 0 ? i : -i;
	}

	public static double sqrt(double d) {
		return (int) Math.sqrt(d);
	}

	public static int randomRange(int a, int b) {
		// Both ends are inclusive, and the mask keeps the dividend non-negative. b must not be
		// below a, and b - a + 1 of zero divides by zero.
		return a + (random.nextInt() & 0x7fffffff) % ((b - a) + 1);
	}

	public static void fillRect(Graphics g, int x, int y, int width, int height) {
		g.fillRect(x, y, width, height);
	}

	private static int sinLookup(int angle) {
		// A full turn is 1440 units and a quarter turn is 360. For example, -10 wraps to 1430 and
		// reads cosTable[10].
		angle %= 1440;
		if (angle < 0)
			angle += 1440;
		if (angle < 360)
			return cosTable[angle];
		else if (angle < 720)
			return -cosTable[360 - (angle - 360)];
		else if (angle < 1080)
			return -cosTable[angle - 720];
		else
			return cosTable[360 - (angle - 1080)];
	}

	private static int atan2Angle(int a, int b) {
		if (a == 0 && b == 0)
			return 0;
		// Negative b is reflected about 1440 and negative a about 720, so the loop below only sees
		// the first quadrant.
		if (b < 0)
			return 1440 - atan2Angle(a, -b);
		else if (a < 0)
			return 720 - atan2Angle(-a, b);
		int rmax = 0;
		// s is a*a/(a*a+b*b) in 12-bit fixed point, and the result is the first index whose
		// squared table value is at or below it. If no index matches, the result is 0.
		long s = (a * a << 12) / ((a * a) + (b * b));
		for (int i = 0; i < cosTable.length; i++)
			if (s >= (cosTable[i] * cosTable[i]) >> 12) {
				rmax = i;
				break;
			}
		return rmax;
	}

	public static int cos(int a) {
		// Shifting the angle by a quarter turn turns the sine lookup into a cosine.
		return sinLookup(360 - a);
	}

	public static int sin(int a) {
		return sinLookup(a);
	}

	public static int angleOf(int a, int b) {
		return atan2Angle(a, b);
	}

	public static int toAngleUnits(int a) {
		return a << 2;
	}

	public static int fromFixed(int a) {
		return a >> 12;
	}

	public static short getTileRecordIndex(int tileX, int tileY) {
		// Each tile takes two shorts with a row stride of mapWidth*2, and the first one picks the
		// frame. For example, with mapWidth 10, tile (3,2) reads index 46.
		// Cells outside the map have no entry.
		if (tileX < 0 || tileY < 0 || tileX >= mapWidth || tileY >= mapHeight) {
			return -1;
		}
		return frameTable[indexTable[((mapWidth << 1) * tileY) + (tileX * 2)]][0];
	}

	public static short[] getAnimFrame(int animIdx, int frameIdx) {
		return Actor.animFrames[Actor.animOffsets[animIdx] + frameIdx];
	}

	/**
	 * Reads the object kinds that getAnimFrame returns, once, before the first level needs them.
	 */
	private static void loadObjectTables() {
		if (Actor.animFrames == null) {
			try {
				DataInputStream stream = openResource(mapObjectsFile);
				Actor.loadTables(stream);
				stream.close();
			} catch (Exception e) {
			}
		}
	}

	private static void loadGroup(int b) {
		initMenuLinks();
		// A group without a file name shows its splash here (state 2), with time starting 1500 ms
		// below zero. Any other group goes to state 4 with the name. prevSplashState is saved first in
		// both cases.
		if (fileNames[b].compareTo("") == 0) {
			prevSplashState = splashState;
			groupSplashItem = groupItems[b];
			resetTimers();
			loadSplash(groupSplashItem);
			time = -1500L;
			splashState = 2;
		} else {
			prevSplashState = splashState;
			setUrlState(fileNames[b]);
			splashState = 4;
		}
	}



    private static void startLevelMusic(byte musicType, boolean isRightSoftKey, boolean isLeftSoftKey)
    {
        // In most branches 32770 is sent first and the mode code second. For mode 0 with the right
        // key held, 32769 comes before 32770. Mode 4 sends 32770 alone, and other modes send
        // nothing.
        switch (musicType)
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

    public static void resumeLevelMusic()
    {
        boolean right = rightHeld;
        boolean left = leftHeld;

        int keyCode;
        // Picks the same second code startLevelMusic sends for this mode. Any mode above 2 queues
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

    // Sizes are given for the 240x320 screen this build draws, so like the two above it keeps them.
    private static double scale(double value)
    {
        return value;
    }

    private static boolean allFlagBitsSet()
    {
        return (stateFlags & 0x3) == 0x3;
    }

    private static void updateFrame(long deltaTime)
    {
        // A set skipUpdateOnce makes this call skip the whole frame once, timers and sprites included,
        // and then clears itself.
        if (skipUpdateOnce)
        {
            skipUpdateOnce = false;
            return;
        }
        if (!captionPaused)
            timerClock += deltaTime;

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


            if (debugMode && finished && timerValue != -1 && readStepType() == timerValue)
                startTimer();

            switch (timerValue)
            {
                case TIMER_ANIM:
                    if (debugMode)
                    {
                        // Offset 3 of the current record is a delay; -1 means no timer is
                        // scheduled.
                        short delay = dataTable[stepPos + 3];
                        if (delay != -1) scheduleTimer(delay, 0L, scriptLayer);
                        finishedStepPos = stepPos;
                        // dataTable holds length-prefixed records: dataTable[stepPos] is the
                        // record's length and sequencePos + dataTable[sequencePos] marks the end of the
                        // sequence. finishedStepPos keeps the record just finished before stepPos steps
                        // past it.
                        if ((stepPos += dataTable[stepPos]) < sequencePos + dataTable[sequencePos])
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
            finishLevel();
            curtainTarget = 4;
            demoExpired   = true;
        }
        if (autoMode && countLimitActive && countReached >= countLimit)
        {
            finishLevel();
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
            // While paused, effect ages, the HUD and sprite updates freeze, but movePanels,
            // advanceAll and the camera below still run.
            if (!captionPaused)
            {
                // movers is packed as (x, y, age) triples; age is a short, so it grows by the
                // frame delta and wraps past 32767.
                for (int i = 0; i < moverCount; i++)     movers[i*3+2] = (short) (movers[i*3+2] + stepDelta);
                for (int i = 0; i < moverCount; i++)
                {
                    if (movers[i*3+2] > effectDuration(2, 0))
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

                // imageData is packed as (x, y, remaining) triples, with addedImages as a parallel
                // array. Here the time counts down rather than up, and both arrays shift together.
                for (int i = 0; i < imageCount; i++)
                {
                    imageData[i + i + i + 2] -= stepDelta;
                    if (imageData[i + i + i + 2] <= 0)
                    {
                        for (int j = i + 1; j < imageCount; j++)
                        {
                            addedImages[j - 1] = addedImages[j];
                            imageData[j + j + j - 3] = imageData[j + j + j];
                            imageData[j + j + j - 2] = imageData[j + j + j + 1];
                            imageData[j + j + j - 1] = imageData[j + j + j + 2];
                        }
                        --imageCount;
                        --i;
                    }
                }

                if (sprites[11] != null) sprites[11].update(stepDelta);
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
                Sprite.updateAll(Sprite.firstSprite(true), stepDelta, spriteBuffer);
                Sprite.lateUpdateAll(Sprite.firstSprite(true), stepDelta, spriteBuffer);
                if (gameState != null)
                    MenuScreen.checkAll(gameState.posX, gameState.posY, stepDelta);
            }

            movePanels(stepDelta);
            Sprite.advanceAll(Sprite.firstSprite(true));
            updateCamera(deltaTime);

            // effectActive takes precedence over curtainTarget. After -2 the curtain target
            // becomes 9, so the next transition dispatches state 9. After -3 it becomes -1, so the
            // next transition restarts.
            if (active)
            {
                active = false;
                stopAudio(true);
                clearEffects();
                inMenu = false;
                if (effectActive)
                {
                    dirty = false;
                    selectScreenKeyMap((byte)0);
                    resetLevel();
                    effectActive = false;
                }
                else
                {
                    switch (curtainTarget)
                    {
                        case -3:
                            showStoryScreen(2);
                            curtainTarget = -1;
                            break;
                        case -2:
                            showStoryScreen(1);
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
                                selectScreenKeyMap((byte)0);
                                queueRequest(32768, 1);
                                goTo(23);
                                curtainTarget = -1;
                            }
                            else
                            {
                                openNextLevel(curtainTarget);
                                curtainTarget = -1;
                            }
                            break;
                        default:
                            openNextLevel(curtainTarget);
                            curtainTarget = -1;
                            break;
                    }
                }
            }
        }
        // The drop sound is scheduled only if no move key was seen this frame. moveKeyThisFrame
        // is cleared every frame either way.
        if (!PlayScreen.moveKeyThisFrame && PlayScreen.moveActive)
        {
            PlayScreen.moveActive = false;
            scheduleTimer(TIMER_DROP_A, 0L, null);
        }
        PlayScreen.moveKeyThisFrame = false;
    }

    private static void drawScene(Graphics g)
    {
        // Nothing is drawn unless inMenu is set. The screen is fixed at 240x320.
        if (inMenu)
        {
            g.setClip(0, 0, CONTENT_W, CONTENT_H);
            for (Sprite layer = layers; layer != null; layer = layer.next)
                layer.prepareFrame();
            if (isDrawFlagSet(4))
            {
                g.setClip(viewportX, viewportY, animationPhase, animationStep);
                // When scrolled, the back image is drawn again at cursorRight and/or bottomY to
                // fill past clipRight/clipBottom. Anchor 20 is TOP|LEFT.
                int right = bufferWrapX + animationPhase;
                g.drawImage(backImage, animationTick, column, 20);
                if (bufferWrapX != 0 || bufferWrapY != 0)
                {
                    if (right > clipRight)   g.drawImage(backImage, cursorRight, column, 20);
                    if (bufferWrapY + animationStep > clipBottom)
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
                if (isDrawFlagSet(8 << i))
                    if (i == 0 && hasScene()) {
                        LevelScene.clipToPanel(g);
                        paintLayer(g, i);
                        LevelScene.clipToScreen(g);
                    }
                    else
                        paintLayer(g, i);
            }
            // cellMask is a row-major grid of 24 px cells, mapWidth wide; e.g. Sprite.viewLeft 50
            // starts at column 2. Only the far edges are clamped to the map. Markers sit at the
            // horizontal centre (+12) and bottom edge ((i+1)*24) of each cell.
            if (cellMask != null && sprites[11] != null && isDrawFlagSet(16384)) {
                int x0 = Sprite.viewLeft / 24;
                int y0 = Sprite.viewTop / 24;
                int x1 = Sprite.viewRight / 24 + 1;
                int y1 = Sprite.viewBottom / 24 + 1;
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
                    drawEffectFrame(2, g, viewportX + movers[j] + cameraX, viewportY + movers[j+1] + cameraY, movers[j+2], 0);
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
                    g.drawImage(addedImages[i], x, y, 3);
                }
            }
            // This fill covers everything drawn so far in one colour. Only the overlays drawn
            // after it stay visible.
            if (isDrawFlagSet(131072)) {
                g.setColor(backgroundColor);
                fillRect(g, 0, 0, CONTENT_W, CONTENT_H);
            }

            for (int i = 0; i < 2; ++i) {
                if (hasPanelFlag(i, 1))
                {
                    g.setColor(0, 0, 0);
                    // Each slot in letterboxPanels is 11 shorts wide; the first four are used as x, y,
                    // width and height.
                    fillRect(g, letterboxPanels[i * 11], letterboxPanels[i * 11 + 1], letterboxPanels[i * 11 + 2], letterboxPanels[i * 11 + 3]);
                }
            }

            if (captionShowing)
                captionAllShown = drawLines(g, captionTextId, 10, 245, 220, 65, captionLineOffset, 3);


            if (isDrawFlagSet(8192))
            {
                g.setClip(0, 0, CONTENT_W, CONTENT_H);
                int y = menu != null ? menu.paintGauge(g) : 0;
                statusHeight = y;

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

                g.setClip(0, 0, CONTENT_W, CONTENT_H);
                // lives is added to the score text's y. While below 6 it rises 12 per frame and
                // clamps at 6; e.g. -30 goes -18, -6, 6.
                if (lives < 6 && (lives += 12) > 6) lives = 6;
                if (!altLayout)
                {
                    if (isPickupTaken((short)1))
                    {
                        if (isPickupTaken((short)2))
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
                    if (isPickupTaken((short)1))
                    {
                        if (isPickupTaken((short)2))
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
                    g.setClip(0, 0, CONTENT_W, CONTENT_H);
                    if (captionShowing)
                    {
                        // Anchors 36 = BOTTOM|LEFT and 40 = BOTTOM|RIGHT pin the soft-key icons to
                        // the screen's bottom corners; altLayout swaps the corners.
                        g.drawImage(buttonIconA, 0, 320, 36);
                        if (!captionAllShown)
                            g.drawImage(buttonIconE, 240, 320, 40);
                    }
                    else
                    {
                        g.drawImage(bottomImage, 0, 320, 36);
                        if (!hasPanelFlag(0, 1))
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
                    g.setClip(0, 0, CONTENT_W, CONTENT_H);
                    if (captionShowing)
                    {
                        g.drawImage(buttonIconA, 240, 320, 40);
                        if (!captionAllShown)
                            g.drawImage(buttonIconE, 0, 320, 36);
                    }
                    else
                    {
                        g.drawImage(bottomImage, 240, 320, 40);
                        if (!hasPanelFlag(0, 1))
                            g.drawImage(bottomAltImage, 0, 320, 36);
                    }
                }
            }

            g.setClip(0, 0, CONTENT_W, CONTENT_H);
        }
    }

    public static void setDrawFlags(int flags)
    {
        // Flags only accumulate here; clearDrawFlags is the only way to remove them.
        drawFlags |= flags;
    }

    public static void clearDrawFlags(int flags)
    {
        drawFlags &= ~flags;
    }

    /**
     * Puts the HUD back at rest: no flying dots, the score text settled and rebuilt on the next
     * draw.
     */
    public static void resetHud()
    {
        curveCount = 0;
        lives = 6;
        lastScore = -1;
    }

    /**
     * Fills a bar of the boss gauge in the given colour, in proportion to value over max.
     */
    public static void drawBar(Graphics graphics, boolean flag, int value, int max, int x, int y, int width, int height,
            short style, int red, int green, int blue)
    {
        if (max > 0)
        {
            graphics.setStrokeStyle(0);
            int filled;
            // For example, value 30 with max 60 in a bar 46 wide fills 22 pixels. The fill never
            // exceeds width - 1, so neighbouring bars keep their shared column, and max 0 or less
            // draws nothing.
            if ((filled = value * (width - 1) / max) > width - 1)
            {
                filled = width - 1;
            }
            graphics.setColor(red, green, blue);
            graphics.fillRect(x, y, filled, height);
        }
    }

    private static boolean isDrawFlagSet(int flag)
    {
        // True if any bit of the given mask is set.
        return (drawFlags & flag) != 0;
    }


    /**
     * Adds a rectangle entry; at most 20 are kept.
     */
    public static void addRect(int x, int y) {
        // Each entry takes three shorts, so movers must hold at least 60. Coordinates are cut to
        // 16 bits and the third value starts at 0.
        if (moverCount <= 19) {
            movers[(moverCount * 3)] = (short) x;
            movers[(moverCount * 3) + 1] = (short) y;
            movers[(moverCount * 3) + 2] = 0;
            moverCount++;
        }
    }

    /**
     * Shows sequence seq of effect slot 3 once at screen (x, y), as a line entry, which keeps the
     * map position while the camera moves. Only the sequences that sizes times are taken.
     */
    public static void drawFrameAt(byte seq, short x, short y) {
        if (seq >= 0 && seq < sizes.length) {
            addLine(x - mouseX - cameraX, y - mouseY - cameraY, seq);
        }
    }

    /**
     * Adds a line entry; at most 30 are kept.
     */
    public static void addLine(int x, int y, int seq) {
        // Four shorts per entry, so lineBuffer needs at least 120.
        if (lineCount <= 29) {
            lineBuffer[(lineCount << 2)] = (short) (x);
            lineBuffer[(lineCount << 2) + 1] = (short) (y);
            lineBuffer[(lineCount << 2) + 2] = (short) (seq);
            lineBuffer[(lineCount << 2) + 3] = 0;
            lineCount++;
        }
    }

    public static void addImage(Image image, int duration, int x, int y) {
        // Nine images at most. Each takes three ints in imageData, stored as x, y, duration.
        if (imageCount >= 9) {
            return;
        }
        int base = imageCount + imageCount + imageCount;
        addedImages[imageCount] = image;
        imageData[base] = x;
        imageData[base + 1] = y;
        imageData[base + 2] = duration;
        imageCount++;
    }

    public static void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    /**
     * Renders all sprites of a layer that are visible or carry flag 32768.
     */
    private static void paintLayer(Graphics g, int layer) {
        Sprite sprite = layerLists[layer];
        do {
            Sprite current = sprite;
            if (sprite == null) {
                break;
            }
            // The next sprite is read before current is painted.
            sprite = sprite.next;
            if (current.hasFlag(32768) || current.isVisible()) {
                current.paint(g);
            }
        } while (true);
    }

    /**
     * Moves the sprite to the given layer, or to the head list if {@code layer} is -1.
     */
    public static void addToLayer(Sprite sprite, int layer) {
        // Unlinking first keeps the sprite from sitting in two lists.
        removeNode(sprite);
        if (layer != -1) {
            linkToLayer(sprite, layer);
        } else {
            linkToHead(sprite);
        }
    }

    /**
     * Unlinks the sprite from the head list or from the layer it starts.
     */
    private static void removeNode(Sprite sprite) {
        // Only list heads are patched here; a sprite inside a list is taken out by Sprite.unlink.
        if (sprite == layers) {
            layers = sprite.next;
        } else {
            int n = 0;
            while (n < layerLists.length) {
                if (layerLists[n] == sprite) {
                    layerLists[n] = sprite.next;
                }
                n++;
            }
        }
        Sprite.unlink(sprite);
    }

    /**
     * Unlinks the sprite and releases it.
     */
    public static void deleteNode(Sprite sprite) {
        removeNode(sprite);
        Sprite.release(sprite);
    }

    public static void insertNode(Sprite sprite, int layer) {
        if (layer != -1) {
            linkToLayer(sprite, layer);
        } else {
            linkToHead(sprite);
        }
        // headNode keeps the first sprite inserted since reset.
        if (headNode == null) {
            headNode = sprite;
        }
        Sprite.addToChain(sprite, true);
        Sprite.addToChain(sprite, false);
    }

    /**
     * Links a sprite to a given layer.
     */
    private static void linkToLayer(Sprite sprite, int layer) {
        // The new sprite becomes the layer's head, where paintLayer starts.
        if (layerLists[layer] != null) {
            Sprite.link(layerLists[layer], sprite);
        }
        layerLists[layer] = sprite;
    }

    /**
     * Links a sprite to the list's head.
     */
    private static void linkToHead(Sprite sprite) {
        if (layers != null) {
            Sprite.link(layers, sprite);
        }
        layers = sprite;
    }

    /**
     * Clears the sprite lists and the draw entries.
     */
    public static void reset() {
        clearFlags(131072);
        headNode = null;
        cellMask = null;
        layers = null;
        if (layerLists != null) {
            for (int i = 0; i < layerLists.length; i++) {
                layerLists[i] = null;
            }
        }
        // Only the counters are cleared; the arrays keep old contents until the next adds
        // overwrite them.
        moverCount = 0;
        lineCount = 0;
        imageCount = 0;
    }

    /**
     * Calls {@code onHit(mask)} on every sprite following and preceding {@code begin} (or the game state)
     * whose bounds overlap the given rectangle.
     */
    public static void markNodesInRect(int mask, int top, int right, int bottom, int left, Sprite begin) {
        Sprite next;
        // A null begin starts from the game state. The start sprite itself is never tested: the
        // walk covers its following siblings, then its preceding ones.
        Sprite first = begin;
        if (begin == null) {
            first = gameState;
        }
        Sprite s = first;
        Sprite s2;
        while ((s2 = s.nextSibling()) != null) {
            // A sprite is hit when its left is below right, its right below left, its top above
            // top and its bottom above bottom, all compared strictly.
            if (s2.getLeft() < right && s2.getTop() > top && s2.getRight() < left && s2.getBottom() > bottom) {
                s2.onHit(mask);
            }
            s = s2;
        }
        s = first;
        while ((next = s.prevSibling()) != null) {
            if (next.getLeft() < right && next.getTop() > top && next.getRight() < left && next.getBottom() > bottom) {
                next.onHit(mask);
            }
            s = next;
        }
    }

    private static void applyKeyMap(int[] keys, short[] actions, int keyMasks, byte repeat) {
        actionCodes = actions;
        setActiveKeys(keys);
        setKeyRepeatMode(repeat);
        pendingKeyMask = 0;
        // inputMask selects the keys that fire only on a new press.
        inputMask = keyMasks;
    }

    /**
     * Activates a key layout given by its tables, as selectPlayKeyMap does for its own (InputMaps):
     * detect turns the double-tap detection of updatePhase on, starting it afresh.
     */
    public static void setKeyMap(int[] keys, short[] actions, int keyMasks, byte repeat, boolean detect) {
        applyKeyMap(keys, actions, keyMasks, repeat);
        if (!detect) {
            phase = 0;
        } else if (phase == 0) {
            inputFlags = 0;
            lastInput = 0;
            pendingTime = 0L;
            phase = 1;
        }
    }

    /**
     * Forgets the keys held so far and any double-tap being followed.
     */
    public static void resetInput() {
        activeCount = 0;
        lastMask = 0;
        if (phase != 0) {
            phase = 1;
        }
        pendingTime = 0L;
    }

    /**
     * Queues the actions of the active keys as timer events and advances the key pattern detection.
     */
    private static void updatePhase(long deltaTime) {
        // Phase 0 turns pattern detection off. Phase 1 waits for action 0 or 1, phase 2 follows
        // that first press, and phase 3 waits for the same action again. Phase 4 marks a failed
        // pattern and returns to 1 at the end of the call.
        // pendingTime accumulates only while a press is being followed. inputFlags records which
        // of the two actions occurred during this call.
        if (phase != 0 && phase != 1) {
            pendingTime += deltaTime;
            inputFlags = 0;
        }
        for (int j = 0; j < activeCount; j++) {
            int key = activeIndices[j];
            boolean dispatch = false;
            int mask = 0;
            if (key >= 0 && key < activeKeyMasks.length) {
                mask = activeKeyMasks[key];
            }
            int keyMask = mask;
            // Keys whose mask is in inputMask fire once, until a different mask is seen; the
            // others fire on every call. A key without a mask entry gets mask 0 and so repeats.
            if ((inputMask & keyMask) != 0) {
                if (lastMask != keyMask) {
                    lastMask = keyMask;
                    dispatch = true;
                }
            } else {
                dispatch = true;
            }
            if (dispatch && key < actionCodes.length) {
                short action = actionCodes[key];
                boolean doubleTapFired = false;
                if (phase != 0) {
                    if (action == 1) {
                        inputFlags |= 1;
                        switch (phase) {
                            case 1:
                                phase = 2;
                                lastInput = 1;
                                pendingTime = 0L;
                                break;
                            case 2:
                                // Holding longer than 200 ms, or switching to the other action,
                                // spoils the pattern.
                                if (pendingTime > 200L || lastInput != 1) {
                                    phase = 4;
                                }
                                break;
                            case 3:
                                if (lastInput == 1) {
                                    // A completed double press of action 1 queues timer 2 in place
                                    // of the key's own action; action 0 does the same with timer
                                    // 3.
                                    doubleTapFired = true;
                                    scheduleTimer((short) 2, 0L, null);
                                } else {
                                    phase = 4;
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (action == 0) {
                        inputFlags |= 2;
                        switch (phase) {
                            case 1:
                                phase = 2;
                                lastInput = 2;
                                pendingTime = 0L;
                                break;
                            case 2:
                                if (pendingTime > 200L || lastInput != 2) {
                                    phase = 4;
                                }
                                break;
                            case 3:
                                if (lastInput == 2) {
                                    doubleTapFired = true;
                                    scheduleTimer((short) 3, 0L, null);
                                } else {
                                    phase = 4;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                if (!doubleTapFired) {
                    scheduleTimer(actionCodes[key], 0L, null);
                }
            }
        }
        // With no keys down, the last mask is forgotten, so the next press of the same key fires
        // again.
        if (activeCount == 0) {
            lastMask = 0;
        }
        if (phase != 0) {
            switch (phase) {
                case 1:
                    return;
                case 2:
                    // A call without either action counts as the release, and the 200 ms wait for
                    // the second press starts here.
                    if (inputFlags == 0) {
                        phase = 3;
                        pendingTime = 0L;
                    }
                    return;
                case 3:
                    // No second press within 200 ms resets detection to phase 1.
                    if (pendingTime > 200L) {
                        break;
                    }
                    return;
                case 4:
                    break;
                default:
                    return;
            }
            phase = 1;
        }
    }

    /**
     * Creates the timer queue (20 slots, grown by scheduleTimer when full) and empties it.
     */
    private static void createTimerQueue() {
        timerIds = new short[20];
        timerDue = new long[20];
        timerTargets = new Sprite[20];
        clearTimers();
    }

    /**
     * Empties the timer queue; head and tail start in the middle of the buffer.
     */
    public static void clearTimers() {
        tailIndex = (headIndex = timerIds.length >> 1) + 1;
        int i = 0;
        while (i < timerIds.length) {
            timerTargets[i] = null;
            timerIds[i] = -1;
            timerDue[i] = 0;
            i++;
        }
    }

    /**
     * Removes and returns the first due timer id, delivering it to its sprite if it has one; -1 if none is due.
     */
    private static short pollTimer() {
        short id = -1;
        int pointer;
        // Only the earliest entry is checked, so at most one timer is taken per call. Its slot
        // becomes the new free head slot.
        if ((pointer = wrapIndex(headIndex + 1)) != tailIndex && timerDue[pointer] <= timerClock) {
            short s = timerIds[pointer];
            id = s;
            timerDue[pointer] = 0;
            headIndex = pointer;
            // The slot is cleared and headIndex moved before onTimer runs, so the callback can
            // queue or cancel timers itself.
            if (timerTargets[pointer] != null) {
                Sprite sprite = timerTargets[pointer];
                timerTargets[pointer] = null;
                sprite.onTimer(s);
            }
        }
        return id;
    }

    /**
     * Adds a given timer at the current time to the timer queue. The timer is associated to no particular sprite.
     */
    public static void scheduleNow(short timerId) {
        scheduleTimer(timerId, 0L, null);
    }

    /**
     * Adds a given timer {@code delay} ms in the future to the timer queue. The timer is associated with no particular sprite.
     */
    public static void scheduleAfter(short timerId, long delay) {
        scheduleTimer(timerId, delay, null);
    }

    /**
     * Adds a given timer at the current time to the timer queue. The timer is associated to a particular sprite.
     */
    public static void scheduleForNode(short timerId, Sprite target) {
        scheduleTimer(timerId, 0L, target);
    }

    /**
     * Inserts a timer {@code delay} ms in the future into the sorted queue, growing the buffer when it is full.
     */
    public static void scheduleTimer(short id, long delay, Sprite target) {
        // The queue is full when headIndex meets tailIndex. Growth adds 20 slots and copies the
        // live entries to start at index 10. With 40 slots, the 39 entries land in 10..48,
        // headIndex becomes 9 and tailIndex 49.
        if (tailIndex == headIndex) {
            short[] ids = new short[timerIds.length + 20];
            long[] due = new long[timerIds.length + 20];
            Sprite[] targets = new Sprite[timerIds.length + 20];
            int j = 10;
            int n = headIndex + 1;
            while (j < 10 + timerIds.length) {
                if (n >= timerIds.length) {
                    n -= timerIds.length;
                }
                ids[j] = timerIds[n];
                due[j] = timerDue[n];
                targets[j] = timerTargets[n];
                j++;
                n++;
            }
            headIndex = 9;
            tailIndex = 9 + timerIds.length;
            timerIds = ids;
            timerDue = due;
            timerTargets = targets;
        }
        // Live entries lie strictly between headIndex and tailIndex, sorted by due time, and both
        // end slots stay free. low and high are unwrapped indices, with high raised by the buffer
        // length when the range wraps; they pass through wrapIndex only when reading.
        int position = -1;
        long dueTime = timerClock + delay;
        int low = headIndex + 1;
        int high = tailIndex - 1;
        if (low - high > 1) {
            high += timerIds.length;
        }
        // set when the first probe lies after the new time: entries are then shifted towards the head
        boolean wrapped = false;
        boolean first = true;
        while (position == -1 && low <= high) {
            int mid = low + high >> 1;
            if (dueTime == timerDue[wrapIndex(mid)]) {
                position = wrapIndex(mid);
            } else if (dueTime < timerDue[wrapIndex(mid)]) {
                high = mid - 1;
                if (first) {
                    wrapped = true;
                }
            } else {
                low = mid + 1;
            }
            first = false;
        }
        // On an exact match, step past every entry with the same due time, so the new timer fires
        // after those already queued for that time.
        if (position != -1) {
            boolean match = false;
            while (position != tailIndex && timerDue[position] == dueTime) {
                position = wrapIndex(position + 1);
                match = true;
            }
            // When shifting towards the head, entries up to position move back one slot, so
            // position steps back to the last entry not later than the new one.
            if (wrapped && match) {
                position = wrapIndex(position - 1);
            }
        } else {
            position = wrapIndex(low);
            // Same rule as above for the no-match case: in head-shift mode the new entry goes on
            // the last entry that is not later than it.
            if (wrapped && dueTime < timerDue[position]) {
                position = wrapIndex(position - 1);
            }
        }
        // When the first probe already lies after the new time, the entry belongs in the front
        // half. In that case the head side moves back one slot; otherwise the tail side moves
        // forward. This keeps the number of moved entries small.
        if (!wrapped) {
            for (int tail = tailIndex; tail != position; tail--) {
                int j = wrapIndex(tail - 1);
                timerIds[tail] = timerIds[j];
                timerDue[tail] = timerDue[j];
                timerTargets[tail] = timerTargets[j];
                // On reaching slot 0, tail is set to the length so the loop's decrement continues
                // at the last slot.
                if (tail == 0) {
                    tail = timerIds.length;
                }
            }
            tailIndex = wrapIndex(tailIndex + 1);
        } else {
            for (int head = headIndex; head != position; head++) {
                int j = wrapIndex(head + 1);
                timerIds[head] = timerIds[j];
                timerDue[head] = timerDue[j];
                timerTargets[head] = timerTargets[j];
                // Past the last slot, head restarts at -1 so the increment continues at 0.
                if (head == timerIds.length - 1) {
                    head = -1;
                }
            }
            headIndex = wrapIndex(headIndex - 1);
        }
        timerIds[position] = id;
        timerDue[position] = dueTime;
        timerTargets[position] = target;
    }

    /**
     * Moves the timer matching id and target to the new due time and re-sorts it, or schedules it if it is not queued.
     */
    public static void rescheduleTimer(short timerId, long delay, Sprite target) {
        int found = -1;
        int l = headIndex + 1;
        int h = tailIndex - 1;
        if (l - h > 1) {
            h += timerIds.length;
        }
        // A match needs both the id and the same target reference. A null target matches only
        // timers queued without one.
        for (int k = l; found == -1 && k <= h; k++) {
            int pointer = wrapIndex(k);
            if (timerIds[pointer] == timerId && timerTargets[pointer] == target) {
                found = pointer;
            }
        }
        if (found == -1) {
            scheduleTimer(timerId, delay, target);
            return;
        }
        long due = timerClock + delay;
        timerDue[found] = due;
        int head = wrapIndex(l);
        int prevSlot;
        // The entry bubbles towards the head while it is earlier than its predecessor, then
        // towards the tail while it is later than its successor. Equal times leave it in place.
        for (; found != head && timerDue[found] < timerDue[wrapIndex(found - 1)]; found = prevSlot) {
            prevSlot = wrapIndex(found - 1);
            timerDue[found] = timerDue[prevSlot];
            timerIds[found] = timerIds[prevSlot];
            timerTargets[found] = timerTargets[prevSlot];
            timerDue[prevSlot] = due;
            timerIds[prevSlot] = timerId;
            timerTargets[prevSlot] = target;
        }
        int tail = wrapIndex(h);
        int nextSlot;
        for (; found != tail && timerDue[found] > timerDue[wrapIndex(found + 1)]; found = nextSlot) {
            nextSlot = wrapIndex(found + 1);
            timerDue[found] = timerDue[nextSlot];
            timerIds[found] = timerIds[nextSlot];
            timerTargets[found] = timerTargets[nextSlot];
            timerDue[nextSlot] = due;
            timerIds[nextSlot] = timerId;
            timerTargets[nextSlot] = target;
        }
    }

    /**
     * Removes the first queued timer with the given id.
     */
    public static boolean cancelTimer(short timerId) {
        int found = -1;
        int l = headIndex + 1;
        int h = tailIndex - 1;
        if (l - h > 1) {
            h += timerIds.length;
        }
        // Matches on id alone, whatever the target. found keeps the unwrapped index so the
        // shift loop can run up to h.
        for (int k = l; found == -1 && k <= h; k++) {
            int slot = wrapIndex(k);
            if (timerIds[slot] == timerId) {
                found = k;
            }
        }
        if (found != -1) {
            // Every later entry moves one slot towards the head; the last copy takes in the free
            // tail slot.
            for (int j = found; j <= h; j++) {
                int slot = wrapIndex(j);
                int nextSlot = wrapIndex(j + 1);
                timerIds[slot] = timerIds[nextSlot];
                timerDue[slot] = timerDue[nextSlot];
                timerTargets[slot] = timerTargets[nextSlot];
            }
            tailIndex = wrapIndex(tailIndex - 1);
            return true;
        }
        return false;
    }

    /**
     * Removes the first queued timer with the given id and target.
     */
    public static boolean cancelTimerFor(short timerId, Sprite target) {
        int found = -1;
        int n = headIndex + 1;
        int m = tailIndex - 1;
        if (n - m > 1) {
            m += timerIds.length;
        }
        for (int k = n; found == -1 && k <= m; k++) {
            int slot = wrapIndex(k);
            if (timerIds[slot] == timerId && timerTargets[slot] == target) {
                found = k;
            }
        }
        if (found != -1) {
            for (int i = found; i <= m; i++) {
                int slot = wrapIndex(i);
                int nextSlot = wrapIndex(i + 1);
                timerIds[slot] = timerIds[nextSlot];
                timerDue[slot] = timerDue[nextSlot];
                timerTargets[slot] = timerTargets[nextSlot];
            }
            tailIndex = wrapIndex(tailIndex - 1);
            return true;
        }
        return false;
    }

    /**
     * Wraps around indices exceeding array bounds.
     */
    private static int wrapIndex(int index) {
        // Corrects by one buffer length only, so callers must stay within one length of the array
        // bounds.
        int i = index;
        if (index >= timerIds.length) {
            i -= timerIds.length;
        } else if (i < 0) {
            i += timerIds.length;
        }
        return i;
    }
}
