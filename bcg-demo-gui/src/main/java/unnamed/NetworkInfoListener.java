/*
 * Over TCP, fetches network information from the device and shows it in a message dialog; over a
 * serial link a click does nothing.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Custom ActionListener to read BCG Network Information
 */
public final class NetworkInfoListener implements ActionListener
{
	private BCGDemoGUI gui;
	/**
	 * Construct ActionListener.
	 */
	public NetworkInfoListener(BCGDemoGUI gui)
	{
		this.gui = gui;
	}

	/**
	 * ActionListener event handler
	 * Over TCP, read the network information and show it
	 */
	@Override
	public final void actionPerformed(final ActionEvent event)
	{
		// Clicks are ignored while any command is still pending.
		if (BCGDemoGUI.getPendingCommands(this.gui) > 0)
		{
			return;
		}
		if (BCGDemoGUI.isUsingTcp(this.gui))
		{
			// Only the text before the first colon is used, e.g. "a:b" gives "a".
			String params[] = BCGDemoGUI.getProperties(this.gui).getProperty("demo.tcp.connection.params").split(":");
			String networkInfoData = null;
			String error = "";
			try
			{
				networkInfoData = BCGDemoGUI.getDevice(this.gui).getNetworkInfo(params[0]);
			}
			catch(Exception ex)
			{
				error = ex.getLocalizedMessage();
				BCGDemoGUI.getLogger().severe(error);
			}
			if (networkInfoData != null) 
			{
				gui.showMessage(this.gui.getTitle(), networkInfoData);
			} 
			else 
			{
				// If the call returned null without throwing, error stays empty and the message
				// ends right after the colon.
				gui.showMessage("Error", "Failed to read network information: " + error);
			}
		}
	}
}
