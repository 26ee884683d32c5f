/*
 * Toggles the main frame between full-screen and windowed display on the screen device held by
 * BCGDemoGUI. Each click also relabels the menu item so it names the mode the next click will
 * switch to.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

/**
 * Toggle between full screen and normal window mode
 */
public final class FullScreenToggleListener implements ActionListener
{
	private BCGDemoGUI gui;
	/**
	 * Construct ActionListener
	 */
	public FullScreenToggleListener(BCGDemoGUI gui)
	{
		this.gui= gui;
	}

	/**
	 * @see ActionListener#actionPerformed(ActionEvent)
	 */
	@Override
	public final void actionPerformed(final ActionEvent event)
	{
		// A null full-screen window means the frame is currently windowed. This branch therefore
		// enters full screen, and the item now offers window mode with mnemonic W.
		if (BCGDemoGUI.screenDevice.getFullScreenWindow() == null)
		{
			BCGDemoGUI.getFullScreenItem(this.gui).setText(BCGDemoGUI.getBundle(this.gui).getString("Window_mode_menu_item_text"));
			BCGDemoGUI.getFullScreenItem(this.gui).setMnemonic(KeyEvent.VK_W);
			BCGDemoGUI.getFullScreenItem(this.gui).setToolTipText(BCGDemoGUI.getBundle(this.gui).getString("Window_mode_menu_text_tip_text"));
			BCGDemoGUI.screenDevice.setFullScreenWindow(BCGDemoGUI.getFrame(this.gui));
		}
		else
		{
			BCGDemoGUI.getFullScreenItem(this.gui).setText(BCGDemoGUI.getBundle(this.gui).getString("Full_screen_mode_menu_item_text"));
			BCGDemoGUI.getFullScreenItem(this.gui).setMnemonic(KeyEvent.VK_F);
			BCGDemoGUI.getFullScreenItem(this.gui).setToolTipText(BCGDemoGUI.getBundle(this.gui).getString("Full_screen_mode_menu_text_tip_text"));
			// Passing null returns the device to windowed mode, and the item offers full screen
			// again with mnemonic F.
			BCGDemoGUI.screenDevice.setFullScreenWindow(null);
		}
	}
}
