import javax.microedition.lcdui.Graphics;

/**
 * One of the boss's two sides (LevelScene leftSide and rightSide). It draws its own animation
 * (child) at an offset from its place in the arena: its wall's bound (the side built with 1 at
 * leftBound, the other at rightBound), level with the arena's centre. An action (playAction 230
 * to 235, from LevelScene commands 202 and 203) plays an attack animation while the frame's box
 * hurts the player; the side then returns to the animation of its phase.
 */
public final class SideActor extends Sprite {

    // The arena walls that LevelScene finds in init; the sides and boss effects start from them.
    public static short leftBound;
    public static short rightBound;
    private int phase;
    private boolean left;
    private int offsetX;
    private int offsetY;
    private boolean attacking;
    private boolean struck;
    private short[] frameBox = new short[4];

    public SideActor(byte side, AssetLoader animation) {
        child = animation;
        if (child != null) {
            child.setOwner(this);
        }
        left = side == 1;
        setSide(side);
    }

    public final void setSide(byte side) {
        setFacing(side);
    }

    public final void setPhase(int phase) {
        this.phase = phase;
    }

    public final void addOption(int mask) {
        setOption(mask);
    }

    /** Sets the offset from the side's place in the arena. */
    public final void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
        stand();
    }

    public final void restartAnimation() {
        if (child != null) {
            child.restart();
        }
    }

    public final void playAction(short action) {
        setAction((byte) action);
        attacking = true;
        struck = false;
        if (child != null) {
            // Actions 230 to 235 use the animations after the four of the intro.
            child.selectAnimation(4 + action - 230);
            child.setLoop(false);
            restartAnimation();
        }
    }

    public final void resetState() {
        super.resetState();
        attacking = false;
        setOffset(0, 0);
        if (child != null) {
            child.selectAnimation(phase);
        }
    }

    public final void detach() {
        attacking = false;
        expire();
    }

    public final void reactivate() {
        clearFlag(128L);
        if (child != null) {
            child.resume();
        }
    }

    private void stand() {
        setPosition((left ? leftBound : rightBound) + offsetX, LevelScene.arenaCenterY + offsetY);
    }

    public final void update(long t) {
        stand();
        if (child == null) {
            return;
        }
        child.update(t);
        child.getBounds(frameBox);
        setBox(frameBox[0], frameBox[1], frameBox[2], frameBox[3]);
        if (attacking) {
            PlayScreen player = GameCanvas.getPlayer();
            // One hit per attack.
            if (!struck && player != null && touches(player)) {
                notifyEvent((byte) 0, (short) 40, this);
                struck = true;
            }
            if (child.finished) {
                attacking = false;
                child.selectAnimation(phase);
                child.setLoop(true);
                restartAnimation();
            }
        }
    }

    public final void drawFrame(Graphics g, int sx, int sy) {
        if (child != null) {
            child.draw(g, sx, sy);
        }
    }
}
