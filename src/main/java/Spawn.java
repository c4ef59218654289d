/**
 * A launcher in the level. The player who touches it is thrown from its anchor (its position plus
 * the offsets) at its speed, and the flight ends after its range on each axis (0: no limit).
 * Kind 5 launches keep the player from steering in the air.
 */
public class Spawn extends Sprite {
    public short offsetX;
    public short offsetY;
    public short speedX;
    public short speedY;
    public short rangeX;
    public short rangeY;
    public int kind;

    public int place(int category, int subtype, int tileX, int tileY, short[] data) {
        int layer = super.place(category, subtype, tileX, tileY, data);
        kind = subtype;
        // The record holds offsetX, offsetY, speedX, speedY, rangeX and rangeY in that order.
        if (data != null && data.length >= 6) {
            offsetX = data[0];
            offsetY = data[1];
            speedX = data[2];
            speedY = data[3];
            rangeX = data[4];
            rangeY = data[5];
        }
        // A tile of body that the player (type 1) meets.
        initBody();
        setCollisionType(256);
        setTypeMask(1);
        return layer;
    }

    public void onCollide(Sprite other, int dx, int dy) {
        if (other == GameCanvas.getPlayer()) {
            PlayScreen.loadSpawn(this);
            // Event 34 makes the player take off from the anchor just loaded.
            GameCanvas.scheduleForNode((short) 34, other);
        }
    }
}
