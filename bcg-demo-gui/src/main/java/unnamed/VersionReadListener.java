package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Custom ActionListener to read BCG firmware version
 */
public final class VersionReadListener implements ActionListener
{
	private BCGDemoGUI gui;
	/**
	 * Construct ActionListener.
	 */
	public VersionReadListener(BCGDemoGUI gui)
	{
		this.gui = gui;
	}

	/**
	 * ActionListener event handler
	 * Over TCP read the version and show it, otherwise
	 * send a firmware version request to the device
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
			// Only the part before the first colon of the connection parameters is passed to the
			// device.
			String params[] = BCGDemoGUI.getProperties(this.gui).getProperty("demo.tcp.connection.params").split(":");
			String systemInfoData = null;
			String error = "";
			try
			{
				systemInfoData = BCGDemoGUI.getDevice(this.gui).getSystemInfo(params[0]);
			}
			catch(Exception ex)
			{
				error = ex.getLocalizedMessage();
				BCGDemoGUI.getLogger().severe(error);
			}
			if (systemInfoData != null)
			{
				gui.showMessage(this.gui.getTitle(), systemInfoData);
			} 
			else
			{
				gui.showMessage("Error", "Failed to read BCG version: " + error);
			}
		}
		else
		{
			// The serial reply arrives asynchronously, so only the query-pending flag is set here.
			BCGDemoGUI.setVersionQueryPending(this.gui, true);
			BCGDemoGUI.getDevice(this.gui).requestFirmware();
		}
	}
}
