package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;

/**
 * Timer ActionListener to handle automatic data collection and update 
 * connected state of device if necessary
 *
 */
public final class DataCollectionListener implements ActionListener
{
	private BCGDemoGUI gui;
	private CommandSink listener;

	/**
	 * Construct new ActionListener
	 * @param gui - reference to main GUI
	 * @param commandSink - CommandSink interface reference
	 */
	public DataCollectionListener(BCGDemoGUI gui, CommandSink commandSink)
	{
		this.gui = gui;
		this.listener = commandSink;
	}

	/**
	 * Handle updating of connection state and device data collection if necessary. 
	 */
	@Override
	public final void actionPerformed(final ActionEvent event)
	{
		// Count timeout ticks while no samples have arrived in this period, or while the device is
		// disconnected.
		if ((BCGDemoGUI.getSampleCounter(this.gui) == 0 && BCGDemoGUI.isCollecting(this.gui)) || !BCGDemoGUI.getDevice(this.gui).isConnected())
		{
			BCGDemoGUI.tick(this.gui);
			// Recovery runs only after the tick count reaches the configured timeout.
			if (BCGDemoGUI.getTickCount(this.gui) >= BCGDemoGUI.getTimeoutTicks(this.gui))
			{
				BCGDemoGUI.setTickCount(this.gui, 0);
				BCGDemoGUI.getLogger().log(Level.INFO, "No data received, demo board connected: "+BCGDemoGUI.getDevice(this.gui).isConnected());
				// reconnect the TCP connection
				if (BCGDemoGUI.isUsingTcp(this.gui) && BCGDemoGUI.getDevice(this.gui).isConnected())
				{
					// Forces a fresh TCP session even though the link still reports connected.
					BCGDemoGUI.getDevice(this.gui).closePort(BCGDemoGUI.isVerbose(this.gui));
				}
				if (!BCGDemoGUI.getDevice(this.gui).isConnected())
				{
					// Old sinks are cleared so a reconnect never registers the same sink twice.
					BCGDemoGUI.getDevice(this.gui).listeners.clear();
					BCGDemoGUI.getLogger().log(Level.INFO, "Connecting to demo board..");
					// do not presume that device can be opened
					if (BCGDemoGUI.connect(this.gui))
					{
						if (BCGDemoGUI.isBinaryProtocol(this.gui))
						{
							BCGDemoGUI.getDevice(this.gui).listeners.add(this.listener);
						}
						BCGDemoGUI.getLogger().log(Level.INFO, "Connected");
					}
				}
				if (BCGDemoGUI.getDevice(this.gui).isConnected())
				{
					BCGDemoGUI.getLogger().log(Level.INFO, "Starting to collect data");
				
					BCGDemoGUI.clearReceiveBuffer(this.gui);
					BCGDemoGUI.setCollecting(this.gui, true);
						
					if (!BCGDemoGUI.isBinaryProtocol(this.gui))
					{
						if (BCGDemoGUI.getCollector(this.gui) == null)
						{
							BCGDemoGUI.setCollector(this.gui, new CollectorThread(this.gui));
							BCGDemoGUI.getCollector(this.gui).start();
						}
						else if (!BCGDemoGUI.getCollector(this.gui).isAlive()) 
						{
							// A Thread that has already run cannot be restarted, so a new
							// collector takes its place.
							BCGDemoGUI.setCollector(this.gui, new CollectorThread(this.gui));
							BCGDemoGUI.getCollector(this.gui).start();
						}
						// trigger polling the device to start sending data
						if (BCGDemoGUI.isUsingTcp(this.gui))
						{
							BCGDemoGUI.getCollector(this.gui).startPolling();
							if (!BCGDemoGUI.isBusy())
							{
								// The payload depends on the busy flag.
								BCGDemoGUI.getCollector(this.gui).send(",");
							}
							else
							{
								BCGDemoGUI.getCollector(this.gui).send("\r\n");
							}
						}
					}
				}
			}
		}
		else
		{
			if (BCGDemoGUI.isVerbose(this.gui))
			{
				// The counter is reset each tick, so the printed value is samples per timer
				// period.
				System.out.println("Samples [1/s]: " +  BCGDemoGUI.getSampleCounter(this.gui));
			}
			BCGDemoGUI.setSampleCounter(this.gui, 0);
			BCGDemoGUI.setTickCount(this.gui, 0);
		}
	}
}
