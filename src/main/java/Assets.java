import javax.microedition.lcdui.Image;

public class Assets extends Sprite {
    public static String animationFile;
    public static Image sheet;
    public static Image hitEffect;

    // Strength of the player's last hit on this sprite, set before the hit event is queued.
    public byte hitLevel;

    /** The player's special strike reaches the sprite as event 513, like the homing strike. */
    public void strike() {
        GameCanvas.scheduleForNode((short) 513, this);
    }

    // The base of the creatures (Creature): hits, sight, state words, animation.

    // The sprite's animation; it is hidden while the player draws it in its own place.
    protected AssetLoader animation;
    // One word per state: the events the state takes (bits of getEventMask) and its behaviour
    // bits, to which setEventFlag adds until the next state change.
    protected long[] stateFlagTable;
    protected long stateFlags;
    // Animation entry of the kind (first value of its definition).
    public short animBase;
    public short subType;
    // Milliseconds since the creature last looked for the player.
    public int timer;
    // Kind of the particle that hit the sprite; it has set the sprite's speed itself.
    public byte hitBy;

    /** Loads the animation the kind's definition names first, then reads the level record. */
    public int place(int category, int subtype, int tileX, int tileY, short[] data) {
        animBase = GameCanvas.getAnimFrame(category, subtype)[0];
        if (anim == null) {
            anim = AssetLoader.load(animBase);
            anim.setOwner(this);
        }
        animation = anim;
        return loadState(category, subtype, tileX, tileY, data);
    }

    /**
     * Puts the sprite on its tile, meeting the player, keeping to its ledge (flag 1024) and
     * animated by state (flag 0x10000). No state is current yet, so the first one set applies.
     */
    public int loadState(int category, int subtype, int tileX, int tileY, short[] data) {
        setTypeMask(1);
        setFlag(0x10400);
        timer = 0;
        state = -1;
        return super.place(category, subtype, tileX, tileY, data);
    }

    /** A timer reaches the sprite only when its current state takes that event. */
    public void onTimer(short id) {
        if (stateFlagTable == null || (getEventMask(id) & stateFlags) != 0) {
            handleEvent(id);
        }
    }

    public void setStateFlagTable(long[] table) {
        stateFlagTable = table;
    }

    protected void applyStateFlags(long word) {
        stateFlags = word;
    }

    public boolean hasStateFlag(long mask) {
        return (stateFlags & mask) != 0;
    }

    public void setEventFlag(long mask) {
        stateFlags |= mask;
    }

    /** Queues event id for this sprite at once. */
    public void sendEvent(short id) {
        GameCanvas.scheduleForNode(id, this);
    }

    /**
     * The events every creature takes: a hit (504, or the strike 513) knocks it away from the
     * player until 508, a push (510 to the right, 511 to the left) slides it a tile until 509.
     */
    public void handleEvent(short id) {
        switch (id) {
            case 504:
            case 513:
                // A particle has set the speed already; the player's hit throws harder with its level.
                Sprite player = GameCanvas.getPlayer();
                if (hitBy == 0 && player != null) {
                    int level = hitLevel > 0 ? hitLevel : 1;
                    velocityX = (short) (player.posX < posX ? 60 * level : -60 * level);
                    velocityY = -120;
                }
                hitBy = 0;
                hitLevel = 0;
                clearFlag(1024);
                setState((byte) 1);
                GameCanvas.rescheduleTimer((short) 508, 500L, this);
                break;
            case 508:
            case 509:
                stopMotion();
                setFlag(1024);
                setState((byte) 0);
                break;
            case 510:
            case 511:
                velocityX = (short) (id == 510 ? 96 : -96);
                setState((byte) 3);
                GameCanvas.rescheduleTimer((short) 509, 250L, this);
                break;
            default:
                super.handleEvent(id);
                break;
        }
    }

    public void onCollide(Sprite other, int dx, int dy) {
        onPlayerEnter(other, dx, dy);
        onPlayerTouch(other, dx, dy);
    }

    /** The creature's body is solid. */
    public void onPlayerEnter(Sprite sprite, int dx, int dy) {
        blockSprite(sprite);
    }

    /** Sprites other than the player that bump into it raise event 512. */
    public void onPlayerTouch(Sprite sprite, int dx, int dy) {
        if (sprite != GameCanvas.getPlayer()) {
            sendEvent((short) 512);
        }
    }

    /** Records the sides touched (8 floor, 16/32 walls), then lets the creature take the push. */
    public void onTileCollision(short[] tile, int dx, int dy, int nx, int ny) {
        if (ny < 0) {
            markContact((short) 8);
            setStatus(2L);
        }
        if (nx != 0) {
            markContact((short) (nx > 0 ? 16 : 32));
        }
        applyHit(tile, dx, dy, nx, ny);
    }

    public void applyHit(short[] tile, int dx, int dy, int nx, int ny) {
        GameCanvas.adjustBounds(this, dx, dy, nx, ny);
    }

    /** Plays the animation on (the chain does, after the moves); a state whose animation has played out is left. */
    public void advanceFrame(long t) {
        boolean wasEnded = animation.ended;
        super.advanceFrame(t);
        if (!wasEnded && animation.ended) {
            onLeaveState();
        }
    }

    /** The player is looked for a few times a second, in the states that take event 500. */
    public void tick(long t) {
        super.tick(t);
        tickLogic();
        if ((timer += (int) t) >= 200) {
            timer = 0;
            if ((getEventMask((short) 500) & stateFlags) != 0 && canSee(GameCanvas.getPlayer())) {
                sendEvent((short) 500);
            }
        }
    }

    protected void tickLogic() {
        applyMovement();
    }

    /**
     * Creatures fall at 300 pixels per second squared unless they stand on a tile, where they also
     * stop sinking (a step into the floor is undone before the tile would stop it).
     */
    protected void applyMovement() {
        boolean standing = hasCollision((short) 8) || Sprite.canStandAt(posX, posY, bounds);
        accelY = standing ? 0 : 300;
        if (standing && velocityY > 0) {
            velocityY = 0;
        }
    }

    /** A one-shot animation has ended: the creature stops where it is. */
    public void onLeaveState() {
        stopMotion();
    }

    /** By default state n plays track n of the animation, looping. */
    public void updateAnimation(boolean changedState) {
        Sprite.setAnimOptions(state, true, false, changedState, false);
        applyAnimation();
    }

    /** Chooses the track for the way the sprite faces: right when facing right, left otherwise. */
    protected void setAnimations(int right, int left) {
        Sprite.animIndex = facing == 0 ? right : left;
    }

    protected void playAnimations(int right, int left, boolean loop, boolean restart) {
        setAnimations(right, left);
        Sprite.animLooping = loop;
        Sprite.animRestart = restart;
    }

    /** Plays the track chosen by updateAnimation (none when animIndex is -1) with its options. */
    protected void applyAnimation() {
        if (Sprite.animIndex < 0) {
            return;
        }
        if (Sprite.animRestart || animation.getRequestedAnimation() != Sprite.animIndex) {
            animation.selectAnimation(Sprite.animIndex);
        }
        animation.setLoop(Sprite.animLooping);
        animation.setHold(Sprite.animHold);
        animation.play();
    }

    /** The player is seen less than half a screen away and at most two tiles above or below. */
    protected boolean canSee(Sprite player) {
        return player != null && GameCanvas.abs(player.posX - posX) < 120 && GameCanvas.abs(player.posY - posY) <= 48;
    }

    /**
     * Pushes the sprite out of the creature's body to the side it is on, stopping it there; where a
     * wall would take the sprite in (a throw leaves it at the wall beside the creature), the
     * creature gives way instead.
     */
    protected void blockSprite(Sprite sprite) {
        int dx = 0;
        if (sprite.getCenterX() < getCenterX()) {
            if (sprite.getRight() > getLeft()) {
                dx = getLeft() - sprite.getRight();
            }
        } else if (sprite.getLeft() < getRight()) {
            dx = getRight() - sprite.getLeft();
        }
        if (dx != 0 && Sprite.collidesAt((short) (sprite.posX + dx), sprite.posY, sprite.hitBox)) {
            GameCanvas.adjustBounds(this, -dx, 0, dx < 0 ? 1000 : -1000, 0);
        } else if (dx != 0) {
            GameCanvas.adjustBounds(sprite, dx, 0, dx < 0 ? -1000 : 1000, 0);
        }
    }

    /** Stops the creature; its look for the player goes on (tick), so one at rest still finds it. */
    protected void disable() {
        stopMotion();
    }

    protected void faceTowards(int x, int y) {
        if (x != posX) {
            setFacing((byte) (x < posX ? 1 : 0));
        }
    }

    // A creature faces the way it walks.
    protected boolean shouldFaceLeft() {
        return velocityX < 0;
    }

    protected boolean shouldFaceRight() {
        return velocityX > 0;
    }

    /** Sides touched by tiles this frame: 8 floor, 4 ceiling, 16 and 32 walls. */
    public boolean hasCollision(short mask) {
        return hasAnyContact(mask);
    }

    /** Status bits; 2 is set once the creature has landed. */
    public boolean hasContact(int mask) {
        return hasStatus(mask);
    }

    public boolean hasFlags(int mask) {
        return hasFlag(mask);
    }

    /** The tile layers the sprite collides with. */
    public void setLayer(byte layer) {
        collisionLayer = layer;
        collisionMask = layer;
    }

    /** The body box table; without one the body is the frame shown. */
    public void setJumpOffsets(short[] offsets) {
        fixedBounds = offsets;
        if (offsets == null) {
            initBody();
        }
        updateBounds();
    }
}
