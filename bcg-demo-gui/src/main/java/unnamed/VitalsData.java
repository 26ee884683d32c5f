package unnamed;

/**
 * The latest vital sign values shown by VitalsPanel.
 */
public final class VitalsData
{
	/**
	 * Written by updateVitals. The doubles may hold NaN, which the panel shows as "---".
	 */
	public double heartRate;
	public double respirationRate;
	public double strokeVolume;
	public double heartRateVariability;
	public int count;
}
