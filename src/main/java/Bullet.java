/**
 * A falling block: LevelScene command 209 drops one from just above the arena top, and level files
 * place them too (GameCanvas readObjects). It falls to its bottom line over its delay, hurts the
 * player it touches and is removed when it lands.
 */
public final class Bullet extends Sprite {

    private int bottomLine;

    public Bullet() {
        collidable = false;
        image = GameCanvas.loadImage((short) 30979);
    }

    /**
     * Puts the block's bottom centre at (x, top) with a width x height box. It reaches bottom after
     * delay ms; power is the hit it deals, handed on through onAttackHit.
     */
    public final void setup(int x, int top, int bottom, int width, int height, int delay, int power) {
        setPosition(x, top);
        setBox(-(width >> 1), -height, width, height);
        setHitBox(bounds);
        attackBox = bounds;
        attributes = power;
        bottomLine = bottom;
        // A delay of 0 or less drops the block in one second.
        velocityY = (short) ((bottom - top) * 1000 / (delay > 0 ? delay : 1000));
    }

    /**
     * A block of the level file: args are width, height, the rows it falls (to the top of the row
     * that many below its own), the delay in ms and its power.
     */
    public final int place(int category, int subtype, int tileX, int tileY, short[] data) {
        setup(GameCanvas.tileToScreenX(tileX), GameCanvas.tileToScreenY(tileY), GameCanvas.tileToScreenY(tileY - data[2]),
                data[0], data[1], data[3], data[4]);
        return 4;
    }

    public final void update(long t) {
        super.update(t);
        PlayScreen player = GameCanvas.getPlayer();
        if (player != null && touches(player)) {
            onAttackHit(player, 0, 0);
            notifyEvent((byte) 0, (short) 40, this);
            removeSelf();
        } else if (bottomLine > 0 && posY >= bottomLine) {
            removeSelf();
        }
    }
}
