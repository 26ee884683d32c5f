/*
 * Reads device parameters. Over TCP the fetched frame is passed to the GUI's sendFrame; otherwise
 * the GUI is enabled and a parameter request is sent to the device.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Custom ActionListener to request device parameters
 */
public final class ParametersListener implements ActionListener
{
	private BCGDemoGUI gui;
	/**
	 * Construct ActionListener
	 */
	public ParametersListener(BCGDemoGUI gui)
	{
		this.gui = gui;
	}
	
	/**
	 * Read parameters over TCP, otherwise request them from the device
	 */
	@Override
	public final void actionPerformed(final ActionEvent event)
	{
		if (BCGDemoGUI.getPendingCommands(this.gui) > 0)
		{
			return;
		}
		if (BCGDemoGUI.isUsingTcp(this.gui))
		{
			String params[] = BCGDemoGUI.getProperties(this.gui).getProperty("demo.tcp.connection.params").split(":");
			FrameData frameData = null;
			String errorDesc = "";
			try
			{
				// Any exception is caught so its message can be logged and shown in place of the
				// frame.
				frameData = BCGDemoGUI.getDevice(this.gui).getParameters(params[0]);
			}
			catch(Exception ex)
			{
				errorDesc = ex.getLocalizedMessage();
				BCGDemoGUI.getLogger().severe(errorDesc);
			}
			if (frameData != null)
			{
				this.gui.sendFrame(frameData);
			}
			else
			{
				String msg = "Read parameters failed: "+errorDesc;
				this.gui.showMessage(this.gui.getTitle(), msg);
			}
		}
		else
		{
			// The serial path returns right after the request, and no reply is handled in this
			// method.
			this.gui.setEnabled(true);
			BCGDemoGUI.getDevice(this.gui).requestParameters();
		}
	}
}
