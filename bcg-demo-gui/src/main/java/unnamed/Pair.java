package unnamed;

/**
 * Calibration progress from a binary frame: the step and the status bits; the device and sensor
 * arguments are not stored.
 */
public final class Pair
{
	public int step;
	public int status;

	public Pair(BcgDevice device, int sensor, int step, int status)
	{
    	this.step = step;
    	this.status = status;
	}
}
