import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	private static long storedTime;

	private static long referenceTime;

	private static boolean stateFlag;

	private static String[] textLines;

	private static boolean optionFlag;

	private static byte[] mapData;

	private static boolean loadingResourcesFailed;

	private static boolean reloadInProgress;

	private static int loadingState;

	private static int loadingI;

	private static int loadingGameState;

	private static int loadingSubState;

	private static boolean loadingActive;

	private static byte[][][] mapLayers;

	private static int drawColor;

	private static int counter;

	private static int extraCount;

	private static short[][] tileGrid;

	private static int tileImageCount;

	private static short[][] frameTable;

	private static short[][] animTable;

	private static short secondSectionStart;

	private static int[][] checksumTable;

	private static short[] indexTable;

	public static short mapHeight;

	public static short mapWidth;

	public static int cameraX;

	public static int cameraY;

	private static int slotA;

	private static int slotB;

	private static int slotC;

	private static long dataChecksum;

	private static GameState gameLogic;


	private static Image mainImage;

	private static Image[] images2;

	private static Graphics graphics;

	private static Graphics bufferGraphics;

	private static Crashmi midlet;


	private static int[] activeKeyMasks;

	private static int keyBuffer;

	private static int keyModulus;

	private static boolean cheatEnabled;

	private static long[] keyTimestamps;

	private static int[] keyMaskQueue;

	private static int keyQueueSize;

	private static byte keyRepeatMode;

	private static int[] autoReleaseKeys;

	private static int pendingKeyMask;

	private static int[] activeIndices;

	private static int activeCount;

	private static int actionFlags;

	private static int loadingMask;

	public static short loadTimeout;

	private static byte loadingTotalPercentage;

	private static boolean loadingComplete;

	public static short[][] levelMap;


	private static boolean altLayout;

	private static int leftKeyCode;

	private static int rightKeyCode;

	// key codes belonging to each key group; bit i of a key mask stands for group i
	private static final short[][] digitKeys;

	private static long currentTime;
	private static long lastTime;

	private static Random random;
	private static GameCanvas instance;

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
			int valD = (indexFormat == 0 ? dis5.readUnsignedByte()
					: dis5.readUnsignedShort());

			frameTable = new short[tileCount + valD][];
			animTable = new short[tileCount + valD][];

			boolean[] matrix = new boolean[tileImageCount];

			readTileEntries(dis4, 0, secondSectionStart, matrix, indexFormat);
			readTileEntries(dis5, secondSectionStart, frameTable.length - secondSectionStart,
					matrix, indexFormat);

			if (images2 == null) {
				images2 = new Image[tileImageCount];
			}

			// Textures that no frame references are dropped, so their images can be reclaimed
			// before the tile images load.
			for (int i = 0; i < tileImageCount; i++) {
				if (!matrix[i])
					images2[i] = null;
			}

			short[] t = new short[tileImageCount];
			for (short i = 0; i < tileImageCount; ++i) {
				// Used textures map to their own index, and unused ones to -1.
				t[i] = matrix[i] ? (short)i : -1;
			}
			loadTileImages((byte) 0, images2, t, tileGrid, dataChecksum, noChecksum);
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
									 int len, boolean[] texturesFlag, int indexFormat) {
		try {

			int subTileArrayLength;

			for (int i = 0; i < len; i++) {

				int sIndex = i + offset;
				short texture;

				if (indexFormat == 0) {
					texture = (short) dis.readUnsignedByte();

					// In the one-byte format, 0xff marks "no texture".
					if (texture != 0xff) {
						texturesFlag[texture] = true;
					}

				} else {
					texture = (short) dis.readUnsignedShort();

					// An index of 0xffff becomes -1 after the short cast and marks "no texture".
					if (texture != -1) {
						texturesFlag[texture] = true;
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
							texturesFlag[animTable[sIndex][z]] = true;
						}

					} else {
						animTable[sIndex][z] = ((short) dis
								.readUnsignedShort());
						if (animTable[sIndex][z] != -1) {
							texturesFlag[animTable[sIndex][z]] = true;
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
					g.drawImage(images2[frame[0]], x + srcX, y + srcY, 20);
				}

				for (int z = 0; z < animData.length; z += 3) {
					if (animData[z] != -1) {
						g.drawImage(images2[animData[z]], x + srcX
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
			int f = (checksumTable[patchNum][p] >>> 16) & 0xffff;

			// Patch tiles index the second section of frameTable, which starts at
			// secondSectionStart. The caller must keep x and y inside the map.
			indexTable[(mapWidth << 1) * y + x * 2] = (short) (f + secondSectionStart);
		}
	}

	private static boolean isKeyInGroup(int key, int keyCode) {

		for (int k = 0; k < digitKeys.length; k++) {
			// keyCode has to be a single-bit mask to match any group.
			if ((1 << k) == keyCode) {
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

		int keyCode = groupOfKey(key);
		int playerHp = 1 << keyCode;

		for (int i = 0; i < keyQueueSize; i++) {
			if ((keyMaskQueue[i] & playerHp) != 0) {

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
		if ((loadingMask & 3) == 3
		) {
			if (isKeyInGroup(key, 32)) {
				keyQueueSize = 0;
				if ((loadingMask & 3) == 3
				) {
					System.gc();

					if (loadingResourcesFailed) {

						reloadInProgress = true;
						loadingResourcesFailed = false;

						if (loadingState >= 0) {
							initLoadingResource();
						}
						// loadingI is decremented before loadUnloadedSDAnimations is called.
						if (loadingI != 0) {
							loadingI--;
							loadUnloadedSDAnimations();
						}
						loadingActive = false;
						reloadInProgress = false;
						if (loadingGameState >= 0) {
							internalGst(loadingGameState, loadingSubState);
							loadingGameState = -1;
						}
					}
					System.gc();
					loadingComplete = false;

					if (loadingTotalPercentage != 0) {
						loadingMask = 1;
						instance.repaint();
						instance.serviceRepaints();
					}
					loadingMask = 1;
					loadingMask = 1
							| 4;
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
		if (!isKeyConsumed(appKeyCode) && activeKeyMasks != null && keyQueueSize < 6) {
			for (int i = 0; i < activeKeyMasks.length; ++i) {
				if ((activeKeyMasks[i] & appKeyCode) > 0) {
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

		for (int j = 0; j < autoReleaseKeys.length; ++j)
			removeKeyFromQueue(autoReleaseKeys[j]);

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

			int a = (1 << i);
			if (a == key)
				return i;
		}

		// This is returned when key is not exactly one group bit.
		return Integer.MIN_VALUE;
	}

	private static Thread gameThread;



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

		loadingMask |= 4;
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

}
