/*
 * Restores the device's default parameters when Reset is pressed. Over TCP it sends
 * set_default_pars, treats only an errno of 0 as success, and then re-reads the parameters into
 * the GUI. Over serial it sends the reset as a binary or a text command, and with the text
 * protocol it schedules CursorResetTask to re-read them.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.json.JsonObject;
import javax.swing.SwingUtilities;

final class ResetDefaultsListener implements ActionListener {

    /**
     * Package-visible because CursorResetTask reaches the dialog and its gui through it.
     */
    final ParametersDialog dialog;

    ResetDefaultsListener(final ParametersDialog pParametersDialog, final BCGDemoGUI pGUI) {
        dialog = pParametersDialog;
    }

    @Override
    public final void actionPerformed(final ActionEvent e) {
        if (BCGDemoGUI.isUsingTcp(dialog.gui)) {
            dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            final String connectionParams = BCGDemoGUI.getProperties(dialog.gui).getProperty("demo.tcp.connection.params");
            final String connParts[] = connectionParams.split(":");
            JsonObject response = null;
            String errMsg = "";
            try {
                response = BCGDemoGUI.getDevice(dialog.gui)
                        .sendBcgCommand(connParts[0], "set_default_pars");
            } catch (Exception ex) {
                errMsg = ex.getLocalizedMessage();
                BCGDemoGUI.getLogger().severe(errMsg);
            }
            // Success needs a reply whose errno equals 0. A reply with a nonzero errno, or with no
            // errno, shows the failure with errMsg still empty, since no exception set it.
            if (response != null && response.containsKey("errno") && response.getJsonNumber("errno").intValue() == 0) {
                dialog.setCursor(null);
                dialog.gui.showMessage(dialog.gui.getTitle(), "Set default parameters OK");
                FrameData params = null;
                try {
                    // The re-read is reported apart from the reset, which has already succeeded
                    // and been announced.
                    params = BCGDemoGUI.getDevice(dialog.gui).getParameters(connParts[0]);
                } catch (Exception ex) {
                    errMsg = ex.getLocalizedMessage();
                    BCGDemoGUI.getLogger().severe(errMsg);
                }
                if (params != null) {
                    dialog.gui.sendFrame(params);
                } else {
                    dialog.gui.showMessage(dialog.gui.getTitle(), "Refresh parameters failed: " + errMsg);
                }
            } else {
                dialog.setCursor(null);
                dialog.gui.showMessage(dialog.gui.getTitle(), "Set default parameters failed: " + errMsg);
            }
            dialog.setCursor(null);
        } else {

            final BcgDevice device = BCGDemoGUI.getDevice(dialog.gui);
            // device.binaryMode picks the command format here, while isBinaryProtocol below
            // decides whether to re-read; the two flags are read separately.
            if (device.binaryMode) {
                device.sendCommand(1, 519);
            } else {
                device.sendAndRead("rst_par;", false);
            }

            // Over the binary protocol the parameters are not re-read here.
            if (BCGDemoGUI.isBinaryProtocol(dialog.gui) == false) {
                // re-read the parameters after a delay
                SwingUtilities.invokeLater(new CursorResetTask(this));
            }
        }
    }
}
