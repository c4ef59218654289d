import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	private static long startTime;

	private static long elapsedTime;

	private static long time;

	private static int stateTimer;

	private static byte currentItem;

	private static int offsetX;

	private static int offsetY;

	private static byte currentState;

	private static byte prevState;

	private static String[] messages;

	private static String[] fileNames;

	private static byte[] hasShownSplash;

	private static byte[] animData;

	private static int totalPages;

	private static int menuStackPtr;

	private static short[] keyCodes;

	private static byte[][] itemRows;

	private static int[] staticNumbers;

	private static int selectedIndex;

	private static int selectedIndex2;

	private static byte[][] originalPixelData;

	private static Graphics graphics;

	private static long animTimer;

	private static short[][] frameTable;

	private static short[][] animTable;

	private static short[] indexTable;

	public static short mapWidth;

	public static int mouseX;

	private static long lastTime;

	private static Image mainImage;

	private static final short[][] fixedTable;

	private static int stateFlags;

	private static Random random;

	public static short loadTimeout;

	private static int phase3;

	private static int phase4;

	private static int sequenceIndex;

	public static short[] colorGreen;

	public static int[] palette1;

	public static int[] palette2;

	public static byte[] commandArgs;

	public static Image logo;

	private static MenuScreen dialog;

	private static int moveDx;

	private static int moveDy;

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

	private static short[] treeData;

	private static int[] hazardPoints;

	public static boolean debugMode;

	private static boolean finished;

	private static Sprite scriptLayer;

	private static short[] dirVectors;

	private static int[] resultBuf;

	private static short[] cosTable;

	public static boolean[] cellMask;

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
					(short) (sprite2.posY - sprite2.prevY), sprite2.checkLeft(boxX), sprite2.checkTop(boxY), sprite2.checkRight(boxX + boxW), sprite2.checkBottom(boxY + boxH))) {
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
				case 1: // '\001'
					if (!s.checkTop(y) && !s.checkBottom(y + h)) {
						newVelY = 0;
						moveDy = 0;
						newVelX = moveDx <= 0 ? -1000 : 1000;
					} else {
						newVelX = 0;
						moveDx = 0;
						newVelY = moveDy <= 0 ? -1000 : 1000;
					}
					break;

				case 4: // '\004'
					newVelX = 0;
					moveDx = 0;
					newVelY = moveDy <= 0 ? -1000 : 1000;
					break;

				case 3: // '\003'
					newVelY = 0;
					moveDy = 0;
					if (s.checkLeft(x + slopeOffset)) {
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

				case 2: // '\002'
					newVelY = 0;
					moveDy = 0;
					if (s.checkRight((x + w) - slopeOffset)) {
						newVelX = 0;
						moveDx = 0;
					} else {
						if (moveDx > 0)
							moveDx = -moveDx;
						newVelX = moveDx <= 0 ? -1000 : 1000;
					}
					break;

				case 5: // '\005'
					newVelX = 0;
					moveDx = 0;
					if (s.checkBottom(y + h))
						newVelY = moveDy <= 0 ? -1000 : 1000;
					else
						newVelX = newVelY = moveDx = moveDy = 0;
					break;

				case 6: // '\006'
					if (s.checkTop(y) || s.checkLeft(x) || s == getPlayer() && s.getState() == 9)
						if (s.checkTop(y)) {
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

				case 7: // '\007'
					if (s.checkRight(x + w) || s.checkTop(y) || s == getPlayer() && s.getState() == 9)
						if (s.checkTop(y)) {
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

				case 8: // '\b'
					if (s.checkBottom(y + h) || s.checkLeft(x))
						if (s.checkBottom(y + h)) {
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

				case 9: // '\t'
					if (s.checkRight(x + w) || s.checkBottom(y + h))
						if (s.checkBottom(y + h)) {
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

				case 10: // '\n'
				case 11: // '\013'
				case 12: // '\f'
				case 13: // '\r'
					int slopeH = h;
					int slopeW = w;
					int slopeY = y;
					int slopeX = x;
					int[] out = push;
					short[] slopeCmd = cmds;
					Sprite target = s;
					boolean flag = false;
					boxOffX = slopeCmd[1];
					switch (slopeCmd[0]) {
					case 10: // '\n'
						flag = resolveEdge(target, slopeX, slopeY + boxOffX, slopeW - boxOffX, slopeH - boxOffX, out, 0);
						break;

					case 11: // '\013'
						flag = resolveEdge(target, slopeX + boxOffX, slopeY + boxOffX, slopeW - boxOffX, slopeH - boxOffX, out, 4);
						break;

					case 12: // '\f'
					case 13: // '\r'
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
							flag = resolveEdge(target, cornerX, slopeY, slopeW - boxOffX, slopeH - boxOffX, out, dirIdx);
						} else {
							out[0] = 0;
							out[1] = 0;
						}
						break;
					}
					slopeHit = flag;
					moveDx = push[0];
					moveDy = push[1];
					break;

				case 18: // '\022'
				case 19: // '\023'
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
					case 10: // '\n'
					case 12: // '\f'
						slopeIndex = 0;
						break;

					case 11: // '\013'
					case 13: // '\r'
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
		sprite.setBounds(newX1, newY1, newX2, newY2);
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
				a.checkLeft(b.getHitLeft()), a.checkTop(b.getHitTop()), a.checkRight(b.getHitRight()), a.checkBottom(b.getHitBottom()))) {
			a.onCollide(b, collisionOut[0], collisionOut[1]);
			// b reacts, with the push negated, only when both sprites carry flag 128.
			if (a.hasFlag((short) 128) && b.hasFlag((short) 128))
				b.onCollide(a, -collisionOut[0], -collisionOut[1]);
		}
	}

	public static void pushApartScaled(Sprite a, Sprite b) {
		// a is cast to Actor for attackDy, so a must be an Actor here.
		if (collideRectsFull(a.getAttackX(), a.getAttackY(), a.getAttackWidth(), a.getAttackHeight(), b.getLeft(), b.getTop(), b.getWidth(), b.getHeight(), collisionOut, a.attackDx, ((Actor) a).attackDy, a.checkLeft(b.getLeft()), a.checkTop(b.getTop()), a.checkRight(b.getRight()),
				a.checkBottom(b.getBottom()))) {
			a.onAttackHit(b, collisionOut[0], collisionOut[1]);
			if (a.hasFlag((short) 128) && b.hasFlag((short) 128))
				b.onAttackHit(a, -collisionOut[0], -collisionOut[1]);
		}
	}

	public static void loadResource(int idx) {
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
			for (int i1 = 1; i1 < size; i1++)
				dataTable[i1] = dis.readShort();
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
		dataPosB = (short) (dataPos + 2);
	}

	public static short readCurrentShort() {
		return dataTable[dataPos + 1];
	}

	private static short readStepType() {
		return dataTable[dataPosC + 1];
	}

	private static short getTableShort(int a, int b, int elementOffset) {
		int pos = 0;
		short[] table = treeData;
		for (int i = 0; i < a; i++)
			pos += table[pos] * 3 + 1;
		return table[(pos + b * 3) + elementOffset + 1];
	}

	public static int getTableOffset(int a) {
		int pos = 0;
		short[] table = treeData;
		for (int i = 0; i < a; i++)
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

	public static void startSequence(int b, Sprite sprite) {
		// The search steps over b sub-records inside the current record, and dataPosC ends up on
		// the first step of the chosen one.
		dataPosB = (short) (dataPos + 2);
		for (int i = 0; i < b; i++)
			dataPosB += dataTable[dataPosB];
		dataPosC = (short) (dataPosB + 2);
		debugMode = true;
		scriptLayer = sprite;
		resumeSequence();
	}

	public static short getSequenceShort(int offset) {
		return dataTable[dataPosD + 4 + offset];
	}

	private static void startTimer() {
		finished = false;
		scheduleTimer((short) 1000, dataTable[dataPosC + 2], null);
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
			cancelTimer((short) 1000);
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
			// A negative discriminant makes Math.sqrt return NaN, which the int cast turns into 0.
			dist = abs(100 * (int) (sb + (double) (int) Math.sqrt(sb * sb - sa * 4 * sc) / (sa * 2)));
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

	public static void fillRect(Graphics g, int a, int b, int c, int d) {
		g.fillRect(a, b, c, d);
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

	public static int toFixed(int a) {
		return a << 2;
	}

	public static int fromFixed(int a) {
		return a >> 12;
	}

	public static short getTileAttr(int tileX, int tileY) {
		// Each tile takes two shorts with a row stride of mapWidth*2, and the first one picks the
		// frame. For example, with mapWidth 10, tile (3,2) reads index 46.
		return frameTable[indexTable[((mapWidth << 1) * tileY) + (tileX * 2)]][0];
	}

	public static short[] getAnimFrame(int animIdx, int frameIdx) {
		return Actor.animFrames[Actor.animOffsets[animIdx] + frameIdx];
	}

	private static void loadGroup(int b) {
		initMenuLinks();
		// A group without a file name shows its splash here (state 2), with time starting 1500 ms
		// below zero. Any other group goes to state 4 with the name. prevState is saved first in
		// both cases.
		if (fileNames[b].compareTo("") == 0) {
			prevState = currentState;
			currentItem = groupItems[b];
			resetTimers();
			loadSplash(currentItem);
			time = -1500L;
			currentState = 2;
		} else {
			prevState = currentState;
			setUrlState(fileNames[b]);
			currentState = 4;
		}
	}
}
