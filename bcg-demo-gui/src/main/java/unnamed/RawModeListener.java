/*
 * Switches the GUI from BCG to raw view when its action fires, unless a flagged mode change is
 * pending or a calibration is running. Over TCP the switch is handed to a ReconnectThread. Over
 * serial it sends the test mode command, shows the RAW card and, with the text protocol, discards
 * buffered input.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class RawModeListener implements ActionListener {

    private BCGDemoGUI mGUI;

    public RawModeListener(final BCGDemoGUI pGUI) {
        mGUI = pGUI;
    }

    @Override
    public final void actionPerformed(final ActionEvent ae) {
        final CardLayout cl;

        // A pending flag swallows exactly one event and is cleared, so the next event goes on to
        // switch.
        if (BCGDemoGUI.isModeChangePending(mGUI)) {
            BCGDemoGUI.setModeChangePending(mGUI, false);
            return;
        }

        // Any calibration phase above 0 blocks the switch.
        if (BCGDemoGUI.getCalibrationPhase(mGUI) > 0) {
            return;
        }

        if (BCGDemoGUI.isUsingTcp(mGUI)) {
            // The argument 1 selects the non-BCG mode, as in CalibrationWorker.
            new ReconnectThread(mGUI, 1).start();
            return;
        }

        BCGDemoGUI.setBusy(true);

        BCGDemoGUI.setBcgMode(false);
        final BcgDevice serial = BCGDemoGUI.getDevice(mGUI);

        serial.applyTestMode("md1;");

        cl = (CardLayout)BCGDemoGUI.getCardPanel(mGUI).getLayout();
        cl.show(BCGDemoGUI.getCardPanel(mGUI), "RAW");

        // give the device a moment before discarding the received data
        if (BCGDemoGUI.isBinaryProtocol(mGUI) == false) {
            GuiUtils.sleepMillis(100);
            BCGDemoGUI.getReceiveBuffer(mGUI).delete(0, BCGDemoGUI.getReceiveBuffer(mGUI).length());
        }

        BCGDemoGUI.setBusy(false);
    }
}
