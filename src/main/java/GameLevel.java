/*
 * Runs one level object as an Actor whose behaviour is driven by events it schedules for itself on
 * EventQueue, so popDue sends them back to handleEvent. Event 500 rolls against triggerChance. On
 * success the chain is 1900, then 1903 after actionDelay, then 1904 after 500, ending in phase 2.
 * On failure, 1901 returns it to state 0. Touching, being hit or falling below the kill line calls
 * respawn, which uses up a retry, moves the object back to its saved spawn point and schedules
 * 1902 to restore state 0.
 */
import javax.microedition.lcdui.Graphics;

public final class GameLevel extends Actor
{
	private byte triggerChance;
	private short successDelay;
	private short actionDelay;
	private short failDelay;
	private short retriesLeft;
	private short delayTicks;
	private short savedX;
	private short savedY;
	private byte effectId;
	/**
	 * Static, so after one touch no instance of this class shows the effect again until
	 * resetEffect runs.
	 */
	private static boolean effectShown = false;
	private static long[] stateMasks = {1L, 2L, 16L, 40L, 192L, 4L};

	public static void resetEffect()
	{
		effectShown = false;
	}

	public final void handleEvent(short event)
	{
		switch(event)
		{
			case 500:
				short next;
				short delay;
				// Roll a percentage against the trigger chance
				if(GameUtil.randomInRange(1, 101) - 1 < triggerChance)
				{
					setState((byte)2);
					next = 1900;
					delay = successDelay;
				}
				else
				{
					setState((byte)1);
					next = 1901;
					delay = failDelay;
				}

				// Passing this as owner makes popDue deliver the follow-up event back to this
				// actor.
				EventQueue.insertEvent(next, delay, this);
				break;
			case 1900:
				setState((byte)3);
				EventQueue.insertEvent((short)1903, actionDelay, this);
				break;
			case 1901:
				setState((byte)0);
				break;
			case 1902:
				setState((byte)0);
				clearFlag(1);
				clearFlag(4);
				break;
			case 1903:
				setState((byte)4);
				// With no hit points left the object is deactivated instead of getting flag 128.
				if(hitPoints != 0)
				{
					setFlag(128);
				}
				else
				{
					deactivate();
				}

				clearFlag(256);
				setFlag(524288);
				setSubPhase(2);
				EventQueue.insertEvent((short)1904, 500L, this);
				break;
			case 1904:
				setPhase(2);
				break;
			default:
				break;
		}

	}

	/**
	 * extra and reset are ignored. The direction follows the last animInfo value, with 1 giving
	 * direction 1 and anything else, including -1 for missing info, giving 2.
	 */
	public final void setAnimation(int set, int anim, int extra, boolean reset)
	{
		animId = (byte)anim;
		animSet = (byte)set;
		byte direction;
		if(getAnimFlag() == 1)
		{
			direction = 1;
		}
		else
		{
			direction = 2;
		}

		setDirection(direction, true);
	}

	/**
	 * data supplies type [0], chance [1], retries [2], effect [3], success, action and fail delays
	 * [4..6], respawn delay [7] and points [9]. If data[7] is 1, the points go to storedHitPoints
	 * and hitPoints starts at 0.
	 */
	public final int initialize(int x, int y, int column, int row, short[] data)
	{
		triggerChance = (byte)data[1];
		successDelay = data[4];
		actionDelay = data[5];
		failDelay = data[6];
		retriesLeft = data[2];
		delayTicks = data[7];
		effectId = (byte)data[3];
		short points = data[9];
		Actor target;
		short value;
		if((data[7] == 1? 1: 0) != 0)
		{
			storedHitPoints = points;
			target = this;
			value = 0;
		}
		else
		{
			target = this;
			value = points;
		}

		target.hitPoints = value;
		setType((int)data[0]);
		setStateMasks(stateMasks);
		setPosition(World.tileToX(column), World.tileToY(row) + 8);
		setProperties(1180293);
		setDepth((byte)2);
		int newY;
		if(getAnimFlag() == 1)
		{
			// Shifts the start point by half the image height, up for flag 1 and down otherwise,
			// so a 16-pixel image moves it 8.
			newY = posY - (Actor.images[1].getHeight() >> 1);
		}
		else
		{
			newY = posY + (Actor.images[2].getHeight() >> 1);
		}

		posY = (short)newY;
		// respawn returns to this adjusted point, not the raw tile position.
		savedX = posX;
		savedY = posY;
		resetPhysics();
		setPhase(1);
		setMode((byte)0);
		addProperty(131072);
		setState((byte)0);
		return 2;
	}

	public final void updateLogic()
	{
	}

	public final long eventMask(short event)
	{
		switch(event)
		{
			case 500:
				return 1L;
			case 1900:
				return 16L;
			case 1901:
				return 2L;
			case 1902:
				return 4L;
			case 1903:
				return 8L;
			case 1904:
				return 128L;
			default:
				// Any other event yields -1, with all bits set.
				return -1L;
		}
	}

	public final void onTouch(Actor other, int x, int y)
	{
		// Only a nonzero kind respawns on touch, but the player status and the effect below still
		// apply.
		if(getKind() != 0)
		{
			respawn();
		}

		Actor player;
		if((player = World.getPlayer()).getKind() != 39 && player.getKind() != 32)
		{
			player.setStatus(17179869184L);
		}

		if(!effectShown)
		{
			Actor.triggerEffect(effectId, (short)29, this);
			effectShown = true;
			// Event 117 has no owner, so popDue only returns it to its caller.
			EventQueue.scheduleAfter((short)117, 2000L);
		}

	}

	public final void onHit(short[] data, int x, int y, int width, int height)
	{
		respawn();
	}

	public final void drawState(Graphics graphics, int x, int y)
	{
		graphics.drawImage(Actor.images[this.imageIndex], x, y, 3);
	}

	public final void paint(Graphics graphics)
	{
		if(this.hasStatus(32L))
		{
			// Jitter horizontally while shaking
			int offset = GameUtil.randomInRange(-2, 2);
			short originalX = this.posX;
			this.posX = (short)(this.posX + offset);
			super.paint(graphics);
			// The real position is restored after painting, so the jitter never moves the object
			// itself.
			this.posX = originalX;
		}
		else
		{
			super.paint(graphics);
		}
	}

	public final void postUpdate()
	{
		if(this.hasStatus(64L) && this.getBottom() > Actor.killLine)
		{
			respawn();
		}

	}

	private void respawn()
	{
		// A count of 0 removes the object. A negative count is never decremented, so it respawns
		// without limit. For example, 2 allows two respawns and the third call removes it.
		if(retriesLeft == 0)
		{
			remove();
			return;
		}

		if(retriesLeft > 0)
		{
			retriesLeft--;
		}

		// Event 1902 comes after delayTicks and clears flags 1 and 4, which are set just below.
		EventQueue.insertEvent((short)1902, delayTicks, this);
		setState((byte)5);
		moveTo(savedX, savedY);
		resetPhysics();
		setPhase(1);
		stop();
		setFlag(1);
		setFlag(4);
		setFlag(256);
		clearFlag(128);
		clearFlag(524288);
	}
}
