import javax.microedition.lcdui.Graphics;

/**
 * The sprite that carries a piece of the final boss (modes 3 and 4) on its own: it plays the
 * animation it holds (child) until LevelScene takes that animation back and unlinks it.
 */
public final class Companion extends Sprite {

    public final void activate() {
        clearFlag(128L);
        if (child != null) {
            child.setOwner(this);
            child.restart();
        }
        GameCanvas.insertNode(this, 3);
    }

    public final void dismiss() {
        if (child != null) {
            child.stop();
        }
        expire();
    }

    public final void update(long t) {
        super.update(t);
        if (child != null) {
            child.update(t);
        }
    }

    public final void drawFrame(Graphics g, int sx, int sy) {
        if (child != null) {
            child.draw(g, sx, sy);
        }
    }
}
