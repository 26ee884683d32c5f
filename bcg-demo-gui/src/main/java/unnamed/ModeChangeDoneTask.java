package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

/**
 * Shows the mode change dialog; changeMode hides and disposes it when done.
 */
public final class ModeChangeDoneTask implements Runnable {

    private ScrollTextDialog dialog;

    /**
     * The gui argument is not stored; only the dialog is kept.
     */
    public ModeChangeDoneTask(BCGDemoGUI gui, ScrollTextDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        dialog.setVisible(true);
    }
}
