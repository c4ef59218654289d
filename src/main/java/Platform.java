/**
 * A sprite that others can stand on. Its drawing plays out over animTime (ms of its animation);
 * once animTime has passed the animation the platform leaves its state through onLeaveState.
 */
public class Platform extends Sprite
{
	public short animTime;
	public int ownerId = -1;
	/* One word per state: the events the state takes (bits of getEventMask) and its behaviour
	 * bits, to which setStateFlag adds until the next state change. */
	protected long[] stateFlagTable;
	protected long stateFlags;

	public Platform()
	{
		// Riders are the player and the creatures.
		setTypeMask(1 | 16);
	}

	public void onTimer(short id)
	{
		if(stateFlagTable == null || (getEventMask(id) & stateFlags) != 0)
		{
			handleEvent(id);
		}
	}

	public void setState(byte s)
	{
		super.setState(s);
		stateFlags = stateFlagTable != null ? stateFlagTable[s] : 0;
	}

	public void setStateFlagTable(long[] table)
	{
		stateFlagTable = table;
	}

	public boolean hasStateFlag(long mask)
	{
		return (stateFlags & mask) != 0;
	}

	public void setStateFlag(long mask)
	{
		stateFlags |= mask;
	}

	public boolean hasCollision(short mask)
	{
		return hasAnyContact(mask);
	}

	/** The tile layers the platform collides with. */
	public void setLayer(byte layer)
	{
		collisionLayer = layer;
		collisionMask = layer;
	}

	public void setJumpOffsets(short[] offsets)
	{
		// Without a table the body is taken from the frame shown, or is one tile.
		fixedBounds = offsets;
		if(offsets == null)
		{
			initBody();
		}
		updateBounds();
	}

	/** Starts from rest where it stands. */
	public void resetMotion()
	{
		stopMotion();
		prevX = posX;
		prevY = posY;
	}

	public void onCollide(Sprite other, int dx, int dy)
	{
		onPlayerEnter(other, dx, dy);
	}

	/** A sprite that comes onto the platform is set on its top and lands there. */
	public void onPlayerEnter(Sprite sprite, int dx, int dy)
	{
		boolean falling = sprite.velocityY > 0;
		GameCanvas.adjustBounds(sprite, 0, getTop() - sprite.getBottom(), 0, -1000);
		sprite.markContact((short)8);
		if(falling)
		{
			sprite.onLand(0);
		}
	}

	public void update(long t)
	{
		super.update(t);
		addAnimTime(t);
		if(animTime >= GameCanvas.maxCarryTime())
		{
			onLeaveState();
		}
	}

	/** Plays the platform's animation on by t ms. */
	protected void addAnimTime(long t)
	{
		animTime = (short)(animTime + t);
	}

	/** The animation has played out: the platform is gone. */
	public void onLeaveState()
	{
		despawn();
	}

	/** Takes the platform out of the canvas's lists and frees it. */
	protected void despawn()
	{
		removeSelf();
	}
}
