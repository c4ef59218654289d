import javax.microedition.lcdui.Graphics;

/** 
 * Carries a target sprite along with it and handles sprites touching it.
 */
public final class Follower extends Platform
{
	/**
	 * Three entries, so this sprite may only use states 0 to 2.
	 */
	private static long[] offsets = {3, 8, 4};
	private short targetId = -1;
	public Sprite target;	

	public Follower()
	{

	}
	
	public final void handleEvent(short i)
	{
		switch(i)
		{
			case 1600:
				setState((byte) 2);
				break;
			case 1601:
				setState((byte) 1);
				break;
		}
	}

	public final long getEventMask(short i)
	{
		long code = -1;
		switch(i)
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
	
	public final void onPlayerEnter(Sprite sprite, int count, int idx)
	{
		// Once distance reaches maxCarryTime, entering sprites are ignored.
		if(distance >= GameCanvas.maxCarryTime())
		{
			return;
		}
		// Sprites not above the top plus 5 are moved back horizontally by -count; only those above
		// are handled as riders.
		if(!sprite.isAbove(getTop() + 4 + 1))
		{
			GameCanvas.adjustBounds(sprite, -count, 0, 0, 0);
		}
		else
		{
			super.onPlayerEnter(sprite, count, idx);
		}		
	}

	public final void onTileCollision(short[] SpriteData, int tileX, int tileY, int halfW, int halfH)
	{
		GameCanvas.adjustBounds(this, tileX, tileY, halfW, halfH);
		if(targetId != -1)
		{
			// targetId, kept when following without an event, is the delay before event 1600 on a
			// hit.
			GameCanvas.scheduleTimer((short)1600, targetId, this);
		}
	}

	public final void update(long count)
	{
		super.update(count);
		// Follow the leader
		if(target != null)
		{
			// The target runs its own update when colliding with flag 128 or when its move type is
			// 0; otherwise it is snapped to this position.
			if(hasCollision((short)128) || target.getMoveType() == 0)
			{
				target.updateFrame(count);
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
	
	public final void follow(Sprite sprite, int i)
	{
		startFollow(sprite, i, true);
	}	
	
	public final void startFollow(Sprite sprite, int i, boolean addEvent)
	{
		distance = 0;
		target = sprite;
		if(addEvent)
		{
			GameCanvas.scheduleTimer((short)1600, i, this);
			targetId = -1;
		}
		else
		{
			targetId = (short)i;
		}
		placeAt(target.posX, target.posY);
		setDrawMode(0x202307);
		setLayer((byte)2);
		setJumpOffsets(GameCanvas.jumpOffsetsG);
		resetMotion();
		setEvents(0x10003);
		group = 0;
		if(GameCanvas.hasScene())
		{
			if(GameCanvas.getScene().getState() != 1)
				setFlag(128);
		}
		ownerId = -1;
		setStateFlagTable(offsets);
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

	protected final void addDistance(long x)
	{
		if(hasStateFlag(4L))
		{
			distance = (short)(distance + x);
		}
		else if(hasStateFlag(8L))
		{
			// Four times faster: x of 3 adds 12; the short cast wraps large totals.
			distance = (short)(distance + (x << 2));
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
	
	public final void drawFrame(Graphics g, int halfW, int halfH)
	{
		GameCanvas.drawObject(1, g, halfW, halfH, distance, this);
	}
}
