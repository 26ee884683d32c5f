package unnamed;

/**
 * Calibration status read from the node: step, phase and status; the device argument is not used.
 */
public final class Stats
{
	public int step;
	public int phase;
	public int status;

	public Stats(BcgDevice device)
	{
	}
}
