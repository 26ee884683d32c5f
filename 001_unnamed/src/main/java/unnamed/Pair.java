package unnamed;

/**
 * Holds a low and high value; the frame and sensor arguments are not stored.
 */
public final class Pair
{
	public int first;
	public int second;

	public Pair(BcgDevice frame, int sensor, int lo, int hi)
	{
    	first = lo;
    	second = hi;
	}
}
