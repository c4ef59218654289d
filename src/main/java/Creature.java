/*
 * Runs a hostile creature as a state machine, with its settings read from the level data array in
 * loadState. Spotting the player (event 500) sends it into approach or chase. Touching the player
 * or a bite timer then leads to holding and biting. A cooldown follows, and then it returns to
 * patrol. Timers 900–902 come back through handleEvent to end chase legs, deal bites and end
 * recovery. Every state change goes through setState, which applies that state's entry of
 * stateFlags and may refresh the animation chosen in updateAnimation.
 */
import javax.microedition.lcdui.Graphics;

// This class represents a hostile character in the game.
public final class Creature extends Assets implements Interactive
{
	/* Shared distance below which a spotted player is bitten instead of chased.
	 * It is measured from the hitbox of animation frame 6 the first time a creature loads. */
	private static short biteReach = -1;
	
	/**
	 * Each timer is scheduled on this creature and returns to handleEvent; getEventMask gives each
	 * one its own mask bit (0x80, 0x100, 0x200).
	 */
	private static final short TIMER_LOSE_TRACK = 900;
	private static final short TIMER_BITE = 901;
	private static final short TIMER_END = 902;
	
	private short chaseDuration;
	private short restDuration;
	private short chaseRestDuration;
	private short biteDelay;
	private byte minBites;
	private byte maxBites;
	/**
	 * Counts down once per TIMER_BITE; startBite fills it with a random value between minBites and
	 * maxBites.
	 */
	private byte bitesLeft;
	private short biteInterval;
	
	/**
	 * Read from data[6]: 2 always chases on sight, 3 chases on a coin flip, any other value
	 * approaches; 0 also makes startBite end in state 9 instead of holding.
	 */
	private byte aggression;
	private byte chaseSpeed;
	private byte chaseGroup;
	private byte biteGroup;
	private byte moveGroup;
	/**
	 * Set when STATE_KNOCKED_BACK is entered from STATE_BITE_RECOVERY, and consumed by setState on
	 * the next move to patrol.
	 */
	private boolean recovering = false;

	public Creature()
	{
		addType(0x10);
		// The table must be in place before setState, which indexes it by the new state.
		setStateFlagTable(stateFlags);
		setState((byte)STATE_PATROL);
	}

	private static final int STATE_PATROL = 0;
	private static final int STATE_SHOOTRANGE = 16;
	private static final int STATE_DEAD = 6;	
	
	private static final int STATE_LOSE_TRACK = 13;
	private static final int STATE_CHASE = 7;
	private static final int STATE_APPROACH = 11;
	private static final int STATE_BITE_READY = 8;
	
	private static final int STATE_HOLDING = 12;
	private static final int STATE_BITING = 4;
	private static final int STATE_BITE_RECOVERY = 14;
	
	private static final int STATE_PUSHED = 3;
	private static final int STATE_KNOCKED_BACK = 1;
	
	/**
	 * Indexed by state number, so any state passed to setState must be 0 to 16; for example
	 * STATE_SHOOTRANGE (16) applies 0x1078.
	 */
	private static final long[] stateFlags =
	{
		0x2078L, 0x800L, 0x41L, 0x64L, 0x400L, 0x20L, 0x78L, 0xe0L,
		0x70L, 0x60L, 0x60L, 0xe0L, 0x100L, 0x60L, 0x260L, 0xe0L,
		0x1078L
	};
	
	private void startBite()
	{
		// While the player is in state 36 this returns before stopping motion, so the creature
		// keeps moving.
		if(GameCanvas.getPlayer().getState() == 36)
		{
			return;
		}
		stopMotion();
		clearFlag(1024);
		// A bite starts only from STATE_BITE_READY with nonzero aggression; every other case ends
		// in state 9.
		if(GameCanvas.getPlayer().canInteract() && getState() == STATE_BITE_READY && aggression != 0)
		{
			setState((byte)STATE_HOLDING);
			bitesLeft = (byte)GameCanvas.randomRange(minBites, maxBites);
			animation.setActive(true);
			// With 5 bites the player is given 3.
			GameCanvas.getPlayer().engageCreature(this, bitesLeft - 2);
			// The first bite lands after biteInterval; each TIMER_BITE then schedules the next
			// until bitesLeft runs out.
			GameCanvas.scheduleTimer(TIMER_BITE, biteInterval, this);
		}
		else
		{
			setState((byte)9);
		}
	}

	/**
	 * Picks chaseRestDuration when leaving a chase (state 15 or STATE_CHASE), otherwise
	 * restDuration; a cooldown of zero or less returns straight to patrol with no timer.
	 */
	private void startCooldown()
	{		
		short cooldown = restDuration;
		
		if(state == 15 || state == STATE_CHASE)
		{
			cooldown = chaseRestDuration;
		}
		stopMotion();
		if(cooldown > 0)
		{
			setState((byte)STATE_BITE_RECOVERY);
			while(GameCanvas.cancelTimerFor(TIMER_END, this));
			GameCanvas.scheduleTimer(TIMER_END, cooldown, this);
		}
		else
		{
			setState((byte)STATE_PATROL);
		}
	}

	@Override
	public final void handleEvent(short eventId)
	{
		super.handleEvent(eventId);
		switch(eventId)
		{
			// Player spotted: decide whether to approach, chase or bite
			case 500:
				if(canSee(GameCanvas.getPlayer()))
				{
					timer = 0;
					
					int newState;
					switch(aggression)
					{
						case 2:
							newState = 15;
							break;
						case 3:
							if(GameCanvas.randomRange(0, 1) != 0)
							{
								newState = 15;
								break;
							}
							// fall through
						default:
							newState = STATE_APPROACH;
							break;
					}
					
					// The check below uses this gap only when newState is 15.
					int pathCost = GameCanvas.getPlayer().gapTo(this);
					// A cost of -1 means no distance is known; a chasing creature already closer
					// than biteReach waits biteDelay and bites instead of running.
					if(newState == 15 && pathCost != -1 && pathCost < biteReach)
					{
						stopMotion();
						clearFlag(1024);
						GameCanvas.scheduleTimer((short)505, biteDelay, this);
						return;
					}
					setState((byte)newState);
					// A chase runs in two legs of chaseDuration: the first firing in state 15
					// turns the creature into STATE_CHASE, and the second calls startCooldown.
					GameCanvas.scheduleTimer(TIMER_LOSE_TRACK, chaseDuration, this);
					clearFlag(1024);
					// Facing 0 pairs with positive velocity (towards larger posX), and facing 1
					// pairs with negative velocity.
					if(GameCanvas.getPlayer().posX > posX)
					{
						setFacing((byte)0);
						velocityX = chaseSpeed;
					}
					else
					{
						setFacing((byte)1);
						velocityX = (short)-chaseSpeed;
					}
				}
				break;
			case 501: 
				if(canSee(GameCanvas.getPlayer()))
				{
					// Returning to patrol here and raising event flag 8192 lets update move the
					// creature on, while the bite is retried after biteDelay.
					GameCanvas.scheduleTimer((short)505, biteDelay, this);
					setState((byte)STATE_PATROL);
					setEventFlag(8192L);
				}
				break;
			case 505:
				if(canSee(GameCanvas.getPlayer()))
				{
					startBite();
				}
				else
				{
					setState((byte)STATE_PATROL);
				}
				break;
			// Chase leg over: turn around once, then rest
			case TIMER_LOSE_TRACK:
				if(state == 15)
				{
					// Toggles 0 and 1 and reverses velocity, so the second leg runs the other way.
					facing = (byte)(1 - facing);
					velocityX = (short)-velocityX;
					setState((byte)STATE_CHASE);
					GameCanvas.scheduleTimer(TIMER_LOSE_TRACK, chaseDuration, this);
					break;
				}
				if(state == STATE_CHASE)
				{
					startCooldown();
					break;
				}
				stopMotion();
				setState((byte)STATE_LOSE_TRACK);
				break;
			// Recovery over	
			case TIMER_END:
				animation.setActive(false);
				setState((byte)STATE_PATROL);
				break;
			// Bite the player	
			case TIMER_BITE:
				// With bitesLeft 3, ticks one and two reschedule and send 0x42, and tick three
				// reaches 0 and releases the player; the tick count equals the starting bitesLeft.
				bitesLeft--;
				if(bitesLeft <= 0)
				{
					GameCanvas.getPlayer().setHeld(false);
					PlayScreen.engagedWith = null;
					animation.setActive(false);
					Sprite.notifyEvent(biteGroup, (short)0x28, this);
					startCooldown();
				}
				else
				{
					GameCanvas.scheduleTimer(TIMER_BITE, biteInterval, this);
					Sprite.notifyEvent(biteGroup, (short)0x42, this);
				}
				break;					
		}
	}

	@Override
	public final long getEventMask(short eventId)
	{
		// Events not listed return -1.
		long code = -1;
		switch(eventId)
		{
			case 500:
				code = 8;
				break;
			case 501:
			case 505:
				code = 0x10;
				break;
			case 504:
				if(state == STATE_APPROACH || state == 15 || state == STATE_CHASE)
				{
					code = 0x20;					
				}
				else
				{
					code = 0x20;					
				}
				break;
			case 507:
			case 514:
				code = 0x400;
				break;
			case 508:
				code = 0x800;
				break;
			case 509:
				code = 4;
				break;
			case 510:
			case 511:
				code = 0x40;
				break;
			case 512:
				code = 1;
				break;
			case 513:
				code = 0x20;				
				break;
			case TIMER_LOSE_TRACK:
				code = 0x80;
				break;
			case TIMER_BITE:
				code = 0x100;
				break;
			case TIMER_END:
				code = 0x200;
				break;
		}
		return code;
	}

	@Override
	public final void onPlayerEnter(Sprite sprite, int dx, int dy)
	{
		if(sprite != GameCanvas.getPlayer())
		{
			return;
		}
		// While holding, the player is not blocked, so the two bodies may overlap.
		if(state != STATE_HOLDING)
		{
			blockSprite(sprite);
		}
	}

	@Override
	public final void onPlayerTouch(Sprite sprite, int dx, int dy)
	{
		if(sprite != GameCanvas.getPlayer())
		{
			// Any sprite other than the player only triggers event 512.
			sendEvent((short)512);
			return;
		}
		if(state != STATE_HOLDING)
		{
			blockSprite(sprite);
		}
		// Leaving state 9 for 10 makes onLeaveState start the cooldown.
		if(state == 9 && animation.getFrame() >= 2)
		{
			if(dx < 0 && facing == 0)
			{
				Sprite.notifyEvent(moveGroup, (short)0x37, this);
			}
			else if(dx > 0 && facing == 1)
			{
				Sprite.notifyEvent(moveGroup, (short)0x38, this);
			}			
			setState((byte)10);
			return;
		}
		
		// An approaching creature stops and bites at once, or with aggression 0 waits biteDelay
		// before startBite runs.
		if(state == STATE_APPROACH)
		{
			stopMotion();
			setState((byte)STATE_BITE_READY);
			if(aggression != 0)
			{
				startBite();
			}
			else
			{
				GameCanvas.scheduleTimer((short)505, biteDelay, this);
			}
			return;
		}
		if(state == 15 || state == STATE_CHASE)
		{
			Sprite.notifyEvent(chaseGroup, (short)0x28, this);
			startCooldown();
			return;
		}
		// From patrol, dead or shootrange, flag 8192 lets update pick STATE_SHOOTRANGE or
		// STATE_DEAD; other states ignore the touch.
		if(state != STATE_PATROL)
		{
			if(state != STATE_DEAD && state != STATE_SHOOTRANGE)
			{
				return;
			}			
			stopMotion();
			setState((byte)STATE_PATROL);
		}
		setEventFlag(8192L);
	}

	@Override
	public final void applyHit(short[] tile, int dx, int dy, int nx, int ny)
	{
		GameCanvas.adjustBounds(this, dx, dy, nx, ny);
		// Only a horizontal push (dx nonzero) while moving towards the player ends tracking.
		if(dx != 0 && (state == 15 || state == STATE_CHASE || state == STATE_APPROACH))
		{
			setState((byte)STATE_LOSE_TRACK);
		}
	}

	@Override
	public final void updateAnimation(boolean changedState)
	{
		// The options are reset first so that the fall-through cases can override them before
		// applyAnimation.
		Sprite.setAnimOptions(-1, true, false, true, false);
		switch(state)
		{
			case STATE_BITE_READY:
				// STATE_BITE_READY shares the patrol animation but holds it.
				Sprite.animHold = true; // fall through
			case STATE_PATROL:
			case STATE_PUSHED:
			case 5:
			case STATE_DEAD:
			case STATE_SHOOTRANGE:
				setAnimations(1, 0);
				break;
				
			case STATE_BITING:
				recovering = false;
				Sprite.animFlipped = true;
				Sprite.animLooping = false; // fall through
			case STATE_KNOCKED_BACK:
			case 2:
				setAnimations(8, 9);
				break;
				
			case STATE_CHASE:
			case 15:
				setAnimations(10, 11);
				break;
				
			case 9:
				playAnimations(6, 7, false, true);
				break;
				
			case STATE_APPROACH:
				setAnimations(2, 3);
				break;
				
			case STATE_HOLDING:
				setAnimations(4, 5);
				break;
				
			case STATE_LOSE_TRACK:
				playAnimations(6, 7, false, true);
				break;
				
			case STATE_BITE_RECOVERY:
				setAnimations(1, 0);
				Sprite.animHold = true;
				break;

			default:
				break;
		}
		applyAnimation();
	}

	@Override
	public final int loadState(int category, int subtype, int tileX, int tileY, short[] data)
	{
		// Settings come from fixed indices of data: 0 traits and speed, 1 facing, 2 group, 4 flag
		// 128, 5 to 17 the fields below.
		super.loadState(category, subtype, tileX, tileY, data);
		
		minBites = (byte)data[9];
		maxBites = (byte)data[10];
		aggression = (byte)data[6];
		chaseSpeed = (byte)data[13];
		chaseDuration = data[14];
		chaseGroup = (byte)data[12];
		moveGroup = (byte)data[7];
		biteGroup = (byte)data[8];
		subType = data[5];
		biteInterval = data[11];
		
		group = (byte)data[2];
		restDuration = data[15];
		chaseRestDuration = data[17];
		biteDelay = data[16];
		setFacing((byte)data[1]);
		if(data[4] == 1)
		{
			setFlag(128);
		}
		setFlag(0x100100);
		setTraitsWithSpeed(data[0]);
		// A chaseSpeed of 0 in the data falls back to 96.
		if(chaseSpeed == 0)
		{
			chaseSpeed = 96;
		}
		
		short[] definition = GameCanvas.getAnimFrame(category, subtype);
		animBase = definition[0];
		setEvents(0x800B);
		setLayer((byte)3);
		setJumpOffsets(GameCanvas.creatureBox);
		
		// Measure the bite distance once from animation frame 6
		if(biteReach == -1)
		{
			// biteReach is shared by all creatures and measured only by the first one loaded.
			animation.setFrame(6);
			updateBounds();
			// With hitBox[0] at 40 and bounds[0] at 28, biteReach is 12.
			biteReach = (short)GameCanvas.abs(hitBox[0] - bounds[0]);
			// Making state -1 ensures the next setState sees a change and applies the patrol flags
			// and animation.
			state = -1;
		}
		setState((byte)STATE_PATROL);
		updateBounds();
		return 2;
	}

	@Override
	public final void tickLogic()
	{
		applyMovement();
	}

	/**
	 * Handles each state
	 */
	@Override
	public final void update(long t)
	{
		if(hasStateFlag(4096L))
		{
			faceTowards(GameCanvas.getPlayer().posX, posY);
		}
		// Turn back instead of walking onto a spot it cannot stand on
		if(state == 15 || state == STATE_CHASE || state == STATE_APPROACH)
		{
			// Only checked while moving down without collision bit 8 and with no ground under the
			// new position.
			if(velocityY > 0 && !hasCollision((short)8) && !Sprite.canStandAt(posX, posY, bounds))
			{
				// Mirrors the position across the previous one; with prevX 100 and posX 104, posX
				// becomes 96.
				posX = (short)((2 * prevX) - posX);
				posY = (short)((2 * prevY) - posY);
				setState((byte)STATE_LOSE_TRACK);
				stopMotion();
			}
		}
		super.update(t);
		// Return to the previous position if only that one gives safe ground
		if(hasContact(2) && hasFlags(1024) && !hasCollision((short)8) && !Sprite.canStandAt(posX, posY, bounds) 
				&& Sprite.canStandAt(prevX, prevY, bounds))
		{
			moveTo(prevX, prevY);
		}
		if(hasStateFlag(8192L))
		{
			if(GameCanvas.hasScene())
			{
				setState((byte)STATE_SHOOTRANGE);
			}
			else
			{
				disable();
				setState((byte)STATE_DEAD);
			}
		}
		// While knocked back or biting, facing is left unchanged.
		if(state == STATE_KNOCKED_BACK || state == 2 || state == STATE_BITING)
		{
			return;
		}
		if(shouldFaceLeft())
		{
			setFacing((byte)1);
		}
		else if(shouldFaceRight())
		{
			setFacing((byte)0);
		}
	}

	@Override
	public final void onLeaveState()
	{
		super.onLeaveState();
		// The state is still the one being left, so ending state 9, 10 or STATE_LOSE_TRACK starts
		// the cooldown.
		if(state == 9 || state == 10 || state == STATE_LOSE_TRACK)
		{
			startCooldown();
		}
	}

	@Override
	public final void dispose()
	{	
		animation.setActive(false);
		startCooldown();
	}
	
	@Override
	public final void draw(Graphics g, int x, int y)
	{
		// The animation is made inactive only for the draw call and then made active again.
		animation.setActive(false);
		animation.draw(g, x, y);
		animation.setActive(true);
	}

	@Override
	public final int getFrame(boolean facingLeft)
	{
		// Returns 39 when facing left and 38 otherwise.
		return facingLeft ? 39 : 38;
	}

	@Override
	public final boolean isDone()
	{
		return false;
	}

	@Override
	public final void setState(byte newState)
	{
		if(newState != state)
		{
			// Entering STATE_KNOCKED_BACK from recovery marks it, so a later return to patrol is turned
			// back into recovery.
			if(newState == STATE_KNOCKED_BACK && state == STATE_BITE_RECOVERY)
			{
				recovering = true;
			}
			if(newState == STATE_PATROL && recovering)
			{
				GameCanvas.rescheduleTimer(TIMER_END, 100L, this);
				state = STATE_BITE_RECOVERY;
				recovering = false;				
			}			
			else
			{
				state = newState;
			}
			if(stateFlagTable != null)
			{
				// Uses the stored state, which may differ from newState after the recovery
				// redirect above.
				applyStateFlags(stateFlagTable[state]);
			}
			// The animation is refreshed only when flag 0x10000 is set.
			if(hasFlags(0x10000))
			{				
				updateAnimation(true);
			}
		}
	}
}
