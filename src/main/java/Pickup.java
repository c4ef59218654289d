import javax.microedition.lcdui.Graphics;

/**
 * An item the player stops to take up (PlayScreen.engageItem). While engaged it is drawn at the
 * player and plays its own animation; the player waits until that has ended.
 */
public class Pickup extends Sprite implements Interactive {

    public void draw(Graphics g, int x, int y) {
        drawFrame(g, x, y);
    }

    /** The player's pose while engaged, the same pair as with a creature. */
    public int getFrame(boolean facingLeft) {
        return facingLeft ? 39 : 38;
    }

    public boolean isDone() {
        return anim == null || anim.ended;
    }
}
