package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

/**
 * Shows the main window on top; windowActivated drops the always-on-top state again.
 */
public final class StartupTask implements Runnable {

    private BCGDemoGUI gui;

    public StartupTask(BCGDemoGUI gui) {
        this.gui = gui;
    }

    @Override
    public final void run() {
        // pack() lays out and sizes the window before it becomes visible.
        gui.pack();
        gui.setAlwaysOnTop(true);
        gui.setVisible(true);
    }
}
