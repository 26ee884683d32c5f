package unnamed;

/**
 * Ten int fields of one BCG record, in the order the device sends them.
 */
public final class DeviceInfo
{
	/**
	 * Fields are read and written directly; nothing here checks their values.
	 */
	public int field1;
	public int field2;
	public int field3;
	public int field4;
	public int field5;
	public int field6;
	public int field7;
	public int field8;
	public int field9;
	public int field10;
}
