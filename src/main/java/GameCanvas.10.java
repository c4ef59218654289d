/*
 * A static menu and stage controller built on a Canvas: it turns queued key codes into menu
 * navigation, applies language and sound choices, and loads and tears down a stage. Every member
 * works on shared static fields, so the menu cursor, the loaded text packs, the animation slots
 * and the player presets are all global. A stage starts in two steps. prepareStage records
 * pendingStage and the presets, frees the menu data and sets state 15. initStage then reads
 * pendingStage, loads the stage and sets stageReady last. closeStage and returnToMenu leave a
 * running stage, and the draw helpers paint whatever sits in the animation slots.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	private static long lastFrameTime;
	private static long lastKeyTime;
	private static long pauseStartTime;
	private static Image titleImage;
	private static boolean keysLocked;
	private static boolean repaintPending;
	private static boolean fullRepaint;
	private static byte fadeLevel;
	private static String[] menuTexts;
	private static String[] menuTitles;
	private static String headerText;
	private static byte[][] menuLayouts;
	private static byte[] menuColors;
	private static boolean menuTextsLoaded;
	private static String[] helpTexts;
	private static byte[] optionKinds;
	private static byte[] optionValues;
	private static boolean[] optionLocked;
	private static byte[] entryIcons;
	private static byte[] entryPositions;
	private static boolean[] entryVisible;
	private static boolean fontLoaded;
	private static short[] glyphOffsets;
	private static byte[] glyphData;
	private static Image fontImage;
	private static int[] glyphWidths;
	private static int fontHeight;
	/**
	 * Five-entry cache of pack bytes. selectLanguage recreates it with every id set to -1, which
	 * marks an empty entry.
	 */
	private static byte[][] packCache;
	private static short[] packCacheIds;
	private static byte[][] textRows;
	private static short[] textGroups;
	private static short[][] mapLayers;
	private static byte[][] menuEntries;
	private static int[] colorTable;
	private static boolean layersDirty;
	private static boolean altModeDraw;
	private static boolean altModeInput;
	private static int mapWidth;
	private static int mapHeight;
	private static int tileSize;
	private static Graphics bufferGraphics;
	private static long nextEventTime;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	public static int offsetX;
	public static int offsetY;
	private static int viewWidth;
	private static int viewHeight;
	private static int clipHeight;
	private static int screenWidth;
	private static int screenHeight;
	private static long levelTime;
	private static int frameCount;
	private static long[] timers;
	private static int menuTimer;
	private static int menuFlags;
	private static GameCanvas instance;
	private static long lastPaintTime;
	private static int tickCount;
	private static Random random;
	public static boolean canResume;
	private static boolean stageStarted;
	private static String statusMessage;
	private static int menuX;
	private static int menuY;
	private static int menuWidth;
	private static int menuHeight;
	private static int itemHeight;
	private static int itemSpacing;
	private static int titleY;
	private static int footerY;
	public static int state;
	private static boolean levelLoaded;
	private static int currentLanguage;
	private static boolean levelStarted;
	private static boolean resourcesReady;
	private static byte currentStage;
	private static boolean soundEnabled;
	private static boolean resumeRequested;
	private static short[] menuItemIds;
	private static short[] menuTypes;
	private static int currentMenu;
	private static int selectedItem;
	private static int pendingScreen;
	private static int[] savedState;
	private static Image cachedBackground;
	private static byte backAction;
	private static int scrollPosition;
	private static int scrollLimit;
	private static int pendingStage;
	private static boolean scrollingList;
	private static int cursorIndex;
	private static int visibleCount;
	private static int chosenLanguage;
	private static boolean movedUp;
	private static boolean movedDown;
	private static boolean inGameMenu;
	private static boolean pauseMenuOpen;
	private static boolean musicKept;
	private static int confirmMenu;
	private static int inGameConfirmMenu;
	/**
	 * Animation slots indexed by number. initStage fills slots 1 to 5, 10 and 11 according to its
	 * bit masks, and the draw and duration helpers below index it directly.
	 */
	private static Animation[] animations;
	private static short[] markerDurations;
	public static int totalDuration;
	public static byte[] levelIds;
	/**
	 * Parallel to levelIds. initStage treats the value 16 as a replay marker and resets it to 0
	 * before copying the entry into levelState.
	 */
	private static byte[] levelStates;
	private static Image barImage;
	private static Image barImageTinted;
	private static Image frameImage;
	private static Image frameImageTinted;
	private static Image panelImage;
	private static Image buttonImage;
	private static Image hudIcon;
	private static Image hudIconAlt;
	private static short layerFlags;
	private static Animation cursorAnimation;
	private static short buttonCenterX;
	private static short buttonCenterY;
	private static short[] worldBounds;
	private static GameObject selectedObject;
	public static short cameraX;
	public static short cameraY;
	private static int score;
	public static byte lives;
	private static byte presetEnergy;
	public static byte levelState;
	private static short presetHealth;
	private static byte presetPower;
	private static byte presetLives;
	private static byte presetAmmo;
	private static int presetScore;
	public static boolean gameOver;
	private static Hud hud;
	private static short borderSize;
	private static boolean dialogPending;
	private static byte dialogId;
	private static short comboCount;
	public static boolean levelActive;
	private static boolean tutorialMode;
	private static short[] levelSettings;
	public static byte levelIndex;
	public static byte levelId;
	private static boolean levelReplay;
	public static byte levelVariant;
	private static boolean eventsDisabled;
	private static boolean defaultLighting;
	private static byte[] unlockOrder;
	private static byte objectiveType;
	private static byte levelKind;
	private static byte objectiveTarget;
	private static boolean exitOpen;
	public static int[] palette;
	private static boolean endRequested;
	private static boolean stageReady;
	private static GameObject[] objectLists;
	private static GameObject focusedObject;
	private static int eventCount;
	private static short[] eventQueue;
	private static int particleCount;
	private static short[] particleData;
	private static int imageCount;
	private static Image[] imageCache;
	private static int[] spawnData;
	private static String stageFile;

	/**
	 * Behaviour depends on menuTypes[currentMenu]. Type 0 drains the key queue and handles the
	 * keys 400 (up), 403 (down), 404 (select) and 405 (back). Type 1 only advances the menu
	 * animation. Type 2 first picks backAction from the scroll position.
	 */
	private static void processMenuInput() {
		movedUp = false;
		movedDown = false;
		switch (menuTypes[currentMenu]) {
		case 0: {
			// On menu 2, when bit 1 of menuFlags is set and canResume holds, the bit is cleared
			// and the menu is reopened with resumeRequested set. No keys are read on that call.
			if (currentMenu == 2 && (menuFlags & 1) != 0 && canResume) {
				menuFlags &= ~1;
				resumeRequested = true;
				openMenu(currentMenu);
				return;
			}
			menuFlags = 0;
			short key;
			while ((key = pollKey()) != -1) {
				switch (key) {
				case 400:
					movedUp = true;
					// Menus 6 and 0 move cursorIndex directly over menuEntries and wrap at both
					// ends. Every other menu steps through selectable items and keeps a separate
					// on-screen cursor row.
					if (currentMenu != 6 && currentMenu != 0) {
						int prev;
						// When the step back runs off the start or lands on a -1 separator, the
						// code walks forward to the next -1 entry and steps back once. The
						// selection therefore wraps to the last item before that separator.
						if ((prev = prevSelectable(selectedItem)) < 0 || menuItemIds[prev] == -1) {
							do {
								prev = nextSelectable(prev);
							} while (menuItemIds[prev] != -1);
							prev = prevSelectable(prev);
						}
						selectedItem = prev;
						int cursor;
						// Example: with visibleCount 4 and cursorIndex 0, a non-scrolling list
						// wraps the cursor to row 3. A scrolling list instead lowers cursorIndex,
						// refreshes so the list can shift, and keeps the cursor on row 0.
						if (cursorIndex - 1 < 0) {
							if (scrollingList) {
								cursorIndex--;
								refreshMenu();
								cursor = 0;
							} else {
								cursor = visibleCount - 1;
							}
						} else {
							cursor = cursorIndex - 1;
						}
						cursorIndex = cursor;
					} else {
						// Example: with 5 entries and cursorIndex 0, the index becomes 4.
						// Otherwise it drops by one.
						selectedItem = cursorIndex = (cursorIndex <= 0 ? menuEntries.length : cursorIndex) - 1;
					}
					refreshMenu();
					break;
				case 403:
					movedDown = true;
					if (currentMenu != 6 && currentMenu != 0) {
						int next = nextSelectable(selectedItem);
						int item;
						// Reaching a -1 separator wraps downward. The loop walks back until index
						// 0 or another separator, then steps forward once unless it stopped at 0.
						// This lands on the first item of the current run.
						if (menuItemIds[next] == -1) {
							while ((next = prevSelectable(next)) > 0 && menuItemIds[next] != -1) {
							}
							if (next != 0) {
								next = nextSelectable(next);
							}
							item = next;
						} else {
							item = next;
						}
						selectedItem = item;
						int cursor;
						// Example: with visibleCount 4 and cursorIndex 3, a non-scrolling list
						// wraps to row 0. A scrolling list raises cursorIndex, refreshes, and pins
						// the cursor to the bottom row.
						if (cursorIndex + 1 >= visibleCount) {
							if (scrollingList) {
								cursorIndex++;
								refreshMenu();
								cursor = visibleCount - 1;
							} else {
								cursor = 0;
							}
						} else {
							cursor = cursorIndex + 1;
						}
						cursorIndex = cursor;
					} else {
						selectedItem = cursorIndex = cursorIndex >= menuEntries.length - 1 ? 0 : cursorIndex + 1;
					}
					refreshMenu();
					break;
				case 404:
					if (canSelect()) {
						// In the language-style menus the highlighted row is the choice, so it is
						// saved as chosenLanguage and selectedItem falls back to 0.
						if (currentMenu == 6 || currentMenu == 0) {
							chosenLanguage = cursorIndex;
							selectedItem = 0;
						}
						// The confirm menu differs between the main menus and the in-game menu.
						// Item id 25 opens it, or does nothing if it is -1.
						int target = !inGameMenu ? confirmMenu : inGameConfirmMenu;
						if (menuItemIds[selectedItem] == 25) {
							if (target != -1) {
								openMenu(target);
							}
							return;
						}
						// Confirming inside the confirm menu itself applies the pending choice.
						// Menu 6 applies the language and menu 4 applies sound, which is on when
						// item id 11 was chosen. Control then returns to menu 2, or to menu 12 in
						// game. Menu 3 is excluded and falls through to confirmSelection.
						if (currentMenu == target && target != 3) {
							if (currentMenu == 6) {
								selectLanguage(chosenLanguage, false);
							} else if (currentMenu == 4) {
								setSoundEnabled(menuItemIds[selectedItem] == 11, false);
							}
							openMenu(!inGameMenu ? 2 : 12);
							return;
						}
						confirmSelection();
					}
					break;
				case 405:
					goBack(backAction);
					break;
				default:
					break;
				}
				// Calls consumeKey with the handled key until it returns false, before polling the
				// next key.
				while (consumeKey(key)) {
				}
			}
			return;
		}
		case 1:
			updateMenuAnimation();
			return;
		case 2:
			// backAction becomes 0 once scrollPosition has reached scrollLimit and 5 before that.
			// This case then runs the same animation update as type 1.
			backAction = scrollPosition >= scrollLimit ? (byte) 0 : (byte) 5;
			updateMenuAnimation();
			break;
		default:
			break;
		}
	}

	/**
	 * Swaps every text resource to the given language. Rows of loaded text groups are nulled, the
	 * pack cache is emptied, and packs are loaded in the order 0, 1, 3, 2, 5, 4. resourcesReady
	 * stays false until finishLoading has run.
	 */
	private static void selectLanguage(int language, boolean firstRun) {
		boolean wasLowMemory = isLowMemory();
		resourcesReady = false;
		setLoading(true);
		currentLanguage = language;
		// Release the text rows still held by each of the six text groups
		for (int slot = 0; slot < 6; slot++) {
			if (textGroups[slot] != -1) {
				// Each text group uses three sixths of textGroups: group n keeps its pack id at n
				// (-1 means none loaded), its first textRows index at n + 6 and its row count at
				// n + 12.
				int row = textGroups[slot + 6];
				short count = textGroups[slot + 12];
				for (int n = 0; n < count; n++) {
					textRows[row++] = null;
				}
				textGroups[slot] = -1;
			}
		}
		// The five pack cache entries start empty, marked by id -1, before the next language's packs
		// are read.
		packCache = new byte[5][];
		packCacheIds = new short[5];
		for (int n = 0; n < 5; n++) {
			packCacheIds[n] = -1;
		}
		System.gc();
		selectLevelPack(language);
		loadPack(0);
		loadPack(1);
		loadPack(3);
		loadPack(2);
		loadPack(5);
		loadPack(4);
		finishLoading();
		resourcesReady = true;
		// The low-memory check is sampled before and after loading. If either sample reports low
		// memory, the cached background is dropped.
		if (wasLowMemory || isLowMemory()) {
			cachedBackground = null;
		}
		// On the first run this also opens menu 1 and starts the screen transition. In every case
		// the level view is refreshed afterwards.
		if (firstRun) {
			levelStarted = false;
			openMenu(1);
			pendingScreen = -1;
			startTransition();
		}
		levelLoaded = true;
		refreshLevel(true);
		repaintAll();
	}

	private static void setSoundEnabled(boolean enabled, boolean firstRun) {
		boolean switchedOn = false;
		// The first run reapplies the setting even when it is unchanged. switchedOn is true only
		// when sound is switched on.
		if (firstRun || soundEnabled != enabled) {
			soundEnabled = enabled;
			stopSounds(true);
			// Both alternate-mode flags simply follow the sound setting.
			altModeDraw = enabled;
			altModeInput = enabled;
			switchedOn = enabled;
		}
		if (firstRun) {
			resetInput();
			fadeLevel = 0;
			fullRepaint = true;
			// The first run always leaves the menus and moves to state 3 with the fade reset and a
			// full repaint requested.
			state = 3;
			pendingScreen = -1;
			startTransition();
			return;
		}
		// The sound plays only when sound is switched on outside the in-game menu. The first-run
		// path returns before reaching this.
		if (!inGameMenu && switchedOn) {
			queueSound(32768, 1);
		}
	}

	private static void openStageMenu() {
		// Menu 18 is shown only when no stage is chosen (currentStage -1) and none has started;
		// otherwise menu 17.
		openMenu(currentStage == -1 && !stageStarted ? 18 : 17);
	}

	/**
	 * Coming from menu 22, fixed presets are loaded and tutorial mode is set. From any other menu
	 * the presets keep their previous values. Menu text and layout data is nulled and collected
	 * before state 15 hands over to stage loading.
	 */
	private static void prepareStage(int stage) {
		if (currentMenu == 22) {
			presetEnergy = 15;
			presetHealth = 0;
			presetPower = 1;
			presetLives = 0;
			presetAmmo = 0;
			presetScore = 0;
			tutorialMode = true;
		} else {
			tutorialMode = false;
		}
		pendingStage = stage;
		currentStage = (byte) stage;
		entryVisible = null;
		entryPositions = null;
		entryIcons = null;
		optionLocked = null;
		optionValues = null;
		optionKinds = null;
		helpTexts = null;
		menuColors = null;
		menuLayouts = null;
		menuTitles = null;
		menuTexts = null;
		titleImage = null;
		headerText = null;
		System.gc();
		repaintAll();
		state = 15;
	}

	/**
	 * Builds a stage from pendingStage. It reads the stage file, resets the world, objects,
	 * timers, effects and camera, copies the presets into the player stats, then loads images,
	 * animations, the viewport, the camera, the HUD and the objective. stageReady is false for the
	 * whole run and set true only at the end.
	 */
	private static void initStage() {
		state = 17;
		setDisplayMode((byte) 1);
		setLoadingStage(2);
		int stage = pendingStage;
		stageReady = false;
		stopSounds(true);
		try {
			DataInputStream stream;
			// Any exception from opening or reading the stage file is caught, and setup continues
			// with whatever state readStage left.
			ResourceLoader.readStage(stream = openResource(stageFile));
			stream.close();
		} catch (Exception e) {
			e.getMessage();
		}
		unloadMenu();
		resetWorld();
		GameObject.resetAll();
		resetTimers();
		resetEffects();
		resetCamera();
		gameOver = false;
		levelActive = true;
		PlayerStats.items = null;
		PlayerStats.health = presetHealth;
		PlayerStats.power = presetPower;
		lives = presetLives;
		PlayerStats.ammo = presetAmmo;
		score = presetScore;
		comboCount = 0;
		levelIndex = -1;
		levelId = (byte) stage;
		levelReplay = false;
		// Searches levelIds for the stage. If it is absent, levelIndex stays -1. If it appears
		// more than once, the last match wins.
		for (byte index = 0; index < levelIds.length; index++) {
			if (levelIds[index] == stage) {
				levelIndex = index;
				if (levelStates[index] == 16) {
					levelReplay = true;
				}
			}
		}
		if (levelReplay) {
			levelStates[levelIndex] = 0;
		}
		exitOpen = false;
		objectLists = null;
		focusedObject = null;
		// Fresh per-stage pools: 7 object list heads, 60 event shorts, 120 particle shorts, 10
		// cached images and 30 spawn ints. All counters restart at 0.
		objectLists = new GameObject[7];
		eventCount = 0;
		eventQueue = new short[60];
		particleCount = 0;
		particleData = new short[120];
		imageCount = 0;
		imageCache = new Image[10];
		spawnData = new int[30];
		panelImage = loadImage((short) 25090, (byte) 63, (byte) 0);
		(cursorAnimation = Animation.create(8)).setSequence(0);
		cursorAnimation.start();
		barImage = loadImage((short) 25088, (byte) 63, (byte) 0);
		// Passing palette[2] as the last loadImage argument instead of 0 yields the tinted variant
		// of the same image id.
		barImageTinted = loadImage((short) 25088, (byte) 63, (byte) palette[2]);
		barImage.getWidth();
		barImage.getHeight();
		frameImage = loadImage((short) 25089, (byte) 63, (byte) 0);
		frameImageTinted = loadImage((short) 25089, (byte) 63, (byte) palette[2]);
		loadImage((short) 25091, (byte) 63, (byte) 0);
		buttonImage = loadImage((short) 25092, (byte) 63, (byte) 0);
		hudIcon = loadImage((short) 25093, (byte) 63, (byte) 0);
		hudIconAlt = loadImage((short) 25094, (byte) 63, (byte) 0);
		// Example: a button image 20 pixels wide and 14 high gives a center of (228, 16).
		buttonCenterX = (short) (218 + (buttonImage.getWidth() >> 1));
		buttonCenterY = (short) (9 + (buttonImage.getHeight() >> 1));
		layerFlags = 0;
		enableFeature(4);
		enableFeature(8);
		enableFeature(16);
		enableFeature(32);
		enableFeature(64);
		enableFeature(128);
		enableFeature(256);
		enableFeature(512);
		enableFeature(8192);
		enableFeature(16384);
		enableFeature(32768);
		enableFeature(65536);
		nextEventTime = -2L;
		viewWidth = 240;
		viewHeight = 320;
		screenWidth = 240;
		screenHeight = 320;
		setupLevel(stage, 0);
		// setupLevel runs first because levelSettings is read right after it. Index 1 gives the
		// variant, index 0 equal to 1 disables events, and index 2 equal to 0 selects default
		// lighting.
		levelVariant = (byte) levelSettings[1];
		eventsDisabled = levelSettings[0] == 1;
		defaultLighting = levelSettings[2] == 0;
		// Bit masks selecting which animation slots get loaded
		int loadMask = 1 << 4 | 1 << 3 | 1 << 5 | 1 << 6 | 1 << 7 | 1 << 8 | 1 << 2 | 1 << 0;
		if (hasExtras() && levelSettings[1] == 1) {
			loadMask |= 1 << 1;
		}
		// extraMask always has bit 1, which builds slot 11. Bit 0 is added with extras and builds
		// slot 10.
		int extraMask = 1 << 1;
		if (hasExtras()) {
			extraMask |= bitFor((byte) 0);
		}
		if (hasBit((byte) 1, loadMask)) {
			animations[1] = Animation.create(9);
			animations[1].setSequence(0);
			animations[1].setLooping(false);
			animations[1].stop();
			totalDuration = 0;
			// totalDuration sums the lengths of sequences 0 to 6 of the non-looping, stopped slot
			// 1 animation.
			for (int n = 0; n < 7; n++) {
				totalDuration += animations[1].getSequenceLength(n);
			}
		}
		if (hasBit((byte) 2, loadMask)) {
			animations[2] = Animation.create(10);
			animations[2].loadSequence(2564);
			animations[2].loadSequence(2566);
			animations[2].loadSequence(2565);
			animations[2].setSequence(5);
		}
		if (hasBit((byte) 3, loadMask)) {
			animations[3] = Animation.create(8);
			markerDurations = new short[3];
			// Records the duration of sequences 0 to 2. Slot 3 is left on sequence 2 afterwards.
			for (int n = 0; n < 3; n++) {
				animations[3].setSequence(n);
				markerDurations[n] = (short) animations[3].getDuration();
			}
		}
		if (hasBit((byte) 4, loadMask)) {
			// The resource id is only used as an offset from 7424. Variant 0 gives 1, variant 1
			// gives 2, variant 2 gives 0, and any other variant keeps 1.
			int resourceId = 7425;
			switch (levelVariant) {
			case 1:
				resourceId = 7426;
				break;
			case 2:
				resourceId = 7424;
				break;
			default:
				break;
			}
			animations[4] = ResourceLoader.createAnimation(29, resourceId - 7424, 0, -1L, -1);
		}
		if (hasBit((byte) 5, loadMask)) {
			animations[5] = Animation.create(15);
		}
		if (hasBit((byte) 1, extraMask)) {
			animations[11] = Animation.createWith(10, new byte[] { 8 }, -1L);
			animations[11].setSequence(4);
			animations[11].start();
		}
		if (hasBit((byte) 0, extraMask)) {
			int group = -1;
			int resourceId = 0;
			// Variant 0 gives offset 3 and variant 1 gives offset 5. Other variants leave group at
			// -1, so slot 10 is not created.
			switch (levelVariant) {
			case 0:
				group = 24;
				resourceId = 6147;
				break;
			case 1:
				group = 24;
				resourceId = 6149;
				break;
			default:
				break;
			}
			if (group != -1) {
				animations[10] = ResourceLoader.createAnimation(24, resourceId - 6144, 0, -1L, -1);
			}
		}
		offsetX = 0;
		offsetY = 0;
		viewWidth = 240;
		viewHeight = 320;
		setViewport(viewWidth, viewHeight);
		initLayers();
		initCamera();
		resetScroll();
		// The check runs again after the first updateCamera, so cameraY is set to 200 only if
		// needsCameraReset still returns true.
		if (needsCameraReset()) {
			cameraX = 0;
			updateCamera();
		}
		if (needsCameraReset()) {
			cameraY = 200;
			updateCamera();
		}
		// Bounds are x, y, width, height around the 240 by 320 view. Example: borderSize 16 gives
		// -16, -16, 272, 352.
		worldBounds[0] = (short) -borderSize;
		worldBounds[1] = (short) -borderSize;
		worldBounds[2] = (short) (240 + (borderSize << 1));
		worldBounds[3] = (short) (320 + (borderSize << 1));
		clampCamera();
		updateVisibleArea();
		setAmbient((short) 110);
		initHud();
		GameObject.setPhase((byte) 0);
		// Kinds 3 to 5, 9 to 11 and 15 to 17 map to setObjective(0..2, 0..2) in groups of three.
		// Kinds not listed leave objectiveType as it was, with target -1.
		if (tutorialMode) {
			objectiveType = 3;
			objectiveTarget = -1;
		} else {
			objectiveTarget = -1;
			switch (levelKind) {
			case 0:
				objectiveType = 7;
				objectiveTarget = 20;
				break;
			case 1:
				objectiveTarget = -2;
				objectiveType = 7;
				break;
			case 2:
			case 8:
			case 14:
				objectiveType = 5;
				break;
			case 3:
				setObjective(0, 0);
				break;
			case 4:
				setObjective(0, 1);
				break;
			case 5:
				setObjective(0, 2);
				break;
			case 7:
			case 13:
			case 19:
				objectiveType = 6;
				break;
			case 9:
				setObjective(1, 0);
				break;
			case 10:
				setObjective(1, 1);
				break;
			case 11:
				setObjective(1, 2);
				break;
			case 15:
				setObjective(2, 0);
				break;
			case 16:
				setObjective(2, 1);
				break;
			case 17:
				setObjective(2, 2);
				break;
			case 20: {
				// Level 19 sets target -3 and leaves objectiveType unchanged. Other kind-20 levels
				// use type 4 when this level is the one at the saved unlock slot, and type 3
				// otherwise.
				if (levelId == 19) {
					objectiveTarget = -3;
					break;
				}
				byte unlockSlot = (byte) readSetting(1);
				objectiveTarget = -1;
				objectiveType = levelIndex == unlockOrder[unlockSlot] ? (byte) 4 : (byte) 3;
				break;
			}
			default:
				break;
			}
		}
		// The second kind of each triple (4, 10, 16) sets layer bit 1. The third (5, 11, 17) sets
		// bits 1 and 2.
		switch (levelKind) {
		case 4:
		case 10:
		case 16:
			layerFlags |= 1;
			break;
		case 5:
		case 11:
		case 17:
			layerFlags |= 3;
			break;
		default:
			break;
		}
		Effects.reset();
		GameObject.spawnAll();
		GameObject.linkAll();
		Enemies.init();
		Projectiles.init();
		levelReplay = false;
		// A replayed level was reset to 0 above, so it starts with levelState 0. A stage missing
		// from levelIds also gets 0.
		levelState = levelIndex >= 0 ? levelStates[levelIndex] : 0;
		// Reverse the linked list held in slot 3
		GameObject node = objectLists[3];
		while (node != null) {
			GameObject following = node.next;
			// Swapping next and previous on every node flips the list in place. The original last
			// node, whose old next is null, becomes the new head.
			node.next = node.previous;
			node.previous = following;
			if (following == null) {
				objectLists[3] = node;
			}
			node = following;
		}
		if (!eventsDisabled) {
			// The first timed event, id 118, is scheduled a random 3000 to 10000 time units ahead,
			// unless levelSettings disabled events.
			scheduleTimer((short) 118, (long) randomBetween(3000, 10000));
		}
		if (!hasExtras()) {
			setHintCount(3);
			setHintLevel(0);
		}
		applyLevelSettings(levelVariant, defaultLighting, eventsDisabled);
		startMusic();
		endRequested = false;
		stageReady = true;
	}

	/**
	 * Leaves the stage view in state 1. If checkProgress(0, 1) holds, display mode 4 is set.
	 * Otherwise the dialog in dialogId is shown and marked pending. Music restarts unless
	 * musicKept is set.
	 */
	private static void closeStage() {
		state = 1;
		if (checkProgress(0, 1)) {
			setDisplayMode((byte) 4);
		} else {
			dialogPending = true;
			showDialog(dialogId);
		}
		savedState = null;
		inGameMenu = false;
		pauseMenuOpen = false;
		if (!musicKept) {
			startMusic();
		}
		resumeGame();
	}

	private static void returnToMenu() {
		// Progress is saved before the state and display mode change, then menu 2 opens as an
		// out-of-game menu.
		saveProgress();
		state = 7;
		resetInput();
		clearEffects();
		setDisplayMode((byte) 0);
		openMenu(2);
		inGameMenu = false;
	}

	/**
	 * Draws nothing when max is 0 or less. Otherwise the fill width is value * 45 / max, capped at
	 * 45, drawn from x at row 13 with height 6. Example: value 30 and max 60 give 22 pixels.
	 */
	public static void drawBar(Graphics graphics, boolean flag, int value, int max, int x, int y, int width, int height,
			short style, int red, int green, int blue) {
		if (max > 0) {
			graphics.setStrokeStyle(0);
			int filled;
			if ((filled = value * 45 / max) > 45) {
				filled = 45;
			}
			graphics.setColor(red, green, blue);
			graphics.fillRect(x, 13, filled, 6);
		}
	}

	private static int bitFor(byte bit) {
		return 1 << bit;
	}

	/**
	 * Tests bit number bit of mask. Example: hasBit(1, 6) is true because 6 has bit 1 set.
	 */
	private static boolean hasBit(byte bit, int mask) {
		if ((mask & 1 << bit) != 0) {
			return true;
		}
		return false;
	}

	public static void drawAnimation(int slot, Graphics graphics, int x, int y, int anchor) {
		animations[slot].paint(graphics, x, y, anchor);
	}

	/**
	 * Attaches the target object before painting, so the slot stays attached to it afterwards.
	 */
	public static void drawAnimationWith(int slot, Graphics graphics, int x, int y, int anchor, GameObject target) {
		animations[slot].attach(target);
		animations[slot].paint(graphics, x, y, anchor);
	}

	public static void drawAnimationSequence(int slot, Graphics graphics, int x, int y, int anchor, int sequence) {
		animations[slot].setSequence(sequence);
		animations[slot].paint(graphics, x, y, anchor);
	}

	public static Animation getAnimation(int slot) {
		return animations[slot];
	}

	public static void setAnimation(int slot, Animation animation) {
		animations[slot] = animation;
	}

	public static long getAnimationDuration(int slot) {
		return animations[slot].getDuration();
	}

	/**
	 * Switches the slot to the given sequence before reading its duration, and leaves it on that
	 * sequence.
	 */
	public static long getSequenceDuration(int slot, int sequence) {
		animations[slot].setSequence(sequence);
		return animations[slot].getDuration();
	}

	/**
	 * Returns true if any bit of mask is set.
	 */
	private static boolean hasLayerFlag(short mask) {
		if ((layerFlags & mask) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Null until initStage loads the HUD icons.
	 */
	public static Image getHudIcon() {
		return hudIcon;
	}

	public static Image getHudIconAlt() {
		return hudIconAlt;
	}
}
