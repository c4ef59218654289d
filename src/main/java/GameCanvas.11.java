import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * The game canvas. <br>
 * Handles camera scrolling and the top and bottom transition panels.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	private static boolean isRunning;

	private static boolean isPaused;

	private static long startTime;

	private static long lastFrameTime;

	private static Image bufferImage;

	private static boolean settingEnabled;

	private static boolean settingChanged;

	private static boolean loadComplete;

	private static boolean repaintPending;

	private static int frameCounter;

	private static boolean initialized;

	private static String[] textLines;

	private static byte[] dataBuffer;

	private static byte[] saveBuffer;

	private static int loadStep;

	private static Image backgroundImage;

	private static int screenMode;

	private static int scale;

	private static short[] valueTable;

	private static String statusText;

	private static boolean textVisible;

	private static boolean textChanged;

	private static Image overlayImage;

	private static int overlayState;

	private static Image[] iconImages;

	public static short displayValue;

	private static long elapsedTime;

	private static long lastTickTime;

	private static int tickCount;

	private static GameObject gameObject;

	private static Crashmi midlet;

	private static int levelIndex;

	private static int[][][] levelTable;

	public static short[][] levelData;

	public static int currentState;

	private static int levelCount;

	private static GameData gameData;

	private static int rangeStart;

	private static int rangeEnd;

	private static int stepSize;

	private static int stepCount;

	private static int stepIndex;

	private static short curveDx;

	private static short curveDy;

	private static byte curveCount;

	private static short[] curveX;

	private static short[] curveY;

	private static short[] baseTargets;

	private static short[] deltaY;

	private static Sprite currentSprite;

	private static int scrollSpeedX;

	private static int scrollSpeedY;

	private static byte currentKind;

	private static int stateFlags;

	private static short dragX;

	private static short dragY;

	private static short velocityX;

	private static short velocityY;

	private static short accelY;

	private static short accelX;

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

	// Two panels of 11 shorts each: x, y, width, height, width speed, height speed,
	// target width, target height, width time rest, height time rest, flags.
	private static short[] animFrameI;

	private static int lastSlot;

	public static boolean gameOver;

	private static boolean buttonPressedA;

	private static byte spawnStep;

	private static boolean buttonPressedB;

	private static boolean paused2;

	private static boolean sideActive;

	private static boolean topActive;

	private static int spawnTimer;

	private static int alertFlags;

	public static boolean transitionFlag;

	private static LevelScene menu;

	private static boolean exitFlag;

	private static byte restartIndex;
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
		stateFlags = stateFlags | flags;
	}
	private static void clearFlags(final int mask)
	{
		stateFlags = (stateFlags & ~mask);
	}
	private static boolean hasFlag(final int mask)
	{
		// True if any bit of the mask is set. The test relies on the result being positive, so
		// masks must stay below the sign bit.
		return ((stateFlags & mask) > 0);
	}

	private static void resetView()
    {
        minX = 0;
        minY2 = 0;
        viewWidth = 240;
        viewHeight = 320;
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
		currentKind = (byte) 2;
	}

	public static void releaseResources()
	{
		currentKind = (byte) 3;
	}

	public static void setStateMove()
	{
		currentKind = (byte) 1;
	}

	public static void resetCameraTarget()
	{
		setFlags(1);
		setTarget(-GameCanvas.cameraX2, -GameCanvas.cameraY2, 0L);
		updateScrolling(0L);
	}

	public static void setScrollSpeed(int speedX, int speedY)
	{
		scrollSpeedX = speedX;
		scrollSpeedY = speedY;
	}

	private static void markIdle()
	{
		// Centering is only requested while idle.
		if(isState((byte) 0))
		{
			setFlags(64);
		}
	}

	private static void markIdleCopy()
	{
		if(isState((byte) 0))
		{
			setFlags(64);
		}
	}

	public static void requestCenter()
	{
		setFlags(64);
	}

	public static void resetState2()
	{
		stateFlags = 0;
		resetView();
		// -1 lets the next follow call take its anchor immediately.
		lastTargetType = -1;
	}

	public static short[] getTargets()
	{
		return deltaY;
	}

	private static void updateTargets()
	{
		// Only the position entries are shifted by the camera. The size entries are copied
		// unchanged.
		deltaY[0] = (short) (baseTargets[0] + cameraX2);
		deltaY[1] = (short) (baseTargets[1] + cameraY2);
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
		if(dragY < minY2)
		{
			dragY = minY2;
		}
		else if(dragY > (maxY = Sprite.worldHeight - viewHeight))
		{
			dragY = (short) maxY;
		}
		final int distanceX = dragX - cameraX2;
		final int distanceY = dragY - cameraY2;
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
	                    if((kind = currentSprite.getKind()) == 24) {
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
	                    GameCanvas.prevCameraX = GameCanvas.cameraX2;
	                    GameCanvas.prevCameraY = GameCanvas.cameraY2;
	                    short targetX = (short)(currentSprite.x - GameCanvas.anchorX);
	                    short targetY = (short)(currentSprite.y - GameCanvas.anchorY);
	                    // Kinds 3 and 4 above the floor keep the camera at floor level instead of
	                    // rising with the sprite.
	                    if((kind == 3 || kind == 4) && (currentSprite.y < GameCanvas.floorY))
	                        targetY = (short)(GameCanvas.floorY - GameCanvas.anchorY);
	                    if(blendTime >= 300L)
	                    {
	                        GameCanvas.cameraX2 = targetX;
	                        GameCanvas.cameraY2 = targetY;
	                    }
	                    else
	                    {
	                        // This is a linear blend over 300 ms: the result is prev weighted by
	                        // 300 - blendTime plus target weighted by blendTime. For example, prev
	                        // 0, target 300 and 100 ms elapsed give 100.
	                        GameCanvas.cameraX2 = (short)(((300L - blendTime) * (long)GameCanvas.prevCameraX + blendTime * (long)targetX) / 300L);
	                        GameCanvas.cameraY2 = (short)(((300L - blendTime) * (long)GameCanvas.prevCameraY + blendTime * (long)targetY) / 300L);
	                    }
	                    short bound;
	                    // The sprite's bottom is kept at least margin above the view bottom and
	                    // its top at least margin below the view top. The top bound is applied
	                    // last, so it wins when the two conflict.
	                    if((bound = (short)(currentSprite.getBottom() - GameCanvas.viewHeight + GameCanvas.margin)) > GameCanvas.cameraY2)
	                        GameCanvas.cameraY2 = bound;
	                    if((bound = (short)(currentSprite.getTop() - GameCanvas.margin)) < GameCanvas.cameraY2)
	                        GameCanvas.cameraY2 = bound;
	                }
	                else if (isState((byte) 2)) {
	                    prevCameraX = cameraX2;
	                    prevCameraY = cameraY2;
	                    short targetX = (short) (currentSprite.getCenterX() - (viewWidth >> 1));
	                    short targetY = (short) (currentSprite.getCenterY() - (viewHeight >> 1));
	                    if (blendTime >= 300L) {
	                        cameraX2 = targetX;
	                        cameraY2 = targetY;
	                    } else {
	                        cameraX2 = (short) (((300L - blendTime) * prevCameraX + blendTime * targetX) / 300L);
	                        cameraY2 = (short) (((300L - blendTime) * prevCameraY + blendTime * targetY) / 300L);
	                    }
	                }
	                else if (isState((byte) 3))
	                {
	                    prevCameraX = cameraX2;
	                    prevCameraY = cameraY2;
	                    short targetX = (short) (currentSprite.getCenterX() - (viewWidth >> 1));
	                    short targetY = (short) (menu.getFocusY() - limit);
	                    // The shift applies after the sum, so this is (prev + 3 * target) / 4 and
	                    // moves three quarters of the way each call. For example, prev 0 and
	                    // target 100 give 75.
	                    cameraX2 = (short) (prevCameraX + targetX * 3 >> 2);
	                    cameraY2 = (short) (prevCameraY + targetY * 3 >> 2);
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
				cameraX2 += stepX;
				cameraY2 += stepY;
				final boolean reachedX;
				// A zero velocity on an axis counts as already reached.
				if(velocityX < 0)
				{
					reachedX = dragX >= cameraX2;
				}
				else
				{
					reachedX = !(velocityX > 0 && dragX > cameraX2);
				}
				final boolean reachedY;
				if(velocityY < 0)
				{
					reachedY = dragY >= cameraY2;
				}
				else
				{
					reachedY = !(velocityY > 0 && dragY > cameraY2);
				}
				if(reachedX && reachedY)
				{
					// The camera snaps to the exact target to drop any overshoot from truncated
					// steps.
					cameraX2 = dragX;
					cameraY2 = dragY;
					if(hasFlag(256))
					{
						triggerEvent((short) 2408, 0L, null);
						clearFlags(256);
					}
					clearFlags(128);
				}
			}
			if(hasFlag(32) && !paused2)
			{
				// The random shake is scaled by elapsed / 64 and is suppressed while the panels
				// are transitioning.
				cameraX2 = (short) (cameraX2 + (randomRange(-scrollSpeedX, scrollSpeedX) * elapsed >> 6));
				cameraY2 = (short) (cameraY2 + (randomRange(-scrollSpeedY, scrollSpeedY) * elapsed >> 6));
			}
			if(hasFlag(1))
			{
				final int maxX;
				if(cameraX2 < minX)
				{
					cameraX2 = minX;
				}
				else if(cameraX2 > (maxX = Sprite.worldWidth - viewWidth))
				{
					cameraX2 = (short) maxX;
				}
				final int maxY;
				if(cameraY2 < minY2)
				{
					cameraY2 = minY2;
				}
				else if(cameraY2 > (maxY = Sprite.worldHeight - viewHeight))
				{
					cameraY2 = (short) maxY;
				}
				// The scroll target is the negated camera offset relative to the view's top-left
				// corner.
				setTarget(-cameraX2 + minX, -cameraY2 + minY2, 0L);
				updateScrolling(elapsed);
			}
			updateTargets();
			applyPendingScroll();
		}
		// The visible rectangle is published on every call, even when camera updates are off.
		Sprite.viewLeft = cameraX2;
		Sprite.viewTop = cameraY2;
		Sprite.viewRight = (short) (cameraX2 + viewWidth);
		Sprite.viewBottom = (short) (cameraY2 + viewHeight);
	}

	public static void tick()
	{
		// A single 300 ms step makes any follow blend snap straight to its target.
		updateCamera(300L);
	}

	public static void setCameraPosition(int x, int y)
	{
		cameraX2 = (short) x;
		cameraY2 = (short) y;
	}
	public static void resetSprites()
	{
		spawnTimer = 0;
		buttonPressedB = false;
		buttonPressedA = false;
		gameOver = false;
		topActive = false;
		lastSlot = -1;
		paused2 = false;
		sideActive = false;
		transitionFlag = false;
		for(int i = 0; i < animFrameI.length; ++i)
		{
			animFrameI[i] = 0;
		}
	}

	private static void setSpriteFlag(final int slot, final int mask)
	{
		// Each panel uses 11 shorts starting at slot * 11. Entry 10 holds flags: 1 for active, 2
		// for width animating and 4 for height animating.
		animFrameI[slot * 11 + 10] |= (short) mask;
	}

	private static void clearSpriteFlag(final int slot, final int mask)
	{
		animFrameI[slot * 11 + 10] &= (short) ~mask;
	}

	private static boolean hasSpriteFlag(final int slot, final int mask)
	{
		return ((animFrameI[(slot * 11 + 10)] & mask) > 0);
	}

	public static boolean isSpriteActive(final int slot)
	{
		return hasSpriteFlag(slot, 1);
	}

	private static void initSprite(final int slot, final int x, int y, final int width, final int height, final int endWidth, final int endY, final long duration)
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
		animFrameI[slot * 11] = 0;
		animFrameI[(slot * 11 + 1)] = (short) y;
		animFrameI[(slot * 11 + 3)] = (short) currentHeight;
		animFrameI[(slot * 11 + 2)] = (short) currentWidth;
		animFrameI[slot * 11 + 6] = (short) abs(240);
		animFrameI[(slot * 11 + 7)] = (short) abs(endHeight);
		animFrameI[slot * 11 + 9] = (animFrameI[(slot * 11 + 8)] = 0);
		final short heightChange = (short) (endHeight - height);
		animFrameI[(slot * 11 + 4)] = 0;
		// The duration must not be zero, or this division throws.
		animFrameI[(slot * 11 + 5)] = (short) (heightChange * 1000 / duration);
		setSpriteFlag(slot, 2);
		setSpriteFlag(slot, 4);
	}

	public static void startLevel(final int slot)
	{
		resetSprites();
		addDefaultSprites();
		beginRound(slot);
		// Stays set until the closing panels finish. It suppresses the shake and is reported by
		// isScrolling.
		paused2 = true;
	}

	private static void beginRound(final int slot)
	{
		lastSlot = slot;
		gameOver = true;
		spawnTimer = 0;
		// The scale must not be zero. The step is 65 / scale, stored as a byte.
		spawnStep = (byte) (65 / scale);
		initTable((byte) 4);
	}

	private static void addDefaultSprites()
	{
		// The top panel grows down from 0 to 75 and the bottom panel grows up from 320 to 245,
		// both over 500 ms.
		initSprite(0, 0, 0, 240, 0, 240, 75, 500L);
		setSpriteFlag(0, 1);
		initSprite(1, 0, 320, 240, 0, 240, 245, 500L);
		setSpriteFlag(1, 1);
		sideActive = true;
	}

	private static void tickSprites()
	{
		if(buttonPressedB)
		{
			if(!buttonPressedA)
			{
				spawnTimer += spawnStep;
				return;
			}
			triggerEvent((short) 112, 0L, null);
		}
	}

	public static void addSideSprites()
	{
		// This reverses the opening: both panels shrink back to zero height at the screen edges.
		initSprite(0, 0, 0, 240, 75, 240, 0, 500L);
		initSprite(1, 0, 320, 240, -75, 240, 320, 500L);
		topActive = true;
	}

	public static boolean isScrolling()
	{
		return paused2;
	}

	private static void moveSprites(final long elapsed)
	{
		boolean allDone = true;
		for(int i = 0; i < 2; ++i)
		{
			final boolean moving = hasSpriteFlag(i, 2) || hasSpriteFlag(i, 4);
			allDone = (!moving && allDone);
			if(moving)
			{
				final short speedW = animFrameI[(i * 11 + 4)];
				final short speedH = animFrameI[(i * 11 + 5)];
				animFrameI[i * 11 + 8] += (short) elapsed;
				animFrameI[i * 11 + 9] += (short) elapsed;
				// The same remainder scheme as the camera drag. Speeds are pixels per second, and
				// entries 8 and 9 keep the unconsumed milliseconds.
				final int stepW = speedW * animFrameI[(i * 11 + 8)] / 1000;
				final int stepH = speedH * animFrameI[(i * 11 + 9)] / 1000;
				animFrameI[i * 11 + 8] = (speedW != 0) ? (short) (animFrameI[i * 11 + 8] - (short) (stepW * 1000 / speedW)) : 0;
				animFrameI[i * 11 + 9] = (speedH != 0) ? (short) (animFrameI[i * 11 + 9] - (short) (stepH * 1000 / speedH)) : 0;
				final boolean widthGrowing = animFrameI[i * 11 + 2] <= animFrameI[i * 11 + 6];
				final boolean heightGrowing = animFrameI[i * 11 + 3] <= animFrameI[i * 11 + 7];
				if(widthGrowing)
				{
					if(hasSpriteFlag(i, 2))
					{
						animFrameI[(i * 11 + 2)] += (short) abs(stepW);
						if(animFrameI[(i * 11 + 2)] >= animFrameI[(i * 11 + 6)])
						{
							if(stepW < 0)
							{
								// A negative step means the panel grows toward lower coordinates,
								// so its position moves by the step. On overshoot the excess is
								// added back.
								animFrameI[i * 11] += (short) (stepW + (animFrameI[(i * 11 + 2)] - animFrameI[(i * 11 + 6)]));
							}
							animFrameI[(i * 11 + 2)] = animFrameI[(i * 11 + 6)];
							clearSpriteFlag(i, 2);
						}
						else if(stepW < 0)
						{
							animFrameI[i * 11] += (short) stepW;
						}
					}
				}
				else if(hasSpriteFlag(i, 2))
				{
					animFrameI[i * 11 + 2] -= abs(stepW);
					if(animFrameI[(i * 11 + 2)] <= animFrameI[(i * 11 + 6)])
					{
						if(stepW < 0)
						{
							animFrameI[i * 11] += (short) (stepW - (animFrameI[(i * 11 + 2)] - animFrameI[(i * 11 + 6)]));
						}
						animFrameI[(i * 11 + 2)] = animFrameI[(i * 11 + 6)];
						clearSpriteFlag(i, 2);
					}
					else if(stepW > 0)
					{
						animFrameI[i * 11] += (short) stepW;
					}
				}
				if(heightGrowing)
				{
					if(hasSpriteFlag(i, 4))
					{
						animFrameI[i * 11 + 3] += abs(stepH);
						if(animFrameI[(i * 11 + 3)] >= animFrameI[(i * 11 + 7)])
						{
							if(stepH < 0)
							{
								animFrameI[i * 11 + 1] += (short) (stepH + (animFrameI[(i * 11 + 3)] - animFrameI[(i * 11 + 7)]));
							}
							animFrameI[(i * 11 + 3)] = animFrameI[(i * 11 + 7)];
							clearSpriteFlag(i, 4);
						}
						else if(stepH < 0)
						{
							animFrameI[i * 11 + 1] += (short) stepH;
						}
					}
				}
				else if(hasSpriteFlag(i, 4))
				{
					animFrameI[i * 11 + 3] -= abs(stepH);
					if(animFrameI[(i * 11 + 3)] <= animFrameI[(i * 11 + 7)])
					{
						if(stepH < 0)
						{
							animFrameI[i * 11 + 1] += (short) (stepH - (animFrameI[(i * 11 + 3)] - animFrameI[(i * 11 + 7)]));
						}
						animFrameI[(i * 11 + 3)] = animFrameI[(i * 11 + 7)];
						clearSpriteFlag(i, 4);
						continue;
					}
					if(stepH > 0)
					{
						// A positive step while shrinking moves the panel edge down, as for the
						// bottom panel closing back to 320.
						animFrameI[i * 11 + 1] += (short) stepH;
					}
				}
			}
		}
		if(sideActive && !allDone)
		{
			// Fit the camera view between the top and bottom panels
			final short topHeight = animFrameI[3];
			minX = 0;
			minY2 = topHeight;
			viewWidth = 240;
			// Entry 14 is the bottom panel's height (slot 1, index 3). For example, two 75 high
			// panels leave a view 170 high starting at y 75.
			viewHeight = (short) (320 - animFrameI[3] - animFrameI[14]);
			computeLayout();
		}
		// Spawning may only tick once a round has begun and both panels have finished moving.
		buttonPressedB = (gameOver && allDone);
		// The panels have finished closing, so the full 240x320 view is restored and the camera
		// mode is chosen from the scene: a scene in mode 0 or 1 uses state 3, and having no scene
		// uses the follow state 1.
		if(topActive && allDone)
		{
			clearSpriteFlag(0, 1);
			clearSpriteFlag(1, 1);
			resetSprites();
			resetView();
			if(hasScene())
			{
				if(menu.getMode() != 0 && menu.getMode() != 1)
				{
					menu.refreshTarget();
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
			sideActive = false;
			if(currentState != 9)
			{
				exitFlag = true;
				selectTable(restartIndex);
			}
			setDrawFlags(8192);
		}
	}
	public static boolean isUnlocked(final int mask)
	{
		return (alertFlags & mask) == 0;
	}

	public static void showAlert(final int mask)
	{
		markSlot(mask);
	}

	public static void lockAndShow(final int mask)
	{
		// The alert is shown only the first time its bits are set. showAlert shows it every time.
		if(isUnlocked(mask))
		{
			alertFlags |= mask;
			markSlot(mask);
		}
	}
}
