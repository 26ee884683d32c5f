/*
 * Asks the node at the host part of the TCP connection parameters to start the current calibration
 * phase with the given option. On errno 0 a CalibrationWorker takes over; otherwise a failure
 * message is shown and the phase is reset to 0.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import javax.json.JsonObject;

/**
 * Starts the calibration phase on the node over HTTP, then follows it with a CalibrationWorker.
 */
public final class PollThread extends Thread
{
	private BCGDemoGUI gui;
	private byte option;

	public PollThread(BCGDemoGUI gui, byte option)
	{
		super("PollThread");
		this.gui = gui;
		this.option = option;
	}

	@Override
	public final void run()
	{
		// params[0] is the host of "host:port"; the port is not used here.
		String params[] = BCGDemoGUI.getProperties(this.gui).getProperty("demo.tcp.connection.params").split(":");
		int phase = BCGDemoGUI.getCalibrationPhase(this.gui);
		JsonObject response = null;
		String errorDesc = "";
		try
		{
			response = BCGDemoGUI.getDevice(this.gui).setCalibrationPhase(params[0], phase, this.option);
		}
		catch(Exception ex)
		{
			errorDesc = ex.getLocalizedMessage();
			BCGDemoGUI.getLogger().severe(errorDesc);
		}
		// A null reply (empty body), a missing errno or a nonzero errno all count as failure.
		// errorDesc stays empty unless the request threw.
		if (response != null && response.containsKey("errno") && response.getJsonNumber("errno").intValue() == 0)
		{
			new CalibrationWorker(this.gui).execute();
		}
		else
		{
			this.gui.showMessage(BCGDemoGUI.getBundle(this.gui).getString("Calibration_title"),
					"Starting calibration phase " + phase + " failed: " + errorDesc);
			BCGDemoGUI.setCalibrationPhase(this.gui, 0);
		}
	}
}
