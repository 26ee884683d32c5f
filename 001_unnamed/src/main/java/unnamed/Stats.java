package unnamed;

/**
 * Three int fields left at 0; the frame argument is not used.
 */
public final class Stats
{
	public int first;
	public int second;
	public int third;

	public Stats(BcgDevice frame)
	{
	}
}
