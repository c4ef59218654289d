/*
 * A screen sprite that runs a timed attack of spinning hands, concentric rings and vertical bars,
 * driven by messages it schedules to itself through GameCanvas.scheduleTimer. handleEvent changes
 * the visual state and switches between two growth phases with the FLAG_TIMER and FLAG_EXPANDING
 * bits. tick moves the sprite, grows rings or bars, and checks bars against the floor and for
 * hits. paint draws the result. The arcs array, mirrored and the flag bits are shared by all of
 * these. When the state is VIS_FULL, everything is drawn and tested twice, once on each side.
 */
import javax.microedition.lcdui.Graphics;

public final class Dial extends Sprite {
	private static final byte VIS_HALF = 0;
	private static final byte VIS_SPINNING = 1;
	private static final byte VIS_GONE = 2;
	private static final byte VIS_FULL = 3;
	private static final byte VIS_SHOWING = 4;
	private static final byte VIS_DONE = 5;

	private static final short MSG_SET_HALF = 0x8FC;
	private static final short MSG_REVEAL = 0x8FD;
	private static final short MSG_HIDE = 0x8FE;
	private static final short MSG_ALIGN = 0x8FF;
	private static final short MSG_REPEAT = 0x900;
	private static final short MSG_TRACK = 0x901;

	private static final long FLAG_FLIPPED = 0x1L;
	private static final long FLAG_FOLLOW_PLAYER = 0x2L;
	private static final long FLAG_TRACKING = 0x4L;
	private static final long FLAG_SWEEP = 0x10L;
	private static final long FLAG_DECELERATE = 0x20L;
	private static final long FLAG_LOCKED = 0x40L;
	private static final long FLAG_TIMER = 0x80L;
	private static final long FLAG_MOVING = 0x100L;
	private static final long FLAG_EXPANDING = 0x200L;
	private static final long FLAG_DRAW_ENABLED = 0x400L;
	private static final long SF_FEEDBACK = 0x800L;
	private static final long FLAG_SHATTERED = 0x1000L;

	// 0-2 = circle diameters, 3 = bar length, 4,5 = growth remainders, 6 = hand length, 7 = hand angle, 8 = blink counter
	private short[] arcs = new short[9];
	private byte repeatCount;
	private boolean expanding;
	private boolean mirrored;

	// unused tables
	static {
		long[] flagTable = {4129L, 1152L, 260L, 1176L, 0L, 0L};
		short[] bounds = {-10, -10, 20, 20, -1};
	}

	public final void handleEvent(short message) {
		switch (message) {
			case MSG_SET_HALF:
				setState(VIS_SPINNING);
				repeatCount = 0; // no repeat seen yet
				resetHands();
				break;

			case MSG_REVEAL:
				setState(VIS_FULL);
				// MSG_TRACK comes later here than from resetHands (1000 against 400), and
				// MSG_ALIGN is queued with no delay.
				GameCanvas.scheduleTimer(MSG_TRACK, 1000, this);
				arcs[6] = 100; // set hand length
				GameCanvas.scheduleTimer(MSG_ALIGN, 0, this);
				break;

			case MSG_HIDE:
				// slide off
				setState(VIS_GONE);
				moveTo(GameCanvas.getPlayer().posX, GameCanvas.getPlayer().posY - 70); // move to above player position
				break;

			case MSG_ALIGN:
				setState(VIS_HALF);
				startSweep();
				// A shift by 2 multiplies velocity by 4; updateBars divides it by 4 again when a
				// wide bar reaches the floor.
				velocity <<= 2; // increase sweep speed
				break;

			case MSG_REPEAT:
				// The first repeat swaps to the other side; the second ends the spin.
				if (++repeatCount < 2) {
					mirrored = !mirrored; // swap side
					stopMotion();
					// FLAG_TIMER restarts ring growth in tick, so every arc is zeroed first to let
					// the rings grow from nothing.
					setFlag(FLAG_DRAW_ENABLED | FLAG_TIMER);
					// reset all arcs
					arcs[5] = 0;
					arcs[4] = 0;
					arcs[3] = 0;
					arcs[2] = 0;
					arcs[1] = 0;
					arcs[0] = 0;
					arcs[7] = 0;
					arcs[6] = 0;
					resetHands();
				} else {
					setState(VIS_HALF);
				}
				break;

			case MSG_TRACK:
				// Swapping FLAG_TIMER for FLAG_EXPANDING moves tick from ring growth to the bar
				// phase. The rings snap to the same full sizes tick uses as its ratio bases: wide
				// 28/24/20, narrow 36/30/24.
				clearFlag(FLAG_TIMER);
				setFlag(FLAG_EXPANDING);
				if (getState() == VIS_FULL) {
					arcs[2] = 20;
					arcs[1] = 24;
					arcs[0] = 28;
				} else {
					arcs[2] = 24;
					arcs[1] = 30;
					arcs[0] = 36;
				}
				break;
		}
	}

	/**
	 * Shared by MSG_SET_HALF and the first MSG_REPEAT, so each spin ends its ring phase with a
	 * MSG_TRACK after 400.
	 */
	private void resetHands() {
		GameCanvas.scheduleTimer(MSG_TRACK, 400, this);
		arcs[6] = 120; // hand length
	}

	/**
	 * Each message maps to its own flag bit; an unknown message gives -1L, which has every bit
	 * set.
	 */
	public final long getEventMask(short message) {
		switch (message) {
			case MSG_SET_HALF: return FLAG_FLIPPED;
			case MSG_REVEAL: return FLAG_TRACKING;
			case MSG_HIDE: return FLAG_DECELERATE;
			case MSG_ALIGN: return FLAG_SWEEP;
			case MSG_REPEAT: return FLAG_LOCKED;
			case MSG_TRACK: return FLAG_TIMER;
			default: return -1L;
		}
	}

	public final void paint(Graphics g) {
		// posY is pushed down 258 only for the base sprite draw and is restored before the hands
		// and bars, which read posY.
		short sx = posX, sy = posY;
		posY += 258;
		super.paint(g);
		posX = sx;
		posY = sy;

		if (hasFlag(FLAG_DRAW_ENABLED)) {
			boolean wide = getState() == VIS_FULL;
			drawHands(g, wide, wide, mirrored);
			if (wide) {
				drawHands(g, true, true, !mirrored);
			}
			// draw bars once they have a length
			if (arcs[3] != 0) {
				drawBars(g, wide, wide, mirrored);
				if (wide) {
					drawBars(g, true, true, !mirrored);
				}
			}
		}
	}

	/**
	 * super.update runs first, then this state-specific work, which repeats on every update while
	 * the state holds.
	 */
	public final void update() {
		super.update();

		switch (getState()) {
			case VIS_SPINNING:
			case VIS_HALF:
			case VIS_FULL:
				// pick a new sweep target on the far side
				if (hasFlag(FLAG_SHATTERED)) {
					// Example: when the sprite is right of the player, the new target is minX plus
					// up to 100; otherwise it is maxX minus up to 100.
					if (posX > GameCanvas.getPlayer().posX) {
						dirX = (short) (minX + GameCanvas.randomRange(0, 100));
					} else {
						dirX = (short) (maxX - GameCanvas.randomRange(0, 100));
					}
					moveTo(dirX, posY);
				}
				break;

			case VIS_GONE:
				if (hasFlag(FLAG_MOVING)) {
					// slide off finished
					clearFlag(FLAG_MOVING);
					setFlag(FLAG_FOLLOW_PLAYER);
					resetAnim();
				}
				break;

			case VIS_SHOWING:
				if (LevelScene.sequenceStep > 1) {
					SoundPlayer.setMuted(true);
				}
				break;

			case VIS_DONE:
				// This is called on each update while the state stays VIS_DONE, not just once.
				GameCanvas.getScene().attachToSelected();
				break;
		}
	}

	public final void tick(long delta) {
		boolean wasExpanding = this.expanding;
		// Movement has a fixed priority: FLAG_MOVING, then following the player, then sweeping.
		if (hasFlag(FLAG_MOVING)) {
			moveTo(GameCanvas.getPlayer().posX, targetY);
		} else if (hasFlag(FLAG_FOLLOW_PLAYER)) {
			// follow player
			short playerX = GameCanvas.getPlayer().posX;
			if (playerX != posX) {
				moveTo(playerX, posY);
			}
		} else if (hasFlag(FLAG_SHATTERED)) {
			// sweep back and forth across its area
			if (dirX > maxX) {
				dirX = (short) (minX + GameCanvas.randomRange(0, 30));
				turnAround();
			} else if (dirX < minX) {
				dirX = (short) (maxX - GameCanvas.randomRange(0, 30));
				turnAround();
			}
		}
		super.tick(delta);

		boolean wide = getState() == VIS_FULL;

		if (hasFlag(FLAG_TIMER)) {
			int hFull = 28, hThreeQ = 24, hHalf = 20;
			int accel = 50;
			if (!wide) {
				hFull = 36;
				hThreeQ = 30;
				hHalf = 24;
				accel = 150;
			}
			// acceleration ramp
			arcs[4] += (int) delta;
			short whole = (short) (accel * arcs[4] / 1000);
			arcs[4] -= whole * 1000 / accel;
			arcs[0] += whole;

			// The inner rings keep fixed ratios to the outer one. For example, arcs[0] = 28 gives
			// 24 and 20 when wide.
			arcs[1] = (short) (arcs[0] * hThreeQ / hFull);
			arcs[2] = (short) (arcs[0] * hHalf / hFull);
			// advance hand angle
			arcs[7] = (short) (arcs[7] + 15);
			// The angle wraps so it stays within 1..90: 90 stays, and 105 becomes 15.
			if (arcs[7] > 90) {
				arcs[7] -= 90;
			}
			// The hands shrink by 2 for each unit the outer ring grows.
			arcs[6] -= whole * 2;
		} else if (hasFlag(FLAG_EXPANDING)) {
			int barSpeed = 1000;
			if (wide) {
				barSpeed = 300;
			}
			if (hasFlag(SF_FEEDBACK)) {
				// grow bar length
				arcs[5] += (int) delta;
				short whole = (short) (barSpeed * arcs[5] / 1000);
				arcs[5] -= whole * 1000 / barSpeed;
				arcs[3] += whole;
			} else {
				// blink counter
				arcs[8]++;
				if (arcs[8] == 5) {
					arcs[8] = 0;
					if (getState() == VIS_SPINNING) {
						GameCanvas.scheduleTimer(MSG_REPEAT, 0, this);
						stopMotion();
						setFlag(FLAG_LOCKED);
						startSweep();
					}
				}
			}
			updateBars(wide, wide, mirrored);
			if (wide) {
				updateBars(true, true, !mirrored);
			}
		}
		this.expanding = hasFlag(FLAG_EXPANDING);

		if (wasExpanding && !this.expanding) {
			return;
		}
		// pollRight runs only on the tick where FLAG_EXPANDING first turns on.
		if (this.expanding && !wasExpanding) {
			GameCanvas.pollRight();
		}
	}

	public final void startSweep() {
		setFlag(FLAG_SHATTERED);
		// The target is the player's x at groundY plus 100.
		moveTo(GameCanvas.getPlayer().posX, groundY + 100);
	}

	// clip bars at the floor and check for hits
	private void updateBars(boolean wide, boolean right, boolean mirror) {
		// Both branches give the same mapping: 58 when right and 38 otherwise, negated when
		// mirrored. x is the left edge of a 25-wide bar centred on that point.
		int ox = wide ? (right ? (mirror ? -58 : 58) : (mirror ? -38 : 38)) : (!right ? (mirror ? -38 : 38) : (mirror ? -58 : 58));
		int oy = (right ? (mirror ? -45 : -45) : 4);
		int x = posX + ox - 12;
		int y = posY + oy;
		// The bar is clamped to end at the floor. For example, y 300 with length 60 and floor 340
		// gives a length of 40. Reaching the floor also sets SF_FEEDBACK and clears the blink
		// counter.
		if (GameCanvas.hasScene() && y + arcs[3] > GameCanvas.getScene().getFloorY()) {
			int distance = GameCanvas.getScene().getFloorY() - y;
			arcs[3] = (short) distance;
			setFlag(SF_FEEDBACK);
			arcs[8] = 0;
			
			if (wide) {
				setFlag(FLAG_SHATTERED);
				int offset = GameCanvas.randomRange(0, 100);
				moveTo(GameCanvas.getPlayer().posX + offset, posY);
				velocity >>= 2;
			}
		}
		if (collides(x, y, 25, arcs[3])) {
			if (!wide) {
				notifyEvent((byte) 0, (short) 0x28, this);
			} else {
				// The hit cost depends on the side: 1 for the mirrored copy, 0 otherwise.
				GameCanvas.getPlayer().setHitCost(mirror ? (byte) 1 : (byte) 0);
				notifyEvent((byte) 0, (short) 0x44, this);
			}
		}
	}



	private static void fillCircle(Graphics g, int cx, int cy, int col, int d) {
		g.setColor(col);
		// d is a diameter, and the box starts d/2 up and left of the centre.
		g.fillArc(cx - (d >> 1), cy - (d >> 1), d, d, 0, 360);
	}

	private void drawHands(Graphics g, boolean wide, boolean right, boolean mirror) {
		int offX = right ? (mirror ? -58 : 58) : (mirror ? -38 : 38);
		int offY = (right ? (mirror ? -45 : -45) : (mirror ? (right ? -45 : 4) : 4));
		int cx = GameCanvas.cameraX + posX + offX;
		int cy = GameCanvas.cameraY + posY + offY;

		// Wide and narrow modes use different gray and red tones; white is shared.
		int colWhite = 0xFFFFFF, colGray = 0xCCFF, colRed = 0xFFFF;
		if (!wide) {
			colGray = 0xCC00;
			colRed = 0xFF00;
		}

		// rotating hands
		if (hasFlag(FLAG_TIMER)) {
			int r = arcs[6];
			int angle = GameCanvas.toAngleUnits(arcs[7]);
			int halfPi = GameCanvas.toAngleUnits(90);
			int step = halfPi / 3;
			boolean bright = true;
			g.setColor(colGray);
			// Three perpendicular pairs turned by 30 degrees each give six lines through the
			// centre, spaced evenly, with colours alternating.
			for (int i = 0; i < 3; i++) {
				int dx = GameCanvas.fromFixed(r * GameCanvas.sin(angle));
				int dy = GameCanvas.fromFixed(r * GameCanvas.cos(angle));
				g.drawLine(cx + dx, cy + dy, cx - dx, cy - dy);
				// second axis
				bright = !bright;
				g.setColor(bright ? colGray : colWhite);
				g.drawLine(cx + dy, cy - dx, cx - dy, cy + dx);
				angle += step;
			}
		}

		// When there is no floor contact, the rings are hidden on count 4 of every five ticks,
		// which makes them blink.
		if (hasFlag(SF_FEEDBACK) || arcs[8] != 4) {
			// concentric rings
			fillCircle(g, cx, cy, colGray, arcs[0]);
			fillCircle(g, cx, cy, colRed, arcs[1]);
			fillCircle(g, cx, cy, colWhite, arcs[2]);
		}
	}

	private static void fillBar(Graphics g, int x, int y, int w, int h, int c) {
		g.setColor(c);
		GameCanvas.fillRect(g, x, y, w, h);
	}

	private void drawBars(Graphics g, boolean wide, boolean right, boolean mirror) {
		int offX = right ? (mirror ? -58 : 58) : (mirror ? -38 : 38);
		int offY = (right ? (mirror ? -45 : -45) : (mirror ? (right ? -45 : 4) : 4));
		int cx = GameCanvas.cameraX + posX + offX;
		int cy = GameCanvas.cameraY + posY + offY;
		
		int colWhite = 0xFFFFFF, colGray = 0xCCFF, colRed = 0xFFFF;
		if (!wide) {
			colGray = 0xCC00;
			colRed = 0xFF00;
		}

		// The three bars are 25, 21 and 17 wide, inset 2 per side. They share the bottom edge y2
		// but start at different tops, so their heights differ.
		int x1 = cx - 12, y1 = cy + (wide ? GameCanvas.cellWidth : GameCanvas.narrowOuterBarTop);
		int y2 = y1 + arcs[3];

		if (hasFlag(SF_FEEDBACK) || arcs[8] != 4) {
			fillBar(g, x1, y1, 25, y2 - y1, colGray);
			fillBar(g, x1 + 2, cy + (wide ? GameCanvas.cellHeight : GameCanvas.narrowMiddleBarTop), 21, y2 - (cy + (wide ? GameCanvas.cellHeight : GameCanvas.narrowMiddleBarTop)), colRed);
			fillBar(g, x1 + 4, cy + (wide ? GameCanvas.cellSize : GameCanvas.narrowInnerBarTop), 17, y2 - (cy + (wide ? GameCanvas.cellSize : GameCanvas.narrowInnerBarTop)), colWhite);
		}
	}

	public final void setStage(int newStage) {
		// Effects restart after every stage change.
		super.setStage(newStage);
		enableEffects();
	}

	public final void enableEffects() {
		// Unmuting comes first, since VIS_SHOWING may have muted sound.
		SoundPlayer.setMuted(false);
		SoundPlayer.playEffect(6657);
		SoundPlayer.playEffect(6658);
		SoundPlayer.playEffect(6660);
		SoundPlayer.playEffect(6659);
	}

	public final void disableEffects() {
		// These are the same four effect ids that enableEffects starts.
		SoundPlayer.stopEffect(6657);
		SoundPlayer.stopEffect(6658);
		SoundPlayer.stopEffect(6660);
		SoundPlayer.stopEffect(6659);
	}
}
