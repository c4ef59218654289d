import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state is static, so every instance shares it. The static block runs once, when the
 * class is first initialized.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static long startTime;
    /**
     * tileRows, glyphWidths and glyphKeys each hold nine entries. Keep the lengths equal if they
     * are indexed together.
     */
    private static byte[][] tileRows = new byte[9][];
    private static int[] glyphWidths = new int[9];
    private static String[] glyphKeys = new String[9];
    private static int currentScreen = -1;
    private static int loadedFontOffset = 0;
    private static int cacheCursor = 0;
    private static short[] keyCodes2 = new short[18];
    private static short[][] layoutCache = new short[5][];
    private static byte cacheSlot = 0;
    private static String altText = "";
    private static boolean flag = false;
    private static byte level = 0;
    private static int[] colors = null;
    private static boolean allowStart = true;
    private static boolean allowStop = true;
    private static boolean busy2 = false;
    private static boolean dirty2 = false;
    private static boolean gameOver2 = false;
    private static int currentTrack = -1;
    private static boolean keyHeld = false;
    private static int lastKey = -1;
    private static boolean pointerDown = false;
    private static boolean fired = false;
    private static int focusIndex = -1;
    private static int count = 0;
    private static int currentCount = -1;
    private static int frameCount = -1;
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
    private static Image mainImage;
    private static Graphics bufferGraphics;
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
    private static int minY = -255;
    private static String language = "en";
    private static int localeIndex = 0;
    private static int idleThreshold = 0;
    private static int layoutX = 0;
    private static int cursorLimit = 0;
    private static byte fadeLevel = 0;
    private static long lastPaintTime = 0L;
    private static Image backgroundImage = null;
    private static short selectedColor = -1;
    private static boolean inputPending = false;
    private static int mode = 0;
    private static int[][][] mapLayers2 = null;
    private static boolean dirty = false;
    private static long accumulatedTime = 0L;
    public static int currentState = 25;
    private static boolean hasFocus = false;
    private static long delayMs = 0L;
    private static boolean fullScreen = false;
    private static boolean confirmed = false;
    private static byte lastDirection = -1;
    private static boolean soundFlag = true;
    private static boolean hasItems = false;
    private static String hintText = "";
    private static String labelOne = "";
    private static String infoText = "";
    private static String statusText2 = "";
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
    private static short[] backgroundTable = new short[]{-1, 13, -1, 25, 13, 13, 16, 16, 26, 80, 73, 27, 10, 13, 26, 30, 35, 24, -1, -1, -1, -1, 34, 70};
    private static int phase4 = 1;
    private static boolean altToggle = false;
    private static boolean pauseFlag = false;
    private static boolean autoPlay = false;
    private static AssetLoader[] sprites = new AssetLoader[12];
    /**
     * soundIds, soundLoops and soundVolumes are parallel arrays of 14 entries each, so a new sound
     * needs an entry in all three. Entries 9 to 12 have volume 0.
     */
    public static byte[] soundIds = new byte[]{14, 21, 22, 9, 2, 13, 11, 23, 24, 19, 0, 3, 7, 5};
    private static byte[] soundLoops = new byte[]{0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1};
    private static byte[] soundVolumes = new byte[]{16, 16, 16, 16, 16, 16, 16, 16, 16, 0, 0, 0, 0, 16};
    private static short scoreValue = 0;
    private static String scoreText = "000";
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
    public static byte[] shadowOffsets = new byte[]{1, -54, -10, -54, -10, 2, 40, -53, -40, -27};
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
    public static boolean busy = false;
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
    public static boolean showTargets = false;
    private static boolean targetsLocked = false;
    public static int[] directionBits = new int[]{0, 1, 2, 4, 8, 16, 18, 17};
    private static int viewHeight = 320;
    /**
     * Each entry is four shorts. The second pair of each has a length of about 1000, since 707² +
     * 707² ≈ 1000² and 447² + 894² ≈ 1000². These are unit directions scaled by 1000.
     */
    private static short[] directionVectors = new short[]{-1, -1, -707, -707, 1, -1, 707, -707, -1, -1, -447, -894, 1, -1, 447, -894};
    private static int[] vectorResult = new int[2];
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
    private static boolean tableReady = true;
    private static boolean tableDirty = false;
    /**
     * 16777215 is 0xFFFFFF.
     */
    private static int textColor = 16777215;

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
    }
}
