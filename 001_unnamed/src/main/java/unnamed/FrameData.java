package unnamed;

/**
 * Six plain int values of one frame.
 */
public final class FrameData
{
	public int value1;
	public int value2;
	public int value3;
	public int value4;
	public int value5;
	public int value6;
}
