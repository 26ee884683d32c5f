package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * File > connection: stops collection and connects again, choosing the node or port first.
 */
public final class ConnectionListener implements ActionListener
{
	private BCGDemoGUI gui;

	public ConnectionListener(BCGDemoGUI gui)
	{
		this.gui = gui;
	}

	@Override
	public final void actionPerformed(final ActionEvent event)
	{
		// The listener keeps no state of its own; the whole action is done by the GUI's static
		// helper.
		BCGDemoGUI.returnToBcgMode(this.gui);
	}
}
