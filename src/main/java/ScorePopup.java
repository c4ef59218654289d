import javax.microedition.lcdui.Graphics;

/**
 * A score that pops up where a particle burst: it climbs 20 pixels over riseTime ms and stays until
 * its timer 2001 removes it.
 */
public final class ScorePopup extends Sprite
{
    private String text;
    private int riseTime;
    private int age;

    public ScorePopup(int x, int y, int value, int riseTime)
    {
        placeAt(x, y);
        text = "+" + value;
        this.riseTime = riseTime;
        collidable = false;
    }

    public final void update(long t)
    {
        if (age < riseTime)
        {
            int risen = age * 20 / riseTime;
            age = (int) Math.min(age + t, riseTime);
            posY -= age * 20 / riseTime - risen;
        }
    }

    public final void paint(Graphics g)
    {
        GameCanvas.drawString(g, text, GameCanvas.cameraX + posX, GameCanvas.cameraY + posY,
            Graphics.BOTTOM | Graphics.HCENTER);
        g.setClip(0, 0, 240, 320);
    }

    public final void handleEvent(short id)
    {
        if (id == 2001)
        {
            removeSelf();
            return;
        }
        super.handleEvent(id);
    }
}
