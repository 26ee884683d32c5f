/*
 * Replaces the shared acquisition helper with a new one bound to the GUI, then runs discovery only
 * when not verbose, and launches it in every case.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

public final class StartAcquisitionTask implements Runnable {

    private BCGDemoGUI gui;

    public StartAcquisitionTask(BCGDemoGUI gui) {
        this.gui = gui;
    }

    @Override
    public final void run() {
        BCGDemoGUI.setAcquisitionHelper(gui, new AcquisitionHelper(gui));
        if (!BCGDemoGUI.isVerbose(gui)) {
            // discover() is skipped when debug messages are shown; launch() always runs.
            BCGDemoGUI.getAcquisitionHelper(gui).discover();
        }
        BCGDemoGUI.getAcquisitionHelper(gui).launch();
    }
}
