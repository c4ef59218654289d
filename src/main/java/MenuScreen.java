/**
 * A trigger zone of the level. readObjects builds it from two tiles given in pixels (tile centre x,
 * tile top y) and links it into the canvas's loading list through next; once the level has
 * loaded, releaseEffects closes each one, which makes it live. While the player stands in the
 * tiles between the two corners, a live zone queues its id as a timer, which the canvas hands to
 * handleCommand: once on entering, or for type 3 first after delay ms inside and then every period
 * ms, at most count times when count is above 0.
 */
public final class MenuScreen
{
    public MenuScreen next;
    private static MenuScreen live;
    private MenuScreen nextLive;
    private short id;
    private int type;
    private short left;
    private short top;
    private short right;
    private short bottom;
    private int delay;
    private int period;
    private int count;
    private boolean inside;
    private long wait;

    public MenuScreen(short id, int type, short x1, short y1, short x2, short y2,
            int delay, int period, int count)
    {
        this.id = id;
        this.type = type;
        // The zone covers whole tiles: 12 pixels either side of the centres and 24 below the tops.
        left = (short) (Math.min(x1, x2) - 12);
        right = (short) (Math.max(x1, x2) + 12);
        top = (short) Math.min(y1, y2);
        bottom = (short) (Math.max(y1, y2) + 24);
        this.delay = delay;
        this.period = period;
        this.count = count;
    }

    /**
     * Ends the zone's loading: it leaves the loading list and joins the live zones.
     */
    public void close()
    {
        next = null;
        nextLive = live;
        live = this;
    }

    /**
     * Drops the zones of the last level.
     */
    public static void clearAll()
    {
        live = null;
    }

    /**
     * Called once a frame with the player's position and the frame time.
     */
    public static void checkAll(int px, int py, long elapsed)
    {
        for (MenuScreen zone = live; zone != null; zone = zone.nextLive)
        {
            zone.check(px, py, elapsed);
        }
    }

    private void check(int px, int py, long elapsed)
    {
        if (px < left || px > right || py < top || py > bottom)
        {
            inside = false;
            return;
        }
        if (!inside)
        {
            inside = true;
            wait = delay;
            if (type != 3)
            {
                GameCanvas.scheduleNow(id);
                return;
            }
        }
        if (type == 3 && count >= 0)
        {
            wait -= elapsed;
            if (wait <= 0)
            {
                GameCanvas.scheduleNow(id);
                wait += period;
                // Without a period, or once count runs out, the zone is spent at -1.
                if (period <= 0 || count > 0 && --count == 0)
                {
                    count = -1;
                }
            }
        }
    }
}
