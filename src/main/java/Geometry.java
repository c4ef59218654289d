/**
 * Holds shared static values: an enabled flag, a tick counter, eight direction bit codes, and the
 * screen size copied from GameCanvas when the class loads.
 */
public final class Geometry
{
	public static boolean enabled = true;
	public static long elapsedTicks = 0L;
	public static final int[] directionBits = {0, 1, 2, 4, 8, 16, 18, 17};
	public static int screenWidth = GameCanvas.screenWidth;
	public static int screenHeight = GameCanvas.screenHeight;

	static
	{
		short[] vectors = {-1, -1, -707, -707, 1, -1, 707, -707, -1, -1, -447, -894, 1, -1, 447, -894};
	}
}
