/**
 * A boss-arena hazard that plays one animation entry. It either homes in on a target at speed
 * (startFollowing, by default on the player) or sweeps across the arena at baseSpeed: type 1 from
 * the right bound leftwards, any other type from the left bound rightwards. It hurts the player it
 * touches and is removed once its time is up, it leaves the arena or its target is gone.
 */
public final class Effect extends Sprite {

    public int baseSpeed;
    private Sprite target;
    private boolean following;
    private int remaining;

    /**
     * duration is in ms, 0 or less meaning until the effect leaves the arena; power is the hit it
     * deals.
     */
    public static Effect make(int id, byte type, short duration, byte power) {
        Effect effect = new Effect();
        effect.anim = AssetLoader.load(id);
        if (effect.anim != null) {
            effect.anim.setOwner(effect);
        }
        effect.setFacing(type == 1 ? (byte) 1 : (byte) 0);
        effect.remaining = duration > 0 ? duration : -1;
        effect.attributes = power;
        effect.setBox(-12, -24, 24, 24);
        effect.setHitBox(effect.bounds);
        return effect;
    }

    public final void setAnimation(int animation) {
        if (anim != null) {
            anim.selectAnimation(animation);
        }
    }

    public final void restartAnimation() {
        if (anim != null) {
            anim.restart();
        }
    }

    /** Option 128 is homing here: it starts following rather than marking the sprite for removal. */
    public final void setOption(int mask) {
        if ((mask & 128) != 0) {
            startFollowing();
        }
        super.setOption(mask & ~128);
    }

    public final void startFollowing() {
        following = true;
        if (target == null) {
            target = GameCanvas.getPlayer();
        }
    }

    public final void follow(Sprite sprite) {
        target = sprite;
    }

    public final void update(long t) {
        if (following && target != null) {
            int dx = target.getCenterX() - getCenterX();
            int dy = target.getCenterY() - getCenterY();
            int distance = (int) GameCanvas.sqrt(dx * dx + dy * dy);
            // Heads straight for the target at speed pixels per second.
            if (distance != 0) {
                velocityX = (short) (dx * speed / distance);
                velocityY = (short) (dy * speed / distance);
            }
        } else {
            velocityX = (short) (isFacingLeft() ? -baseSpeed : baseSpeed);
        }
        super.update(t);
        if (anim != null) {
            anim.update(t);
        }
        if (remaining > 0 && (remaining -= (int) t) <= 0) {
            remaining = 0;
        }
        PlayScreen player = GameCanvas.getPlayer();
        if (player != null && touches(player)) {
            onAttackHit(player, 0, 0);
            notifyEvent((byte) 0, (short) 40, this);
            removeSelf();
        } else if (remaining == 0 || following && target != null && target.hasFlag(128L)
                || !following && (posX < SideActor.leftBound - 24 || posX > SideActor.rightBound + 48)) {
            removeSelf();
        }
    }
}
