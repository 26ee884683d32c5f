/*
 * Shows a wait cursor on the parameters dialog, pauses 1.5 seconds, asks the device for its
 * parameters and restores the default cursor. ResetDefaultsListener posts it with invokeLater, so
 * the pause holds the event dispatch thread.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.Cursor;

final class CursorResetTask implements Runnable {

    private ResetDefaultsListener owner;

    CursorResetTask(final ResetDefaultsListener pOwner) {
        owner = pOwner;
    }

    @Override
    public final void run() {
        owner.dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        GuiUtils.sleepMillis(1500);
        BCGDemoGUI.getDevice(owner.dialog.gui).requestParameters();
        owner.dialog.setCursor(null);
    }
}
