/*
 * Pooled round shots and effect particles that fly at fixed-point velocities, grow from nothing to
 * three ring sizes, react to sprite and tile hits, and draw as coloured discs or animated effect
 * frames. The static spawn methods fan out a number of particles at evenly stepped angles, each
 * taken from the shared pool by obtain, which loads sizes and colours from GameCanvas tables,
 * builds bounds and picks the growing or full-size state. A per-particle shotMode decides what a
 * tile hit does: mode 0 ends there, mode 1 bursts into a spiral of children, mode 2 bounces a set
 * number of times, and mode 3 also turns into a Follower on a player or creature hit. All
 * particles share static state: the pool, a live count kept by obtain and destroy, a lock around
 * the contact-29 trigger, and an optional square zone in which update parks each particle's inZone
 * value.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Particle extends Sprite {

    /**
     * Shared recycler: obtain takes particles from it and release hands them back, so a particle's
     * fields may still hold its previous use's values.
     */
    private static NodeCursor pool;
    // Full sizes of the outer ring, middle ring and core, and their current grown sizes
    private short outerSize = 14;
    private short outerCurrent;
    private short middleSize = 10;
    private short middleCurrent;
    private short coreSize;
    private short coreCurrent;
    /**
     * Span of elapsed time over which the sizes scale from zero to full; 0 means the particle
     * starts full size in state 1.
     */
    private short growTime = 1000;
    private short growElapsed;
    private int middleColor = 16777215;
    private int outerColor = 16777215;
    private int coreColor = 16777215;
    private Scene owner;
    /**
     * Drawing style read by paint: 0 centres the discs on the position, 1 rests them above it, 2
     * and 3 centre them but draw only once the core is larger than 3.
     */
    private byte kind = 0;
    /**
     * Shared counter: bounces left in mode 2, number of spiral children in mode 1.
     */
    private byte spread = 0;
    /**
     * Mode 2 direction after the first bounce (0 keeps the current one); mode 1 start angle of the
     * child spiral.
     */
    private short angle;
    /**
     * Mode 1 child speed, mode 2 speed after the first bounce, mode 3 speed handed to the
     * Follower.
     */
    private short speed;
    private byte childLayer;
    /**
     * Mode 2 life lost per tile hit; mode 1 angle step between children.
     */
    private short decay;
    /**
     * Sent as the source id in notifyEvent and stored in a hit creature's hitBy.
     */
    protected byte typeId = 1;
    /**
     * Static, so one particle's contact-29 trigger blocks the trigger for every particle until
     * unlockTriggers runs.
     */
    private static boolean triggerLocked;
    /**
     * Holds the inZone value while the particle sits inside the zone; 0 otherwise.
     */
    private int savedInZone = 0;
    private static short zoneX;
    private static short zoneY;
    private static short zoneRange;
    private static boolean zoneActive;
    /**
     * Hit behaviour 0 to 3, set by the spawn methods after obtain has reset it to 0.
     */
    private byte shotMode;
    private static long[] bits;
    private byte sub;
    /**
     * -1 selects vector discs; any other value is the effect set drawn by drawEffectFrame and
     * timed by advanceFrame.
     */
    private byte frameSet;
    public byte frame;
    private int frameTime;
    /**
     * Count of particles handed out by obtain minus those destroyed.
     */
    private static int liveCount;
    
    /**
     * Values are cast to short, so coordinates beyond the short range wrap; a range of 0 puts no
     * particle inside, because update tests with strict less-than.
     */
    public static void setZone(int x, int y, int range) {
        zoneActive = true;
        zoneX = (short)x;
        zoneY = (short)y;
        zoneRange = (short)range;
    }
    
    public static void clearZone() {
        zoneActive = false;
    }
    
    /**
     * While locked, onCollide skips the contact-29 event, knockback and scheduling, but still
     * removes the particle.
     */
    public static void lockTriggers() {
        triggerLocked = true;
    }
    
    public static void unlockTriggers() {
        triggerLocked = false;
    }
    
    /**
     * obtain sets flag 128 and mode 2 uses it to spot the first bounce; keepFlag false clears it,
     * so that redirect is skipped. Animation index 11 and event mask 128 are set in every case.
     */
    public final void setVelocity(final short velocityX, final short velocityY, final boolean keepFlag) {
        this.velocityX = velocityX;
        this.velocityY = velocityY;
        if (!keepFlag) {
            this.clearFlag(128);
        }
        this.setAnimIndex(11);
        this.setEvents(128);
    }
    
    /**
     * Only frameTime moves here, and at most one duration is subtracted per call: with a duration
     * of 300, frameTime 280 plus 50 becomes 30.
     */
    public final void advanceFrame(final long elapsed) {
        if (this.frameSet != -1) {
            this.frameTime = (int) (this.frameTime + elapsed);
            final long duration = GameCanvas.effectDuration(this.frameSet, this.frame);
            if (this.frameTime > duration) {
                this.frameTime = (int) (this.frameTime - duration);
            }
        }
    }
    
    /**
     * Children start at (x, y) and the angle advances by angleStep after each, so four children a
     * quarter turn apart fan out in four directions.
     */
    public static void spawnSpiral(final short x, final short y, final short count, final short speed, final short startAngle, final short angleStep, final short sizeIndex, final short extra, final Scene scene, final byte kind, final int colorIndex, final boolean keepFlags, final byte layer) {
        short angle = (short) GameCanvas.toAngleUnits(startAngle);
        final short step = (short) GameCanvas.toAngleUnits(angleStep);
        for (int i = 0; i < count; ++i) {
            // Fixed-point product brought back to whole units; with sin and cos as usual, angle 0
            // gives (0, -speed), straight up on a screen whose y grows downward.
            final short velocityX = (short) GameCanvas.fromFixed(speed * GameCanvas.sin(angle));
            final short velocityY = (short) GameCanvas.fromFixed(-speed * GameCanvas.cos(angle));
            // sizeIndex -1 gives an animated effect instead of discs, and growTime 0 makes each
            // child full size at once.
            final Particle particle = obtain(sizeIndex, (short) 0, scene, kind, colorIndex);
            particle.moveTo(x, y);
            particle.setVelocity(velocityX, velocityY, keepFlags);
            particle.setFlag(8192);
            GameCanvas.insertNode(particle, layer);
            angle += step;
        }
    }
    
    /**
     * Spawns mode 3 particles of kind 0 and colour 1 on layer 2; setVelocity is always told to
     * keep flag 128, and followSpeed is stored in speed for the Follower a sprite hit creates.
     */
    public static void spawnRing(final short x, final short y, final short count, final short speed, final short startAngle, final short angleStep, final short sizeIndex, final Scene scene, final boolean keepFlags, final byte kind, final int followSpeed) {
        short angle = (short) GameCanvas.toAngleUnits(startAngle);
        final short step = (short) GameCanvas.toAngleUnits(angleStep);
        for (int i = 0; i < count; ++i) {
            final short velocityX = (short) GameCanvas.fromFixed(speed * GameCanvas.sin(angle));
            final short velocityY = (short) GameCanvas.fromFixed(-speed * GameCanvas.cos(angle));
            final Particle particle = obtain(sizeIndex, (short) 0, scene, (byte) 0, 1);
            particle.moveTo(x, y);
            particle.setVelocity(velocityX, velocityY, true);
            particle.speed = (short) followSpeed;
            particle.shotMode = 3;
            particle.setFlag(8192);
            GameCanvas.insertNode(particle, 2);
            angle += step;
        }
    }
    
    /**
     * Spawns mode 2 bouncers of colour 0 on layer 2 with flag 128 kept; life starts at 1000 and
     * drops by decay on each tile hit, so decay 300 leaves 700, 400, 100, then 0.
     */
    public static void spawnBurst(final short x, final short y, final short count, final short speed, final short startAngle, final short angleStep, final short sizeIndex, final Scene scene, final boolean keepFlags, final byte kind, final int moveAngle, final int bounces, final int moveSpeed, final int physicsValue, final int decay) {
        short angle = (short) GameCanvas.toAngleUnits(startAngle);
        final short step = (short) GameCanvas.toAngleUnits(angleStep);
        for (int i = 0; i < count; ++i) {
            final short velocityX = (short) GameCanvas.fromFixed(speed * GameCanvas.sin(angle));
            final short velocityY = (short) GameCanvas.fromFixed(-speed * GameCanvas.cos(angle));
            final Particle particle = obtain(sizeIndex, (short) 0, scene, (byte) 0, 0);
            particle.moveTo(x, y);
            particle.setVelocity(velocityX, velocityY, true);
            particle.spread = (byte) bounces;
            particle.shotMode = 2;
            particle.angle = (short) moveAngle;
            particle.speed = (short) moveSpeed;
            particle.physicsParam = (short) physicsValue;
            particle.life = 1000;
            particle.decay = (short) decay;
            particle.setFlag(8192);
            GameCanvas.insertNode(particle, 2);
            angle += step;
        }
    }
    
    /**
     * The child values stored below take effect only when the particle hits a tile; the particles
     * themselves are kind 3 and colour 2 on layer 2.
     */
    public static void spawnTrail(final short x, final short y, final short count, final short speed, final short startAngle, final short angleStep, final short sizeIndex, final Scene scene, final boolean keepFlags, final byte kind, final int childCount, final int childSpeed, final int childAngle, final int childStep, final int physicsValue) {
        short angle = (short) GameCanvas.toAngleUnits(startAngle);
        final short step = (short) GameCanvas.toAngleUnits(angleStep);
        for (int i = 0; i < count; ++i) {
            final short velocityX = (short) GameCanvas.fromFixed(speed * GameCanvas.sin(angle));
            final short velocityY = (short) GameCanvas.fromFixed(-speed * GameCanvas.cos(angle));
            final Particle particle = obtain(sizeIndex, (short) 0, scene, (byte) 3, 2);
            particle.moveTo(x, y);
            particle.setVelocity(velocityX, velocityY, true);
            // State 1 makes the first tick spawn a spiral here. It has spread particles with
            // speed, angle and decay as the step, on layer childLayer.
            particle.shotMode = 1;
            particle.spread = (byte) childCount;
            particle.angle = (short) childAngle;
            particle.decay = (short) childStep;
            particle.physicsParam = (short) physicsValue;
            particle.speed = (short) childSpeed;
            particle.childLayer = 2;
            particle.setFlag(8192);
            GameCanvas.insertNode(particle, 2);
            angle += step;
        }
    }
    
    /**
     * All later spawn settings build on this one: a particle from the pool with table sizes,
     * colours, bounds, collision mask and its starting state.
     */
    public static Particle obtain(final short sizeIndex, final short growTime, final Scene owner, final byte kind, final int colorIndex) {
        final Particle particle = (Particle)Particle.pool.nextNode();
        // Effect-frame particle: colour index 0, 1, 2 selects set 7, 8, 6 and any other value set
        // 5; only outerSize is set, so middleSize and coreSize keep the object's previous values.
        if (sizeIndex == -1) {
            particle.frameSet = 5;
            switch (colorIndex) {
                case 0: {
                    particle.frameSet = 7;
                    break;
                }
                case 1: {
                    particle.frameSet = 8;
                    break;
                }
                case 2: {
                    particle.frameSet = 6;
                    break;
                }
            }
            particle.frame = 0;
            particle.frameTime = 0;
            particle.outerSize = GameCanvas.ringOffsets[0];
        }
        else {
            particle.frameSet = -1;
            // Three table entries per size: sizeIndex 2 reads ringOffsets[6], [7] and [8] as the
            // outer, middle and core sizes.
            final short base = (short)(sizeIndex * 3);
            particle.outerSize = GameCanvas.ringOffsets[base];
            particle.middleSize = GameCanvas.ringOffsets[base + 1];
            particle.coreSize = GameCanvas.ringOffsets[base + 2];
            particle.middleColor = GameCanvas.ringMiddleColors[colorIndex];
            particle.outerColor = GameCanvas.ringOuterColors[colorIndex];
            particle.coreColor = GameCanvas.ringCoreColors[colorIndex];
        }
        particle.owner = owner;
        particle.kind = kind;
        // A nonzero growTime starts all drawn sizes at 0 for update to grow; otherwise they start
        // full.
        if (growTime != 0) {
            particle.coreCurrent = 0;
            particle.outerCurrent = 0;
            particle.middleCurrent = 0;
        }
        else {
            particle.outerCurrent = particle.outerSize;
            particle.middleCurrent = particle.middleSize;
            particle.coreCurrent = particle.coreSize;
        }
        particle.growTime = growTime;
        particle.growElapsed = 0;
        // Resets the mode from an earlier use; spawn code sets the mode it wants after obtain
        // returns.
        particle.shotMode = 0;
        particle.sub = 0;
        particle.resetState();
        particle.setTint(2237189);
        particle.setDrawMode(2);
        particle.setFlag(128);
        // The collision types onCollide acts on: the player, enemies and creatures.
        particle.setTypeMask(1 | 8 | 16);
        // Bounds are half the diameter wide and high, offset by a quarter: outerSize 14 gives x
        // and y of -3 and width and height of 7.
        particle.fixedBounds = new short[5];
        particle.fixedBounds[0] = (short) -(particle.outerSize >> 2);
        particle.fixedBounds[1] = (short) -(particle.outerSize >> 2);
        particle.fixedBounds[2] = (short) (particle.outerSize >> 1);
        particle.fixedBounds[3] = (short) (particle.outerSize >> 1);
        particle.fixedBounds[4] = -1;
        // The hit box repeats the first four bounds values.
        particle.fixedHitBox = new short[4];
        particle.fixedHitBox[0] = particle.fixedBounds[0];
        particle.fixedHitBox[1] = particle.fixedBounds[1];
        particle.fixedHitBox[2] = particle.fixedBounds[2];
        particle.fixedHitBox[3] = particle.fixedBounds[3];
        // The body and the hit box are taken from the new tables (they meet tiles and sprites).
        particle.refresh();
        particle.setBitsTag((byte)0);
        particle.setAnimLength(0x20);
        particle.applyBits(Particle.bits);
        byte initialState;
        // Growing particles start in state 0 and update moves them to 1 when full; ready ones
        // start in 1.
        if (particle.growTime != 0) {
            initialState = 0;
        }
        else {
            initialState = 1;
        }
        particle.setState(initialState);
        ++Particle.liveCount;
        return particle;
    }
    
    /**
     * Fresh instance for the pool; its declared defaults last until obtain sets its fields.
     */
    public final PoolNode create() {
        return new Particle();
    }
    
    public final int pickIndex(final int x, final int y, final int width, final int height, final short[] values) {
        return -1;
    }
    
    /**
     * Only a collidable target turns the particle into a Follower on layer 5 that tracks it at
     * this.speed; otherwise the particle flies on.
     */
    private void applyHit(final Sprite target) {
        if (Sprite.isCollidable(target)) {
            final Follower follower = new Follower();
            follower.follow(target, this.speed);
            GameCanvas.insertNode(follower, 5);
            this.removeSelf();
        }
    }
    
    /**
     * Reacts to sprite types 1, 8 and 16; type 128 and every other type leave the particle
     * untouched.
     */
    public final void onCollide(final Sprite sprite, final int dx, final int dy) {
        final int type = sprite.getType();
        switch (type) {
            case 1: {
                if (this.shotMode == 3) {
                    this.applyHit(sprite);
                    return;
                }
                // Without contact 29, a type 1 sprite is ignored and the particle keeps flying.
                if (sprite.hasAllContacts((short) 29)) {
                    // The first particle to fire the trigger locks it; later hits skip event,
                    // knockback and scheduling until unlockTriggers.
                    if (!Particle.triggerLocked) {
                        Sprite.notifyEvent(this.typeId, (short)29, this);
                        Particle.triggerLocked = true;
                        GameCanvas.scheduleAfter((short) 122, 800L);
                        // Knockback size by category: 10 gets 50 plus screen shake, 25 and 33 get
                        // 0, any other 30.
                        int knockback = 0;
                        if (sprite.getCategory() == 10) {
                            GameCanvas.setShakeAmount(20, 20);
                            GameCanvas.scheduleNow((short) 103);
                            GameCanvas.rescheduleTimer((short) 104, 200L, null);
                            knockback = 50;
                        }
                        else if (sprite.getCategory() != 33) {
                            if (sprite.getCategory() != 25) {
                                knockback = 30;
                            }
                        }
                        // Category 15 keeps its own motion; others get velocity set and
                        // acceleration zeroed.
                        if (sprite.getCategory() != 15) {
                            // Each axis follows the sign of the particle's velocity: particle
                            // (-12, 0) with knockback 30 sets the sprite to (-30, 0).
                            sprite.velocityX = (short) (velocityX == 0 ? 0 : velocityX > 0 ? knockback : -knockback);
                            sprite.velocityY = (short)(this.velocityY == 0 ? 0 : this.velocityY > 0 ? knockback : -knockback);
                            sprite.accelX = 0;
                            sprite.accelY = 0;
                        }
                    }
                    // Runs whether or not the trigger fired, so a blocked particle still vanishes
                    // with the logo image.
                    GameCanvas.addImage(GameCanvas.logo, 100, this.x, this.y);
                    this.removeSelf();
                    return;
                }
                break;
            }
            case 8 : {
                // The other sprite handles the contact itself, with this particle as the source
                // and zero offsets.
                sprite.onCollide(this, 0, 0);
                GameCanvas.addImage(GameCanvas.logo, 100, this.x, this.y);
                this.removeSelf();
                break;
            }
            case 16: {
                if (this.shotMode == 3) {
                    this.applyHit(sprite);
                    return;
                }
                ((Creature)sprite).hitBy = this.typeId;
                GameCanvas.scheduleForNode((short)504, sprite);
                // Fixed knockback of 30 per axis, signed like the particle's velocity and 0 where
                // that axis is still.
                sprite.velocityX = (short)(velocityX == 0 ? 0 : velocityX > 0 ? 30 : -30);
                sprite.velocityY = (short)(this.velocityY == 0 ? 0 : this.velocityY > 0 ? 30 : -30);
                sprite.accelX = 0;
                sprite.accelY = 0;
                sprite.clearFlag(1024);
                GameCanvas.addImage(GameCanvas.logo, 100, this.x, this.y);
                this.removeSelf();
                break;
            }
            case 128: {
                return;
            }
        }
    }
    
    /**
     * Mode 0 and mode 3 end here with the logo image; mode 1 spawns its spiral and ends; mode 2
     * bounces and stays alive.
     */
    public final void onTileCollision(final short[] tile, final int dx, final int dy, final int nx, final int ny) {
        switch (this.shotMode) {
            case 0: {
                GameCanvas.addImage(GameCanvas.logo, 100, this.x, this.y);
                this.removeSelf();
                return;
            }
            case 1: {
                // Children are size 0, kind 3, colour 2 with flag 128 cleared; obtain leaves them
                // in mode 0, so each one ends on its own first tile hit.
                spawnSpiral(this.x, this.y, this.spread, this.speed, this.angle, this.decay, (short)0, (short)0, this.owner, (byte) 3, 2, false, this.childLayer);
                // Only a hit with no horizontal offset, a negative vertical offset and ny of -1000
                // leaves a ScorePopup; any other hit shows the logo image.
                if (dx == 0 && dy < 0 && ny == -1000) {
                    // Popup sits 10 above the particle, moved by dy, twice the particle's height,
                    // and is scheduled with timer 2001 after 6000.
                    final ScorePopup scorePopup = new ScorePopup(this.getX(), this.getY() - 10 + dy, this.getHeight() << 1, 1000);
                    GameCanvas.insertNode(scorePopup, GameCanvas.hasScene() ? 6 : 0);
                    GameCanvas.scheduleTimer((short)2001, 6000L, scorePopup);
                }
                else {
                    GameCanvas.addImage(GameCanvas.logo, 100, x, y);
                }
                this.removeSelf();
                return;
            }
            case 2: {
                // Flag 128 marks the first bounce: it is swapped for 2048, so later hits only go
                // through adjustBounds.
                if (this.hasFlag(128)) {
                    this.setFlag(2048);
                    this.clearFlag(128);
                    // A nonzero angle replaces the direction outright, and adjustBounds gets a
                    // zero normal.
                    if (this.angle != 0) {
                        final int sin = GameCanvas.sin(GameCanvas.toAngleUnits(this.angle));
                        final int negCos = -GameCanvas.cos(GameCanvas.toAngleUnits(this.angle));
                        GameCanvas.adjustBounds(this, dx, dy, 0, 0);
                        this.velocityX = (short)GameCanvas.fromFixed( this.speed * sin );
                        this.velocityY = (short)GameCanvas.fromFixed( this.speed * negCos );
                    }
                    else {

                        // Rescales the velocity to length speed with y reversed: (30, 40) with
                        // speed 10 has length 50 and becomes (6, -8). A zero velocity is left as
                        // is, avoiding division by zero.
                        final int sqrt = (int) GameCanvas.sqrt(velocityX * velocityX + velocityY * velocityY);
                        if (sqrt != 0) {
                            velocityX = (short) (velocityX * speed / sqrt);
                            velocityY = (short) (-velocityY * speed / sqrt);
                        }

                        GameCanvas.adjustBounds(this, dx, dy, nx, ny);
                    }
                }
                else {
                    GameCanvas.adjustBounds(this, dx, dy, nx, ny);
                }
                // Life loses decay on every mode 2 tile hit and never drops below 0.
                this.life -= this.decay;
                if (this.life < 0) {
                    this.life = 0;
                }
                // With bounces set to n of 1 or more, the nth hit switches to mode 0, so the next
                // tile hit removes the particle.
                --this.spread;
                if (this.spread == 0) {
                    this.shotMode = 0;
                }
                break;
            }
            case 3: {
                GameCanvas.addImage(GameCanvas.logo, 100, this.x, this.y);
                this.removeSelf();
                return;
            }
        }
    }
    
    public final void update(final long elapsed) {
        if (Particle.zoneActive) {
            // Inside the zone the inZone value is parked and restored on leaving
            final boolean insideZone = GameCanvas.abs(this.x - Particle.zoneX) < Particle.zoneRange && GameCanvas.abs(this.y - Particle.zoneY) < Particle.zoneRange;
            // Outside-to-inside parks a nonzero inZone and zeroes it; inside-to-outside puts it
            // back, so a particle that crosses in and out ends with its original value.
            if (this.inZone != 0 && insideZone) {
                this.savedInZone = this.inZone;
                this.inZone = 0;
            }
            else if (this.inZone == 0 && !insideZone) {
                this.inZone = this.savedInZone;
                this.savedInZone = 0;
            }
        }
        // Runs after the zone step, so the base update sees the value set above.
        super.update(elapsed);
        // Growth step; it divides by growTime, which obtain sets to nonzero whenever it starts a
        // particle in state 0.
        if (isStateIn(1L)) {
            growElapsed = (short) (growElapsed + elapsed);

            // Each size scales linearly: outerSize 14 with growTime 1000 is 7 after 500 elapsed.
            outerCurrent = (short) (outerSize * growElapsed / growTime);
            coreCurrent = (short) (coreSize * growElapsed / growTime);
            middleCurrent = (short) (middleSize * growElapsed / growTime);

            // The last step can push growElapsed past growTime, so each size is capped at full;
            // equality below then holds for all three.
            if (outerCurrent > outerSize) {
                outerCurrent = outerSize;
            }
            if (middleCurrent > middleSize) {
                middleCurrent = middleSize;
            }
            if (coreCurrent > coreSize) {
                coreCurrent = coreSize;
            }

            // Fully grown
            if (this.outerSize == this.outerCurrent && this.middleSize == this.middleCurrent && this.coreSize == this.coreCurrent) {
                // State 1 ends growth, and growElapsed restarts at 0.
                this.setState((byte) 1);
                growElapsed = 0;
            }
        }
            
    }
    
    public final void reset() {
        super.reset();
    }


    /**
     * Screen position is the world position plus the camera offset.
     */
    public final void paint(final Graphics graphics) {
        final int screenX = GameCanvas.cameraX + x;
        final int screenY = GameCanvas.cameraY + y;

        // Kinds 2 and 3 always use paintRings and never draw effect frames.
        if (kind == 2) {
            paintRings(graphics, GameCanvas.cameraX, GameCanvas.cameraY);
            return;
        }

        if (kind == 3) {
            paintRings(graphics, GameCanvas.cameraX, GameCanvas.cameraY);
            return;
        }


        if (frameSet == -1) {// Show vector rendering
            graphics.setColor(outerColor);
            // Kind 1 places the outer disc with its bottom at the position, spanning from y minus
            // outerCurrent to y.
            if (kind == 1) {
                graphics.fillArc(screenX - (outerCurrent >> 1), screenY - outerCurrent, outerCurrent, outerCurrent, 0, 360);
            } else if (kind == 0) {
                graphics.fillArc(screenX - (outerCurrent >> 1), screenY - (outerCurrent >> 1), outerCurrent, outerCurrent, 0, 360);
            }

            graphics.setColor(middleColor);

            if (kind == 1) {

                // Kind 1 inner discs are centred in the outer disc: outer 14 and middle 10 put the
                // middle disc's top at y - 12, both centres at y - 7.
                graphics.fillArc(screenX - (middleCurrent >> 1), screenY - outerCurrent + ((outerCurrent - middleCurrent) >> 1), middleCurrent, middleCurrent, 0, 360);

            } else if (kind == 0) {

                graphics.fillArc(screenX - (middleCurrent >> 1), screenY - (middleCurrent >> 1), middleCurrent, middleCurrent, 0, 360);

            }

            graphics.setColor(coreColor);


            // Kinds other than 0 to 3 set colours but draw nothing.
            if (kind == 1) {
                graphics.fillArc(screenX - (coreCurrent >> 1), screenY - outerCurrent + ((outerCurrent - coreCurrent) >> 1), coreCurrent, coreCurrent, 0, 360);

            } else if (kind == 0) {
                graphics.fillArc(screenX - (coreCurrent >> 1), screenY - (coreCurrent >> 1), coreCurrent, coreCurrent, 0, 360);
            }

        } else {
            // Animated particles draw the current effect frame at the screen position; frame and
            // frameTime are kept by the caller and advanceFrame.
            GameCanvas.drawEffectFrame(frameSet, graphics, screenX, screenY, frameTime, frame);

        }
    }

    private void paintRings(Graphics graphics, int cameraX, int cameraY) {
        // Nothing is drawn until the core is larger than 3, so a growing particle appears partway
        // through, and one whose core size is 3 or less never appears.
        if (coreCurrent > 3) {
            graphics.setColor(outerColor);
            graphics.fillArc(cameraX + x - (outerCurrent >> 1), y + cameraY - (outerCurrent >> 1), outerCurrent, outerCurrent, 0, 360);
            graphics.setColor(middleColor);
            graphics.fillArc(cameraX + x - (middleCurrent >> 1), y + cameraY - (middleCurrent >> 1), middleCurrent, middleCurrent, 0, 360);
            graphics.setColor(coreColor);
            graphics.fillArc(cameraX + x - (coreCurrent >> 1), y + cameraY - (coreCurrent >> 1), coreCurrent, coreCurrent, 0, 360);
        }
        
    }
    
    /**
     * Removes the particle only when a scene exists and its type is not 1; with no scene it stays.
     */
    public final void checkScene() {
        if (GameCanvas.hasScene() && GameCanvas.getScene().getType() != 1) {
            this.removeSelf();
        }
    }
    
    /**
     * Balances the increment in obtain.
     */
    public final void destroy() {
        super.destroy();
         --Particle.liveCount;
    }
    
    /**
     * Drops the sound player reference before the base release, then returns the object to the
     * pool for a later obtain.
     */
    public final void release() {
        soundPlayer = null;
        super.release();
        Particle.pool.recycle(this);
    }
    
    static {
        // The pool is built around a prototype particle; create supplies its further instances.
        Particle.pool = new NodeCursor(new Particle(), 15, 15);
        Particle.bits = new long[] { 1L, 0L };
        Particle.liveCount = 0;
    }
}
