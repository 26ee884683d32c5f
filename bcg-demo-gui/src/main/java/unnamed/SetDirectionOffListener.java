/*
 * Turns the measurement direction flag off. Over TCP the device is asked to set direction 0, and
 * the stored flag changes only when the JSON reply has errno equal to zero. Otherwise the two
 * radio buttons are put back to match the stored flag and the error is shown. Over a serial link
 * one command byte is sent, and neither the flag nor the buttons change here.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.json.JsonObject;

/**
 * Custom ActionListener to reset the measurement direction flag.
 */
public final class SetDirectionOffListener implements ActionListener
{
	private BCGDemoGUI gui;
	/**
	 * Construct ActionListener.
	 */
	public SetDirectionOffListener(BCGDemoGUI gui)
	{
		this.gui = gui;
	}

	/**
	 * ActionListener event handler
	 * Set measurement direction off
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
			JsonObject responseJson = null;
			String errorDesc = "";
			try
			{
				responseJson = BCGDemoGUI.getDevice(this.gui).setMeasurementDirection(params[0], 0);
			}
			catch(Exception ex)
			{
				errorDesc = ex.getLocalizedMessage();
				BCGDemoGUI.getLogger().severe(errorDesc);
			}
			// A missing reply, a reply without errno, or a nonzero errno all count as failure.
			if (responseJson != null && responseJson.containsKey("errno") && responseJson.getJsonNumber("errno").intValue() == 0)
			{
				BCGDemoGUI.setDirection(this.gui, false);
				this.gui.showMessage(this.gui.getTitle(), "Set measurement direction OK");
			}
			else
			{
				//	Error or no response, so restore buttons from the current flag
				if (BCGDemoGUI.isDirectionOn(this.gui))
				{
					BCGDemoGUI.getDirectionOnButton(this.gui).setSelected(true);
					BCGDemoGUI.getDirectionOffButton(this.gui).setSelected(false);
				}
				else
				{
					BCGDemoGUI.getDirectionOnButton(this.gui).setSelected(false);
					BCGDemoGUI.getDirectionOffButton(this.gui).setSelected(true);
				}
				String msg = "Set measurement direction failed: "+errorDesc;
				this.gui.showMessage(this.gui.getTitle(), msg);
			}
		}
		else
		{
			final BcgDevice device = BCGDemoGUI.getDevice(this.gui);
			// This path writes the byte 1 for command 0x208, while the on listener writes 0 for
			// the same command.
			device.sendCommandByte(1, 0x208, (byte) 1);
		}
	}
}
