/*
 * Feeds sensor parameter data into the parameters dialog. The first run creates and shows the
 * dialog from that data; later runs only refill its fields while it is visible, so data arriving
 * while it is hidden is dropped.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

/**
 * Updates parameter screen with data obtained from sensor.
 */
public final class ScreenUpdateTask implements Runnable {

    private FrameData request;
    private BCGDemoGUI gui;

    public ScreenUpdateTask(BCGDemoGUI gui, FrameData request) {
        this.gui = gui;
        this.request = request;
    }

    @Override
    public final void run() {
        if (BCGDemoGUI.getParametersDialog(gui) == null) {
            BCGDemoGUI.setParametersDialog(gui, new ParametersDialog(gui, request));
            BCGDemoGUI.getParametersDialog(gui).showDialog();
        } else {
            if (BCGDemoGUI.getParametersDialog(gui).isVisible()) {
                BCGDemoGUI.getParametersDialog(gui).fillFields(request);
            }
        }
    }
}
