package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Custom ActionListener to respond to Disconnect menu item
 */
public final class DisconnectListener implements ActionListener
{
	private BCGDemoGUI gui;
	
	/**
	 * Construct ActionListener.
	 */
	public DisconnectListener(BCGDemoGUI gui)
	{
		this.gui = gui;
	}

	/**
	 * ActionListener event handler
	 * Call reset() if not using TCP
	 */
	@Override
	public final void actionPerformed(final ActionEvent event)
	{
		// Ignore clicks while earlier device commands are still outstanding.
		if (BCGDemoGUI.getPendingCommands(this.gui) > 0)
		{
			return;
		}

		// Over TCP this does nothing.
		if (!BCGDemoGUI.isUsingTcp(this.gui))
		{
			BCGDemoGUI.getDevice(this.gui).reset();
		}
	}
}
