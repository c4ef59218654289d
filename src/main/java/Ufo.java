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
        image = GameCanvas.loadImage((short) 30978);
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
}
