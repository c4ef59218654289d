import javax.microedition.lcdui.Graphics;

/**
 * Something the player engages with and that runs its own little sequence while engaged (a
 * biting creature, a pickup): the player draws it, asks for its frame and waits until it is done.
 */
public interface Interactive {
    void dispose();

    void draw(Graphics g, int x, int y);

    int getFrame(boolean facingLeft);

    boolean isDone();
}
