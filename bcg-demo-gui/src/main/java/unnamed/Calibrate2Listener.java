package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

/**
 * Custom ActionListener to handle calibration 2
 */
public final class Calibrate2Listener implements ActionListener
{
	final BCGDemoGUI gui;
	
	/**
	 * Construct ActionListener
	 * @param gui - reference to main GUI
	 */
	public Calibrate2Listener(BCGDemoGUI gui)
	{
		this.gui = gui;
	}
	
	/**
	 * Over TCP, show the BCG panel and start polling.  Otherwise switch to BCG mode
	 * if needed and send the calibrate 2 command to device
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
			// Deferred to the event thread, which performs the panel switch and starts polling.
			SwingUtilities.invokeLater(new Calibrate2Task(this));
		}
		else
		{
			//	Switch to BCG mode: empty data buffer and show BCG panel
			if (!BCGDemoGUI.isBinaryProtocol(this.gui))
			{
				BCGDemoGUI.setSelectedMode(this.gui, 0);
				// The panel switch is skipped when busy, but the calibration state and command
				// below are still sent.
				if (!BCGDemoGUI.isBusy())
				{
					BCGDemoGUI.setBusy(true);
					BCGDemoGUI.setBcgMode(true);
					BCGDemoGUI.getDevice(this.gui).applyTestMode("md0;");
					
					final CardLayout card = (CardLayout)BCGDemoGUI.getCardPanel(this.gui).getLayout();
					card.show(BCGDemoGUI.getCardPanel(this.gui), "BCG");
					BCGDemoGUI.getBcgRadioButton(this.gui).setSelected(true);
					BCGDemoGUI.getReceiveBuffer(this.gui).delete(0, BCGDemoGUI.getReceiveBuffer(this.gui).length());
					BCGDemoGUI.setBusy(false);
				}
			}
			// The state is set before the command so replies can be matched to calibration 2.
			BCGDemoGUI.setCalibrationPhase(this.gui, 2);
			// apply the test mode
			BCGDemoGUI.getDevice(this.gui).applyTestMode("cal2;");
		}
	}
}
