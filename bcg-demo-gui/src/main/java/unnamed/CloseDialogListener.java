/*
 * Closes the parameters dialog on the Close button: it disposes the dialog and clears the GUI's
 * reference to it, so the GUI no longer holds a disposed dialog.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CloseDialogListener implements ActionListener {

    private ParametersDialog pd;

    CloseDialogListener(final ParametersDialog pParametersDialog, final BCGDemoGUI pGUI) {
        pd = pParametersDialog;
    }

    @Override
    public final void actionPerformed(final ActionEvent e) {
        pd.dispose();
        BCGDemoGUI.setParametersDialog(pd.gui, null);
    }
}
