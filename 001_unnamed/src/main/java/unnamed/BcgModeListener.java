package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Mode > BCG: over TCP the node is switched to mode 0 and reconnected; over serial mode 0 is set
 * and the BCG card shown.
 */
public final class BcgModeListener implements ActionListener
{
	private BCGDemoGUI gui;

	public BcgModeListener(BCGDemoGUI gui)
	{
		this.gui = gui;
	}

	@Override
	public final void actionPerformed(final ActionEvent event)
	{
		if (BCGDemoGUI.isUsingTcp(this.gui))
		{
			new ReconnectThread(this.gui, 0).start();
		}
		else
		{
			BCGDemoGUI.getDevice(this.gui).applyTestMode("md0;");
			new ModeSwitchTask(this.gui, "md0;").run();
		}
	}
}
