package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.CardLayout;

/**
 * Task to execute calibration 2
 */
final class Calibrate2Task implements Runnable {

	private Calibrate2Listener owner;

	/**
	 * Construct new Task from listener
	 * @param listener - Calibrate2Listener
	 */
	Calibrate2Task(Calibrate2Listener listener)
	{
		this.owner = listener;
	}
	
	/**
	 * Show full BCG panel and initiate PollThread to poll for data
	 */
	@Override
	public final void run()
	{
		// Runs on the event thread, so Swing components are changed directly here.
		final CardLayout card = (CardLayout)BCGDemoGUI.getCardPanel(this.owner.gui).getLayout();
		card.show(BCGDemoGUI.getCardPanel(this.owner.gui), "BCG");
		BCGDemoGUI.getBcgRadioButton(this.owner.gui).setSelected(true);
		BCGDemoGUI.setCalibrationPhase(this.owner.gui, 2);
		// A new poll thread is started on every run; earlier ones are not stopped here.
		new PollThread(this.owner.gui, (byte) 0).start();
	}
}
