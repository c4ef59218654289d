import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable 
{
	private static boolean ready2;
	private static long startTime;

	private static Image boardImage;
	private static boolean finished2;
	private static byte currentState2;
	private static InputStream dataStream;

	private static Thread gameThread;
	private static GameLoop loop;

	private static byte[][] palettes;
	private static byte[][][] mapLayers;

	private static byte[] outBuffer;
	private static byte[] sourceBuffer;
	private static int byteCount;
	private static int outPos;
	private static int chunkStart;
	private static byte[] headerTemplate;
	private static byte[] pngTrailerBytes;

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
	private static short[][] animTable;

	private static int[][] checksumTable;
	private static short[] indexTable;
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

	private static int stateFlags;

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
		writeChunkTag(computeCrc(outBuffer, 12, 17));
		byte paletteIndex = priorFilter;
		byte[] paletteBytes;
		// The palette number picks one 4-bit slot of dictionary, and the priorFilter bits are
		// masked off again. A slot value of 15 keeps the base palette; any other value selects
		// variant mapLayers[palette][value].
		int index = (byte) ((byte) (priorFilter << 4) | (byte) (dictionary >> priorFilter * 4 & 15)) & 15;
		if (index == 15) 
		{
			byteCount = palettes[paletteIndex][0] & 0xFF;
			paletteBytes = palettes[paletteIndex];
		} 
		else 
		{
			// Palette records hold a count byte, the RGB entries, four CRC bytes and then count
			// bytes of (index, alpha) pairs, with c ending at the CRC. Variant records are 5 bytes
			// each: index, R, G, B and alpha.
			byte[] sourceBuffer1 = mapLayers[paletteIndex][index];
			byteCount = palettes[paletteIndex][0] & 0xFF;
			int c = palettes[paletteIndex].length - byteCount;
			int m = sourceBuffer1.length / 5;
			byte[] outBuffer1;
			if (byteCount == 0) 
			{
				// With no base pairs, a zero pair (index 0, alpha 0) goes first; it matches the
				// transparency forced on entry 0 below.
				byteCount = 2;
				outBuffer1 = new byte[2 + (m << 1)];
			}
			else
			{
				System.arraycopy(outBuffer1 = new byte[byteCount + (m << 1)], 0, palettes[paletteIndex], c, byteCount);
			}
			for (int j = 0; j < m; j++) 
			{
				// Variant alphas follow the base pairs, so for a repeated index the variant's
				// value is written last and wins.
				outBuffer1[byteCount++] = sourceBuffer1[j * 5];
				outBuffer1[byteCount++] = sourceBuffer1[j * 5 + 4];
			}
			byte[] paletteBytes1 = new byte[byteCount + c];
			System.arraycopy(palettes[paletteIndex], 0, paletteBytes1, 0, c);
			System.arraycopy(outBuffer1, 0, paletteBytes1, paletteBytes1.length - byteCount, byteCount);
			paletteBytes1[0] = (byte) byteCount;

			int k = 0;
			for (int i = 0; i < sourceBuffer1.length; i += 5) {
				k = (sourceBuffer1[i] & 0xFF) * 3 + 1;
				System.arraycopy(sourceBuffer1, i + 1, paletteBytes1, k, 3);
			}
			long crc = computeCrc(paletteBytes1, 1, c - 5);
			paletteBytes1[c - 4] = (byte) (crc >>> 24);
			paletteBytes1[c - 3] = (byte) (crc >>> 16);
			paletteBytes1[c - 2] = (byte) (crc >>> 8);
			paletteBytes1[c - 1] = (byte) crc;
			paletteBytes = paletteBytes1;
		}
		byte[] outBuffer2 = paletteBytes;
		int g = paletteBytes.length - 5, h = 0;
		// PLTE chunk
		writeChunkTag(g -= byteCount);
		chunkStart = outPos;
		writeChunkTag(1347179589L);
		// The 4 extra bytes copied are the stored CRC, which the CRC written next overwrites.
		System.arraycopy(outBuffer2, 1, outBuffer, outPos, g + 4);
		writeChunkTag(computeCrc(outBuffer, chunkStart, (outPos += g) - chunkStart));
		byte[] h0 = outBuffer2;
		h = g + 5;
		if (byteCount == 0) 
		{
			h0 = new byte[byteCount = 2];
			h0[0] = h0[1] = 0;
			h = 0;
		}
		// tRNS chunk
		writeChunkTag(g = g / 3);
		chunkStart = outPos;
		writeChunkTag(1951551059L);
		for (int j = 0; j < g; j++)
			outBuffer[outPos + j] = (byte) -1;
		for (int i = h; i < h + byteCount; i += 2)
			outBuffer[outPos + (h0[i] & 0xFF)] = h0[i + 1];
		// Palette entry 0 is always fully transparent.
		outBuffer[outPos] = (byte) 0;
		writeChunkTag(computeCrc(outBuffer, chunkStart, (outPos += g) - chunkStart));
		// Each row is one filter byte plus iw palette indices, so the stored block holds (iw + 1)
		// * ih bytes. The extra 11 are 2 zlib header bytes, 5 block header bytes and the Adler-32.
		// At 255 x 255 this is 65280, which still fits the 16-bit stored length.
		writeChunkTag((g = (iw + 1) * ih) + 11);     // IDAT
		chunkStart = outPos;
		writeChunkTag(1229209940L);
		// zlib header followed by a single stored block
		outBuffer[outPos++] = (byte) 120;
		outBuffer[outPos++] = (byte) -38;
		outBuffer[outPos++] = (byte) 1;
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
			outPos += (byte) 8;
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
			writeChunkTag(computeCrc(outBuffer, chunkStart, outPos - chunkStart));
		}
		System.arraycopy(pngTrailerBytes, 0, outBuffer, outPos, pngTrailerBytes.length);
		outPos += pngTrailerBytes.length;
		return Image.createImage(outBuffer, 0, outPos);
	}

	private static void loadResources(int maxDataLength2) 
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
		if (mapLayers == null) 
		{
			try 
			{
				DataInputStream is = openResource("Boards_Styles_Datas.bin");
				mapLayers = new byte[is.read()][][];
				for (int i = 0; i < mapLayers.length; i++) {
					mapLayers[i] = new byte[is.read()][];
					for (int j = 0; j < mapLayers[i].length; j++) {
						int m = is.read(), len = m * 5, offset = 0, s = 0;
						mapLayers[i][j] = new byte[len];
						for (; ((s = is.read(mapLayers[i][j], offset, len)) < len); len -= s, offset += s);
					}
				}
				is.close();
			}
			catch (Exception e) 
			{}
		}
		if (outBuffer == null)
			outBuffer = new byte[maxDataLength2 + 625 + 236];
		if (sourceBuffer == null)
			sourceBuffer = new byte[maxDataLength2];

		buildCrcTable();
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
			int maxDataLength = is.readShort();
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
			for (int j = 0; j < images.length; j++) 
			{
				if (displayTileset[j] != -1 && images[j] == null)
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
								{ (byte) tileset[(int) i][2] });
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
		// Two shorts per cell, row-major: for mapWidth 10, cell (3, 2) is at 46.
		if ((i = GameCanvas.indexTable[2 * GameCanvas.mapWidth * y + x * 2]) == -1)
			return -1;
		return 0 < GameCanvas.animTable[i].length ? (int) GameCanvas.animTable[i][0] : -1;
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
	 * The back buffer is a ring wrapping at scrollX2 and scrollY. A move across an edge is split
	 * there: with clipRight 240, scrollX2 200 and dx 60, it scrolls 40, wraps to 0, then scrolls
	 * 20.
	 */
	private static void scroll(int dx, int dy) 
	{
		if (dx != 0) 
		{
			int newX;
			newX = scrollX2;

			if (scrollX2 + dx > clipRight) 
			{
				dx = newX + dx - clipRight;
				scroll(clipRight - scrollX2, 0);
				newX = scrollX2 = 0;
			}
			else if (scrollX2 + dx < 0) 
			{
				dx = newX + dx;
				scroll(-scrollX2, 0);
				newX = scrollX2 = clipRight;
			}
			scrollX2 += dx;
			int drawX, dlen, checkX;

			if (dx < 0) 
			{
				drawX = scrollX2;
				dlen = -dx;
				checkX = scrollX2;
			}
			else 
			{
				drawX = newX;
				dlen = dx;
				checkX = -((clipRight - scrollX2) % clipRight);
			}
			int baseY = scrollY;
			int varY = clipBottom - baseY;
			int baseX = drawX;
			int varX = dlen;
			int baseYY = baseY;
			int drawYw = varY;
			int cxCheck = checkX;

			cameraX -= dx;
			drawMapRegion(graphics, baseX, baseY, varX, drawYw, cxCheck, (int) baseYY);
			if (baseY != 0)
			{
				drawMapRegion(graphics, baseX, 0, varX, baseY, cxCheck, baseY - clipBottom);
			}
		}
		if (dy != 0) 
		{
			if (scrollY + dy > clipBottom) 
			{
				dy = scrollY + dy - clipBottom;
				scroll(0, clipBottom - scrollY);
				scrollY = 0;
			}
			else if (scrollY + dy < 0) 
			{
				dy = scrollY + dy;
				scroll(0, -scrollY);
				scrollY = clipBottom;
			}
			int newY = scrollY;
			scrollY += dy;

			int cy;
			cy = newY;
			int deltaY = dy;
			int drawX = scrollX2;
			int cmdY = scrollY;
			int cxCheck;
			int newYh;
			if (dy < 0) 
			{
				cxCheck = scrollY;
				newYh = deltaY;
				newYh = -newYh;
			}
			else 
			{
				cxCheck = cy;
				newYh = deltaY;
			}
			int baseYY;
			int scrollXw = drawX;
			if (dy >= 0) 
			{
				baseYY = -((clipBottom - scrollY) % clipBottom);
			}
			else
			{
				baseYY = cmdY;
			}

			cameraY -= dy;
			drawMapRegion(graphics, scrollX2, cxCheck, clipRight - scrollX2, newYh, scrollXw, baseYY);
			if (scrollX2 != 0) 
			{
				drawMapRegion(graphics, 0, cxCheck, scrollX2, newYh, scrollX2 - clipRight, baseYY);
			}
		}
	}

	private static void applyPendingScroll() 
	{
		if (scrollX != 0 || pendingDy != 0) 
		{
			if (!scrollPending) 
			{
				// A move of a whole screen or more would redraw everything anyway, so the camera
				// jumps and the buffer is redrawn once below.
				if ((scrollX > 0 ? scrollX : -scrollX) < clipRight && (pendingDy > 0 ? pendingDy : -pendingDy) < clipBottom) 
				{
					scroll(scrollX, pendingDy);
				}
				else 
				{
					cameraX -= scrollX;
					cameraY -= pendingDy;
					scrollPending = true;
				}
				animationTick = mouseX - scrollX2;
				column = mouseY - scrollY;
				cursorRight = animationTick + animationPhase;
				bottomY = column + animationStep;
			}
			else 
			{
				cameraX -= scrollX;
				cameraY -= pendingDy;
			}
			scrollX = 0;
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
		scrollX2 = 0;
		scrollY = 0;
		animationTick = mouseX;
		column = mouseY;
		cursorRight = animationTick + animationPhase;
		bottomY = column + animationStep;
		drawMapRegion(graphics, 0, 0, clipRight, clipBottom, 0, 0);
	}

	private static void setTarget(int x, int y, long hint) 
	{
		if (cursor == x && cursorIndex == y) 
		{
			return;
		}
		cursor = x;
		cursorIndex = y;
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
			if (cursor != cameraX || cursorIndex != cameraY) 
			{
				setTarget(cursor, cursorIndex, 0);
			}
			else 
			{
				animTimer = -2;
				speedX = 0;
				phase2 = 0;
			}
		}
		if (animTimer >= 0) 
		{
			animTimer -= delta;
			if (animTimer <= 0) 
			{
				scrollX = cameraX - cursor;
				pendingDy = cameraY - cursorIndex;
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
				scrollX += dx;
				if (cursor == cameraX) 
				{
					scrollX = 0;
					speedX = 0;
				}
				// A step that would pass the target is cut to end on it.
				if (cursor < cameraX - scrollX && cursor > cameraX)  
				{
					scrollX = cameraX - cursor;
					speedX = 0;
				}
				if (cursor > cameraX - scrollX && cursor < cameraX)  
				{
					scrollX = cameraX - cursor;
					speedX = 0;
				}
			}
			accumY += delta;
			int dy = phase2 * accumY / 1000;
			if (dy != 0) 
			{
				accumY -= dy * 1000 / phase2;
				pendingDy += dy;
				if (cursorIndex == cameraY)  
				{
					pendingDy = 0;
					phase2 = 0;
				}
				if (cursorIndex < cameraY - pendingDy && cursorIndex > cameraY) 
				{
					pendingDy = cameraY - cursorIndex;
					phase2 = 0;
				}
				if (cursorIndex > cameraY - pendingDy && cursorIndex < cameraY) 
				{
					pendingDy = cameraY - cursorIndex;
					phase2 = 0;
				}
			}
		}
	}
}
