/**
 * An enemy that readObjects places for the category 6 kinds whose first value is 7 (mode 1) or 8
 * (mode 2). Mode 1 paces two tiles either way from where it was placed, mode 2 stands and faces the
 * player. Touching the player hits it with event 29, like a particle does; the hit is then locked
 * for every enemy until command 117, queued 2000 ms later, calls unlockHits. A particle that
 * reaches an enemy (type 8 in Particle.onCollide) ends it.
 */
public final class Enemy extends Actor
{
    public int mode;
    private static boolean hitLocked;

    public static void unlockHits()
    {
        hitLocked = false;
    }

    public final int place(int category, int subtype, int tileX, int tileY, short[] data)
    {
        super.place(category, subtype, tileX, tileY, data);
        // The kind's own entry of the objects file animates it.
        anim = AssetLoader.load(Actor.animOffsets[category] + subtype);
        if (anim != null)
        {
            anim.setOwner(this);
            anim.play();
        }
        initBody();
        minX = (short) (posX - 48);
        maxX = (short) (posX + 48);
        setCollisionType(8);
        setTypeMask(1);
        // A lock left by the last level, whose command 117 was dropped with its timers, ends here.
        hitLocked = false;
        pace();
        return 3;
    }

    /** Back where it was placed (a return to the checkpoint), a pacing enemy sets off again. */
    public final void reset()
    {
        super.reset();
        pace();
    }

    private void pace()
    {
        if (mode == 1)
        {
            velocityX = 48;
        }
    }

    public final void tick(long t)
    {
        super.tick(t);
        if (mode == 1)
        {
            // Turns back at either end of its range; velocity is in pixels per second.
            if (posX <= minX && velocityX < 0 || posX >= maxX && velocityX > 0)
            {
                velocityX = (short) -velocityX;
            }
            setFacing((byte) (velocityX < 0 ? 1 : 0));
        }
        else if (GameCanvas.getPlayer() != null)
        {
            faceToward(GameCanvas.getPlayer());
        }
    }

    public final void onCollide(Sprite other, int dx, int dy)
    {
        if (other instanceof Particle)
        {
            removeSelf();
        }
        else if (other == GameCanvas.getPlayer() && !hitLocked)
        {
            hitLocked = true;
            // The hit goes to the player itself: its group is no number an enemy knows.
            other.onTimer((short) 29);
            GameCanvas.scheduleAfter((short) 117, 2000L);
        }
    }
}
