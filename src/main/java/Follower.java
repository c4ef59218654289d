import javax.microedition.lcdui.Graphics;

/** 
 * Carries a target sprite along with it and handles sprites touching it.
 */
public final class Follower extends Platform
{
	/**
	 * Three entries, so this sprite may only use states 0 to 2.
	 */
	private static long[] followStateFlags = {3, 8, 4};
	private short tileHitDelay = -1;
	public Sprite target;	

	public Follower()
	{

	}
	
	public final void handleEvent(short eventId)
	{
		switch(eventId)
		{
			case 1600:
				setState((byte) 2);
				break;
			case 1601:
				setState((byte) 1);
				break;
		}
	}

	public final long getEventMask(short eventId)
	{
		long code = -1;
		switch(eventId)
		{
			case 1600:
				code = 2;
				break;
			case 1601:
				code = 1;
				break;
		}
		return code;
	}
	
	public final void onPlayerEnter(Sprite sprite, int dx, int dy)
	{
		// Once animTime reaches maxCarryTime, entering sprites are ignored.
		if(animTime >= GameCanvas.maxCarryTime())
		{
			return;
		}
		// Sprites not above the top plus 5 are moved back horizontally by -dx; only those above
		// are handled as riders.
		if(!sprite.isAbove(getTop() + 4 + 1))
		{
			GameCanvas.adjustBounds(sprite, -dx, 0, 0, 0);
		}
		else
		{
			super.onPlayerEnter(sprite, dx, dy);
		}		
	}

	public final void onTileCollision(short[] tile, int dx, int dy, int nx, int ny)
	{
		GameCanvas.adjustBounds(this, dx, dy, nx, ny);
		if(tileHitDelay != -1)
		{
			// tileHitDelay, kept when following without an event, is the delay before event 1600 on a
			// hit.
			GameCanvas.scheduleTimer((short)1600, tileHitDelay, this);
		}
	}

	public final void update(long t)
	{
		super.update(t);
		// Follow the leader
		if(target != null)
		{
			// The target runs its own update when colliding with flag 128 or when its move type is
			// 0; otherwise it is snapped to this position.
			if(hasCollision((short)128) || target.getMoveType() == 0)
			{
				target.updateFrame(t);
			}
			else
			{
				target.moveTo(posX, posY);
			}
			// With state flag 16 release waits for target state 4; otherwise flag 32 waits for
			// target state 36.
			if(hasStateFlag(16L) ? target.getState() == 4 : hasStateFlag(32L) && 
					target.getState() == 36)
			{
				GameCanvas.scheduleForNode((short)1601, this);
			}
		}
	}

	/*===============================================*
	 * Public Methods
	 *===============================================*/
	
	public final void follow(Sprite sprite, int delay)
	{
		startFollow(sprite, delay, true);
	}	
	
	public final void startFollow(Sprite sprite, int delay, boolean addEvent)
	{
		animTime = 0;
		target = sprite;
		if(addEvent)
		{
			GameCanvas.scheduleTimer((short)1600, delay, this);
			tileHitDelay = -1;
		}
		else
		{
			tileHitDelay = (short)delay;
		}
		placeAt(target.posX, target.posY);
		setDrawMode(0x202307);
		setLayer((byte)2);
		setJumpOffsets(GameCanvas.followerBox);
		resetMotion();
		setEvents(0x10003);
		group = 0;
		if(GameCanvas.hasScene())
		{
			if(GameCanvas.getScene().getState() != 1)
				setFlag(128);
		}
		ownerId = -1;
		setStateFlagTable(followStateFlags);
		setState((byte)0);
		if(target.getMoveType() == 0x10)
		{
			setStateFlag(0x10L);
		}
		else if(target.getMoveType() == 1)
		{
			setStateFlag(0x20L);
		}
		setFrameIndex((byte)0);
		addType(0x4000);
		// Balanced by unlockMovement in onLeaveState.
		target.lockMovement();
	}

	protected final void addAnimTime(long x)
	{
		if(hasStateFlag(4L))
		{
			animTime = (short)(animTime + x);
		}
		else if(hasStateFlag(8L))
		{
			// Four times faster: x of 3 adds 12; the short cast wraps large totals.
			animTime = (short)(animTime + (x << 2));
		}		
	}
	
	/**
	 * Releases the target and removes itself when leaving a non-idle state
	 */
	public final void onLeaveState()
	{
		// Leaving state 0 keeps the follower; any other state releases the target and removes this
		// sprite.
		if(state == 0)
		{
			return;
		}
		if(target.testFlag(0x10000))
		{
			target.unlockMovement();
		}
		despawn();
	}
	
	public final void drawFrame(Graphics g, int sx, int sy)
	{
		GameCanvas.drawObject(1, g, sx, sy, animTime, this);
	}
}
