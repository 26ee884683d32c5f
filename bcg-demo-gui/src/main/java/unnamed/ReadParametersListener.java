/*
 * Reads the device parameters when Read is pressed. Over TCP it fetches them synchronously from
 * the node named by the first colon-separated part of the connection property, then hands them to
 * the GUI's sendFrame or shows the error. Over serial it only sends a request, and the reply is
 * not handled here.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ReadParametersListener implements ActionListener {

    private ParametersDialog pd;

    ReadParametersListener(final ParametersDialog pParametersDialog, final BCGDemoGUI pGUI) {
        pd = pParametersDialog;
    }

    @Override
    public final void actionPerformed(final ActionEvent e) {
        if (BCGDemoGUI.isUsingTcp(pd.gui)) {
            pd.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            final String connectionParams = BCGDemoGUI.getProperties(pd.gui).getProperty("demo.tcp.connection.params");
            final String connParts[] = connectionParams.split(":");
            FrameData response = null;
            String errMsg = "";
            try {
                // A null result without an exception shows the failure message with an empty
                // errMsg.
                response = BCGDemoGUI.getDevice(pd.gui).getParameters(connParts[0]);
            } catch (Exception ex) {
                errMsg = ex.getLocalizedMessage();
                BCGDemoGUI.getLogger().severe(errMsg);
            }
            // The cursor is restored before any message, whether the call failed or not.
            pd.setCursor(null);

            if (response != null) {
                pd.gui.sendFrame(response);
            } else {
                pd.gui.showMessage(pd.gui.getTitle(), "Read parameters failed: " + errMsg);
            }
        } else {
            BCGDemoGUI.getDevice(pd.gui).requestParameters();
        }
    }
}
