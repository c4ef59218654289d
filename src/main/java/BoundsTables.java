/**
 * Holds two public final five-element bounds tables of signed shorts, each ending with -1, for use
 * by other classes.
 */
public final class BoundsTables
{
	public static final short[] smallBounds = {-12, -30, 24, 30, -1};
	public static final short[] largeBounds = {-11, -41, 22, 35, -1};

	static
	{
		short[] mediumBounds = new short[]{-12, -32, 24, 32, -1};
		short[] tallBounds = new short[]{-12, -41, 24, 38, -1};
		short[] pointBounds = new short[]{-1, -1, 2, 2, -1};
	}
}
