/**
 * Level sound effects, handed on to the canvas's player worker. Effect ids have no 0x8000 bit, so
 * the worker drops one while another track is playing.
 */
public final class SoundPlayer
{
    private static boolean muted;

    /**
     * The effect repeats until stopEffect, as the loop count -1 never runs out.
     */
    public static void playEffect(int id)
    {
        if (!muted)
        {
            GameCanvas.playSound(id, -1);
        }
    }

    public static void stopEffect(int id)
    {
        GameCanvas.stopSound(id);
    }

    /**
     * Muting stops the effect that is playing and drops later ones until unmuted.
     */
    public static void setMuted(boolean mute)
    {
        if (mute && !muted)
        {
            GameCanvas.stopSound(-1);
        }
        muted = mute;
    }
}
