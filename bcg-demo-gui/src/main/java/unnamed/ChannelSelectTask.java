/*
 * Runnable that records one channel index on the raw chart as a point pair whose second value is
 * fixed at zero.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

/**
 * Sends channel selection to sensor.
 */
public final class ChannelSelectTask implements Runnable {

    private int index;
    private BCGDemoGUI gui;

    public ChannelSelectTask(BCGDemoGUI gui, int index) {
        this.gui = gui;
        this.index = index;
    }

    @Override
    public final void run() {
        BCGDemoGUI.getRawChart(gui).addPointPair(index, 0);
    }
}
