package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Mode > BCG: over TCP the node is switched to mode 0 and reconnected; over serial mode 0 is set
 * and the BCG card shown, as RawModeListener does for raw mode.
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
			// Over TCP the mode change goes through a reconnect thread with mode 0, and none of
			// the serial steps below run.
			new ReconnectThread(this.gui, 0).start();
			return;
		}
		// Busy stays raised until the end of the switch; Calibrate1Listener skips its own panel
		// switch while it is set.
		BCGDemoGUI.setBusy(true);
		BCGDemoGUI.setBcgMode(true);
		BCGDemoGUI.getDevice(this.gui).applyTestMode("md0;");
		final CardLayout card = (CardLayout)BCGDemoGUI.getCardPanel(this.gui).getLayout();
		card.show(BCGDemoGUI.getCardPanel(this.gui), "BCG");
		// give the device a moment before discarding the received raw data
		if (!BCGDemoGUI.isBinaryProtocol(this.gui))
		{
			GuiUtils.sleepMillis(100);
			BCGDemoGUI.getReceiveBuffer(this.gui).delete(0, BCGDemoGUI.getReceiveBuffer(this.gui).length());
		}
		BCGDemoGUI.setBusy(false);
	}
}
