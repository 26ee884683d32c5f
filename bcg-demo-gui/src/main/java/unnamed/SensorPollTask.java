/*
 * Waits 100 ms and then asks the device for its parameters; the sleep blocks whichever thread runs
 * this task.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

public final class SensorPollTask implements Runnable {

    private BCGDemoGUI gui;

    public SensorPollTask(BCGDemoGUI gui) {
        this.gui = gui;
    }

    @Override
    public final void run() {
        // Short pause before polling the sensor
        GuiUtils.sleepMillis(100);
        BCGDemoGUI.getDevice(gui).requestParameters();
    }
}
