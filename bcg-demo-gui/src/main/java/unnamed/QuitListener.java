/*
 * Hands the File > quit menu action to the GUI's exitApplication, passing true. Confirmation and
 * exit happen there.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * File > quit: asks for confirmation and exits.
 */
public final class QuitListener implements ActionListener
{
	private BCGDemoGUI gui;

	public QuitListener(BCGDemoGUI gui)
	{
		this.gui = gui;
	}

	@Override
	public final void actionPerformed(final ActionEvent event)
	{
		this.gui.exitApplication(true);
	}
}
