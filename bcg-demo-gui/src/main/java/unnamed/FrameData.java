package unnamed;

/**
 * The six BCG parameters of the node, as the Parameters dialog shows them.
 */
public final class FrameData
{
	public int varLevel1;
	public int varLevel2;
	public int strokeVolume;
	public int tentativeStrokeVolume;
	public int signalRange;
	public int toMicroG;
}
