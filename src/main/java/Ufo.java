import javax.microedition.lcdui.Graphics;

/**
 * A saucer that escorts a ship sprite (LevelScene command 210): it hovers a given distance above
 * the ship, or below it, and leaves with it. It hurts the player it touches.
 */
public final class Ufo extends Sprite {

    private Sprite carrier;
    private int distance;
    private boolean below;

    public Ufo() {
        setBox(-16, -10, 32, 10);
        setHitBox(bounds);
    }

    public final void attach(Sprite ship, int distance, boolean below) {
        carrier = ship;
        this.distance = distance;
        this.below = below;
        hover();
    }

    private void hover() {
        setPosition(carrier.posX, below ? carrier.getBottom() + distance + 10 : carrier.getTop() - distance);
    }

    public final void update(long t) {
        if (carrier == null || carrier.hasFlag(128L)) {
            removeSelf();
            return;
        }
        hover();
        PlayScreen player = GameCanvas.getPlayer();
        if (player != null && touches(player)) {
            notifyEvent((byte) 0, (short) 40, this);
        }
    }

    public final void drawFrame(Graphics g, int sx, int sy) {
        g.setColor(0xA0A0B0);
        g.fillArc(sx - 16, sy - 7, 32, 7, 0, 360);
        g.setColor(0x60C0FF);
        g.fillArc(sx - 7, sy - 10, 14, 8, 0, 180);
    }
}
