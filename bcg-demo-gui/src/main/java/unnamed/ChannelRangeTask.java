/*
 * Runnable that hands two channel values to the raw chart as one point pair when run, passing them
 * through unchanged.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

/**
 * Sends channel range to sensor.
 */
public final class ChannelRangeTask implements Runnable {

    private int first;
    private int second;
    private BCGDemoGUI gui;

    public ChannelRangeTask(BCGDemoGUI gui, int first, int second) {
        this.gui = gui;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        BCGDemoGUI.getRawChart(gui).addPointPair(first, second);
    }
}
