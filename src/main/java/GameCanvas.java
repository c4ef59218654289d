import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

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

	private static boolean ready2;

	private static long startTime;

	private static long elapsedTime;

	private static long frameTime;

	private static int backgroundColor2;

	/**
	 * Byte fields hold -128 to 127. Storing an int expression into one needs a cast, and that cast
	 * silently wraps values outside the range.
	 */
	private static byte currentItem;

	private static Image boardImage;

	private static boolean paused;

	private static boolean muted;

	private static boolean finished2;

	private static boolean barVisible;

	private static int lives3;

	private static int cameraX3;

	private static int cameraY3;

	private static byte currentState2;

	private static byte prevState;

	private static int screenWidthScaled;

	private static String[] messages;

	private static String[] resourceNames;

	private static String statusText;

	/**
	 * Array fields such as this one are only declared, so they are null until an array is
	 * assigned. Indexing or taking length before that throws NullPointerException.
	 */
	private static byte[][] packBuffers;

	private static byte[] data;

	private static boolean advancePending;

	private static String[] fileNames;

	private static byte[] sceneData;

	private static byte[] tileData;

	private static boolean[] flagArray;

	private static byte[] dataBuffer;

	private static byte[] tileData2;

	private static boolean[] optionFlags;

	private static int barHeight;

	private static int panelHeight;

	private static int frameCount2;

	private static boolean inMenu2;

	private static boolean busy;

	private static byte[] charWidths;

	private static byte[] glyphTop;

	private static byte[] glyphAdvanceY;

	private static byte[] glyphOffsetX;

	private static byte[] glyphOffsetY;

	private static short[] glyphIndexMap;

	private static byte[] pairChars;

	private static byte[] tileData3;

	private static byte[] mapData;

	private static Image backBuffer;

	private static int lineHeight;

	private static int letterSpacing;

	private static Image[] images;

	private static byte[][] tileRows;

	private static int[] glyphWidths;

	private static String[] glyphKeys;

	private static char[] charTable;

	private static int currentScreen;

	private static int charCount;

	private static int glyphCount;

	private static boolean hasPairs;

	private static int pairCount;

	private static int loadedFontOffset;

	private static byte newlineWidth;

	private static int scale;

	private static byte[][] cachedLines;

	private static short[] cacheOrder;

	private static int cacheCursor;

	private static byte[][] optionRows;

	private static byte currentPack;

	private static short[] keyCodes2;

	private static short[][] layoutCache;

	private static byte cacheSlot;

	private static byte[][] itemRows;

	private static int[] intTable;

	private static boolean loaded;

	private static String altText;

	private static boolean flag;

	private static byte level;

	private static int[] colors;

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

	private static Thread gameThread;

	private static GameLoop loop;

	private static boolean pointerDown;

	private static boolean fired;

	private static boolean running;

	private static int focusIndex;

	private static int count;

	private static int currentCount;

	private static int frameCount;

	private static byte[][] palettes;

	private static byte[][][] mapLayers;

	private static byte[] outBuffer;

	private static byte[] sourceBuffer;

	private static int byteCount;

	private static int outPos;

	private static int chunkStart;

	private static byte[] headerTemplate;

	private static byte[] pngTrailerBytes;

	private static int drawColor;

	private static Image backImage;

	private static Graphics graphics;

	private static short clipRight;

	private static short clipBottom;

	private static short scrollX2;

	private static short scrollY;

	private static boolean scrollPending;

	private static int scrollX;

	private static int pendingDy;

	private static long animTimer;

	private static int cursor;

	private static int cursorIndex;

	private static int speedX;

	private static int phase2;

	private static int accumX;

	private static int accumY;

	private static int tileImageCount;

	private static short[][] tileGrid;

	private static Image[] images2;

	private static short[][] frameTable;

	private static short[][] animTable;

	private static short restartIndex;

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

	public static int mouseX;

	public static int mouseY;

	private static int animationPhase;

	private static int animationStep;

	private static int animationTick;

	private static int column;

	private static int cursorRight;

	private static int bottomY;

	private static long dataChecksum;

	private static Image mainImage;

	private static Graphics bufferGraphics;

	private static int[] activeKeyMasks;

	private static int contentHeight;

	private static int keyModulus;

	private static boolean cheatEnabled;

	private static long[] keyTimestamps;

	private static int[] keyMaskQueue;

	private static int keyQueueSize;

	private static byte keyRepeatMode;

	private static int[] keyCodes;

	private static int pendingKeyMask;

	private static final short[][] digitKeys;

	private static int[] activeIndices;

	private static int activeCount;

	private static int actionFlags;

	/**
	 * This single static reference is shared by all static code in the class and stays null until
	 * assigned. While set, it keeps the object it points to reachable.
	 */
	private static GameCanvas instance;

	private static long currentTime;

	private static long lastTime;

	private static int stateFlags;

	/**
	 * This Random is null until created. Because it is static, every caller draws from the same
	 * sequence once one instance is stored.
	 */
	private static Random random;

	private static int boardWidth;

	private static int boardHeight;

	public static short loadTimeout;

	private static boolean rendering;

	public static boolean cheatsEnabled;

	private static boolean autoMode;

	private static long demoTimeLimit;

	private static long demoElapsed;

	private static int countLimit;

	private static int countReached;

	private static String playerName;

	private static String countSuffix;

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

	private static int layoutX;

	private static int cursorLimit;

	private static byte volumeLevel;

	private static GameState gameLogic;

	private static long lastPaintTime;

	private static Image backgroundImage;

	private static short selectedColor;

	private static int lives2;

	private static int[] crcTable;

	private static Crashmi midlet;

	private static boolean inputPending;

	private static int mode;

	private static boolean quitRequested;

	private static int[][][] mapLayers2;

	private static boolean dirty;

	private static long accumulatedTime;

	/**
	 * This is a public static two-level array. Other classes can replace it outright or change any
	 * row or element in place, and every reader sees the change.
	 */
	public static short[][] levelMap;

	public static int mapOffset;

	private static boolean hasFocus;

	private static long lastUpdateTime;

	private static boolean fullScreen;

	private static int initialLevel;

	private static boolean loadFailed;

	private static boolean confirmed;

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

	private static AssetLoader assetLoader;

	private static long loadStartTime;

	public static int lastGameState;

	private static boolean hasSave;

	private static byte defaultScreen;

	private static boolean hasBonus;

	private static short[] itemCodes;

	private static short[] screenKinds;

	private static short[] stepCodes;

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

	private static byte shadeLevel;

	private static byte rightButtonCode;

	private static Image overlayImage;

	private static Image frameImage;

	private static short marginX;

	private static short areaHeight;

	private static short rowsVisible;

	private static short columnX;

	private static short topY;

	private static short cellWidth2;

	private static short cellHeight2;

	private static short cellGap;

	private static byte[] rowHeights;

	private static short firstVisibleIdx;

	private static short lastVisibleIdx;

	private static boolean initialized;

	private static Image overlayImage2;

	private static int idleFlagE;

	private static int maxScroll;

	private static int animFrame;

	private static int areaWidth;

	private static int cellSpan;

	private static int[] selectionSizes;

	private static int phase3;

	private static short arrowLeftX;

	private static short arrowLeftY;

	private static short arrowRightX;

	private static short arrowRightY;

	private static short pageOffset;

	private static short itemStartX;

	private static int phase4;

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

	private static boolean altToggle;

	private static boolean pauseFlag;

	private static boolean autoPlay;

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

	private static String scoreText;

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

	public static short minY2;

	private static short viewWidth;

	private static short viewHeight;

	private static int threshold;

	private static int limit;

	private static int margin;

	public static short floorY;

	public static short cameraX2;

	public static short cameraY2;

	private static short prevCameraX;

	private static short prevCameraY;

	private static int anchorX;

	private static int anchorY;

	private static int lastTargetType;

	public static short cellWidth;

	public static short cellHeight;

	public static short cellSize;

	public static short angleA;

	public static short angleB;

	public static short angleC;

	public static short[] colorRed;

	public static short[] colorGreen;

	public static short[] colorBlue;

	public static short[] clipBoundsA;

	public static short[] clipBoundsB;

	public static short[] clipBoundsC;

	public static short[] paletteA;

	private static short[] paletteB;

	public static short[] paletteDelta;

	public static short[] shadowOffsets;

	public static short[] ringOffsets;

	public static int[] palette1;

	public static int[] palette2;

	public static int[] palette3;

	public static byte[] commandArgs;

	public static byte[] dirMap;

	public static short[] jumpOffsetsA;

	public static short[] jumpOffsetsB;

	public static short[] jumpOffsetsC;

	public static short[] jumpOffsetsD;

	public static short[] jumpOffsetsE;

	public static short[] jumpOffsetsF;

	public static short[] jumpOffsetsG;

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

	private static int lastSlot;

	public static boolean gameOver;

	private static boolean buttonPressedA;

	private static byte spawnStep;

	private static boolean buttonPressedB;

	private static boolean paused2;

	private static boolean sideActive;

	private static boolean topActive;

	private static int spawnTimer;

	private static int baseRow;

	public static boolean debugOn;

	private static int lastSection;

	private static short slopeX;

	private static short slopeY;

	private static short rowX;

	private static short rowY;

	private static short rowZ;

	private static short rowW;

	private static int originX;

	private static int originY;

	private static GameController gameState;

	public static byte facing;

	private static byte byteA;

	public static byte lastInput2;

	private static short shortA;

	private static byte byteB;

	private static byte byteC;

	private static byte byteD;

	private static int intA;

	public static boolean ready;

	private static LevelScene menu;

	private static short timeLimit;

	private static boolean exitFlag;

	private static byte decorCount;

	private static short shakeX;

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

	private static short dataPosB;

	private static short dataPosC;

	private static short dataPosD;

	private static short[] sectionTable;

	private static int[] hazardPoints;

	public static boolean debugMode;

	private static boolean finished;

	private static Sprite targetSprite;

	public static int[] bitMasks;

	private static int maxDistance;

	private static short[] tableT;

	private static int[] resultBuf;

	private static short[] cosTable;

	private static boolean active2;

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

	private static Image[] images3;

	private static int[] holdTimes;

	public static boolean[] cellMask;

	private static int backgroundColor;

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

	private static short[] timerIds;

	private static long[] timerDue;

	private static Sprite[] nodeSlots;

	private static int headIndex;

	private static int tailIndex;

	private static long currentTime2;

	private static long pauseEnd;

	private static String pauseText;

	public static short[] ringTable;

	public static short[] sequenceData;

	/**
	 * This is the only field that gets a value at declaration, so it holds these five entries as
	 * soon as the class is initialized, with -1 as the last one. It is public and not final, so
	 * any class can reassign the array or overwrite its elements.
	 */
	public static short[] sequenceTable = {-30,-13,61,48,-1};

}
