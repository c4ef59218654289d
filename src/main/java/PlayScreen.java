/*
 * The player's sprite turns numbered events from key maps, timers and other sprites into states,
 * and each state picks its frame, hit box and motion. Each update runs syncStats, tickLogic, the
 * base update and keepInsideMap. It then calls onLeaveState once the state's animation has ended,
 * and finally updateTiles, which applies the tiles around the player and collects pickups; tile
 * contacts reach applyCollision through onTileCollision, and tick carries the per-frame behaviour
 * of the current state. setAction is the one way into a state: it adjusts timers, collisions and
 * flags, then setFrameForState chooses frames through the Sprite frame options. Most data is
 * static and shared with the canvas and scripts, among it health, score, attack candidates and the
 * checkpoint that storeCheckpoint writes and restoreLevel reads back.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayScreen extends Sprite implements Scene {
    /**
     * Walking speed that handleWalkKey, onPointerDown and requestAt put into moveSpeedX;
     * loadFromData copies it from walkSpeedStat.
     */
    private static short walkSpeed;
    /**
     * Percent of walkSpeed kept while onSlope is set. handleWalkKey multiplies and then divides by
     * 100, so walkSpeed 120 with factor 50 walks at 60, and 75 at 33 gives 24 after truncation.
     */
    private static short speedFactor;
    protected static short walkSpeedStat;
    /**
     * Negative (upward) launch speed of a ground jump; event 57 uses three quarters of it for its
     * hop.
     */
    private static short jumpSpeedY;
    /**
     * Horizontal speed of a directed ground jump and of startDash.
     */
    private static short jumpSpeedX;
    /**
     * Amount that events 11 and 12 add to velocityX on each delivery, before the clamp to plus or
     * minus maxSpeedCap.
     */
    private static short steerStep;
    private static short maxSpeedCap;
    /**
     * From state 3, startJump uses airJumpSpeedY and airJumpSpeedX in place of the ground values.
     */
    private static short airJumpSpeedY;
    private static short airJumpSpeedX;
    private static short runSpeed;
    /**
     * Horizontal speed remembered when a tile stops the player in jump states 3 or 4. While
     * velocityX is 0 in those states, tick puts this value back, so the jump carries on drifting
     * once it has slid past the obstacle. Each new launch, landing or steering event sets it to 0.
     */
    private static short speedBeforeContact;
    /**
     * Counts down in tick and stops at 0. While it is above 0, event 7 leaves the knockback that
     * events 40 and 54 start in state 26 alone.
     */
    private static long cooldownMillis;
    /**
     * Delay of timer 48, armed when run state 2 is entered; its event ends the run unless a run
     * key has armed it again.
     */
    private static short runTimeoutMillis;
    /**
     * Wait before timer 22 once an attack animation ends in a nonzero stage, which leaves time to
     * chain the next blow.
     */
    private static short comboWindowMillis;
    private static boolean onSlope = false;
    private static boolean onFirmSlope = false;
    /**
     * Set by startAttack when a follow-up blow is asked for before the current animation has
     * ended. onLeaveState then starts that blow itself instead of arming timer 22.
     */
    private static boolean comboQueued = false;
    /**
     * Consumed by tick only in states 0 and 1, where it starts the turning sequence of state 41.
     */
    public static boolean interrupted = false;
    /**
     * Consumed by tick only in states 0 and 1, where it plays animation 26 as state 43 for 500 ms
     * and then returns to state 0.
     */
    public static boolean pulseRequested = false;
    /**
     * When set, startJump adds a negative impulseY to the jump speed and clears this flag. While
     * it is set, tick skips the slope probe, the air frame choice and the fall into state 4.
     */
    public static boolean tapRequested = false;
    /**
     * Holds tapRequested's value for the tick after the jump. tick clears it at its end, and while
     * it is set the wall check of state 16 is skipped.
     */
    private static boolean wasJumping = false;
    /**
     * True when chooseStage found the nearer candidate on the left; forgetTarget clears it
     * together with leftCandidate.
     */
    private static boolean candidateOnLeft = false;
    /**
     * Set once a blow in the current state has reached an enemy. setFrameForState clears it on
     * every state change, and tryAttack reads it to decide which body gets pushed.
     */
    private static boolean hitAny = false;
    private static boolean attackLunged = false;
    /**
     * Remaining health. takeHit lowers it by hitCost and starts the death sequence at 0 or below;
     * restoreLevel refills it from maxHealth.
     */
    public static byte health;
    public static byte maxHealth;
    public static byte startHealth;
    protected static byte hitCost;
    /**
     * The sprite that last hit the player. The hit handlers turn toward it, and takeHit sets it
     * back to null.
     */
    protected static Sprite target;
    public static byte hitStrength = 1;
    public static short score;
    /**
     * Copied from armorLevel by syncStats on every update. It chooses how hitNearbyTargets picks
     * its victims and how many turns state 41 makes.
     */
    public static byte strikeMode;
    /**
     * Sensor record whose element 3 gives the kind of contact (1 a net, 2 a ledge), left for
     * updateTiles to act on after its tile pass. updateTiles sets it to null before the pass, and
     * isNearTrigger fills it from the level map.
     */
    private static short[] pendingHit;
    /** The box of the frame shown, read by updateBounds on every tick. */
    private final short[] frameBox = new short[4];
    /**
     * Distance flown in launch state 15 since launchFromSpawn zeroed it; travelY grows upward
     * because tick adds prevY minus posY.
     */
    private static short travelX;
    private static short travelY;
    /**
     * Limits on travelX and travelY in state 15, where 0 means no limit on that axis. A nonzero
     * limitX also keeps events 11 and 12 from steering in state 15.
     */
    private static short limitX;
    private static short limitY;
    /**
     * Launch speeds, anchor point and blocking flag copied from a Spawn by loadSpawn and used by
     * launchFromSpawn on event 34.
     */
    private static short launchSpeedX;
    private static short launchSpeedY;
    private static short anchorX;
    private static short anchorY;
    private static boolean steerBlocked;
    /**
     * Attack stage read by startAttack. chooseStage sets 1 or 2 from the gap to the nearest
     * candidate, and tick sets 0 on any tick when no candidate was reported.
     */
    protected static byte stage = 0;
    private static boolean candidateNear = false;
    /**
     * Horizontal speed at takeoff. endMove restores it in the air states when a move key is
     * released, so steering during a jump lasts only while the key is held.
     */
    private static short takeoffSpeedX;
    /**
     * Three gap limits in pixels, overwritten by loadFromData from stats 11 to 13; chooseStage
     * reads the first and the third.
     */
    private static short[] gapThresholds = { GameCanvas.identityShort((short) 24),
            GameCanvas.identityShort((short) 48), GameCanvas.identityShort((short) 100) };
    private static Sprite leftCandidate;
    private static Sprite rightCandidate;
    /**
     * Icon drawn above the player by paint for the event in actionId; tick advances it, or blinks
     * it when showActionIcon asked for blinking.
     */
    private static AssetLoader actionIcon;
    /**
     * Event whose icon is shown, or -1 for none. handleEvent hides the icon when that event
     * arrives, and showActionIcon ignores a repeat of the same id.
     */
    protected static short actionId;
    /**
     * Sprite that showed the icon. hideActionIcon called with a different non-null sprite leaves
     * the icon up.
     */
    private static Sprite iconSource = null;
    /**
     * The Interactive that holds the player in state 25. paint draws it over the player, and event
     * 39 or setHeld ends the hold.
     */
    public static Interactive engagedWith;
    /**
     * Distance stepBackFromEngaged moves the player when a hold ends: 72 after a creature, 0 after
     * a pickup, in which case leaveHold drops the player instead.
     */
    private static short stepBackDistance;
    private static int engageTicks;
    /**
     * Target point shared by several moves: the pad's position (event 37), the slope top of state
     * 33 (tryLaunch) and the homing goal (findNearestTarget).
     */
    private static short targetX;
    private static short targetY;
    /**
     * Launch speeds of the pad entered last, kept for event 38.
     */
    private static short padLaunchX;
    private static short padLaunchY;
    private static short stateMillisLeft;
    /**
     * Pixels that tick pushes the player back from a trigger tile that is not a ledge while
     * clinging in state 9.
     */
    private static short clingBackoff = (short) GameCanvas.scaleToScreen(10);
    /**
     * Set to 500 by events 51 to 53 and counted down in tick. The slope probe in tick waits until
     * it is 0, so no climb starts in the half second after such a fall.
     */
    private static short delayMillis;
    /**
     * Second animation layer. Each play, pause, speed, reset and animation change on anim is
     * repeated on it, so both layers stay in step.
     */
    private static AssetLoader overlayAnim;
    /**
     * Checkpoint position, facing and score, written by storeCheckpoint and read back by
     * restoreLevel.
     */
    private static short savedX;
    private static short savedY;
    private static byte savedFacing;
    private static short savedScore;
    /**
     * Pickup flags of the checkpoint, seven per byte; null until the first checkpoint taken with a
     * cell mask.
     */
    public static byte[] savedPickups;
    /**
     * x where the death began; tick swings the dying player between 24 px left and 24 px right of
     * it.
     */
    private static short deathX;
    /**
     * Position and facing saved by event 47 before a special strike. Homing state 40 returns there
     * when no target is found.
     */
    private static short returnX;
    private static short returnY;
    private static byte returnFacing;
    /**
     * Per-tick step and steps left for the homing flight of state 40, computed by
     * findNearestTarget.
     */
    private static short stepX;
    private static short stepY;
    private static short stepsLeft;
    private static Sprite homingTarget;
    /**
     * Turns made in state 41; tick sets it to 0 before the sequence starts.
     */
    private static byte turnCount;
    /**
     * Blink state of the action icon. tick shows frames 0 and 1 on alternate ticks for two cycles,
     * waits 700 ms, then repeats.
     */
    private static long blinkMillis = 0L;
    private static int blinkCycles = 0;
    private static int blinkFrame = 0;
    private static boolean blinking = false;
    /**
     * Time spent in states 12 or 13 without moving; past 500 ms, tick ends the state through
     * handleAction.
     */
    private long idleMillis;
    /**
     * Both are set by markInputDirty and are not cleared anywhere in this class.
     */
    public static boolean inputChanged = false;
    public static boolean inputPending = false;
    /**
     * Bit 2 of this mask gates draw flag 131072 in tickLogic.
     */
    public static byte flagMask = 15;
    /**
     * Event words indexed by state: setState installs entry s as the flags word, and loadFromData
     * installs the table through setEventTable.
     */
    protected static final long[] stateEventTable = { 492598928081023L, 26308771967L,
            562976260096127L, 153122473766820336L, 153122473766820224L,
            536870912L, 17716740208L, 562967672258672L, 17716740224L, 30056382464L,
            1688876169027584L, 3298534883328L, 17718837360L, 536871027L,
            17718837360L, 144115205792602112L, 9007224487673984L, 17716740224L,
            17716740336L, 17179869184L, 541065216L, 34363932672L, 1254130450432L,
            0L, 0L, 292057776128L, 536871040L, 1116693585920L, 18708879630336L,
            4194304L, 0L, 17179869184L, 0L, 60798612149370880L, 9126805504L,
            17716740096L, 4194304L, 536870912L, 0L, 281474980904960L, 4194304L,
            4194304L, 72057594042122240L, 4194304L, 153122473766820224L, 0L,
            0L, 281474976710656L, 864691145635004416L, 17179869184L };
    /**
     * State taken when the pose of state 43 or the hurt state 20 ends. -1 means none, and then
     * state 43 ends in state 0 after event 2410.
     */
    private static byte resumeState;
    /**
     * With GameCanvas.debugMode on, a beginAction of animation 26 ends the running sequence.
     */
    public static boolean hintActive;
    /**
     * State seen on the previous tick, so that updateTrackedState acts only when a state is
     * entered.
     */
    private byte lastState;
    /**
     * Count of attacks and strikes. startAttack steps over -1, so after the byte wraps from 127 it
     * runs up to -2 and then to 0.
     */
    private static byte actionCount;
    /**
     * Installed by loadFromData and restored by toggleLock when the lock ends.
     */
    public static int defaultCollisionMask = 1154194;
    public static boolean locked;
    /**
     * Move speeds of free movement while locked. toggleLock saves the previous moveSpeedX and
     * moveSpeedY in savedSpeedX and savedSpeedY and puts them back afterwards.
     */
    private static short lockedSpeedX = 350;
    private static short savedSpeedX;
    private static short lockedSpeedY = 350;
    private static short savedSpeedY;

    // Carried between levels: startWeaponLevel and startArmorLevel are set for a new game,
    // endWeaponLevel, endArmorLevel and endScore are read when a level ends.
    public static byte startWeaponLevel = 1;
    public static byte startArmorLevel;
    public static byte endWeaponLevel = 1;
    public static byte endArmorLevel;
    public static short endScore;
    // The weapon level is the strength of the player's hits, the armour level the special strike
    // mode; the pickups raise both.
    public static byte weaponLevel = 1;
    public static byte armorLevel;
    public static boolean weaponChanged;
    public static boolean armorChanged;
    public static byte maxPower;
    // Special strikes available: the HUD shows the strike icon while this is positive.
    public static byte bonusCount;
    // Raised during a frame by what powers the player; the canvas lowers it before each update.
    public static boolean flagA;
    // A move key was seen this frame / a move is under way (see markInputDirty).
    public static boolean moveKeyThisFrame;
    public static boolean moveActive;
    // Set once a level has been played, so the next level drops the links into the old one.
    public static boolean needsRefresh;
    public static boolean bossActive;
    public static int clearedBosses;
    public static boolean eventStarted;
    /**
     * The same array object as stateEventTable, not a copy.
     */
    public static final long[] defaultFlags = stateEventTable;
    public static int defaultAttributes = 65536;
    /**
     * Set by handleAction at the end of the death sequence and consumed by reset, which then
     * restores the checkpoint.
     */
    private static boolean respawnDue;
    /**
     * Event fired once the walk started by requestAt comes within 4 px of destX; -1 while no such
     * walk is pending.
     */
    private short walkCode = -1;
    /**
     * Timer id delivered this frame through onTimer, so that onCommand drops the same id; update
     * clears it each frame.
     */
    private short timedId = -1;
    /**
     * The state for which onLeaveState has already run. setAction sets it to -1, so each new state
     * can be left once.
     */
    private byte leftState = -1;

    /**
     * Both layers are static fields, so constructing another player replaces them for every
     * caller.
     */
    public PlayScreen() {
        // The icon is reset and hidden, so nothing shows until showActionIcon.
        actionIcon = AssetLoader.create(22);
        actionIcon.reset();
        actionIcon.setHidden(true);
        overlayAnim = AssetLoader.create(5);
        // The overlay's owner is this player, as place does for anim.
        overlayAnim.setOwner(this);
    }

    /**
     * Initialises like any sprite, optionally puts the camera on the player, then starts the
     * overlay on the body's animation id.
     */
    public final void initPlayer(int category, int subtype, int variant, boolean notify) {
        super.init(category, subtype, variant, notify);
        if (notify) {
            GameCanvas.focusOn(this);
        }
        overlayAnim.setAnimation(getAnimId());
    }

    /**
     * Plays animation next as state 43. With delay -1 both layers are set to loop and hold, and no
     * timer is armed. Otherwise the animation restarts, and timer 22 ends the pose after delay ms
     * through handleAction, which goes to returnState. onLeaveState also ends state 43 once its
     * animation has ended.
     */
    public final void beginAction(int next, int delay, byte returnState) {
        if (GameCanvas.debugMode && hintActive) {
            if (next == 26) {
                GameCanvas.endSequence();
            }
        }
        setAction((byte) 43);
        resumeState = returnState;
        showAnimation(next);
        if (delay == -1) {
            setPaused(false, true, true);
        } else {
            setPaused(true, false, false);
            // Cancels timers 22 until cancelTimer reports none left, so only the one armed next
            // ends the pose.
            while (GameCanvas.cancelTimer((short) 22)) {
            }
            GameCanvas.rescheduleTimer((short) 22, delay, null);
        }
    }

    /**
     * Shows the icon for event id, and does nothing when that id is already shown, so repeated
     * calls do not restart it. Phase 2 selects blinking on animation 0; any other phase is the
     * animation shown. dirSlot picks a pair in GameCanvas.dirMap at index 2 * dirSlot, so slot 5
     * reads entries 10 and 11. A second entry of -1 gives one direction, and dirSlot -1 gives
     * none.
     */
    public static void showActionIcon(short id, short phase, int dirSlot, Sprite source) {
        if (id != actionId) {
            blinking = false;
            iconSource = source;
            actionIcon.setHidden(false);
            actionId = id;
            if (phase == 2) {
                blinkCycles = 0;
                blinkFrame = 0;
                blinking = true;
                phase = 0;
            }
            actionIcon.setAnimation(phase);
            byte[] dirs;
            if (dirSlot == -1) {
                dirs = null;
            } else {
                int off = dirSlot << 1;
                byte first = GameCanvas.dirMap[off];
                byte second = GameCanvas.dirMap[off + 1];
                if (second == -1) {
                    dirs = new byte[1];
                    dirs[0] = first;
                } else {
                    dirs = new byte[2];
                    dirs[0] = first;
                    dirs[1] = second;
                }
            }
            actionIcon.setDirections(dirs);
            actionIcon.reset();
        }
    }

    /**
     * A null requester hides the icon whoever showed it; otherwise only the sprite that showed it
     * can hide it.
     */
    public static void hideActionIcon(Sprite requester) {
        if (requester == null || requester == iconSource) {
            actionIcon.setHidden(true);
            actionId = -1;
        }
    }

    /**
     * Jumps toward dir: 1 is left, 0 is right, anything else is straight up and keeps the facing.
     * The air hit box is tried first; if it reaches into a solid tile where the player stands, the
     * standing box is put back and nothing else happens. A tap makes the jump stronger: jumpSpeedY
     * -200 with impulseY -40 gives -240. takeoffSpeedX keeps the final horizontal speed for
     * endMove.
     */
    private void startJump(int dir) {
        setHitBox(GameCanvas.airBox);
        if (isBlocked()) {
            setHitBox(GameCanvas.standingBox);
            return;
        }
        int newVy = jumpSpeedY;
        // Only a negative (upward) impulse is added, and impulseY is cleared either way, so an
        // impulse counts for one jump at most.
        if (tapRequested && impulseY < 0) {
            newVy += impulseY;
        }
        impulseY = 0;
        short speed = jumpSpeedX;
        speedBeforeContact = 0;
        // From state 3 the jump uses airJumpSpeedY and airJumpSpeedX instead, plus event 67.
        if (getState() == 3) {
            newVy = airJumpSpeedY;
            speed = airJumpSpeedX;
            setFacing((byte) dir);
            setAction((byte) 44);
            GameCanvas.scheduleTimer((short) 67, 0L, this);
        } else {
            setAction((byte) 3);
            wasJumping = tapRequested;
            tapRequested = false;
        }

        if (dir == 1) {
            velocityX = (short) -speed;
            remainderX = 0;
        } else if (dir == 0) {
            velocityX = speed;
            remainderX = 0;
        } else {
            velocityX = 0;
            remainderX = 0;
            dir = facing;
        }

        setFacing((byte) dir);
        velocityY = (short) newVy;
        remainderY = 0;
        GameCanvas.selectPlayKeyMap((byte) 1);
        takeoffSpeedX = velocityX;
    }

    /**
     * Leaves a wall sideways. Clearing flag 128 lets gravity act again in update, and the player
     * falls in state 4 at jumpSpeedX toward dir with no vertical speed. Events 23 and 24 call it
     * with the direction opposite to the facing.
     */
    private void startDash(byte dir) {
        clearFlag(128);
        velocityX = (short) (dir == 1 ? -jumpSpeedX : jumpSpeedX);
        setAction((byte) 4);
        takeoffSpeedX = velocityX;
        setFacing(dir);
        velocityY = 0;
        remainderY = 0;
        GameCanvas.selectPlayKeyMap((byte) 1);
    }

    /**
     * Takes the leading top corner of bounds, finds its tile, and places the player on that tile's
     * edge: x 23 within the tile when facing right, 0 when facing left, at the tile's surface
     * height. A right edge at x 130 gives column 5 and x 143. The player stays in state 19 held by
     * flag 128 with motion stopped.
     */
    private void snapToTileEdge() {
        int py = posY + super.bounds[1];
        int px = (facing == 0) ? posX + super.bounds[0] + super.bounds[2] : posX
                + super.bounds[0];
        int col = px / 24;
        int row = py / 24;
        setAction((byte) 19);
        int surface = GameCanvas.tileSurfaceOffset(col, row);
        moveTo(col * 24 + (facing == 0 ? 23 : 0), row * 24 + surface);
        GameCanvas.selectPlayKeyMap((byte) 6);
        setFlag(128);
        stopMotion();
    }

    public final void onLand(int surfMeta) {
        super.onLand(surfMeta);
    }

    public final void onHitCeiling(int surfMeta) {
        super.onHitCeiling(surfMeta);
    }

    private boolean isNotFacing(byte dir) {
        if (velocityY < 0 && (state == 3 || state == 4)) {
            speedBeforeContact = velocityX;
        }
        if (facing != dir) {
            return true;
        }

        return false;
    }

    /**
     * Reacts to one tile contact; dx, dy, speed and axis are passed on to GameCanvas.adjustBounds.
     * Homing states 40 and 42 and hold state 25 ignore tiles. sensor[3] is read first: kinds 1 and
     * 2 are kept in pendingHit for updateTiles, kind 3 is resolved on its own, and other kinds go
     * on to the resolution chosen by sensor[0].
     */
    public final void applyCollision(short[] sensor, int dx, int dy, int speed, int axis) {
        if (state == 40 || state == 42) {
        } else if (state == 25) {
        } else {
            switch (sensor[3]) {
                case 1:
                    pendingHit = sensor;
                    return;
                case 2:
                    // The push is made 3 px shorter, so dx 10 moves the player 7, and contact bit
                    // 16 or 32 records the side.
                    if (dx > 0) {
                        nudgeX(dx - 3);
                        markContact((short) 16);
                    } else if (dx < 0) {
                        nudgeX(dx + 3);
                        markContact((short) 32);
                    }
                    pendingHit = sensor;
                    return;
                case 3:
                    if (state == 23 || state == 24) {
                    } else {
                        // States 23 and 24 pass through kind 3; elsewhere an upward push also
                        // marks contact 8 and fires event 7.
                        GameCanvas.adjustBounds(this, dx, dy, speed, axis);
                        if (dy < 0) {
                            markContact((short) 8);
                            fireEvent((short) 7);
                        }
                    }
                    return;
            }
            boolean turned = false;
            switch (sensor[0]) {
                case 2:
                    // Besides comparing facing, isNotFacing saves velocityX into speedBeforeContact
                    // while rising in state 3 or 4.
                    turned = isNotFacing((byte) 1);
                    GameCanvas.adjustBounds(this, dx, dy, speed, axis);
                    break;
                case 3:
                    turned = isNotFacing((byte) 0);
                    GameCanvas.adjustBounds(this, dx, dy, speed, axis);
                    break;
                // In state 9 a side tile of kind 6 or 7 snaps the player onto the ledge; state 19
                // is left where it stands.
                case 6:
                case 7:
                    if (state == 3 || state == 4) {
                        speedBeforeContact = velocityX;
                    }
                    if (getState() == 9) {
                        snapToTileEdge();
                    } else {
                        if (getState() != 19) {
                            GameCanvas.adjustBounds(this, dx, dy, speed, axis);
                        }
                    }
                    break;
                case 10:
                case 11:
                case 12:
                case 13:
                    if (!onSlope && getState() != 9) {
                        // A bounce needs vertical motion, with three exceptions. sensor[3] 4 never
                        // bounces and sets onFirmSlope. In state 1 it bounces only when dx points
                        // against its facing. State 10 never bounces.
                        boolean bounce = velocityY != 0;
                        if (sensor[3] == 4) {
                            bounce = false;
                            onFirmSlope = true;
                            GameCanvas.scheduleNow((short) 7);
                            dx = 0;
                        } else if (getState() == 1) {
                            bounce = (dx > 0 && isFacingLeft() || dx < 0 && isFacingRight());
                        } else {
                            if (getState() == 10) {
                                bounce = false;
                            }
                        }
                        GameCanvas.adjustBounds(this, dx, dy, speed, axis);
                        // onSlope lets only one of these tiles act per pass and stays set
                        // until updateTiles clears it. tick, handleWalkKey and updateMovement read
                        // it in the meantime.
                        onSlope = true;
                        if (bounce) {
                            setAction((byte) 18);
                            GameCanvas.selectPlayKeyMap((byte) 0);
                            if (dx < 0) {
                                setFacing((byte) 1);
                            } else {
                                setFacing((byte) 0);
                            }
                        }
                    }
                    break;
                default:
                    if (state == 3 || state == 4) {
                        speedBeforeContact = velocityX;
                    }
                    GameCanvas.adjustBounds(this, dx, dy, speed, axis);
            }
            // A turn against a wall during a jump leads to state 16 with key map 4, and timer 32
            // drops the player into state 4 after one second unless tick ends state 16 first.
            if (turned && (state == 3 || state == 44)) {
                setAction((byte) 16);
                GameCanvas.selectPlayKeyMap((byte) 4);
                GameCanvas.rescheduleTimer((short) 32, 1000L, null);
            }
            // An upward push while not on a slope schedules event 7, which returns the player to
            // state 0 once cooldownMillis is spent.
            if (!onSlope) {
                if (dy < 0) {
                    GameCanvas.scheduleNow((short) 7);
                }
            }
            // Knockback in state 26 ends at the first tile contact: the player falls in state 4
            // with its motion stopped.
            if (state == 26) {
                setAction((byte) 4);
                stopMotion();
                GameCanvas.selectPlayKeyMap((byte) 0);
                clearFlag(128);
            }
            // In launch state 15, a push that points the same way as the motion on either axis
            // keeps the flight going; any other push ends it in state 4.
            if (state == 15) {
                if (velocityY < 0 && dy < 0 || velocityX < 0 && dx < 0 || velocityY > 0 && dy > 0 || velocityX > 0 && dx > 0) {
                    return;
                } else {
                    setAction((byte) 4);
                    takeoffSpeedX = velocityX;
                    clearFlag(128);
                }
            }

        }
    }

    /**
     * The tile pass of the player. The tile range covers both this frame's box and the previous
     * one, so a fast move does not skip tiles. Pickups in the range are collected, each tile
     * record and shape pattern in it is applied through applyTile, and a net or ledge left in
     * pendingHit is then acted on.
     */
    public final void updateTiles() {
        int minPX = posX + hitBox[0];
        int minPY = posY + hitBox[1];
        int maxPX = posX + hitBox[0] + hitBox[2];
        int maxPY = posY + hitBox[1] + hitBox[3];
        onSlope = false;
        onFirmSlope = false;
        int oldMinPX = prevX + prevHitBox[0];
        int oldMinPY = prevY + prevHitBox[1];
        int oldMaxPX = prevX + prevHitBox[0] + prevHitBox[2];
        int oldMaxPY = prevY + prevHitBox[1] + prevHitBox[3];
        // Tile columns and rows from the pixel edges. The +1 makes the upper bounds exclusive, so
        // a box from x 30 to x 50 scans columns 1 and 2.
        int cMinX = minPX / 24;
        int cMinY = minPY / 24;
        int cMaxX = maxPX / 24 + 1;
        int cMaxY = maxPY / 24 + 1;
        int oldCMinX = oldMinPX / 24;
        int oldCMinY = oldMinPY / 24;
        int oldCMaxX = oldMaxPX / 24 + 1;
        int oldCMaxY = oldMaxPY / 24 + 1;
        cMinX = (oldCMinX < cMinX) ? oldCMinX : cMinX;
        cMaxX = (cMaxX < oldCMaxX) ? oldCMaxX : cMaxX;
        cMinY = (oldCMinY < cMinY) ? oldCMinY : cMinY;
        cMaxY = (cMaxY < oldCMaxY) ? oldCMaxY : cMaxY;
        // From here on the range is clamped to the map, for the pickups and the tile pass.
        cMinX = (cMinX < 0) ? 0 : cMinX;
        cMaxX = (GameCanvas.mapWidth <= cMaxX) ? GameCanvas.mapWidth : cMaxX;
        cMinY = (cMinY < 0) ? 0 : cMinY;
        cMaxY = (GameCanvas.mapHeight <= cMaxY) ? GameCanvas.mapHeight : cMaxY;
        int j;
        // collect the pickups covered by the old and new boxes
        pendingHit = null;
        if (GameCanvas.cellMask != null) {
            int pIndex = cMinY * GameCanvas.mapWidth;
            for (j = cMinY; j < cMaxY; j++) {
                for (int i = cMinX; i < cMaxX; i++) {
                    // A collected pickup adds 1 to score, capped at 999, and clears its cell so it
                    // is counted once.
                    if (GameCanvas.cellMask[pIndex + i]) {
                        score++;
                        if (score > 999) score = 999;
                        GameCanvas.pollLeft();
                        GameCanvas.scheduleNow((short) 114);
                        GameCanvas.addLine(i * 24 + 12, (j + 1) * 24 + 12, (facing == 1 ? 2 : 1));

                        GameCanvas.cellMask[pIndex + i] = false;
                    }
                }
                pIndex += GameCanvas.mapWidth;
            }
        }
        // The scan runs in the direction of motion, nearest tiles first. With no velocity, the
        // move since the last frame decides the order.
        boolean leftToRight = velocityX > 0 || velocityX == 0 && posX >= prevX;
        boolean topToBottom = velocityY > 0 || velocityY == 0 && posY >= prevY;
        short attr;
        int xStep;
        int yStep;
        int tx;
        int ty;
        for (xStep = cMinX; xStep < cMaxX; xStep++) {
            // The index is mirrored when moving left: with cMinX 2 and cMaxX 5, xStep 2, 3 and 4
            // give tx 4, 3 and 2.
            tx = leftToRight ? xStep : cMaxX - xStep + cMinX - 1;
            for (yStep = cMinY; yStep < cMaxY; yStep++) {
                ty = topToBottom ? yStep : cMaxY - yStep + cMinY - 1;
                // A tile can carry both a level map record and a shape pattern, and both are
                // applied.
                if ((attr = GameCanvas.getTileRecordIndex(tx, ty)) != -1) {
                    if (GameCanvas.levelMap[attr][0] != 0) {
                        applyTile(GameCanvas.levelMap[attr], tx, ty);
                    }
                }

                short[] pattern;
                if ((pattern = GameCanvas.tileArray(GameCanvas.getTileId(tx, ty))) != null) {
                    applyTile(pattern, tx, ty);
                }
            }

        }

        if (pendingHit != null) {
            // No net or ledge is taken while a scene is running.
            if (GameCanvas.hasScene()) {
                return;
            } else {
                if (pendingHit[3] == 1) {
                    if (getState() != 10) {
                        grabNet();
                        return;
                    }
                } else {
                    if (pendingHit[3] == 2) {
                        // In states 9, 19, 17, 26 and 0 a ledge is not taken.
                        if (getState() == 9 || getState() == 19 || getState() == 17 || getState() == 26 || getState() == 0) {
                            return;
                        } else {
                            short boxLeft = hitBox[0];
                            short boxWidth = hitBox[2];
                            boolean toRight = pendingHit[0] != 3;
                            boolean facesRight = isFacingRight();
                            if (getState() == 3 && (getState() != 3 || (!toRight || !facesRight) && (toRight || facesRight))) {
                                return;
                            } else {
                                // State 9 brings its own hit box, so posX is shifted to keep the
                                // box's edge on the ledge side where it was. Old boxLeft 4 with a
                                // new hitBox[0] of 2 adds 2 when the ledge is on the left.
                                setAction((byte) 9);
                                if (pendingHit[0] == 3) {
                                    setFacing((byte) 1);
                                    posX = (short) (posX + (boxLeft - hitBox[0]));
                                } else {
                                    setFacing((byte) 0);
                                    posX = (short) (posX + (boxLeft + boxWidth - hitBox[0] - hitBox[2]));
                                }

                                setFlag(128);
                                stopMotion();
                                GameCanvas.selectPlayKeyMap((byte) 3);
                                return;
                            }
                        }
                    }
                }
            }
        } else {
            // With no net or ledge found while event bit 4398046511104 is active (toggleLock
            // enables it), a player on the net or ledge in states 9, 10 or 20 lets go and falls in
            // state 4.
            if (isEventActive(4398046511104L) && (getState() == 10 || getState() == 9 || getState() == 20)) {
                setAnimSpeed(100);
                setAction((byte) 4);
                clearFlag(128);
                GameCanvas.selectPlayKeyMap((byte) 1);
            } else {
                return;
            }
        }

    }

    /**
     * Takes the net unless the player is in state 5, 16, 20, 26, 34, 36 or 48.
     */
    public final void grabNet() {
        if (state != 5 && state != 26 && state != 34 && state != 16 && state != 20 && state != 48 && state != 36) {
            speedBeforeContact = 0;
            hangOnNet();
        }
    }

    /**
     * Hangs with gravity off (flag 128), motion stopped and key map 2.
     */
    public final void hangOnNet() {
        setAction((byte) 10);
        setFlag(128);
        stopMotion();
        GameCanvas.selectPlayKeyMap((byte) 2);
    }

    /**
     * In states 19 and 33 the position is set directly, so tiles do not move the player there.
     */
    public final void applyTile(short[] pattern, int tileX, int tileY) {
        if (state != 19) {
            if (state != 33) {
                if (pattern[0] != 0) {
                    GameCanvas.moveEntity(this, tileX, tileY, pattern);
                }
            }
        }
    }

    /**
     * A key against the facing only turns, through endMove; a key in the facing walks. In run
     * state 2, a key in the run's direction keeps the run going, and the other key ends it in
     * state 35.
     */
    private void handleWalkKey(byte targetDir) {
        if (state == 2) {
            if (facing == targetDir) {
                markInputDirty();
            } else {
                endMove();
            }
        } else {
            if (facing == targetDir) {

                moveSpeedX = walkSpeed;
                if (onSlope) {
                    moveSpeedX = (short) (moveSpeedX * speedFactor / 100);
                }

                walk(targetDir);
                setAction((byte) 1);
                setFacing(targetDir);
                markInputDirty();
            } else {
                setFacing(targetDir);
                endMove();
            }
        }
    }

    /**
     * Starts a run in state 2 at runSpeed; entering state 2 also arms timer 48 through
     * setFrameForState.
     */
    private void startRun(byte targetDir) {
        moveSpeedX = runSpeed;
        walk(targetDir);
        setAction((byte) 2);
        setFacing(targetDir);
        markInputDirty();
    }

    /**
     * Free movement for events 13 to 20, where -1 on an axis means no move on it. Horizontal
     * motion starts only from rest or in the facing, so a key opposite to a running move is
     * ignored. Each axis is stopped by event 48 or 49 200 ms after being armed here.
     */
    private void moveInDirection(byte headingX, byte headingY) {
        if (headingX != -1 && (velocityX == 0 || facing == headingX)) {
            moveSpeedX = locked ? lockedSpeedX : 80;
            walk(headingX);
            setFacing(headingX);
            GameCanvas.rescheduleTimer((short) 48, 200L, this);
        }
        if (headingY != -1) {
            moveSpeedY = locked ? lockedSpeedY : 80;
            if (headingY == 0) {
                moveUp();
            } else {
                moveDown();
            }
            GameCanvas.rescheduleTimer((short) 49, 200L, this);
        }
    }

    /**
     * Climbing for events 25 and 28. The animation plays backward when going down, and timer 33
     * ends the move 200 ms later through endMove.
     */
    private void moveVertical(boolean up) {
        moveSpeedX = 0;
        moveSpeedY = 80;
        if (up) {
            setAnimSpeed(100);
            moveUp();
        } else {
            setAnimSpeed(-100);
            moveDown();
        }
        GameCanvas.rescheduleTimer((short) 33, 200L, this);
    }

    /**
     * Handler of timer 22: it ends a pose, a hurt state or a turning step, or returns the player
     * to standing.
     */
    private void handleAction() {
        if (getState() == 43) {
            if (resumeState != -1) {
                setAction(resumeState);
                return;
            }
            // With resumeState -1, event 2410 is scheduled and the method goes on below to state 0
            // and key map 0.
            GameCanvas.scheduleNow((short) 2410);
        } else {
            stopMotion();
            switch (getState()) {
            case 20:
                setAction(resumeState);
                resumeState = -1;
                return;
            case 21:
                return;
            case 29:
                return;
            case 36:
                // This is reached through the 3.5 s timer set by takeHit.
                GameCanvas.ready = true;
                respawnDue = true;
                return;
            case 39:
                return;
            // End of homing: the camera follows again (or the boss state is set while a scene
            // runs), and the player is put back where event 47 saved it.
            case 40:
            case 42:
                if (!GameCanvas.hasScene()) {
                    GameCanvas.setStateFollow();
                } else {
                    GameCanvas.setStateBoss();
                }
                clearFlag(128);
                GameCanvas.selectPlayKeyMap((byte) 0);
                moveTo(returnX, returnY);
                setFacing(returnFacing);
                setAction((byte) 0);
                stopMotion();
                return;
            case 41:
                // Each call flips facing and waits 500 ms. The sequence stops after four turns, or
                // after two when strikeMode is 1.
                if (++turnCount >= 4) {
                    setAction((byte) 0);
                    return;
                }
                if (turnCount >= 2 && strikeMode == 1) {
                    setAction((byte) 0);
                    return;
                }
                setFacing((byte) (1 - facing));
                GameCanvas.scheduleAfter((short) 22, 500L);
                return;
            default:
                break;
            }
        }
        setAction((byte) 0);
        GameCanvas.selectPlayKeyMap((byte) 0);
    }

    /**
     * Dispatches one event from key maps, timers or other sprites. An event whose icon is showing
     * hides it first. Cases that break instead of returning do nothing more.
     */
    public final void handleEvent(short event) {
        if (event == actionId) {
            hideActionIcon(null);
        }

        switch (event) {
        case 0:
            handleWalkKey((byte) 0);
            return;
        case 1:
            handleWalkKey((byte) 1);
            return;
        case 2:
            startRun((byte) 1);
            return;
        case 3:
            startRun((byte) 0);
            return;
        case 4:
            startJump(1);
            return;
        case 5:
            startJump(0);
            return;
        case 6:
            startJump(-1);
            return;
        case 7:
            // Event 7 stops the player and returns it to standing, but not while cooldownMillis is
            // still running.
            if (cooldownMillis <= 0L) {
                stopMotion();
                speedBeforeContact = 0;
                setAction((byte) 0);
                GameCanvas.selectPlayKeyMap((byte) 0);
            }
            return;
        case 8:
            setAction((byte) 8);
            ++actionCount;
            return;
        case 9:
            setAction((byte) 6);
            return;
        case 10:
            setAction((byte) 7);
            return;
        case 11:
            // Steering in the air: velocityX -90 with steerStep 20 gives -110, clamped to -100
            // when maxSpeedCap is 100. The facing follows the sign, and a result of 0 keeps it.
            if (state != 15 || limitX == 0) {
                velocityX -= steerStep;
                if (velocityX < -maxSpeedCap) {
                    velocityX = (short) -maxSpeedCap;
                }

                if (velocityX < 0) {
                    setFacing((byte) 1);
                }
                speedBeforeContact = 0;
            }
            markInputDirty();
            return;
        case 12:
            if (state != 15 || limitX == 0) {
                velocityX += steerStep;
                if (velocityX > maxSpeedCap) {
                    velocityX = maxSpeedCap;
                }

                if (velocityX > 0) {
                    setFacing((byte) 0);
                }
                speedBeforeContact = 0;
            }
            markInputDirty();
            return;
        case 13:
            moveInDirection((byte) 0, (byte) -1);
            return;
        case 14:
            moveInDirection((byte) 1, (byte) -1);
            return;
        case 15:
            moveInDirection((byte) -1, (byte) 0);
            return;
        case 16:
            moveInDirection((byte) 0, (byte) 0);
            return;
        case 17:
            moveInDirection((byte) 1, (byte) 0);
            return;
        case 18:
            moveInDirection((byte) -1, (byte) 1);
            return;
        case 19:
            moveInDirection((byte) 0, (byte) 1);
            return;
        case 20:
            moveInDirection((byte) 1, (byte) 1);
            return;
        case 21:
            startAttack();
            return;
        case 22:
            handleAction();
            return;
        case 23:
            // Events 23 and 24 act only with facing 1 or facing 0 respectively, and dash the
            // opposite way.
            if (facing == 1) {
                startDash((byte) 0);
                return;
            }
            break;
        case 24:
            if (facing == 0) {
                startDash((byte) 1);
                return;
            }
            break;
        case 25:
            moveVertical(true);
            return;
        case 26:
            if (facing == 1) {
                clearFlag(128);
                startJump(0);
                return;
            }
            break;
        case 27:
            if (facing == 0) {
                clearFlag(128);
                startJump(1);
                return;
            }
            break;
        case 28:
            moveVertical(false);
            return;
        case 29:
            // A hit while a live menu holds the player is ignored. On the net or ledge (states 10,
            // 9, 20) it leads to hurt state 20. Elsewhere, with attribute 65536, the player turns
            // toward the hitter and goes to state 5.
            if (state == 25 && engagedWith != null && !engagedWith.isDone()) {
                return;
            }
            if (state == 10 || state == 9 || state == 20) {
                setAction((byte) 20);
            } else {
                if (state == 19 || state == 33) {
                    GameCanvas.selectPlayKeyMap((byte) 0);
                    clearFlag(128);
                }
                if (hasAttribute(65536)) {
                    if (target != null && target.getType() != 131072 && target.getType() != 32) {
                        faceToward(target);
                    }
                    setAction((byte) 5);
                    GameCanvas.selectPlayKeyMap((byte) 0);
                    clearFlag(128);
                }
            }

            releaseEngagedIfDone();
            takeHit();
            return;
        case 30:
        case 31:
            // Outside a scene, events 30 and 31 enter state 17 held by flag 128 with motion
            // stopped.
            if (!GameCanvas.hasScene()) {
                setAction((byte) 17);
                GameCanvas.selectPlayKeyMap((byte) 6);
                setFlag(128);
                stopMotion();
                return;
            }
            break;
        case 32:
            clearFlag(128);
            setAction((byte) 4);
            GameCanvas.selectPlayKeyMap((byte) 0);
            return;
        case 33:
            endMove();
            return;
        case 34:
            launchFromSpawn();
            return;
        case 36:
            return;
        case 37:
            // Lies on the pad: moves to the pad's position and enters state 22 with gravity off
            // and key map 5.
            moveTo(targetX, targetY);
            stopMotion();
            speedBeforeContact = 0;
            setAction((byte) 22);
            setFlag(128);
            GameCanvas.selectPlayKeyMap((byte) 5);
            return;
        case 38: {
            int lastFrame = anim.getFrameCount() - 1;
            int frame = anim.getFrame();
            byte moveMode = 1;
            // moveMode is 1 at the first frame, the last frame and within one frame of the middle;
            // otherwise it is 0 in the first half and 2 in the second. With lastFrame 8, frame 2
            // gives 0, frame 4 gives 1 and frame 6 gives 2.
            if (frame != 0 && GameCanvas.abs(frame - lastFrame / 2) > 1 && frame != lastFrame) {
                moveMode = (byte) (frame < lastFrame / 2 ? 0 : 2);
            }
            applyMove(moveMode, padLaunchX, padLaunchY);
            return;
        }
        case 39:
            // engageTicks counts deliveries of event 39, not milliseconds. When it runs out the menu
            // is disposed and the sprite leaves upward.
            if (--engageTicks <= 0) {
                leaveHold();
                engagedWith.dispose();
                engagedWith = null;
                GameCanvas.selectPlayKeyMap((byte) 0);
                return;
            }
            break;
        case 40:
            // A hit counts unless a live menu holds the player; a hit from that menu itself still
            // counts. With attribute 65536 the player bounces up at -96. From state 33 it moves 24
            // px toward the facing side and goes to state 5; otherwise it is knocked back in state
            // 26 at 144 against the facing, with a 500 ms cooldown.
            if (state != 25 || engagedWith == null || target == engagedWith || engagedWith.isDone()) {
                releaseEngagedIfDone();
                GameCanvas.selectPlayKeyMap((byte) 0);
                clearFlag(128);
                if (hasAttribute(65536)) {
                    faceToward(target);
                    target = null;
                    if (state == 33) {
                        if (isFacingLeft()) {
                            posX -= 24;
                        } else {
                            posX += 24;
                        }
                        setAction((byte) 5);
                    } else {
                        setAction((byte) 26);
                        cooldownMillis = 500L;
                        if (isFacingLeft()) {
                            velocityX = 144;
                        } else {
                            velocityX = -144;
                        }
                    }
                    velocityY = -96;
                } else {
                    target = null;
                }

                takeHit();
            }
            return;
        case 41:
            // From the pad's lying state 22 the player stands up into a fall, showing the air
            // frame for its facing. In any other state it stops, all events are reset, event 7 is
            // cancelled for both the player and the scene, and status 2 is set with key map 6.
            if (getState() == 22) {
                stopMotion();
                clearFlag(128);
                setAction((byte) 4);
                takeoffSpeedX = 0;
                posY += super.bounds[3];
                GameCanvas.selectPlayKeyMap((byte) 1);
                if (isFacingLeft()) {
                    showAnimation(15);
                } else {
                    showAnimation(12);
                }
                refreshFrame();
                setHitBox(GameCanvas.airBox);
            } else {
                setAction((byte) 4);
                resetEvents();
                cancelEvent((short) 7);
                clearFlag(128);
                stopMotion();
                hideActionIcon(null);
                releaseEngagedIfDone();
                GameCanvas.selectPlayKeyMap((byte) 6);
                GameCanvas.getScene().cancelEvent((short) 7);
                setStatus(2);
            }
            return;
        case 42:
            // Outside state 11, event 41 follows at once; in state 11 the player is thrown at the
            // scene's aim.
            if (getState() != 11) {
                GameCanvas.scheduleNow((short) 41);
                setStatus(2);
                return;
            }
            launchToAim();
            return;
        case 43:
            // Only when standing still: state 28 with key map 10 and icon 44.
            if (velocityX == 0 && velocityY == 0) {
                setAction((byte) 28);
                GameCanvas.selectPlayKeyMap((byte) 10);
                showActionIcon((short) 44, (short) 1, 5, null);
                return;
            }
            break;
        case 44:
        case 45:
        case 46:
            return;
        case 47:
            if (score >= 30) {
                // The position is saved before the cost of 30 score is taken, so state 40 can come
                // back here. strikeMode 0 saves the position and does nothing else.
                returnX = posX;
                returnY = posY;
                returnFacing = facing;
                switch (strikeMode) {
                case 0:
                    return;
                case 1:
                    if (hitNearbyTargets()) {
                        actionCount++;
                        // Score is paid only when at least one target was struck.
                        score -= 30;
                        setFlag(128);
                        findNearestTarget();
                        GameCanvas.selectPlayKeyMap((byte) 6);
                        return;
                    }
                    break;
                default:
                    if (hitNearbyTargets()) {
                        actionCount++;
                        GameCanvas.stopSound(-1);
                        score -= 30;
                        findNearestTarget();
                        setFlag(128);
                        GameCanvas.selectPlayKeyMap((byte) 6);
                        return;
                    }
                    break;
                }
            }
            break;
        case 48:
            stopHorizontalMove();
            return;
        case 49:
            stopVertical();
            return;
        case 50:
            snapToTileEdge();
            return;
        case 51:
        case 52:
        case 53:
            // Falls away from a ledge: the player moves 24 px against the facing and falls in
            // state 4, and delayMillis keeps the slope probe off for 500 ms.
            if (isFacingLeft()) {
                posX += 24;
                showAnimation(15);
            } else {
                posX -= 24;
                showAnimation(12);
            }
            delayMillis = 500;
            refreshFrame();
            clearFlag(128);
            setAction((byte) 4);
            return;
        case 54:
            if (state != 25 || engagedWith == null || target == engagedWith || engagedWith.isDone()) {
                releaseEngagedIfDone();
                GameCanvas.selectPlayKeyMap((byte) 0);
                clearFlag(128);
                // A hit on the net (state 10) shakes the screen and shows the logo image.
                // Elsewhere, attribute 65536 gives a straight bounce at -144 with the 500 ms
                // knockback cooldown.
                if (getState() == 10) {
                    setAction((byte) 20);
                    GameCanvas.setShakeAmount(20, 20);
                    GameCanvas.scheduleNow((short) 103);
                    GameCanvas.rescheduleTimer((short) 104, 200L, null);
                    GameCanvas.addImage(GameCanvas.logo, 100, posX, getCenterY());
                } else if (hasAttribute(65536)) {
                    faceToward(target);
                    setAction((byte) 26);
                    cooldownMillis = 500L;
                    velocityY = -144;
                }
                takeHit();
            }
            return;
        case 55:
            takeKnockback((byte) 0);
            return;
        case 56:
            takeKnockback((byte) 1);
            return;
        case 57:
            stopMotion();
            setAction((byte) 3);
            // Three quarters of jumpSpeedY. The shift rounds toward negative infinity, so -200 gives
            // -150.
            velocityY = (short) (3 * jumpSpeedY >> 2);
            GameCanvas.selectPlayKeyMap((byte) 1);
            return;
        case 58:
            findNearestTarget();
            break;
        case 64:
            flashAndTakeHit();
            return;
        case 65:
            if (anim.getAnimation() == 46) {
                endHitFlash();
                enableEvent(17179869184L);
                disableEvent(4194304L);
                if (GameCanvas.hasScene()) {
                    hangOnNet();
                }
            }
            return;
        case 66:
            // A hit that ends a finished hold by facing the target in state 5.
            if (state == 25 && engagedWith != null && engagedWith.isDone()) {
                faceToward(target);
                setAction((byte) 5);
            }
            releaseEngagedIfDone();

            takeHit();
            return;
        case 68:
            return;
        case 69:
            // Enables the arrival check in tick (checkArrival); launchToAim arms timer 69 three
            // quarters of the way through a flight.
            enableEvent(549755813888L);
            return;
        default:
            break;
        }

    }

    private void updateTrackedState() {
        // requestCenter runs once per entry into state 18, not on every tick spent in it.
        if (state != lastState) {
            switch (state) {
            case 18:
                GameCanvas.requestCenter();
            }
        }

        lastState = state;
    }

    /**
     * Leaves the pad in one of three ways: mode 0 jumps backward and turns round, mode 2 jumps
     * forward, mode 1 drops in state 4. Outside state 48 the body also moves down by half its
     * height (all of it in mode 1) and 48 px toward the jump. Facing left at posX 100, mode 0
     * gives posX 148, velocityX +speedX and a right facing.
     */
    private void applyMove(byte moveMode, short speedX, short speedY) {
        boolean doWallPush = state != 48;
        stopMotion();
        clearFlag(128);
        boolean launched = false;
        switch (moveMode) {
        case 0:
            if (doWallPush) {
                posY += super.bounds[3] / 2;
            }
            if (isFacingLeft()) {
                if (doWallPush) {
                    posX += 48;
                }
                velocityX = speedX;
            } else {
                if (doWallPush) {
                    posX -= 48;
                }
                velocityX = (short) -speedX;
            }
            setFacing((byte) (1 - facing));
            launched = true;
            break;
        case 1:
            setAction((byte) 4);
            takeoffSpeedX = 0;
            if (doWallPush) {
                posY += super.bounds[3];
            }
            GameCanvas.selectPlayKeyMap((byte) 1);
            break;
        case 2:
            if (doWallPush) {
                posY += super.bounds[3] / 2;
            }
            if (isFacingRight()) {
                if (doWallPush) {
                    posX += 48;
                }
                velocityX = speedX;
            } else {
                if (doWallPush) {
                    posX -= 48;
                }
                velocityX = (short) -speedX;
            }
            launched = true;
            break;
        default:
            break;
        }

        if (launched) {
            velocityY = speedY;
            setAction((byte) 3);
            speedBeforeContact = 0;
            GameCanvas.selectPlayKeyMap((byte) 1);
            // Set after the speeds, so endMove restores the jump's own horizontal speed.
            takeoffSpeedX = velocityX;
        }

        if (isFacingLeft()) {
            showAnimation(15);
        } else {
            showAnimation(12);
        }

        // The frame and the air box are applied last, so the launch uses the new animation's
        // bounds.
        refreshFrame();
        setHitBox(GameCanvas.airBox);
    }

    /**
     * Charges a hit and starts dying once health is 0 or below.
     */
    private void takeHit() {
        if (!GameCanvas.cheatsEnabled) {
            // hitCost is the cost of this check in lives, skipped when cheats are on. It is reset to
            // 1 afterwards.
            health -= hitCost;
        }
        hitCost = 1;
        target = null;
        if (health <= 0) {
            if (engagedWith != null) {
                engagedWith.dispose();
                engagedWith = null;
            }

            // The death sequence runs once: it is skipped if the scene is already in state 36.
            // Timer 22 then calls handleAction 3.5 s later, and its case 36 sets GameCanvas.ready.
            if (!GameCanvas.hasScene() || GameCanvas.getScene().getState() != 36) {
                stopMotion();
                hideActionIcon(null);
                setFlag(128);
                velocityY = -48;
                GameCanvas.setStateIdle();
                if (hasFlag(65536)) {
                    clearFlag(65536);
                }

                setAction((byte) 36);
                // The dying player collides with nothing, and velocityX 96 starts the side-to-side
                // swing that tick keeps within 24 px of deathX.
                setCollidable(0);
                setCollisionMask(0);
                deathX = posX;
                velocityX = 96;

                while (GameCanvas.cancelTimer((short) 22)) {
                }

                GameCanvas.scheduleTimer((short) 22, 3500L, this);
                // Event 120 follows 1.5 s into the death sequence.
                GameCanvas.scheduleAfter((short) 120, 1500L);
                GameCanvas.stopSound(-1);
            }
        }

    }

    /**
     * Undoes the flash of flashAndTakeHit: layers 1026 and 1028 to 1030 go off, 1027 comes back,
     * and the speed returns to normal.
     */
    private void endHitFlash() {
        anim.hideLayer(1026);
        anim.showLayer(1027);
        anim.hideLayer(1030);
        anim.hideLayer(1029);
        anim.hideLayer(1028);
        setAnimSpeed(100);
    }

    private void flashAndTakeHit() {
        if (anim.getAnimation() == 46) {
            anim.showLayer(1026);
            anim.hideLayer(1027);
            // The cases fall through: hitCost 1 shows neither layer, mode 2 shows 1029, and any other
            // hitCost shows both 1030 and 1029.
            switch (hitCost) {
            case 1:
                break;
            default:
                anim.showLayer(1030);
            case 2:
                anim.showLayer(1029);
                break;
            }
            anim.showLayer(1028);

            setAnimSpeed(200);
            disableEvent(17179869184L);
            enableEvent(4194304L);
            // Event 65 one second later calls endHitFlash only if animation 46 is still playing.
            GameCanvas.scheduleAfter((short) 65, 1000L);
        }

        takeHit();
    }

    /**
     * Ending a finished hold gives gravity back (flag 128) and disposes of the menu.
     */
    protected final void releaseEngagedIfDone() {
        if (engagedWith != null && engagedWith.isDone()) {
            clearFlag(128);
            engagedWith.dispose();
            engagedWith = null;
        }

    }

    private static void markInputDirty() {
        inputChanged = true;
        inputPending = true;
        // The canvas sends event 33 after the first frame without this key: the move stops.
        moveKeyThisFrame = true;
        moveActive = true;
    }

    /**
     * Reaction to a released or reversed move key. A run skids in state 35, which tick slows by 20
     * per tick. The air states get their takeoff speed back. Other states stop, and walking or
     * state 34 returns to standing.
     */
    private void endMove() {
        switch (state) {
        case 2:
            setAction((byte) 35);
            return;
        case 3:
        case 4:
        case 15:
            velocityX = takeoffSpeedX;
            return;
        default:
            stopMotion();
            if (getState() == 1 || getState() == 34) {
                setAction((byte) 0);
                GameCanvas.selectPlayKeyMap((byte) 0);
            }
        }
    }

    /**
     * Handler of event 48: a run ends at once, and other states lose only their horizontal motion.
     */
    private void stopHorizontalMove() {
        switch (state) {
        case 2:
            setAction((byte) 0);
            GameCanvas.selectPlayKeyMap((byte) 0);
            return;
        default:
            stopHorizontal();
            if (getState() == 1 || getState() == 34) {
                setAction((byte) 0);
                GameCanvas.selectPlayKeyMap((byte) 0);
            }
        }
    }

    /**
     * Strikes targetable enemies of type 16, scanning from the first sprite in view up to 240 px
     * past the camera's left edge. strikeMode 1 strikes only the nearest by squared distance, so
     * an enemy at (30, 10) from the player (900 + 100 = 1000) beats one at (20, 25) (400 + 625 =
     * 1025). Other modes strike every match. The result tells whether any enemy matched.
     */
    private boolean hitNearbyTargets() {
        Sprite obj = topNeighbor();
        Assets nearest = null;
        int minDistSq = 0;
        boolean hasMatch = false;
        for (; obj != null && obj.getLeft() < GameCanvas.cameraLeft + 240; obj = obj.nextSibling()) {
            if (obj.getType() == 16 && obj.isTargetable()) {
                Assets enemy = (Assets) obj;
                // strikeMode 3 and above ignores height. Lower modes need the target within 24
                // pixels vertically.
                if (strikeMode >= 3 || GameCanvas.abs(obj.posY - posY) <= 24) {
                    if (strikeMode == 1) {
                        int distSq = (enemy.posX - posX) * (enemy.posX - posX) + (enemy.posY - posY)
                                * (enemy.posY - posY);
                        if (nearest == null || distSq < minDistSq) {
                            nearest = enemy;
                            minDistSq = distSq;
                        }
                    } else {
                        enemy.strike();
                    }
                    hasMatch = true;
                }
            }
        }

        if (strikeMode == 1 && nearest != null) {
            nearest.strike();
        }
        return hasMatch;
    }

    /**
     * Picks the homing goal and plans the state 40 flight toward it. With no goal, the flight
     * leads back to the spot event 47 saved.
     */
    private void findNearestTarget() {
        stopMotion();
        Sprite chosen = null;
        int bestDist = 0;
        Sprite obj = topNeighbor();
        for (; obj != null && obj.getLeft() < GameCanvas.cameraLeft + 240; obj = obj.nextSibling()) {
            // The loop keeps the candidate with the smallest value. Targets not faced get 240
            // added, so every faced one within the scan outranks any of them.
            if (obj.getType() == 16 && obj.getState() == 5) {
                int distX = GameCanvas.abs(obj.posX - posX);
                if (!isFacing(obj)) {
                    distX += 240;
                }
                if (chosen == null || distX < bestDist) {
                    chosen = obj;
                    bestDist = distX;
                }
            }
        }

        homingTarget = chosen;
        if (chosen == null) {
            targetX = returnX;
            targetY = returnY;
        } else {
            // The goal is the target's edge nearer to the player.
            targetX = (short) (homingTarget.posX < posX ? homingTarget.getRight() : homingTarget.getLeft());
            targetY = homingTarget.posY;
        }

        // The flight takes as many steps as whole 24 px tiles on the longer axis, at least 1. sx
        // 100 and sy -30 give 4 and 1 tiles, so 4 steps of stepX 25 and stepY -7, and the flight
        // ends 2 px short of the goal vertically.
        int sx = targetX - posX;
        int sy = targetY - posY;
        stepsLeft = (short) GameCanvas.abs(sx / 24);
        short rowSteps = (short) GameCanvas.abs(sy / 24);
        stepsLeft = rowSteps > stepsLeft ? rowSteps : stepsLeft;
        stepsLeft = stepsLeft == 0 ? 1 : stepsLeft;
        stepX = (short) (sx / stepsLeft);
        stepY = (short) (sy / stepsLeft);
        // In state 42 a target behind the player and more than 48 px away first plays animation 34
        // + facing as a pose, then state 40 follows.
        if (getState() == 42) {
            if (homingTarget == null || isFacing(homingTarget) || GameCanvas.abs(sx) <= 48) {
                setAction((byte) 40);
            } else {
                beginAction(34 + facing, -1, (byte) 40);
            }
        } else {
            setAction((byte) 40);
        }

        if (homingTarget != null) {
            faceToward(homingTarget);
        }
    }

    /**
     * Attacks according to stage. Stage 0 is a plain blow. Stage 1 chains states 6, 14, 7 and 37
     * with a lunge of 40 toward the facing. Stage 2 runs at the candidate in state 12. Stage 4
     * only counts the attack.
     */
    private void startAttack() {
        switch (stage) {
        case 0:
            ++actionCount;
            stopHorizontal();
            setAction((byte) 6);
            break;
        case 1:
            switch (state) {
            case 6:
                setAction((byte) 14);
                comboQueued = false;
                break;
            case 7:
                if (anim.ended) {
                    setAction((byte) 37);
                    comboQueued = false;
                } else {
                    comboQueued = true;
                }
                break;
            default:
                ++actionCount;
                // candidateOnLeft means the closer candidate is on the left, so this turns toward it.
                // Stage 2 below also moves toward it.
                facing = candidateOnLeft ? (byte) 1 : (byte) 0;
                setAction((byte) 6);
                enableEvent(2097152L);
                break;
            case 14:
                if (anim.ended) {
                    comboQueued = false;
                    setAction((byte) 7);
                } else {
                    comboQueued = true;
                }
            }

            if (isFacingLeft()) {
                velocityX = -40;
            } else {
                velocityX = 40;
            }
            break;
        case 2:
            if (getState() != 12) {
                ++actionCount;
                moveSpeedX = runSpeed;
                comboQueued = false;
                if (candidateOnLeft) {
                    facing = 1;
                    moveLeft();
                } else {
                    facing = 0;
                    moveRight();
                }

                setAction((byte) 12);
            }
            break;
        case 4:
            ++actionCount;
            break;
        default:
            break;
        }

        if (actionCount == -1) {
            ++actionCount;
        }

    }

    /**
     * Starts a hold by menu: any earlier menu is disposed, and the player stops in state 25 held
     * by flag 128, with icon 21 and key map 8. duration is counted in deliveries of event 39.
     */
    private void engage(Interactive menu, int duration, short distance) {
        stopMotion();
        if (engagedWith != null) {
            engagedWith.dispose();
        }
        engagedWith = menu;
        stepBackDistance = distance;
        setFlag(128);
        setAction((byte) 25);
        showActionIcon((short) 21, (short) 1, 5, null);
        engageTicks = duration;
        GameCanvas.selectPlayKeyMap((byte) 8);
    }

    /**
     * Puts the player on the creature and faces it the opposite way to the creature.
     */
    public final void engageCreature(Creature creature, int duration) {
        moveTo(creature.posX, creature.posY);
        engage(creature, duration, (short) 72);
        setFacing(creature.isFacingLeft() ? (byte) 0 : (byte) 1);
    }

    public final void engageItem(Pickup item, int duration) {
        engage(item, duration, (short) 0);
    }

    /**
     * Moves stepBackDistance against the facing. prevX and prevY are set first, so the tile pass
     * sweeps from the old spot to the new one; the player then faces the holder.
     */
    public final void stepBackFromEngaged(boolean animate) {
        if (animate) {
            setAction((byte) 26);
        }
        short distance = isFacingRight() ? (short) -stepBackDistance : stepBackDistance;
        prevX = posX;
        prevY = posY;
        moveTo(posX + distance, posY);
        updateTiles();
        faceToward((Sprite) engagedWith);
    }

    /**
     * Probes one point for a climbable slope: shape 7 when facing left, or 6 when facing right.
     * The shape comes from the tile's type or, failing that, from the map. The target is the
     * tile's top, and the probe needs room one tile further. Column 10 facing right gives targetX
     * 239 with the probe at 215; facing left gives 264 and 288.
     */
    private boolean tryLaunch(int px, int py) {
        int col = px / 24;
        int row = py / 24;
        int slope = -1;
        int tile;
        if ((tile = GameCanvas.getTileId(col, row)) != -1) {
            slope = GameCanvas.typeCategory(tile);
        }
        if (slope == -1) {
            slope = GameCanvas.tileShape(col, row);
        }
        if (slope == 7 && isFacingLeft() || slope == 6 && isFacingRight()) {
            byte oldState = state;
            int oldAnimation = anim.getAnimation();
            // State 33 is entered first, so bounds and the surface offset below use its box. A
            // failed probe puts the old state and animation back.
            setAction((byte) 33);
            int surfaceOffset = super.bounds[3] + GameCanvas.tileSurfaceOffset(col, row);
            targetX = (short) (col * 24);
            targetY = (short) (row * 24 + surfaceOffset - 1);
            if (!Sprite.isBlockedAt((short) (facing == 0 ? --targetX - 24 : (targetX += 24) + 24), targetY, GameCanvas.standingBox, false)) {
                stopMotion();
                moveTo(targetX, targetY);
                GameCanvas.selectPlayKeyMap((byte) 11);
                GameCanvas.cancelTimer((short) 51);
                setFlag(128);
                // Timer 51 makes the player fall (event 51) after 5 s.
                GameCanvas.scheduleTimer((short) 51, 5000L, this);
                speedBeforeContact = 0;
                return true;
            }

            setAction(oldState);
            showAnimation(oldAnimation);
        }

        return false;
    }

    /**
     * Looks 6 px beyond the leading edge for a trigger tile and stores its record in pendingHit
     * when one is found.
     */
    private boolean isNearTrigger() {
        int py = posY + (super.bounds[1] >> 1);
        int px = posX + super.bounds[0] + (facing == 1 ? -6 : super.bounds[2] + 6);
        short tile;
        if ((tile = GameCanvas.tileAt(px, py)) != -1) {
            pendingHit = GameCanvas.levelMap[tile];
            return true;
        }
        return false;
    }

    /**
     * On a firm slope (set by applyCollision for kind 4) the player is pressed down after each
     * move so it keeps touching the slope. Facing left, a move of 3 px across and 1 down adds 2
     * more, then 1.
     */
    protected final void updateMovement(long deltaMillis) {
        super.updateMovement(deltaMillis);
        if (onFirmSlope && state != 33) {
            int movedX = GameCanvas.abs(posX - prevX);
            int movedY = posY - prevY;
            if (isFacingRight() && movedY == 0) {
                posY++;
            } else if (isFacingLeft() && movedY >= 0) {
                if (movedY < movedX) {
                    posY += movedX - movedY;
                }
                posY++;
            }
        }
    }

    /**
     * Per-frame logic, in order: counters, the player's own pushes, the base tick, the icon,
     * position-based checks, the frame choice, and the arrival check.
     */
    public final void tick(long deltaMillis) {
        if (cooldownMillis > 0L) {
            cooldownMillis -= deltaMillis;
            if (cooldownMillis < 0L) {
                cooldownMillis = 0L;
            }
        }

        // A run attack (state 12) or state 13 that has not moved for 500 ms ends through
        // handleAction.
        if ((state == 12 || state == 13) && posX == prevX && posY == prevY) {
            idleMillis += deltaMillis;
            if (idleMillis > 500L) {
                handleAction();
            }
        } else {
            idleMillis = 0L;
        }

        // candidateNear is set only by trackNearest and chooseStage. If neither ran since the
        // last tick, no candidate is near: stage goes back to 0, and states 12 and 13 get a fresh
        // 500 ms timer. The flag is then cleared for the next round.
        if (!candidateNear) {
            if (state == 12 || state == 13) {
                cancelEvent((short) 22);
                GameCanvas.scheduleAfter((short) 22, 500L);
            }
            stage = 0;
        }
        candidateNear = false;
        // attackLunged makes the speed-150 push happen once per entry into state 7 or 12, from frame
        // 1 on. onLeaveState clears it.
        if (!attackLunged && (state == 7 || state == 12)) {
            if (anim.getFrame() >= 1) {
                velocityX = facing == 1 ? (short) -150 : (short) 150;
                remainderX = 0;
                attackLunged = true;
            }
        } else if (state == 37) {
            velocityX = facing == 1 ? (short) -150 : (short) 150;
            remainderX = 0;
        }

        // On a slope in state 18 the player slides down at 300.
        if (onSlope && getState() == 18) {
            velocityY = 300;
        }

        super.tick(deltaMillis);
        // With blinking on, each tick shows the next of frames 0 and 1 for two cycles, then a 700
        // ms wait precedes the next burst.
        if (!blinking) {
            actionIcon.update(deltaMillis);
        } else if (blinkCycles < 2) {
            blinkMillis = 0L;
            actionIcon.setFrame(blinkFrame);
            if ((blinkFrame = (blinkFrame + 1) % 2) == 0) {
                blinkCycles++;
            }
        } else if (blinkMillis > 700L) {
            blinkMillis = 0L;
            blinkCycles = 0;
        } else {
            blinkMillis += deltaMillis;
        }

        // The skid of state 35 loses 20 per tick until it reaches 0: 50, 30, 10, 0.
        if (getState() == 35) {
            if (velocityX > 0) {
                velocityX -= 20;
                if (velocityX < 0) {
                    velocityX = 0;
                }
            } else if (velocityX < 0) {
                velocityX += 20;
                if (velocityX > 0) {
                    velocityX = 0;
                }
            }
        }

        // delayMillis counts down only while it is positive and never goes below 0.
        if (delayMillis > 0 && (delayMillis = (short) (delayMillis - deltaMillis)) < 0) {
            delayMillis = 0;
        }

        if (state == 0 || state == 1) {
            if (interrupted) {
                interrupted = false;
                turnCount = 0;
                stopMotion();
                setAction((byte) 41);
                setFacing((byte) (1 - facing));
                GameCanvas.scheduleAfter((short) 22, 500L);
            }

            if (pulseRequested) {
                pulseRequested = false;
                stopMotion();
                beginAction(26, 500, (byte) 0);
            }
        }

        // Cleared so that only a frame chosen during this tick is applied below.
        Sprite.pendingFrame = -1;
        // In the air near a ledge trigger the player slows to 48 toward the facing, and a stopped
        // jump gets its stored speed back.
        if (state == 3 || state == 4 || state == 15) {
            if (isNearTrigger() && pendingHit[3] == 2) {
                velocityX = facing == 1 ? (short) -48 : (short) 48;
                remainderX = 0;
            }

            if (state != 15 && velocityX == 0) {
                velocityX = speedBeforeContact;
            }
        } else if (state == 9 && isNearTrigger() && pendingHit[3] != 2) {
            moveTo(posX + (facing == 1 ? clingBackoff : -clingBackoff), posY);
            updateTiles();
        }

        // Looks for a climbable slope 12 px and then 18 px ahead, at the top of the body.
        if (!tapRequested && delayMillis == 0 && isEventEnabled(9007199254740992L)) {
            int py = posY + super.bounds[1];
            int px0;
            int px1;
            if (isFacingLeft()) {
                px0 = posX + super.bounds[0] - 12;
                px1 = posX + super.bounds[0] - 18;
            } else {
                px0 = posX + super.bounds[0] + super.bounds[2] + 12;
                px1 = posX + super.bounds[0] + super.bounds[2] + 18;
            }

            if (!tryLaunch(px0, py)) {
                tryLaunch(px1, py);
            }
        }

        if (state == 36) {
            if (posX > deathX + 24) {
                velocityX = -96;
            }

            if (posX < deathX - 24) {
                velocityX = 96;
            }
        }

        // Wall state 16 lasts while the tile beside the leading edge has shape 2 or 3; otherwise
        // the player falls.
        if (!wasJumping && state == 16) {
            int col = (facing == 0) ? (posX + super.bounds[0] + super.bounds[2] + 6) : (posX + super.bounds[0] - 6);
            int tile = GameCanvas.tileShape(col / 24, posY / 24);
            if (tile != 2 && tile != 3) {
                setAction((byte) 4);
                clearFlag(128);
                GameCanvas.selectPlayKeyMap((byte) 1);
            }
        } else if (state != 7 && state != 28 && state != 27 && state != 36
                && state != 22) {
            if (state == 33) {
                // Drifting off the climb target ends the climb through event 51.
                if (posX != targetX || posY != targetY) {
                    fireEvent((short) 51);
                }
            } else if (state == 23) {
                // stateMillisLeft is a short counting down by deltaMillis; state 23 ends once it reaches 0
                // or below.
                if ((stateMillisLeft = (short) (stateMillisLeft - deltaMillis)) <= 0) {
                    clearFlag(128);
                    setAction((byte) 4);
                    setHitBox(GameCanvas.airBox);
                }
            } else if (state != 25 && state != 43) {
                // One homing step per tick. On the last step, with no target the player returns to
                // the saved spot; with a target it stops in state 42, and timers 513 (for the
                // target) and 58 (for the player) follow after 500 ms.
                if (state == 40) {
                    posX += stepX;
                    posY += stepY;
                    --stepsLeft;
                    if (stepsLeft <= 0) {
                        if (homingTarget == null) {
                            if (!GameCanvas.hasScene()) {
                                GameCanvas.setStateFollow();
                            } else {
                                GameCanvas.setStateBoss();
                            }

                            clearFlag(128);
                            GameCanvas.selectPlayKeyMap((byte) 0);
                            moveTo(returnX, returnY);
                            setFacing(returnFacing);
                            setAction((byte) 0);
                            stopMotion();
                        } else {
                            stopMotion();
                            faceToward(homingTarget);
                            setAction((byte) 42);
                            GameCanvas.scheduleTimer((short) 513, 500L, homingTarget);
                            GameCanvas.scheduleTimer((short) 58, 500L, this);
                            // The spark shows only once its image has been loaded.
                            if (Assets.hitEffect != null) {
                                GameCanvas.addImage(Assets.hitEffect, 500, (posX + homingTarget.posX >> 1) + GameCanvas.randomRange(-3, 0), posY
                                        - GameCanvas.randomRange(10, 35));
                            }
                        }
                    }
                } else if (state != 42 && state != 24 && state != 26) {
                    // The frame pair follows the vertical speed: 17/14 when falling faster than
                    // 25, 15/12 for any other nonzero speed, unchanged at 0. State 44 ends in
                    // state 4 once the player falls.
                    if (state == 44) {
                        if (velocityY >= -25) {
                            if (velocityY > 25) {
                                setFramePair(17, 14);
                            } else if (velocityY != 0) {
                                setFramePair(15, 12);
                            }
                        } else {
                            setFramePair(15, 12);
                        }

                        if (velocityY > 0) {
                            setAction((byte) 4);
                        }
                    } else if (state == 15) {
                        // Launch flight: the travel is summed, and the flight ends in state 3 once
                        // it passes limitX or limitY.
                        travelX += posX - prevX;
                        travelY += prevY - posY;
                        if (limitX != 0 && GameCanvas.abs(travelX) > limitX || limitY != 0
                                && GameCanvas.abs(travelY) > limitY) {
                            speedBeforeContact = 0;
                            setAction((byte) 3);
                            clearFlag(128);
                            GameCanvas.selectPlayKeyMap((byte) 1);
                        }

                        setFramePair(15, 12);
                    } else if (!tapRequested && prevY != posY && getType() != 0 && state != 9
                            && state != 10 && state != 5) {
                        if (velocityY >= -25) {
                            if (velocityY > 25) {
                                setFramePair(17, 14);
                            } else if (velocityY != 0) {
                                setFramePair(15, 12);
                            }
                        } else {
                            setFramePair(15, 12);
                        }
                    }
                }
            }
        }

        if ((state == 9 || state == 10) && !flagA) {
            if (posX == prevX && posY == prevY) {
                resumeAnim();
            } else {
                pauseAnim();
            }
        }

        // A frame chosen this tick is shown unless it is already showing or the player is on a
        // slope. Outside the listed states, such a change also puts the player in state 4 with
        // gravity back.
        if (Sprite.pendingFrame != -1 && Sprite.pendingFrame != anim.getAnimation() && !onSlope) {
            if (state != 11 && state != 8 && state != 18 && state != 37 && state != 7) {
                showAnimation(Sprite.pendingFrame);
                refreshFrame();
            }

            if (!tapRequested && state != 4 && state != 3 && state != 16
                    && state != 17 && state != 8 && state != 15 && state != 25
                    && state != 26 && state != 37 && state != 7 && state != 11
                    && state != 21) {
                setAction((byte) 4);
                clearFlag(128);
                GameCanvas.selectPlayKeyMap((byte) 1);
            }
        }

        // rightCandidate is rebuilt every tick by trackNearest, while leftCandidate persists until
        // forgetTarget or onReset.
        rightCandidate = null;
        // Event 69 sets this bit, which turns on the arrival check.
        if (isEventEnabled(549755813888L)) {
            checkArrival();
        }

        // wasJumping lasts one tick.
        wasJumping = false;
        updateTrackedState();
    }

    /**
     * Keeps the nearest sprite on each side within 240 px whose vertical span overlaps the
     * player's, by gapTo. A new nearest candidate updates the stage through chooseStage; a farther
     * one only marks a candidate as near.
     */
    public final void trackNearest(Sprite other) {
        int distance;
        if ((distance = gapTo(other)) != -1 && distance < 240) {
            if (other.getCenterX() < posX) {
                int distanceLeft;
                if ((distanceLeft = gapTo(leftCandidate)) == -1 || distance <= distanceLeft) {
                    leftCandidate = other;
                    chooseStage(distance, gapTo(rightCandidate));
                    return;
                }
                if (distanceLeft == -1) {
                    return;
                }
            } else {
                int distanceRight;
                if ((distanceRight = gapTo(rightCandidate)) == -1 || distance <= distanceRight) {
                    rightCandidate = other;
                    chooseStage(gapTo(leftCandidate), distance);
                    return;
                }
                if (distanceRight == -1) {
                    return;
                }
            }

            candidateNear = true;
        }

    }

    public static void forgetTarget(Sprite other) {
        if (leftCandidate == other) {
            leftCandidate = null;
            candidateOnLeft = false;
        }
        if (rightCandidate == other) {
            rightCandidate = null;
        }

    }

    private void chooseStage(int leftGap, int rightGap) {
        candidateNear = true;
        int bestDist = rightGap;
        candidateOnLeft = false;
        // A gap of -1 means there is no candidate on that side. The left side wins when it is
        // closer or the right side is missing, and candidateOnLeft records that.
        if (leftGap != -1 && rightGap > leftGap || rightGap == -1) {
            bestDist = leftGap;
            candidateOnLeft = true;
        }

        // In run attack 12 the stage depends only on the animation. Elsewhere, with the default
        // thresholds 24, 48 and 100, gap 10 gives stage 1, gap 30 gives stage 2, and gap 120
        // leaves the stage as it was.
        byte nextStage;
        switch (state) {
        case 12:
            nextStage = anim.ended ? (byte) 1 : (byte) 2;
            break;
        default:
            if (bestDist == -1 || bestDist >= gapThresholds[2]) {
                return;
            }

            if (bestDist < gapThresholds[0]) {
                nextStage = 1;
            } else {
                nextStage = 2;
            }
        }

        stage = nextStage;
    }

    public final void onReset() {
        super.onReset();
        leftCandidate = null;
    }

    /**
     * Horizontal gap to other, or -1 when other is null or when the player's box, shrunk by a
     * quarter of its height at top and bottom, misses it vertically. abs drops the sign, so with a
     * left sprite's right edge at 100, an other left edge at 112 gives 12 and one at 90 gives 10.
     */
    protected final int gapTo(Sprite other) {
        if (other != null) {
            int margin = getHeight() >> 2;
            if (getTop() + margin < other.getBottom() && getBottom() - margin > other.getTop()) {
                Sprite leftSprite;
                int gapEnd;
                if (posX < other.posX) {
                    gapEnd = other.getLeft();
                    leftSprite = this;
                } else {
                    gapEnd = getLeft();
                    leftSprite = other;
                }

                return GameCanvas.abs(gapEnd - leftSprite.getRight());
            }
        }

        return -1;
    }

    /**
     * Enable bit of each event in the flags word. Several events share a bit: 6, 57 and 67; 22 and
     * 65; 42 and 69; and the hits 29, 40, 54 to 56, 64, 66 and 68. -1 is returned for events with
     * no bit, and for 30, 31, 52 and 53 when the facing does not match.
     */
    public final long getEventMask(short event) {
        switch (event) {
            case 0: return 2;
            case 1: return 1;
            case 2: return 8;
            case 3: return 4;
            case 4: return 16;
            case 5: return 32;
            case 6:
            case 67: return 64;
            case 7: return 128;
            case 8: return 256;
            case 9: return 512;
            case 10: return 1024;
            case 11: return 2048;
            case 12: return 4096;
            case 13: return 16384;
            case 14: return 8192;
            case 15: return 32768;
            case 16: return 524288;
            case 17: return 131072;
            case 18: return 65536;
            case 19: return 1048576;
            case 20: return 262144;
            case 21: return 2097152;
            case 22:
            case 65: return 4194304;
            case 23: return 67108864;
            case 24: return 33554432;
            case 25: return 8388608;
            case 26: return 268435456;
            case 27: return 134217728;
            case 28: return 16777216;
            case 29:
            case 40:
            case 54:
            case 55:
            case 56:
            case 64:
            case 66:
            case 68: return 17179869184L;
            case 30: return isFacingLeft() ? -1L : 1073741824;
            case 31: return isFacingLeft() ? 2147483648L : -1L;
            case 32: return 4294967296L;
            case 33: return 8589934592L;
            case 34: return 536870912;
            case 36: return -1L;
            case 37: return 68719476736L;
            case 38: return 137438953472L;
            case 39: return 274877906944L;
            case 41: return 1099511627776L;
            case 42:
            case 69: return 2199023255552L;
            case 43: return 8796093022208L;
            case 44: return 17592186044416L;
            case 45: return -1L;
            case 46: return -1L;
            case 47: return 281474976710656L;
            case 48: return 562949953421312L;
            case 49: return 1125899906842624L;
            case 50: return 2251799813685248L;
            case 51: return 4503599627370496L;
            case 52: return isFacingRight() ? 18014398509481984L : -1L;
            case 53: return isFacingLeft() ? 36028797018963968L : -1L;
            case 57: return 64;
            case 58: return 72057594037927936L;
            case 59:
            case 60: return -1;
            case 63: return -1L;
            default: return -1L;
        }
    }

    /**
     * First frame of a contact, as onCollide decides. It is ignored while homing.
     */
    public final void onPlayerEnter(Sprite other, int dx, int dy) {
        if (getState() == 40 || getState() == 42) {
            return;
        }

        switch (other.getType()) {
        case 16:
            if (state != 25 && state != 30 && state != 32 && !other.hasFlag(65536)) {
                tryAttack(other, dx);
                return;
            }
            break;
        case 1024:
            // A pad is used when the top of the body is within 48 px of the pad's y. Its position
            // and launch speeds are kept, and event 37 lays the player on it.
            if (state != 22) {
                int py = posY + super.bounds[1];
                if (GameCanvas.abs(py - other.posY) < 48) {
                    SpriteView pad = (SpriteView) other;
                    targetX = other.posX;
                    targetY = other.posY;
                    padLaunchX = pad.launchX;
                    padLaunchY = pad.launchY;
                    GameCanvas.scheduleNow((short) 37);
                }
            }
            break;
        case 4194304:
            // From state 19 the player is placed against the near side of the other sprite and
            // takes event 51.
            if (getState() == 19) {
                if (isFacingLeft()) {
                    moveTo((short) (other.getRight() + posX - getLeft()), posY);
                } else {
                    moveTo((short) (other.getLeft() + posX - getRight()), posY);
                }

                handleEvent((short) 51);
                return;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Contact on every frame of an overlap. An attack frame from frame 1 on (frame 2 for state 12)
     * hits an enemy, or sends event 1200 to a type 128 sprite.
     */
    public final void onPlayerTouch(Sprite other, int dx, int dy) {
        switch (other.getType()) {
        case 16:
            if (state != 25 && state != 32) {
                switch (state) {
                case 6:
                    if (anim.getFrame() >= 1) {
                        pushTarget((Assets) other, dx, hitStrength);
                        return;
                    }
                    break;
                case 7:
                case 13:
                    if (anim.getFrame() >= 1) {
                        pushTarget((Assets) other, dx, 1);
                        return;
                    }
                    break;
                case 8:
                case 37: {
                    Assets enemy = (Assets) other;
                    // In states 8 and 37 a contact from either side hits.
                    boolean keepGoing = state == 8 || state == 37;
                    if (dx > 0 && (facing == 1 || keepGoing)) {
                        enemy.hitLevel = 1;
                        // Code 511 or 510 goes to the enemy when the spot dx behind it is free and
                        // it stands on ground or has contact 64; otherwise code 504 goes, as in
                        // pushTarget.
                        GameCanvas.scheduleForNode(!Sprite.collidesAt((short) (enemy.posX - dx), enemy.posY, enemy.hitBox)
                                && (enemy.hasAnyContact((short) 64) || Sprite.hasGroundAt((short) (enemy.posX - dx), enemy.posY, enemy.hitBox))
                                ? (short) 511 : (short) 504, enemy);
                        hitAny = true;
                    } else if (dx < 0 && (facing == 0 || keepGoing)) {
                        enemy.hitLevel = 1;
                        GameCanvas.scheduleForNode(!Sprite.collidesAt((short) (enemy.posX - dx), enemy.posY, enemy.hitBox)
                                && (enemy.hasAnyContact((short) 64) || Sprite.hasGroundAt((short) (enemy.posX - dx), enemy.posY, enemy.hitBox))
                                ? (short) 510 : (short) 504, enemy);
                        hitAny = true;
                    }
                    stopMotion();
                    break;
                }
                case 12:
                    // While event bit 4194304 is active, the run attack pauses its animation on
                    // contact.
                    if (isEventActive(4194304L)) {
                        pauseAnim();
                    }

                    if (anim.getRequestedAnimation() != 7 && anim.getRequestedAnimation() != 6) {
                        showAnimation(isFacingLeft() ? 7 : 6);
                        setPaused(false, true, true);
                    }

                    if (other.touches(this)) {
                        tryAttack(other, dx);
                    }

                    if (anim.getFrame() >= 1) {
                        pushTarget((Assets) other, dx, 1);
                        return;
                    }
                    break;
                case 14:
                    if (anim.getFrame() >= 1) {
                        pushTarget((Assets) other, dx, hitStrength);
                        return;
                    }
                    break;
                case 30:
                    return;
                default:
                    break;
                }
                return;
            }
            break;
        case 128:
            switch (getState()) {
            case 6:
            case 7:
            case 8:
            case 12:
            case 13:
            case 14:
            case 30:
            case 37: {
                int frame = anim.getFrame();
                if (state == 12 && frame < 2 || state == 7 && frame < 1 || state == 6 && frame < 1
                        || state == 14 && frame < 1) {
                    return;
                }
                GameCanvas.scheduleForNode((short) 1200, other);
                return;
            }
            default:
                return;
            }
        default:
            break;
        }
    }

    public static byte getActionCount() {
        return actionCount;
    }

    /**
     * Enemies with attribute 1 are immune. The hit always lands in states 8 and 37, and elsewhere
     * only for dx > 0 with facing 1 or dx < 0 with facing 0. Motion stops in every case past the
     * immunity check.
     */
    private void pushTarget(Assets assets, int dx, int level) {
        if (assets.hasAttribute(1)) {
            return;
        }

        if (getState() == 8 || getState() == 37 || dx > 0 && facing == 1 || dx < 0 && facing == 0) {
            assets.hitLevel = (byte) level;
            GameCanvas.scheduleForNode((short) 504, assets);
            hitAny = true;
        }
        stopMotion();
    }

    /**
     * Resolves a body contact by pushing one of the two sprites through adjustBounds. On the net
     * or hurt (states 10, 20) the player gives way. A launch (state 15) ends in a fall. From state
     * 19 the player jumps beside the sprite, 48 px lower, and takes event 51.
     */
    private void tryAttack(Sprite other, int dx) {
        Sprite mover;
        int push;
        switch (state) {
        case 10:
        case 20:
            mover = this;
            push = dx;
            break;
        case 15:
            setAction((byte) 4);
            takeoffSpeedX = velocityX;
            clearFlag(128);
            return;
        case 19:
            if (isFacingLeft()) {
                moveTo((short) (other.getRight() + posX - getLeft()), posY + 48);
            } else {
                moveTo((short) (other.getLeft() + posX - getRight()), posY + 48);
            }
            handleEvent((short) 51);
            return;
        default:
            if (!other.touches(this)) {
                return;
            }
            boolean heavy;
            // The other sprite is pushed back by -dx only when it is pushable, not in contact 512,
            // the player has landed a blow in this state and has attribute 65536, and the spot
            // behind it is free and has ground; otherwise the player moves.
            if (!(heavy = other.hasAnyContact((short) 512)) && hitAny && other.pushable && hasAttribute(65536)) {
                if (Sprite.collidesAt((short) (other.posX - dx), other.posY, other.hitBox) || heavy
                        || !other.hasAnyContact((short) 64) && !Sprite.hasGroundAt((short) (other.posX - dx), other.posY, other.hitBox)) {
                    mover = this;
                    push = dx;
                    break;
                }
                mover = other;
            } else {
                // Otherwise the player yields when it is free to move. A blocked player pushes a
                // pushable sprite, and an unpushable one leaves both sprites where they are.
                if (!hasAnyContact((short) 512) && !Sprite.collidesAt((short) (posX + dx), posY, hitBox)) {
                    mover = this;
                    push = dx;
                    break;
                }
                if (!other.pushable) {
                    return;
                }
                mover = other;
            }
            push = -dx;
            break;
        }

        GameCanvas.adjustBounds(mover, push, 0, 0, 0);
    }

    /**
     * Copies a spawn's launch data; the launch itself starts with event 34.
     */
    public static void loadSpawn(Spawn spawn) {
        anchorX = (short) (spawn.posX + spawn.offsetX);
        anchorY = (short) (spawn.posY + spawn.offsetY);
        launchSpeedX = spawn.speedX;
        launchSpeedY = spawn.speedY;
        limitX = spawn.rangeX;
        limitY = spawn.rangeY;
        steerBlocked = spawn.kind == 5;
    }

    /**
     * prevX and prevY are set to the anchor, so the tile sweep does not stretch from the old
     * position to the spawn. Kind 5 blocks steering events 11 and 12 for the launch.
     */
    private void launchFromSpawn() {
        prevX = anchorX;
        prevY = (short) (anchorY + (super.bounds[3] >> 1));
        moveTo(anchorX, (short) (anchorY + (super.bounds[3] >> 1)));
        setFlag(128);
        velocityX = launchSpeedX;
        remainderX = 0;
        velocityY = launchSpeedY;
        remainderY = 0;
        travelX = 0;
        travelY = 0;
        GameCanvas.requestCenter();
        setAction((byte) 15);
        if (steerBlocked) {
            blockEvent((short) 11);
            blockEvent((short) 12);
        }

        if (velocityX < 0) {
            setFacing((byte) 1);
        } else if (velocityX > 0) {
            setFacing((byte) 0);
        }

        GameCanvas.selectPlayKeyMap((byte) 1);
        takeoffSpeedX = velocityX;
        speedBeforeContact = 0;
    }

    /**
     * Every state change goes through here. A jump from state 0 records posY as GameCanvas.floorY,
     * a fall from 3 into 4 keeps it, and any other change sets -1. Leaving states 11, 28 or 25
     * hides the icon.
     */
    public final void setAction(byte action) {
        if (state == 0 && action == 3) {
            GameCanvas.floorY = posY;
        } else if (state != 3 || action != 4) {
            GameCanvas.floorY = -1;
        }

        if (state == 11) {
            hideActionIcon(null);
        }
        if (state == 28) {
            hideActionIcon(null);
        }
        if (state == 25) {
            hideActionIcon(null);
        }

        if (state == 40) {
            setCollidable(1);
        }
        // Entering homing state 40 turns collisions off, holds the player and leaves gravity off;
        // leaving 40 turns collisions back on.
        if (action == 40) {
            setCollidable(0);
            setFlag(128);
        }

        // Going to standing stops motion and clears takeoffSpeedX, except from states 8 and 15.
        if (action == 0) {
            if (state != 8) {
                if (state != 15) {
                    takeoffSpeedX = 0;
                    stopMotion();
                }
            }
        }

        // Entering hurt state 20 remembers the state to go back to and arms timer 22 for 200 ms; a
        // hit while already hurt only re-arms the timer.
        if (action == 20) {
            if (state != 20) {
                resumeState = state;
                GameCanvas.scheduleAfter((short) 22, 200L);
            } else {
                GameCanvas.rescheduleTimer((short) 22, 200L, null);
            }
        }

        if (action == 4 && velocityY > 0) {
            speedBeforeContact = 0;
        }

        super.setAction(action);
        // state is assigned after super.setAction, and setFrameForState then reads the new value.
        state = action;
        leftState = -1;
        setFrameForState(true);
    }

    /**
     * Chooses the frame pair, or a single pendingFrame, and the hit box for the current state.
     * runTimer false, as in loadFromData, skips timer 48 of run state 2.
     */
    public final void setFrameForState(boolean runTimer) {
        hitAny = false;
        Sprite.setFrameOptions(-1, true, false, true, false);
        switch (state) {
        case 0:
            setFramePair(1, 0);
            setHitBox(GameCanvas.standingBox);
            break;
        case 1:
            setFramePair(3, 2);
            setHitBox(GameCanvas.standingBox);
            break;
        case 2:
            setFramePair(25, 24);
            if (runTimer) {
                GameCanvas.rescheduleTimer((short) 48, runTimeoutMillis, this);
            }
            setHitBox(GameCanvas.standingBox);
            break;
        case 3:
            setFramePair(15, 12);
            setHitBox(GameCanvas.airBox);
            break;
        case 5:
            setFramePair(19, 18, false, true);
            setHitBox(GameCanvas.standingBox);
            break;
        case 6:
        case 14:
            setFramePair(5, 4, false, true);
            setHitBox(GameCanvas.standingBox);
            break;
        case 7:
            setFramePair(7, 6, false, true);
            setHitBox(GameCanvas.standingBox);
            break;
        case 8:
        case 37:
            Sprite.setFrameMode(8, false, true);
            setHitBox(GameCanvas.standingBox);
            break;
        case 9:
            setFramePair(29, 28);
            setHitBox(GameCanvas.ledgeBox);
            break;
        case 10:
            if (flagA) {
                Sprite.pendingFrame = 46;
                endHitFlash();
            } else {
                Sprite.pendingFrame = 11;
            }
            setHitBox(GameCanvas.barBox);
            break;
        case 11:
            if (flagA) {
                Sprite.pendingFrame = 46;
                endHitFlash();
            } else {
                Sprite.pendingFrame = 11;
                Sprite.holdFrame = true;
            }
            setHitBox(GameCanvas.barBox);
            break;
        case 12:
            setFramePair(25, 24);
            setHitBox(GameCanvas.standingBox);
            break;
        case 15:
            setHitBox(GameCanvas.airBox);
            break;
        case 16:
            setHitBox(GameCanvas.standingBox);
            break;
        case 17:
            setFramePair(35, 34, false, true);
            setHitBox(GameCanvas.standingBox);
            break;
        case 18:
            setFramePair(41, 40);
            setHitBox(GameCanvas.standingBox);
            break;
        case 19:
            setFramePair(31, 30, false, true);
            setHitBox(GameCanvas.standingBox);
            break;
        case 22:
            setFramePair(43, 42);
            setHitBox(GameCanvas.lyingBox);
            break;
        case 25:
            if (engagedWith != null) {
                Sprite.pendingFrame = engagedWith.getFrame(isFacingLeft());
            }
            setHitBox(GameCanvas.standingBox);
            break;
        case 26:
            setFramePair(19, 18);
            setHitBox(GameCanvas.standingBox);
            break;
        case 28:
            // The frame depends on the quadrant around the scene anchor: above and right 23, above
            // and left 21, level or below and right 22, otherwise 20.
            Sprite.pendingFrame = posY < GameCanvas.getScene().getAnchorY()
                    ? (posX > GameCanvas.getScene().getAnchorX() ? 23 : 21)
                    : (posX > GameCanvas.getScene().getAnchorX() ? 22 : 20);
            setHitBox(GameCanvas.standingBox);
            break;
        case 33:
            setFramePair(33, 32);
            setHitBox(GameCanvas.standingBox);
            break;
        case 34:
            setFramePair(19, 18);
            setHitBox(GameCanvas.standingBox);
            break;
        case 35:
            setFramePair(41, 40, false, true);
            break;
        case 36:
            Sprite.pendingFrame = 27;
            setHitBox(GameCanvas.standingBox);
            break;
        case 40:
            // 8 without a homing target; otherwise 9 when facing right (0) and 10 when facing
            // left.
            Sprite.pendingFrame = homingTarget == null ? 8 : 9 + facing;
            setHitBox(GameCanvas.standingBox);
            break;
        case 41:
            Sprite.pendingFrame = turnCount == 0 ? 26 : 9 + facing;
            setHitBox(GameCanvas.standingBox);
            break;
        case 42:
            Sprite.pendingFrame = 9 + facing;
            setHitBox(GameCanvas.standingBox);
            break;
        case 49:
            Sprite.pendingFrame = 46;
            setHitBox(GameCanvas.standingBox);
            break;
        default:
            break;
        }

        applyFrame();
    }

    /**
     * Draws the body, then, unless a caption pauses the game, the icon 20 px above the top of
     * bounds. The icon of event 38 waits for the second half of the animation, and those of 30 and
     * 31 show only when canHandle accepts them.
     */
    @Override
    public final void paint(Graphics g) {
        int drawX = GameCanvas.cameraX + posX;
        int drawY = GameCanvas.cameraY + posY;
        super.paint(g);
        if (!GameCanvas.isPausedForCaption()) {
            boolean showIcon = true;
            if (actionId == 38) {
                int lastFrame = anim.getFrameCount() - 1;
                if (anim.getFrame() <= lastFrame / 2 || !canHandle(actionId)) {
                    showIcon = false;
                }
            }

            if (actionId == 30 || actionId == 31) {
                showIcon = canHandle(actionId);
            }

            if (showIcon) {
                actionIcon.draw(g, drawX, drawY + super.bounds[1] - 20);
            }
        }

        // Drawing here requires engagedWith to be set whenever the state is 25.
        if (state == 25) {
            engagedWith.draw(g, drawX, drawY);
        }

    }

    /**
     * Sets up the player from its stats record, at the tile's screen position, and returns layer
     * 4. Stats 0 and 2 to 14 and 31 and 32 give speeds, timings, gap limits and facing, and stat
     * 15 gives health.
     */
    public final int loadFromData(int kind, int variant, int tileX, int tileY,
            short[] data) {
        setEventTable(stateEventTable);
        actionIcon.setHidden(true);
        setCollisionMask(defaultCollisionMask);
        setTypeMask(140037);
        setPriority(3);
        placeAt(GameCanvas.tileToScreenX(tileX), GameCanvas.tileToScreenY(tileY));
        setDepth((byte) 0);
        setCollidable(1);
        short[] stats = GameCanvas.getAnimFrame(kind, variant);
        walkSpeedStat = stats[0];
        runSpeed = stats[3];
        runTimeoutMillis = stats[4];
        // jumpSpeedY and airJumpSpeedY are stored negated, so upward speeds are negative.
        jumpSpeedY = (short) (-stats[5]);
        jumpSpeedX = stats[6];
        airJumpSpeedY = (short) (-stats[7]);
        airJumpSpeedX = stats[8];
        steerStep = stats[9];
        comboWindowMillis = stats[10];
        gapThresholds[0] = GameCanvas.identityShort(stats[11]);
        gapThresholds[1] = GameCanvas.identityShort(stats[12]);
        gapThresholds[2] = GameCanvas.identityShort(stats[13]);
        extraParam = stats[31];
        maxSpeedCap = stats[32];
        // Starting health includes the bonus lives (GameCanvas.bonusLives). maxHealth keeps that value
        // so restoreLevel can refill the health.
        byte startLives = (byte) (stats[15] + GameCanvas.bonusLives);
        startHealth = startLives;
        maxHealth = startLives;
        health = startLives;
        hitCost = 1;
        target = null;
        speedFactor = stats[2];
        walkSpeed = walkSpeedStat;
        setAction((byte) 0);
        // The facing is set before setFrameForState(false), so the first frame uses it.
        facing = (byte) stats[14];
        setFrameForState(false);
        GameCanvas.selectPlayKeyMap((byte) 0);
        actionId = -1;
        return 4;
    }

    /**
     * Saves a checkpoint on every update while autosave is on, then draw flags follow the type of
     * the held item.
     */
    public final void tickLogic() {
        if (GameCanvas.autoSave) {
            storeCheckpoint(posX, posY, facing);
        }

        updateBounds();
        if (GameCanvas.heldItem != -1 && (GameCanvas.itemTypes[GameCanvas.heldItem] == 9 || GameCanvas.itemTypes[GameCanvas.heldItem] == 2 || GameCanvas.itemTypes[GameCanvas.heldItem] == 13)) {
            GameCanvas.setDrawFlags(65536);
        }

        if (GameCanvas.heldItem != -1 && GameCanvas.itemTypes[GameCanvas.heldItem] == 0 && (flagMask & 2) != 0) {
            GameCanvas.setDrawFlags(131072);
        }
    }

    /**
     * Throws the player at the scene's aim over getAimDuration ms. With an aim step of 0 or more,
     * timer 69 fires after three quarters of the flight (800 gives 600); otherwise at once.
     */
    public final void launchToAim() {
        if (state != 36) {
            short tx = (short) GameCanvas.getScene().getAimX();
            short ty = (short) GameCanvas.getScene().getAimY();
            short speed = (short) LevelScene.getAimDuration();
            clearFlag(128);
            long delay;
            if (LevelScene.getAimStep() >= 0) {
                delay = speed - (speed >> 2);
            } else {
                delay = 0L;
            }
            GameCanvas.scheduleTimer((short) 69, delay, this);
            launchTo(tx, ty, speed);
            GameCanvas.cancelTimer((short) 41);
            clearStatus(2);
        }

    }

    /**
     * resetEvents first, then only the bits of events 42/69 and 41 are enabled for the flight. The
     * destination is kept for checkArrival.
     */
    public final void launchTo(short tx, short ty, long durationMs) {
        speedBeforeContact = 0;
        setAction((byte) 4);
        GameCanvas.selectPlayKeyMap((byte) 9);
        resetEvents();
        enableEvent(2199023255552L);
        enableEvent(1099511627776L);
        int dx = tx - posX;
        int dy = ty - posY;
        remainderY = 0;
        remainderX = 0;
        super.destX = tx;
        super.destY = ty;
        // Velocities are per second for a flight lasting durationMs, so dx 240 over 800 ms gives
        // 300. The vertical term subtracts 0.15 * durationMs, which equals g * T / 2 for g = 300
        // and T = durationMs / 1000 s. A constant pull of 300 per second squared would therefore
        // bring the sprite to ty. durationMs must not be 0.
        velocityX = (short) (dx * 1000 / durationMs);
        velocityY = (short) (dy * 1000 / durationMs - 300L * durationMs / 2000L);
        setFacing(isMovingLeft() ? (byte) 1 : (byte) 0);
    }

    /**
     * Within 40 px on both axes the player stops exactly on the destination and gets status 2; the
     * icon of event 42 shows unless the scene is in state 9 or 10.
     */
    private void checkArrival() {
        if (posX > super.destX - 40 && posX < super.destX + 40 && posY > super.destY - 40 && posY < super.destY + 40) {
            stopMotion();
            moveTo(super.destX, super.destY);
            if (GameCanvas.hasScene()) {
                GameCanvas.getScene().prepare();
            }

            if (GameCanvas.getScene().getState() != 9 && GameCanvas.getScene().getState() != 10) {
                showActionIcon((short) 42, (short) 0, 5, null);
            }
            setStatus(2);
        }
    }

    /**
     * Saves the position and facing, asks the canvas for its own checkpoint, and, when there is a
     * cell mask, packs the pickup flags with the score.
     */
    public static void storeCheckpoint(short x, short y, short dir) {
        savedX = x;
        savedY = y;
        savedFacing = (byte) dir;
        GameCanvas.saveCheckpoint();
        if (GameCanvas.cellMask != null) {
            savedScore = score;
            // pack the pickup flags seven to a byte
            final int size = GameCanvas.mapWidth * GameCanvas.mapHeight;
            // 100 cells need (100 + 6) / 7 = 15 bytes; bit 6 is the highest bit used, so a byte's
            // sign bit is never set. Cell 0 goes to bit 6 of byte 0, and cell 7 to bit 6 of byte
            // 1.
            final int bytes = (size + 6) / 7;
            if (savedPickups == null || savedPickups.length < bytes) savedPickups = new byte[bytes];

            // A reused array is zeroed, because the loop below only sets bits.
            for (int i = 0; i < bytes; i++) savedPickups[i] = 0;
            int p = 0;
            byte mask = 64;
            for (int i = 0; i < GameCanvas.cellMask.length; i++) {
                if (GameCanvas.cellMask[i]) savedPickups[p] |= mask;
                mask >>= 1;
                if (mask == 0) {
                    p++;
                    mask = 64;
                }
            }
        }
    }

    /**
     * After the base reset the player stands in state 0 with key map 0.
     */
    public final void resetFocus() {
        super.resetFocus();
        setAction((byte) 0);
        GameCanvas.selectPlayKeyMap((byte) 0);
    }

    /**
     * A pointer press walks the player toward x in state 1.
     */
    public final void onPointerDown(int x, int y, int code) {
        setAction((byte) 1);
        moveSpeedX = walkSpeed;
        setFacing(x > posX ? (byte) 0 : 1);
        super.onPointerDown(x, y, code);
    }

    /**
     * Releasing the pointer runs toward x. Timer 48 is cancelled, so the run does not time out.
     */
    public final void onPointerUp(int x, int y, int width) {
        moveSpeedX = runSpeed;
        setAction((byte) 2);
        setFacing(x > posX ? (byte) 0 : 1);
        GameCanvas.cancelTimer((short) 48);
        super.onPointerDown(x, y, 2402);
    }

    /**
     * Rebuilds the level and puts the player back at the checkpoint with full health. The order
     * matters: loadStage places the cells before the saved pickups are unpacked into them, and
     * updateBounds runs before prevX and prevY take the new position.
     */
    public final void restoreLevel() {
        GameCanvas.loadStage(GameCanvas.levelNumber);
        if (GameCanvas.hasScene()) {
            releaseEngagedIfDone();
        }

        GameCanvas.resetPlacedSprites();
        // loadStage has just placed the level's objects anew: a boss placed there begins as at
        // the level's start (LevelScene.spawn, its intro's end).
        GameCanvas.enabled = true;
        Sprite.clearCaches();
        Sprite.unchainRemoved();
        GameCanvas.clearProjectiles();
        GameCanvas.clearEffects();
        GameCanvas.resetCameraTarget();
        GameCanvas.clearFlags(8192);
        GameCanvas.setStateFollow();
        GameCanvas.clearTimers();
        GameCanvas.resetInput();
        GameCanvas.stopSound(-1);
        GameCanvas.playSound((short) 110, 1);
        GameCanvas.resetHud();
        GameCanvas.tick();
        Particles.reset();
        Sprite.resetChained();
        Sprite.reloadAll();

        // savedPickups stays set after the first save, so every restore returns to the last
        // checkpoint's pickups and score. The cells exist again once loadStage has run.
        if (savedPickups != null) {
            score = savedScore;
            // unpack the pickup flags, seven to a byte
            int p = 0;
            // This must walk the bits in the order storeCheckpoint wrote them: byte p, from bit 6 down
            // to bit 0, then the next byte.
            byte mask = 64;
            for (int i = 0; i < GameCanvas.cellMask.length; i++) {
                GameCanvas.cellMask[i] = (savedPickups[p] & mask) != 0;
                mask >>= 1;
                if (mask == 0) {
                    p++;
                    mask = 64;
                }
            }
        }

        GameCanvas.heldItem = -1;
        // y is snapped to the top of the saved tile row, so savedY 130 gives 120.
        int row = savedY / 24;
        moveTo(savedX, row * 24);
        updateBounds();
        prevX = posX;
        prevY = posY;
        GameCanvas.setStateFollow();
        GameCanvas.tick();
        setCollidable(1);
        health = maxHealth;
        hitCost = 1;
        target = null;
        stopMotion();
        setAction((byte) 0);
        setFacing(savedFacing);
        GameCanvas.selectPlayKeyMap((byte) 0);
        clearFlag(128);
        GameCanvas.refresh();
        GameCanvas.requestCenter();
    }

    /**
     * Runs once when the current state's animation has ended (see update) and picks the next
     * state.
     */
    public final void onLeaveState() {
        switch (state) {
        case 5:
            setAction((byte) 0);
            GameCanvas.selectPlayKeyMap((byte) 0);
            return;
        case 6:
        case 14:
            break;
        case 7:
        case 12:
            attackLunged = false;
            break;
        case 37:
            stopHorizontal();
            // falls through
        case 8:
            // With the scene in state 3, the fall keeps the arrival check on instead of switching
            // to key map 1.
            if (GameCanvas.getScene() != null && GameCanvas.getScene().getState() == 3) {
                setAction((byte) 4);
                enableEvent(549755813888L);
                return;
            }
            setAction((byte) 4);
            GameCanvas.selectPlayKeyMap((byte) 1);
            return;
        case 16:
            setAction((byte) 4);
            return;
        case 17:
            // The end of state 17 jumps away from the facing.
            startJump(1 - facing);
            clearFlag(128);
            return;
        case 19:
            setAction((byte) 0);
            GameCanvas.selectPlayKeyMap((byte) 0);
            clearFlag(128);
            return;
        case 27:
            return;
        case 30:
            setAction((byte) 0);
            GameCanvas.selectPlayKeyMap((byte) 0);
            return;
        case 31:
        case 32:
            return;
        case 35:
            setAction((byte) 0);
            stopHorizontal();
            return;
        case 43:
            if (resumeState == -1) {
                GameCanvas.scheduleNow((short) 2410);
                setAction((byte) 0);
                GameCanvas.selectPlayKeyMap((byte) 0);
            } else {
                setAction(resumeState);
            }
            return;
        default:
            return;
        }

        // Unless startAttack asked for a deferred step (comboQueued), timer 22 follows: at once
        // in stage 0, otherwise after comboWindowMillis ms.
        if (!comboQueued) {
            enableEvent(4194304L);
            GameCanvas.scheduleTimer((short) 22, stage == 0 ? 0L : comboWindowMillis, this);
            return;
        }
        startAttack();
        comboQueued = false;
    }

    /**
     * A side hit toward direction. On the net or ledge the player is hurt in state 20 and drifts
     * 30 away from the target on each axis. Otherwise, if still alive with attribute 65536, it is
     * thrown in state 34 at 120 (negative for direction 1), and timer 33 ends the throw after 200
     * ms.
     */
    private void takeKnockback(byte direction) {
        if (state != 25 || engagedWith == null || target == engagedWith || engagedWith.isDone()) {
            if (state == 10 || state == 9 || state == 20) {
                setAction((byte) 20);
                if (target != null) {
                    velocityX = (short) (target.posX < posX ? 30 : -30);
                    velocityY = (short) (target.posY < posY ? 30 : -30);
                    remainderX = 0;
                    remainderY = 0;
                }

                takeHit();
                GameCanvas.addImage(GameCanvas.logo, 100, posX, posY);
            } else {
                if (state == 19 || state == 33) {
                    GameCanvas.selectPlayKeyMap((byte) 0);
                    clearFlag(128);
                }

                takeHit();
                if (health > 0) {
                    faceToward(target);
                    if (hasAttribute(65536)) {
                        setAction((byte) 34);
                        clearFlag(128);
                        velocityX = (short) (direction == 1 ? -120 : 120);
                        GameCanvas.rescheduleTimer((short) 33, 200L, this);
                    }
                }
            }
        }
    }

    /**
     * death -1 stands for the current health; the value goes out as event 29.
     */
    public final void playSfx(int death) {
        if (death == -1) {
            death = health;
        }

        Sprite.notifyEvent((byte) death, (short) 29, null);
    }

    public final void pauseAnim() {
        anim.pause();
        if (overlayAnim != null) {
            overlayAnim.pause();
        }

    }

    private void setAnimSpeed(int amount) {
        anim.setSpeed(amount);
        if (overlayAnim != null) {
            overlayAnim.setSpeed(amount);
        }

    }

    public final void resumeAnim() {
        anim.resume();
        if (overlayAnim != null) {
            overlayAnim.resume();
        }

    }

    /**
     * paused true restarts both layers; false sets their loop and hold. In both cases ended is
     * cleared and the layers play.
     */
    public final void setPaused(boolean paused, boolean loop, boolean hold) {
        if (paused) {
            anim.reset();
            if (overlayAnim != null) {
                overlayAnim.reset();
            }
        } else {
            anim.setLoop(loop);
            anim.setHold(hold);
            if (overlayAnim != null) {
                overlayAnim.setLoop(loop);
                overlayAnim.setHold(hold);
            }
        }

        anim.ended = false;
        syncAnim();
    }

    public final void release() {
        resetAll();
    }

    /**
     * The overlay advances first, with flag 262144 passed to its update.
     */
    public final void advanceFrame(long deltaMillis) {
        if (overlayAnim != null) {
            overlayAnim.update(deltaMillis, hasFlag(262144));
        }

        super.advanceFrame(deltaMillis);
    }

    public final void paintLayers(Graphics g, int x, int y) {
        if (anim != null) {
            anim.draw(g, x, y);
        }

        if (overlayAnim != null) {
            overlayAnim.draw(g, x, y);
        }

    }

    public final void showAnimation(int animation) {
        if (anim != null) {
            anim.setAnimation(animation);
        }

        if (overlayAnim != null) {
            overlayAnim.setAnimation(animation);
        }

    }

    /**
     * The first call grabs the net, enables the let-go bit read by updateTiles, switches to the
     * locked speeds and turns collisions off. The next call puts everything back and drops the
     * player in state 4.
     */
    public final void toggleLock() {
        if (!locked) {
            grabNet();
            enableEvent(4398046511104L);
            savedSpeedX = moveSpeedX;
            savedSpeedY = moveSpeedY;
            moveSpeedX = lockedSpeedX;
            moveSpeedY = lockedSpeedY;
            collisionMask = 0;
            locked = true;
            setCollidable(0);
        } else {
            setAnimSpeed(100);
            setAction((byte) 4);
            clearFlag(128);
            GameCanvas.selectPlayKeyMap((byte) 0);
            moveSpeedX = savedSpeedX;
            moveSpeedY = savedSpeedY;
            collisionMask = defaultCollisionMask;
            locked = false;
            setCollidable(1);
        }

    }

    /**
     * Walks back along the sibling list while the previous sprite is in view, giving the first
     * visible sprite for the target scans.
     */
    private Sprite topNeighbor() {
        Sprite current = this;
        while (current.prevSibling() != null && Sprite.isInView(current.prevSibling(), GameCanvas.getViewRect())) {
            current = current.prevSibling();
        }
        return current;
    }

    /**
     * Drops the player's links to other sprites and shows both layers again.
     */
    public final void resetAll() {
        super.resetAll();
        engagedWith = null;
        iconSource = null;
        target = null;
        homingTarget = null;
        actionId = -1;
        hintActive = false;
        lastState = -1;
        actionCount = 0;
        anim.setHidden(false);
        if (overlayAnim != null) {
            overlayAnim.setHidden(false);
        }

    }

    /**
     * Starts in pose state 43 with the hit events enabled and key map 6, showing animation 19 when
     * facing left, else 18.
     */
    public final void onStart() {
        super.onStart();
        setAction((byte) 43);
        enableEvent(17179869184L);
        if (isFacingLeft()) {
            showAnimation(19);
        } else {
            showAnimation(18);
        }

        GameCanvas.selectPlayKeyMap((byte) 6);
    }

    /**
     * On resume the player hangs on the net when the scene has event bit 1024 enabled, else
     * stands.
     */
    public final void onResume() {
        super.onResume();
        if (GameCanvas.hasScene() && GameCanvas.getScene().isEventEnabled(1024L)) {
            hangOnNet();
        } else {
            setAction((byte) 0);
            GameCanvas.selectPlayKeyMap((byte) 0);
        }
    }

    /**
     * Interaction is allowed only while the camera follows and the player is not dying, homing or
     * turning.
     */
    public final boolean canInteract() {
        if (!GameCanvas.isFollowing()) {
            return false;
        } else {
            int current = state;
            if (current == 36) {
                return false;
            } else {
                return current != 42 && current != 41 && current != 40;
            }
        }
    }

    public void init(int category, int subtype, int variant, boolean notify) {
        initPlayer(category, subtype, variant, notify);
    }

    /**
     * syncStats runs before loadFromData, so the levels chosen for a new game count from the first
     * frame. anim falls back to the animation id in stats[1] when the base did not load one.
     */
    public int place(int category, int subtype, int tileX, int tileY, short[] data) {
        weaponLevel = startWeaponLevel;
        armorLevel = startArmorLevel;
        syncStats();
        setCollisionType(1);
        setAttributes(defaultAttributes);
        // Flag 65536: a trap (Follower) lets the player go when it pops; dying clears it.
        setFlag(65536);
        int layer = loadFromData(category, subtype, tileX, tileY, data);
        if (anim == null) {
            anim = AssetLoader.load(GameCanvas.getAnimFrame(category, subtype)[1]);
        }
        if (anim != null) {
            anim.setOwner(this);
        }
        // The camera's sprite is the player.
        GameCanvas.focusOn(this);
        needsRefresh = true;
        return layer;
    }

    /**
     * Copies the levels into the strike values and the end-of-level values on each update, so
     * endScore always matches the last score seen.
     */
    private static void syncStats() {
        hitStrength = weaponLevel;
        strikeMode = armorLevel;
        bonusCount = armorLevel;
        endWeaponLevel = startWeaponLevel = weaponLevel;
        endArmorLevel = startArmorLevel = armorLevel;
        endScore = score;
    }

    /**
     * timedId is cleared first, so a timer delivered in this frame is matched only against
     * commands of the same frame.
     */
    public void update(long deltaMillis) {
        timedId = -1;
        syncStats();
        tickLogic();
        // Gravity pulls at 300 pixels per second squared unless flag 128 holds the player.
        accelY = hasFlag(128L) ? 0 : 300;
        super.update(deltaMillis);
        keepInsideMap();
        // A state whose animation has played out is left, once.
        if (anim != null && anim.ended && leftState != state) {
            leftState = state;
            onLeaveState();
        }
        // The player's own tile pass also collects the pickups it crosses; here it runs while the
        // swept box is inside the map. As for every sprite, only a collision mask meets tiles:
        // the death (takeHit) clears it, so the dying player floats up through a platform.
        if (collisionMask != 0 && sweptInsideMap()) {
            updateTiles();
        }
        // The walk of requestAt counts as arrived within 4 px of destX; its event is then fired at
        // once from standing.
        if (walkCode != -1 && GameCanvas.abs(posX - destX) <= 4) {
            short code = walkCode;
            walkCode = -1;
            stopMotion();
            setAction((byte) 0);
            GameCanvas.scheduleTimer(code, 0L, this);
        }
    }

    /** The map's sides stop the player. */
    private void keepInsideMap() {
        // With mapWidth 50 the right limit is x 1200, and a box past either side is pushed back
        // and stopped.
        int mapRight = GameCanvas.mapWidth * 24;
        if (posX + hitBox[0] < 0) {
            posX = (short) -hitBox[0];
            velocityX = 0;
        } else if (posX + hitBox[0] + hitBox[2] > mapRight) {
            posX = (short) (mapRight - hitBox[0] - hitBox[2]);
            velocityX = 0;
        }
    }

    /**
     * Takes the union of this frame's box and the previous one; any part outside the map, as when
     * the left edge is at x -1, skips the tile pass.
     */
    private boolean sweptInsideMap() {
        int left = Math.min(posX + hitBox[0], prevX + prevHitBox[0]);
        int top = Math.min(posY + hitBox[1], prevY + prevHitBox[1]);
        int right = Math.max(posX + hitBox[0] + hitBox[2], prevX + prevHitBox[0] + prevHitBox[2]);
        int bottom = Math.max(posY + hitBox[1] + hitBox[3], prevY + prevHitBox[1] + prevHitBox[3]);
        return left >= 0 && top >= 0 && right < GameCanvas.mapWidth * 24 && bottom < GameCanvas.mapHeight * 24;
    }

    /**
     * The hit box comes from the state (setFrameForState); the body also covers the frame shown,
     * so an attack frame that reaches past the hit box meets what stands there.
     */
    public void updateBounds() {
        // prevHitBox keeps the box from before this update's moves, for the sweep in updateTiles.
        System.arraycopy(hitBox, 0, prevHitBox, 0, 4);
        short[] frame = frameBox;
        if (anim != null) {
            anim.getBounds(frame);
        }
        // The body is the union of the hit box and the frame box. Hit box (-8, -40, 16, 40) with
        // frame (-20, -38, 30, 36) gives left -20, top -40, width 30 and height 40.
        int left = Math.min(hitBox[0], frame[0]), top = Math.min(hitBox[1], frame[1]);
        bounds[0] = (short) left;
        bounds[1] = (short) top;
        bounds[2] = (short) (Math.max(hitBox[0] + hitBox[2], frame[0] + frame[2]) - left);
        bounds[3] = (short) (Math.max(hitBox[1] + hitBox[3], frame[1] + frame[3]) - top);
    }

    /** Whether the hit box, where the player stands now, reaches into a solid tile. */
    public boolean isBlocked() {
        return Sprite.collidesAt(posX, posY, hitBox);
    }

    /** The player's body is its hit box, so both change together. */
    public void setHitBox(short[] box) {
        super.setHitBox(box);
        System.arraycopy(box, 0, bounds, 0, 4);
    }

    public void drawFrame(Graphics g, int sx, int sy) {
        paintLayers(g, sx, sy);
    }

    /** The state's frame pair chosen by setFrameForState plays with the loop and hold it gave. */
    public void applyFrame() {
        // Without a frame pair (frameIndex below 0), a pendingFrame chosen by setFrameForState is
        // played directly with its loop and hold; otherwise the base applies the pair.
        if (Sprite.frameIndex < 0 && Sprite.pendingFrame >= 0 && anim != null) {
            showAnimation(Sprite.pendingFrame);
            anim.setLoop(Sprite.frameLooped);
            anim.setHold(Sprite.holdFrame);
        } else {
            super.applyFrame();
        }
    }

    /** The player's animation is chosen per state: syncing only sets it (and its layer) playing. */
    public void syncAnim() {
        if (anim != null) {
            anim.play();
        }
        if (overlayAnim != null) {
            overlayAnim.play();
        }
    }

    public void onTileCollision(short[] tile, int dx, int dy, int vx, int vy) {
        applyCollision(tile, dx, dy, vx, vy);
    }

    public void onCollide(Sprite other, int dx, int dy) {
        onPlayerTouch(other, dx, dy);
        // Entering is the first frame of a contact: the boxes did not meet before this frame's moves.
        int mx = posX - prevX - other.posX + other.prevX, my = posY - prevY - other.posY + other.prevY;
        // mx is the relative move this frame: if the player moved 5 px right and the other did
        // not, an other left edge at or past the player's right edge minus 5 means they were apart
        // before.
        if (other.getLeft() >= getRight() - mx || other.getRight() <= getLeft() - mx || other.getTop() >= getBottom() - my
                || other.getBottom() <= getTop() - my) {
            onPlayerEnter(other, dx, dy);
        }
    }

    public void onAttackHit(Sprite other, int dx, int dy) {
        onPlayerTouch(other, dx, dy);
    }

    public void onTimer(short id) {
        timedId = id;
        super.onTimer(id);
    }

    /** Commands 0 to 69 from the canvas: the play keys and the level's own signals. */
    public void onCommand(short command) {
        // A timer queued for the player reaches it through onTimer and then again as a command.
        if (command == timedId) {
            timedId = -1;
            return;
        }
        super.onTimer(command);
    }

    /** A script shows the icon of action id, blinking, with no direction. */
    public void showActionIcon(byte id) {
        showActionIcon(id, (short) 2, -1, null);
    }

    /** A script plays an animation as state 43 for durationMs (-1: until ended), then after. */
    public void setPose(int animation, int durationMs, byte after) {
        beginAction(animation, durationMs, after);
    }

    /**
     * At the foot of the boss's steps (its state 3, step 0 only while the boss asks) the player
     * jumps to the first step; a level restart or a push back only stops it.
     */
    public void prepare() {
        if (GameCanvas.hasScene() && GameCanvas.getScene().getState() == 3 && LevelScene.getStepIndex() == 0) {
            // A landing (7) still queued from standing on the ground would stop the throw.
            GameCanvas.cancelTimer((short) 7);
            launchToAim();
        } else {
            super.prepare();
            // Action 0's table entry gives state 0's events: the flags word keeps only the trap's
            // flag, as at the level's start, so that no walk, jump or throw of state 0 is taken in
            // the states after it (the death, a creature's hold).
            flags &= 65536L;
        }
    }

    /**
     * A state set from outside (the boss holds the player in 11 on arrival, LevelScene.prepare)
     * takes its event table entry as the flags word, as the boss's own states take theirs
     * (LevelScene.setState); Sprite.prepare's state 0 keeps none of it (prepare). So the arrival check (549755813888) runs
     * once: prepare sets the hold (128) and the hit event (17179869184) again after it. Flag
     * 65536, which lets a trap (Follower) free the player, stays until death clears it.
     */
    public void setState(byte s) {
        super.setState(s);
        if (eventTable != null) {
            flags = eventTable[s] | flags & 65536L;
        }
    }

    /**
     * The hold (flag 128) is also event 7's bit in the one flags word: a landing that the floor
     * queued before the hold began (the death, a creature's hold) would end it at once.
     */
    public void setFlag(long mask) {
        if ((mask & 128L) != 0 && !hasFlag(128L)) {
            while (GameCanvas.cancelTimer((short) 7)) {
            }
        }
        super.setFlag(mask);
    }

    /** The boss hands the player an event directly: 43 when the player reaches one of its markers. */
    public void playAction(short event) {
        handleEvent(event);
    }

    /** Puts the player at (x, y) standing, then fires code for it. */
    public static void spawnAt(int x, int y, int code) {
        // prevX and prevY take the new position, so the next tile sweep does not stretch from the
        // old spot.
        PlayScreen player = GameCanvas.getPlayer();
        player.stopMotion();
        // The boss's prepare held the player in the air (flag 128) until this spawn.
        player.clearFlag(128);
        player.moveTo(x, y);
        player.prevX = player.posX;
        player.prevY = player.posY;
        player.setAction((byte) 0);
        GameCanvas.selectPlayKeyMap((byte) 0);
        GameCanvas.scheduleTimer((short) code, 0L, player);
    }

    /** Walks the player to x (y is the walk's floor), then fires code for it on arrival. */
    public void requestAt(int x, int y, int code) {
        // The walk goes at walkSpeed in state 1 toward x; update stops it within 4 px and fires
        // code.
        destX = (short) x;
        destY = (short) y;
        walkCode = (short) code;
        moveSpeedX = walkSpeed;
        byte dir = x < posX ? (byte) 1 : (byte) 0;
        walk(dir);
        setFacing(dir);
        setAction((byte) 1);
    }

    /** Plays animation next as state 43 for durationMs (-1: until it is ended), then takes after. */
    public void startAction(int next, int durationMs, byte after) {
        beginAction(next, durationMs, after);
    }

    public void queueAction(short id) {
        GameCanvas.scheduleForNode(id, this);
    }

    public int getHalfHeight() {
        return getHeight() >> 1;
    }

    /** Flies to (x, y) in durationMs, like a launch. */
    public void glideTo(short x, short y, long durationMs) {
        launchTo(x, y, durationMs);
    }

    /** Hands the keys the given input table. */
    public void setControl(int table) {
        GameCanvas.selectPlayKeyMap((byte) table);
    }

    /** The cost of the next check on health (see takeHit); takeHit sets it back to 1. */
    public void setHitCost(byte cost) {
        hitCost = cost;
    }

    /** The player's frames are drawn mirrored while it faces left. */
    public boolean isFlipped() {
        return isFacingLeft();
    }

    /**
     * A creature whose bites have run out lets the player go, as event 39 does when the hold time
     * is over; the creature disposes of itself.
     */
    public void setHeld(boolean held) {
        if (held || state != 25) {
            return;
        }
        leaveHold();
        GameCanvas.selectPlayKeyMap((byte) 0);
    }

    /** The end of a hold: back home if the holder carried the player off, else a fall; it leaves upward. */
    private void leaveHold() {
        if (stepBackDistance > 0) {
            stepBackFromEngaged(true);
        } else {
            setAction((byte) 4);
        }
        velocityY = -48;
        clearFlag(128);
    }

    /** Drops the links into the level that was left: targets, menus and the walk in progress. */
    public void clearPath() {
        engagedWith = null;
        target = null;
        homingTarget = null;
        leftCandidate = null;
        rightCandidate = null;
        iconSource = null;
        walkCode = -1;
        hideActionIcon(null);
    }

    /**
     * The canvas asks for this once the death sequence is over: back to the checkpoint. Any other
     * reset (the level's own, or those restoreLevel makes) is the plain one.
     */
    public void reset() {
        if (respawnDue) {
            respawnDue = false;
            restoreLevel();
        } else {
            super.reset();
        }
    }
}
