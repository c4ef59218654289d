import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of every level object. Positions are world pixels; bounds, hitBox and the attack box are
 * {left, top, width, height} offsets from (posX, posY). A sprite sits in two kinds of lists: the
 * paint lists of GameCanvas (next/prev, link/unlink) and the update chain walked by
 * updateAll/lateUpdateAll/advanceAll (nextSibling/prevSibling). PoolNode's own links serve the pools.
 */
public class Sprite extends PoolNode {

    // Update chains: chain 0 (firstSprite(true)) is sorted by left edge, chain 1 (firstSprite(false)) by top edge.
    private static Sprite[] chainHeads = new Sprite[2];
    private Sprite[] chainNext = new Sprite[2];
    private Sprite[] chainPrev = new Sprite[2];
    private boolean[] chained = new boolean[2];

    // Paint-list links, patched by GameCanvas through link/unlink.
    public Sprite next;
    public Sprite prev;

    // Visible area and level size in world pixels, written by the camera and the level loader.
    public static short viewLeft;
    public static short viewTop;
    public static short viewRight;
    public static short viewBottom;
    public static int worldWidth;
    public static int worldHeight;

    // Boss-arena rectangle shared by the scene sprites.
    public static int areaLeft;
    public static int areaTop;
    public static int areaRight;
    public static int areaBottom;

    // Animation setup handed to the next updateAnimation/setFrameForState of a subclass.
    public static int animIndex = -1;
    public static boolean animAll;
    public static boolean animVisible;
    public static boolean animTouchable;
    public static boolean animRestart;
    public static boolean animLooping;
    public static boolean animHold;
    public static boolean animFlipped;
    public static int frameIndex = -1;
    public static boolean frameLooped;
    public static boolean frameFlipped;
    public static boolean holdFrame;
    public static int pendingFrame = -1;

    // A launch pad's images (SpriteView): its own, so that a return to the checkpoint, which
    // clears the caches after the level is read again, leaves those of the pads it placed.
    public Image[] images;

    public short posX;
    public short posY;
    public short prevX;
    public short prevY;
    public short x;
    public short y;
    public short destX;
    public short destY;
    public short targetY;
    public short groundY;
    // Launch speeds of a launcher (SpriteView), read by the player that it throws.
    public short launchX;
    public short launchY;
    // The spawn point placeAt sets and reset returns to.
    public short homeX;
    public short homeY;
    public short minX;
    public short maxX;
    public short dirX;

    public short velocityX;
    public short velocityY;
    public int accelX;
    public int accelY;
    public int velocity;
    public int speed;
    public int verticalSpeed;
    public short moveSpeedX;
    public short moveSpeedY;
    public int moveSpeed;
    public int moveDelay;
    public int remainderX;
    public int remainderY;
    public int impulseY;

    public byte facing;
    public int facingDir = 1;
    public byte state;
    public byte action;
    protected byte substate;
    public int currentState;
    public byte variant;
    public byte group;
    public byte category;
    public byte subtype;
    public short id;
    public int life = -1;
    public short extraParam;
    public short physicsParam;
    public int inZone;

    public short[] bounds = new short[4];
    public short[] hitBox = new short[4];
    public short[] prevHitBox = new short[4];
    public short[] attackBox;
    public short attackDx;
    public short[] fixedBounds;
    public short[] fixedHitBox;
    public short[] clipData;
    public short[] clipSnapshot;
    public short[] liveClip;
    public short[] region;
    protected short regionEvent;

    // One word for the flag bits and the events taken in every action (setFlag and enableEvent
    // alike); events is the word setEvents(long) replaces.
    public long flags;
    public long status;
    public long events;
    protected long[] eventTable;
    protected byte bitsTag;
    public int attributes;
    protected int traits;
    public int type;
    protected int typeMask;
    public int collisionMask;
    public int collisionLayer;
    public boolean collidable = true;
    public boolean pushable;
    protected int priority = -1;
    public int order;
    public byte depth;
    public byte motion;
    protected int drawMode;
    protected int tint = -1;
    protected int fade;
    protected int animLength;
    public byte viewSubtype;
    public byte viewCategory;
    public byte viewVariant;
    public int imageIndex;
    public Image image;
    protected short imageKey;
    public int contacts;
    protected short arriveEvent = -1;
    private boolean travelling;
    public long elapsed;
    public Object soundPlayer;

    public AssetLoader anim;
    public AssetLoader child;

    /**
     * Builds the object of a level category and runs init on it; null for a
     * category no class handles.
     */
    public static Sprite create(int category, int subtype, int variant) {
        Sprite s;
        switch (category) {
            case 3:
                // One player for the whole game: later levels place the same object again.
                if ((s = GameCanvas.getPlayer()) == null) {
                    PlayScreen player = new PlayScreen();
                    GameCanvas.setPlayer(player);
                    s = player;
                }
                break;
            case 7:
                s = new Dial();
                break;
            case 8:
                s = new SpriteView();
                break;
            case 9:
                s = new Spawn();
                break;
            case 13:
                s = new SelectableUnit();
                break;
            case 22:
                LevelScene scene = new LevelScene();
                GameCanvas.setScene(scene);
                s = scene;
                break;
            case 24:
                s = new Creature();
                break;
            default:
                return null;
        }
        s.init(category, subtype, variant, false);
        return s;
    }

    public PoolNode create() {
        return new Sprite();
    }

    /**
     * Sets the sprite up for a category and subtype right after it is made; notify asks a
     * subclass to announce itself (the player takes the camera).
     */
    public void init(int category, int subtype, int variant, boolean notify) {
        this.category = (byte) category;
        this.subtype = (byte) subtype;
        this.variant = (byte) variant;
        id = (short) (category << 8 | subtype);
    }

    /** Reads the level-file record; returns the paint layer, or -1 for the head list. */
    public int place(int category, int subtype, int tileX, int tileY, short[] data) {
        placeAt(GameCanvas.tileToScreenX(tileX), GameCanvas.tileToScreenY(tileY));
        return priority;
    }

    /** Called before place, and again when a level restarts with the recorded sprites. */
    public void prepare() {
        stopMotion();
        // Through the sprite's own state change, so a subclass's words of the last state go too;
        // the time in the state runs on as before.
        changeState((byte) 0, true);
        action = 0;
        travelling = false;
    }

    public void reset() {
        prepare();
        posX = homeX;
        posY = homeY;
        syncPosition();
        prevX = posX;
        prevY = posY;
    }

    /** Takes the sprite out of play: it leaves the update chains. */
    public void destroy() {
        unchain(this, 0);
        unchain(this, 1);
    }

    public void release() {
        unchain(this, 0);
        unchain(this, 1);
        if (anim != null) {
            anim.release();
            anim = null;
        }
        if (child != null) {
            child.release();
            child = null;
        }
        next = null;
        prev = null;
    }

    public static void release(Sprite sprite) {
        sprite.destroy();
        sprite.release();
    }

    public void removeSelf() {
        GameCanvas.deleteNode(this);
    }

    /** Ends the sprite for the rest of the level: its level slot is cleared and it leaves the lists. */
    public void expire() {
        GameCanvas.removeSprite(this);
        GameCanvas.deleteNode(this);
    }

    public void releaseResources() {
        if (anim != null) {
            anim.release();
        }
    }

    /** Forgets what the last level left on a sprite kept for the next one. */
    public void releaseState() {
        status = 0;
        flags = 0;
        events = 0;
        contacts = 0;
        travelling = false;
        arriveEvent = -1;
        region = null;
    }

    public void dispose() {
        release();
    }

    public void detach() {
        if (child != null) {
            child.setOwner(null);
            child = null;
        }
    }

    /**
     * Stops the sprite where it stands and takes up its resting state again (the arena clamp's
     * push back: the player's onResume holds it in the fight); reset() also sends it home.
     */
    protected void onReset() {
        prepare();
        onResume();
    }

    public void onStart() {
        addToChain(this, true);
    }

    public void onResume() {
        if (anim != null) {
            anim.resume();
        }
    }

    public void resetAll() {
        onReset();
        resetEvents();
    }

    public void resetState() {
        state = 0;
        substate = 0;
        status = 0;
        elapsed = 0;
    }

    public void resetFocus() {
        destX = posX;
        destY = posY;
    }

    public void refresh() {
        updateBounds();
    }

    public void setStage(int stage) {
        substate = (byte) stage;
    }

    /**
     * Refreshes the hit box from the frame shown. Runs when a moveTo journey ends (Dial picks its
     * next target there) and on the sprites GameCanvas keeps over a level reset.
     */
    public void update() {
        updateBounds();
    }

    /** Moves the sprite by its velocity and acceleration (pixels per second) over t ms. */
    public void update(long t) {
        elapsed += t;
        updateMovement(t);
        syncPosition();
    }

    /** Logic after movement and collisions: the life span and the trigger zone. */
    public void tick(long t) {
        if (life > 0 && (life -= (int) t) <= 0) {
            life = 0;
            expire();
        }
        Sprite p = GameCanvas.getPlayer();
        if (region != null && p != null && p != this) {
            int cx = p.getCenterX();
            int cy = p.getCenterY();
            if (cx >= Math.min(region[0], region[2]) && cx <= Math.max(region[0], region[2])
                    && cy >= Math.min(region[1], region[3]) && cy <= Math.max(region[1], region[3])) {
                region = null;
                onTimer(regionEvent);
            }
        }
    }

    /** Called when a moveTo journey reaches its destination. */
    public void onArrive() {
        travelling = false;
        stopMotion();
        if (arriveEvent != -1) {
            short event = arriveEvent;
            arriveEvent = -1;
            GameCanvas.scheduleNow(event);
        }
        update();
    }

    public void advanceFrame(long t) {
        if (anim != null) {
            anim.update(t);
        }
    }

    /**
     * One whole step of a sprite moved outside the update chain (a carried target). The chain
     * itself calls update and tick, so per-frame logic belongs in those.
     */
    public void updateFrame(long t) {
        update(t);
        tick(t);
    }

    /**
     * Integrates velocity and acceleration (pixels per second); during a moveTo journey it steers
     * toward (destX, destY) instead. Flag 4096 holds the sprite still.
     */
    protected void updateMovement(long t) {
        if (hasFlag(4096L)) {
            return;
        }
        if (travelling) {
            if (moveDelay > 0) {
                moveDelay -= (int) t;
                return;
            }
            int dx = destX - posX;
            int dy = destY - posY;
            int dist = Math.max(Math.abs(dx), Math.abs(dy));
            int step = (int) ((moveSpeed > 0 ? moveSpeed : speed) * t / 1000);
            if (step == 0 && t > 0) {
                step = 1;
            }
            if (dist <= step) {
                posX = destX;
                posY = destY;
                onArrive();
            } else {
                posX = (short) (posX + dx * step / dist);
                posY = (short) (posY + dy * step / dist);
            }
            return;
        }
        velocityX = (short) (velocityX + accelX * t / 1000);
        velocityY = (short) (velocityY + accelY * t / 1000);
        int dx = (int) (velocityX * t) + remainderX;
        int dy = (int) (velocityY * t) + remainderY;
        remainderX = dx % 1000;
        remainderY = dy % 1000;
        posX = (short) (posX + dx / 1000);
        posY = (short) (posY + dy / 1000);
    }

    public void prepareFrame() {
        x = posX;
        y = posY;
    }

    public void paint(Graphics g) {
        drawFrame(g, GameCanvas.cameraX + posX, GameCanvas.cameraY + posY);
    }

    /** Draws the sprite with its anchor at screen (sx, sy). */
    public void drawFrame(Graphics g, int sx, int sy) {
        if (anim != null) {
            anim.draw(g, sx, sy);
        } else if (image != null) {
            g.drawImage(image, sx, sy, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    public void drawShadow(Graphics g, int sx, int sy) {
        g.setColor(0);
        g.fillArc(sx - (bounds[2] >> 1), sy - 2, bounds[2], 4, 0, 360);
    }

    /** Called by the timer queue for a timer scheduled for this sprite. */
    public void onTimer(short id) {
        if ((getEventMask(id) & (flags | events | currentEvents())) != 0) {
            handleEvent(id);
        }
    }

    /** Base handling: timer 1001 ends a script sequence, which also ends the motion it gave. */
    public void handleEvent(short id) {
        if (id == 1001) {
            travelling = false;
            stopMotion();
        }
    }

    /** The event bit of id; -1 (every bit) when the sprite takes it in any state. */
    public long getEventMask(short id) {
        return -1L;
    }

    /** Events taken in the current action: eventTable[action], or all of them without a table. */
    private long currentEvents() {
        if (eventTable == null) {
            return -1L;
        }
        return action >= 0 && action < eventTable.length ? eventTable[action] : 0;
    }

    /** Another sprite overlaps by (dx, dy); a pushable sprite gives way. */
    public void onCollide(Sprite other, int dx, int dy) {
        if (pushable) {
            setPosition(posX + dx, posY + dy);
        }
    }

    public void onAttackHit(Sprite other, int dx, int dy) {
        other.onHit(attributes);
    }

    public void onHit(int mask) {
        status |= mask;
    }

    /**
     * A tile pushed the sprite by (dx, dy) along the normal (nx, ny) x 1000. The touched side is
     * recorded: 8 floor, 4 ceiling, 16 wall pushing right, 32 wall pushing left.
     */
    public void onTileCollision(short[] tile, int dx, int dy, int nx, int ny) {
        boolean falling = velocityY > 0;
        boolean rising = velocityY < 0;
        pushOut(dx, dy, nx, ny);
        if (ny < 0) {
            markContact((short) 8);
            if (falling) {
                onLand(tile[0]);
            }
        } else if (ny > 0) {
            markContact((short) 4);
            if (rising) {
                onHitCeiling(tile[0]);
            }
        }
        if (nx != 0) {
            markContact((short) (nx > 0 ? 16 : 32));
        }
    }

    public void onLand(int surface) {
        velocityY = 0;
        remainderY = 0;
        groundY = posY;
        status |= 2L;
    }

    public void onHitCeiling(int surface) {
        velocityY = 0;
        remainderY = 0;
    }

    public void onPointerDown(int px, int py, int code) {
        destX = (short) px;
        destY = (short) py;
        GameCanvas.scheduleForNode((short) code, this);
    }

    /** Delivers event id at once to every other chained sprite of the group. */
    public static void notifyEvent(byte group, short id, Sprite source) {
        for (Sprite s = chainHeads[0], n; s != null; s = n) {
            n = s.chainNext[0];
            if (s != source && s.group == group) {
                s.onTimer(id);
            }
        }
    }

    public void fireEvent(short id) {
        GameCanvas.scheduleForNode(id, this);
    }

    public void postEvent(short id) {
        GameCanvas.scheduleNow(id);
    }

    public void cancelEvent(short id) {
        GameCanvas.cancelTimerFor(id, this);
    }

    public void enableEvent(long mask) {
        flags |= mask;
    }

    public void disableEvent(long mask) {
        flags &= ~mask;
    }

    public boolean isEventEnabled(long mask) {
        return (flags & mask) != 0;
    }

    public boolean isEventActive(long mask) {
        return ((flags | events | currentEvents()) & mask) != 0;
    }

    public void blockEvent(short id) {
        events &= ~getEventMask(id);
    }

    public boolean isSubscribed(short id) {
        return (events & getEventMask(id)) != 0;
    }

    public boolean canHandle(short id) {
        return (getEventMask(id) & (flags | events | currentEvents())) != 0;
    }

    public boolean testEvent(short id) {
        return (currentEvents() & getEventMask(id)) != 0;
    }

    /** Clears the events; flag 65536 (a trap lets the sprite go, Follower) stays: death clears it. */
    public void resetEvents() {
        flags &= 65536L;
        events = 0;
    }

    public void setEventTable(long[] table) {
        eventTable = table;
    }

    public boolean hasFlag(long mask) {
        return (flags & mask) != 0;
    }

    /**
     * Whether every bit of mask is in the flags word (Follower: 0x10000 lets a trapped sprite go;
     * death clears it).
     */
    public boolean testFlag(long mask) {
        return (flags & mask) == mask;
    }

    public void setFlag(long mask) {
        flags |= mask;
    }

    public void setOption(int mask) {
        flags |= mask;
    }

    public void clearFlag(long mask) {
        flags &= ~mask;
    }

    /**
     * Replaces the events word, taken in every action beside the flags word, as setEventTable
     * gives the per-action ones; the player's setEvents(0)/setEvents(1) switch its commands off and
     * on. Not the flags word: flag 128 there is the canvas's "destroy at reset".
     */
    public void setEvents(long mask) {
        events = mask;
    }

    /**
     * Takes the tile collision bits the table holds for this sprite's bits tag (Particle: {1, 0},
     * so a tag-0 particle meets the tiles its onTileCollision handles; no flag reads bit 1).
     */
    public void applyBits(long[] table) {
        if (bitsTag >= 0 && bitsTag < table.length) {
            collisionMask = (int) table[bitsTag];
        }
    }

    public void setBitsTag(byte tag) {
        bitsTag = tag;
    }

    public void addType(int mask) {
        type |= mask;
    }

    public boolean hasStatus(long mask) {
        return (status & mask) != 0;
    }

    public boolean testStatus(long mask) {
        return (status & mask) == mask;
    }

    public void setStatus(long mask) {
        status |= mask;
    }

    public void clearStatus(long mask) {
        status &= ~mask;
    }

    public boolean hasAttribute(int mask) {
        return (attributes & mask) != 0;
    }

    public void setAttributes(int mask) {
        attributes = mask;
    }

    public void setTraits(int t) {
        traits = t;
    }

    /** The low byte is the glide speed (px/s) a moveTo uses when no moveSpeed is set. */
    public void setTraitsWithSpeed(int t) {
        traits = t;
        speed = t & 0xFF;
    }

    /** Contact bits: the sides and surfaces touched this frame (8 floor, 16/32 walls, ...). */
    public boolean hasAnyContact(short mask) {
        return (contacts & mask) != 0;
    }

    public boolean hasAllContacts(short mask) {
        return (contacts & mask) == mask;
    }

    public void markContact(short mask) {
        contacts |= mask;
    }

    public void clearContact(short mask) {
        contacts &= ~mask;
    }

    /** Whether the current state is among the mask's bits (bit n for state n). */
    public boolean isStateIn(long stateMask) {
        return state >= 0 && state < 64 && (stateMask >> state & 1) != 0;
    }

    public int getState() {
        return state;
    }

    public void setState(byte s) {
        state = s;
        elapsed = 0;
    }

    public void changeState(byte s, boolean keepTime) {
        long t = elapsed;
        setState(s);
        if (keepTime) {
            elapsed = t;
        }
    }

    public int currentAction() {
        return action;
    }

    public void setAction(byte a) {
        action = a;
        elapsed = 0;
    }

    public void playAction(short a) {
        setAction((byte) a);
        if (anim != null) {
            anim.setAnimation(a);
        }
    }

    public void setMotion(byte m) {
        motion = m;
    }

    public int getMoveType() {
        return motion;
    }

    public void setOrder(int o) {
        order = o;
    }

    public void setDepth(byte d) {
        depth = d;
    }

    public void setPriority(int p) {
        priority = p;
    }

    public void setDrawMode(int m) {
        drawMode = m;
    }

    public void setTint(int c) {
        tint = c;
    }

    public void setFade(int f) {
        fade = f;
    }

    public void setAnimLength(int n) {
        animLength = n;
    }

    /** Arms a trigger zone: rect holds two corners; eventId comes once the player's centre is inside. */
    public void setRegion(short[] rect, short eventId) {
        region = rect;
        regionEvent = eventId;
    }

    private void syncPosition() {
        x = posX;
        y = posY;
    }

    /**
     * Travels to (nx, ny) at moveSpeed (or speed) pixels per second after moveDelay ms; without a
     * speed the sprite is put there at once. onArrive runs on arrival. Only a kind whose traits
     * carry 0x8000 travels (setTraitsWithSpeed(33157) of the Missile, setTraits(33669) of the boss): for the
     * others speed is data of their own (a particle's, a creature's) and moveTo places them.
     */
    public void moveTo(int nx, int ny) {
        destX = (short) nx;
        destY = (short) ny;
        if ((traits & 0x8000) == 0 || moveSpeed <= 0 && speed <= 0) {
            setPosition(nx, ny);
            return;
        }
        travelling = true;
    }

    /** moveTo that posts eventId once the sprite has arrived. */
    public void moveTo(int nx, int ny, int eventId) {
        arriveEvent = (short) eventId;
        moveTo(nx, ny);
        if (!travelling) {
            onArrive();
        }
    }

    public void setPosition(int nx, int ny) {
        posX = (short) nx;
        posY = (short) ny;
        syncPosition();
    }

    public void placeAt(int nx, int ny) {
        setPosition(nx, ny);
        prevX = posX;
        prevY = posY;
        homeX = posX;
        homeY = posY;
    }

    public void nudgeX(int dx) {
        posX = (short) (posX + dx);
        syncPosition();
    }

    public void setTarget(int tx, int ty) {
        destX = (short) tx;
        destY = (short) ty;
    }

    public void stopMotion() {
        velocityX = 0;
        velocityY = 0;
        accelX = 0;
        accelY = 0;
        remainderX = 0;
        remainderY = 0;
    }

    public void stopHorizontal() {
        velocityX = 0;
        accelX = 0;
        remainderX = 0;
    }

    public void stopVertical() {
        velocityY = 0;
        accelY = 0;
        remainderY = 0;
    }

    public void walk(byte dir) {
        setFacing(dir);
        velocityX = (short) (dir == 0 ? moveSpeedX : -moveSpeedX);
    }

    public void moveLeft() {
        walk((byte) 1);
    }

    public void moveRight() {
        walk((byte) 0);
    }

    public void moveUp() {
        velocityY = (short) -moveSpeedY;
    }

    public void moveDown() {
        velocityY = moveSpeedY;
    }

    public void lockMovement() {
        flags |= 4096L;
    }

    public void unlockMovement() {
        flags &= ~4096L;
    }

    public boolean isMovingLeft() {
        return velocityX < 0;
    }

    public void setFacing(byte f) {
        facing = f;
        facingDir = f == 0 ? 1 : -1;
    }

    public void turnAround() {
        setFacing((byte) (facing == 0 ? 1 : 0));
    }

    /** Turns toward other; the player's hit (40) asks this with no target too, and then keeps its facing. */
    public void faceToward(Sprite other) {
        if (other != null) {
            setFacing((byte) (other.getCenterX() < getCenterX() ? 1 : 0));
        }
    }

    public boolean isFacing(Sprite other) {
        return (other.getCenterX() < getCenterX()) == isFacingLeft();
    }

    public boolean isFacingLeft() {
        return facing == 1;
    }

    public boolean isFacingRight() {
        return facing == 0;
    }

    /** Moves the sprite out of a tile by (dx, dy) and cancels its speed against the normal (nx, ny) x 1000. */
    public void pushOut(int dx, int dy, int nx, int ny) {
        posX = (short) (posX + dx);
        posY = (short) (posY + dy);
        long dot = (long) velocityX * nx + (long) velocityY * ny;
        if (dot < 0) {
            velocityX = (short) (velocityX - dot * nx / 1000000);
            velocityY = (short) (velocityY - dot * ny / 1000000);
        }
        syncPosition();
    }

    /** Sets the body box {dx, dy, width, height} relative to the position. */
    public void setBox(int dx, int dy, int width, int height) {
        bounds[0] = (short) dx;
        bounds[1] = (short) dy;
        bounds[2] = (short) width;
        bounds[3] = (short) height;
    }

    public void setHitBox(short[] box) {
        System.arraycopy(box, 0, hitBox, 0, 4);
    }

    /** Takes the hit box of the frame shown now, or of the sprite's own tables when it has them. */
    public void updateBounds() {
        System.arraycopy(hitBox, 0, prevHitBox, 0, 4);
        if (fixedHitBox != null) {
            System.arraycopy(fixedHitBox, 0, hitBox, 0, 4);
        } else if (anim != null) {
            anim.getBounds(hitBox);
        }
        if (fixedBounds != null) {
            System.arraycopy(fixedBounds, 0, bounds, 0, 4);
        }
    }

    public int getLeft() {
        return posX + bounds[0];
    }

    public int getTop() {
        return posY + bounds[1];
    }

    public int getRight() {
        return posX + bounds[0] + bounds[2];
    }

    public int getBottom() {
        return posY + bounds[1] + bounds[3];
    }

    public int getWidth() {
        return bounds[2];
    }

    public int getHeight() {
        return bounds[3];
    }

    public int getCenterX() {
        return posX + bounds[0] + (bounds[2] >> 1);
    }

    public int getCenterY() {
        return posY + bounds[1] + (bounds[3] >> 1);
    }

    public int getX() {
        return posX;
    }

    public int getY() {
        return posY;
    }

    public int getHitLeft() {
        return posX + hitBox[0];
    }

    public int getHitTop() {
        return posY + hitBox[1];
    }

    public int getHitRight() {
        return posX + hitBox[0] + hitBox[2];
    }

    public int getHitBottom() {
        return posY + hitBox[1] + hitBox[3];
    }

    private short[] attack() {
        return attackBox != null ? attackBox : bounds;
    }

    public int getAttackX() {
        return posX + attack()[0];
    }

    public int getAttackY() {
        return posY + attack()[1];
    }

    public int getAttackWidth() {
        return attack()[2];
    }

    public int getAttackHeight() {
        return attack()[3];
    }

    /** Whether the right edge was at or left of x before this frame's move. */
    public boolean wasLeftOf(int px) {
        return prevX + bounds[0] + bounds[2] <= px;
    }

    /** Whether the bottom edge was at or above y before this frame's move. */
    public boolean wasAbove(int py) {
        return prevY + bounds[1] + bounds[3] <= py;
    }

    /** Whether the left edge was at or right of x before this frame's move. */
    public boolean wasRightOf(int px) {
        return prevX + bounds[0] >= px;
    }

    /** Whether the top edge was at or below y before this frame's move. */
    public boolean wasBelow(int py) {
        return prevY + bounds[1] >= py;
    }

    public boolean isAbove(int py) {
        return getBottom() <= py;
    }

    public boolean collides(int px, int py, int size, short layer) {
        int h = size >> 1;
        return (collisionLayer == 0 || collisionLayer == layer) && px + h > getLeft() && px - h < getRight() && py + h > getTop() && py - h < getBottom();
    }

    public boolean touches(Sprite other) {
        return other.getLeft() < getRight() && other.getRight() > getLeft() && other.getTop() < getBottom() && other.getBottom() > getTop();
    }

    public boolean isVisible() {
        return getRight() >= viewLeft && getLeft() <= viewRight && getBottom() >= viewTop && getTop() <= viewBottom;
    }

    public static boolean isInView(Sprite s, short[] view) {
        return s.getRight() >= view[0] && s.getLeft() <= view[0] + view[2] && s.getBottom() >= view[1] && s.getTop() <= view[1] + view[3];
    }

    public boolean isTargetable() {
        return collidable && chained[0];
    }

    public static boolean isCollidable(Sprite s) {
        return s != null && s.collidable && s.type != 0;
    }

    public void setCollidable(int on) {
        collidable = on != 0;
    }

    public void setCollisionType(int t) {
        type = t;
    }

    public void setCollisionMask(int mask) {
        collisionMask = mask;
    }

    public void setTypeMask(int mask) {
        typeMask = mask;
    }

    public boolean isBlocked() {
        return hasStatus(2L);
    }

    public byte getCategory() {
        return category;
    }

    public int getType() {
        return type;
    }

    public static void setBlockSize(short across, short down) {
        worldWidth = across * 24;
        worldHeight = down * 24;
    }

    /**
     * Whether the tile under the pixel blocks a sprite on the given collision layer: its collision
     * record has a shape (moveEntity's code 1-13; tileSurfaceOffset is the surface offset, not this).
     * The tiles carry no layer of their own, so every layer meets them.
     */
    public static boolean isBlockedAt(short px, short py, int layer) {
        if (px < 0 || py < 0 || px >= worldWidth || py >= worldHeight) {
            return true;
        }
        short[] tile = tileCommands(px / 24, py / 24);
        return tile != null && tile[0] > 0 && tile[0] <= 13;
    }

    /** Whether any (with all: every) point of offsets, {dx, dy} pairs around the pixel, is blocked. */
    public static boolean isBlockedAt(short px, short py, short[] offsets, boolean all) {
        for (int i = 0; i + 1 < offsets.length; i += 2) {
            boolean blocked = isBlockedAt((short) (px + offsets[i]), (short) (py + offsets[i + 1]), 0);
            if (blocked != all) {
                return blocked;
            }
        }
        return all;
    }

    /** Whether a corner of box, placed at (px, py), lies in a blocked tile. */
    public static boolean collidesAt(short px, short py, short[] box) {
        short l = (short) (px + box[0]);
        short t = (short) (py + box[1]);
        short r = (short) (l + box[2] - 1);
        short b = (short) (t + box[3] - 1);
        return isBlockedAt(l, t, 0) || isBlockedAt(r, t, 0) || isBlockedAt(l, b, 0) || isBlockedAt(r, b, 0);
    }

    /** Whether a blocked tile lies right under the bottom edge of box placed at (px, py). */
    public static boolean hasGroundAt(short px, short py, short[] box) {
        short l = (short) (px + box[0]);
        short b = (short) (py + box[1] + box[3]);
        return isBlockedAt(l, b, 0) || isBlockedAt((short) (l + box[2] - 1), b, 0);
    }

    public static boolean canStandAt(int px, int py, short[] box) {
        return hasGroundAt((short) px, (short) py, box) && !collidesAt((short) px, (short) py, box);
    }

    /** Puts b in front of a in a paint list. */
    public static void link(Sprite a, Sprite b) {
        b.next = a;
        b.prev = a.prev;
        if (a.prev != null) {
            a.prev.next = b;
        }
        a.prev = b;
    }

    public static void unlink(Sprite s) {
        if (s.prev != null) {
            s.prev.next = s.next;
        }
        if (s.next != null) {
            s.next.prev = s.prev;
        }
        s.next = null;
        s.prev = null;
    }

    private int chainKey(int c) {
        return c == 0 ? getLeft() : getTop();
    }

    /** Adds the sprite to chain 0 (true, sorted by left edge) or chain 1 (false, sorted by top edge). */
    public static void addToChain(Sprite s, boolean byLeft) {
        int c = byLeft ? 0 : 1;
        unchain(s, c);
        Sprite after = null;
        for (Sprite t = chainHeads[c]; t != null && t.chainKey(c) < s.chainKey(c); t = t.chainNext[c]) {
            after = t;
        }
        s.chainPrev[c] = after;
        s.chainNext[c] = after == null ? chainHeads[c] : after.chainNext[c];
        if (s.chainNext[c] != null) {
            s.chainNext[c].chainPrev[c] = s;
        }
        if (after == null) {
            chainHeads[c] = s;
        } else {
            after.chainNext[c] = s;
        }
        s.chained[c] = true;
    }

    private static void unchain(Sprite s, int c) {
        if (!s.chained[c]) {
            return;
        }
        if (s.chainPrev[c] != null) {
            s.chainPrev[c].chainNext[c] = s.chainNext[c];
        } else {
            chainHeads[c] = s.chainNext[c];
        }
        if (s.chainNext[c] != null) {
            s.chainNext[c].chainPrev[c] = s.chainPrev[c];
        }
        s.chainNext[c] = null;
        s.chainPrev[c] = null;
        s.chained[c] = false;
    }

    public static Sprite firstSprite(boolean byLeft) {
        return chainHeads[byLeft ? 0 : 1];
    }

    public Sprite nextSibling() {
        return chainNext[0];
    }

    public Sprite prevSibling() {
        return chainPrev[0];
    }

    /**
     * Moves every sprite of the chain and resolves it against the tiles under it; only sprites
     * with a collision mask meet tiles. The buffer argument is the canvas's scratch and unused.
     */
    public static void updateAll(Sprite first, long t, short[] buffer) {
        for (Sprite s = first, n; s != null; s = n) {
            n = s.chainNext[0];
            s.prevX = s.posX;
            s.prevY = s.posY;
            s.update(t);
            // update still sees the sides touched last frame (a creature keeps to its ledge by them)
            s.contacts &= ~60;
            if (s.collidable && s.collisionMask != 0) {
                int tx0 = s.getLeft() / 24, ty0 = s.getTop() / 24;
                int tx1 = (s.getRight() - 1) / 24, ty1 = (s.getBottom() - 1) / 24;
                // A sprite that a tile ends (a particle bursting on it) meets no further tile.
                for (int tx = tx0; tx <= tx1 && s.chained[0]; tx++) {
                    for (int ty = ty0; ty <= ty1 && s.chained[0]; ty++) {
                        short[] tile = tileCommands(tx, ty);
                        // A climbing zone (sensor 1) is no wall: only the player takes it
                        // (PlayScreen.applyCollision); the boss's shots fly through the arena's net.
                        if (tile != null && (tile.length < 4 || tile[3] != 1 || s == GameCanvas.getPlayer())) {
                            GameCanvas.moveEntity(s, tx, ty, tile);
                        }
                    }
                }
            }
            n = following(s, n);
        }
    }

    /** The sprite after s once s has run: a neighbour removed meanwhile is stepped over. */
    private static Sprite following(Sprite s, Sprite savedNext) {
        return s.chained[0] ? s.chainNext[0] : savedNext != null && savedNext.chained[0] ? savedNext : null;
    }

    /** The collision record of a tile: its own frame array, or its levelMap entry. */
    private static short[] tileCommands(int tx, int ty) {
        if (tx < 0 || ty < 0 || tx * 24 >= worldWidth || ty * 24 >= worldHeight) {
            return null;
        }
        short[] tile = GameCanvas.tileArray(GameCanvas.getTileId(tx, ty));
        if (tile == null) {
            short index = GameCanvas.getTileRecordIndex(tx, ty);
            tile = index < 0 ? null : GameCanvas.levelMap[index];
        }
        return tile;
    }

    /** Collides the sprites of the chain with each other, then runs their tick and animation time. */
    public static void lateUpdateAll(Sprite first, long t, short[] buffer) {
        for (Sprite a = first, an; a != null; a = an) {
            an = a.chainNext[0];
            if (!a.collidable || a.typeMask == 0) {
                continue;
            }
            for (Sprite b = a.chainNext[0], bn; b != null && a.chained[0] && b.getLeft() < a.getRight(); b = bn) {
                bn = b.chainNext[0];
                if (b.collidable && ((a.typeMask & b.type) != 0 || (b.typeMask & a.type) != 0) && a.touches(b)) {
                    GameCanvas.pushApart(a, b);
                }
                bn = following(b, bn);
            }
            an = following(a, an);
        }
        // A contact may have removed the first sprite: the chain's head is the first left.
        for (Sprite s = first != null && !first.chained[0] ? chainHeads[0] : first, n; s != null; s = n) {
            n = s.chainNext[0];
            s.tick(t);
            if (s.chained[0]) {
                s.advanceFrame(t);
            }
            n = following(s, n);
        }
    }

    /** Keeps both chains sorted after the move and snapshots the drawing position. */
    public static void advanceAll(Sprite first) {
        for (Sprite s = first, n; s != null; s = n) {
            n = s.chainNext[0];
            for (int c = 0; c < 2; c++) {
                Sprite p = s.chainPrev[c];
                if (s.chained[c] && p != null && p.chainKey(c) > s.chainKey(c)) {
                    addToChain(s, c == 0);
                }
            }
            s.prepareFrame();
        }
    }

    public static void clearStatics() {
        for (int c = 0; c < 2; c++) {
            while (chainHeads[c] != null) {
                unchain(chainHeads[c], c);
            }
        }
        viewLeft = viewTop = viewRight = viewBottom = 0;
        areaLeft = areaTop = areaRight = areaBottom = 0;
    }

    public static void clearCaches() {
        animIndex = -1;
        frameIndex = -1;
        pendingFrame = -1;
    }

    public int getAnimId() {
        return category << 8 | subtype;
    }

    public void syncAnim() {
        if (anim != null) {
            anim.setAnimation(getAnimId());
        }
    }

    public void refreshFrame() {
        if (anim != null && pendingFrame >= 0) {
            anim.setAnimation(pendingFrame);
        }
    }

    public void applyFrame() {
        if (anim != null && frameIndex >= 0) {
            anim.setAnimation(frameIndex);
            anim.setLoop(frameLooped);
            anim.setHidden(false);
        }
    }

    public void resetAnim() {
        if (anim != null) {
            anim.restart();
        }
    }

    public void setAnimFrame(byte frame, boolean restart) {
        imageIndex = frame;
        if (anim != null) {
            anim.setFrame(frame);
            if (restart) {
                anim.restart();
            }
        }
    }

    public void setFrameIndex(byte frame) {
        imageIndex = frame;
    }

    public static void setAnimIndex(int index) {
        animIndex = index;
    }

    public void setFramePair(int right, int left) {
        pendingFrame = facing == 0 ? right : left;
    }

    public void setFramePair(int right, int left, boolean loop, boolean hold) {
        setFramePair(right, left);
        frameLooped = loop;
        holdFrame = hold;
    }

    public void playAnimation(int right, int left, boolean loop, boolean restart) {
        setFramePair(right, left, loop, false);
        if (anim != null) {
            anim.setAnimation(pendingFrame);
            anim.setLoop(loop);
            if (restart) {
                anim.restart();
            }
        }
    }

    public static void setAnimSetup(int index, boolean all, boolean restart) {
        animIndex = index;
        animAll = all;
        animRestart = restart;
    }

    public static void resetAnimSetup(int index, boolean looping, boolean hold, boolean visible, boolean touchable) {
        animIndex = index;
        animLooping = looping;
        animHold = hold;
        animVisible = visible;
        animTouchable = touchable;
    }

    public static void setAnimOptions(int index, boolean looping, boolean hold, boolean restart, boolean flipped) {
        animIndex = index;
        animLooping = looping;
        animHold = hold;
        animRestart = restart;
        animFlipped = flipped;
    }

    public static void setFrameOptions(int index, boolean looped, boolean hold, boolean restart, boolean flipped) {
        frameIndex = index;
        frameLooped = looped;
        holdFrame = hold;
        animRestart = restart;
        frameFlipped = flipped;
    }

    public static void setFrameMode(int index, boolean flipped, boolean looped) {
        frameIndex = index;
        frameFlipped = flipped;
        frameLooped = looped;
    }

    public void attachImage(Image img, short key) {
        image = img;
        imageKey = key;
    }

    public Image loadImage(int index) {
        return GameCanvas.loadImage((short) index);
    }

    public AssetLoader loadResource(int id) {
        return AssetLoader.load(id);
    }

    /** Sizes the body from the current frame, or one tile standing on the position. */
    public void initBody() {
        if (anim != null) {
            anim.getBounds(bounds);
        } else {
            setBox(-12, -24, 24, 24);
        }
        setHitBox(bounds);
    }

    public int allocateClip() {
        clipData = new short[4];
        return clipData.length;
    }

    public int getClipMode() {
        return clipData == null ? 0 : clipSnapshot == null ? 1 : liveClip == null ? 2 : 3;
    }

    /** Drops from the update chain the sprites taken out of the level (GameCanvas.removeSprite). */
    public static void unchainRemoved() {
        Sprite n;
        for (Sprite s = chainHeads[0]; s != null; s = n) {
            n = s.chainNext[0];
            // The player's bit 21 is its event 21 (enableEvent): it never leaves the level.
            if (s.hasFlag(1L << 21) && s != GameCanvas.getPlayer()) {
                unchain(s, 0);
                unchain(s, 1);
            }
        }
    }

    public static void resetChained() {
        for (Sprite s = chainHeads[0]; s != null; s = s.chainNext[0]) {
            s.reset();
        }
    }

    public static void reloadAll() {
        for (Sprite s = chainHeads[0]; s != null; s = s.chainNext[0]) {
            s.syncAnim();
        }
    }
}
