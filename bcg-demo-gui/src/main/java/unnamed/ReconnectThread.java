package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

/**
 * Runs a mode change, which blocks for many seconds, off the event dispatch thread.
 */
public final class ReconnectThread extends Thread
{
	private BCGDemoGUI gui;
	/**
	 * mode is passed to changeMode as given; this class does not check its range.
	 */
	private int mode;

	public ReconnectThread(BCGDemoGUI gui, int mode)
	{
		super("ReconnectThread");
		this.gui = gui;
		this.mode = mode;
	}

	@Override
	public final void run()
	{
		BCGDemoGUI.changeMode(this.gui, this.mode);
	}
}
