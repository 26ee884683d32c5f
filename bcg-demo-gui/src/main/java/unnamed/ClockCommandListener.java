package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Custom ActionListener to send the clk0 command to device.
 */
public final class ClockCommandListener implements ActionListener
{
	private BCGDemoGUI gui;
	public ClockCommandListener(BCGDemoGUI gui)
	{
		this.gui = gui;
	}
	
	/**
	 * Send clock command if not using TCP
	 */
	@Override
	public final void actionPerformed(final ActionEvent event)
	{
		// Ignore clicks while earlier device commands are still outstanding.
		if (BCGDemoGUI.getPendingCommands(this.gui) > 0)
		{
			return;
		}
		if (BCGDemoGUI.isUsingTcp(this.gui))
		{
			// command is not sent over TCP
		}
		else
		{
			final BcgDevice device = BCGDemoGUI.getDevice(this.gui);
			if (device.binaryMode)
			{
				// In binary mode a numeric command is sent instead of the text command.
				device.sendCommand(1, 0x202);
			}
			else
			{
				device.sendAndRead("clk0;", false);
			}
		}
	}
}
