/*
 * Writes the values from the parameters dialog to the device when Write is pressed. Over TCP it
 * calls setParameters on the node and reports success only for an errno of 0. Over serial it sends
 * either a 21-byte binary frame or a set_par text command, and no reply is checked here.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.json.JsonObject;

final class WriteParametersListener implements ActionListener {

    private ParametersDialog pd;

    WriteParametersListener(final ParametersDialog pParametersDialog, final BCGDemoGUI pGUI) {
        pd = pParametersDialog;
    }

    @Override
    public final void actionPerformed(final ActionEvent e) {
        if (BCGDemoGUI.isUsingTcp(pd.gui)) {
            // The wait cursor goes up before parsing, so the null return below must restore it.
            pd.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            final String connectionParams = BCGDemoGUI.getProperties(pd.gui).getProperty("demo.tcp.connection.params");
            final String connParts[] = connectionParams.split(":");
            JsonObject response = null;
            String errMsg = "";
            // If a field fails to parse, getParameters has already shown an error and nothing is
            // sent.
            final FrameData params = pd.getParameters();
            if (params == null) {
                pd.setCursor(null);
                return;
            }
            try {
                response = BCGDemoGUI.getDevice(pd.gui)
                        .setParameters(connParts[0], params);
            } catch (Exception ex) {
                errMsg = ex.getLocalizedMessage();
                BCGDemoGUI.getLogger().severe(errMsg);
            }
            pd.setCursor(null);

            // A reply without errno, or with a nonzero one, counts as failure, with errMsg empty.
            if (response != null && response.containsKey("errno") && response.getJsonNumber("errno").intValue() == 0) {
                pd.gui.showMessage(pd.gui.getTitle(), "Set parameters OK");
            } else {
                pd.gui.showMessage(pd.gui.getTitle(), "Set parameters failed: " + errMsg);
            }
        } else {

            final BcgDevice device;
            ByteBuffer payload;
            device = BCGDemoGUI.getDevice(pd.gui);
            FrameData params = pd.getParameters();
            // A null params means a parse error was already reported, so nothing is sent.
            if (params != null) {
                // device.binaryMode picks the format here, while getParameters used
                // isBinaryProtocol to decide how an empty svpa is read. In text mode, toMicroG 10
                // with the rest 2, 3, 4 and 5 gives set_par,10,2,3,4,5;.
                if (device.binaryMode) {
                    // five ints followed by one byte
                    payload = ByteBuffer.allocate(1 + 5 * 4);
                    // The order is little-endian, so a varLevel1 of 1 goes out as bytes 01 00 00
                    // 00. The five ints fill offsets 0 to 19, and the toMicroG byte sits at offset
                    // 20.
                    payload.order(ByteOrder.LITTLE_ENDIAN);
                    payload.putInt(params.varLevel1);
                    payload.putInt(params.varLevel2);
                    payload.putInt(params.strokeVolume);
                    payload.putInt(params.tentativeStrokeVolume);
                    payload.putInt(params.signalRange);

                    // The cast keeps only the low 8 bits, so a toMicroG of 300 is sent as 44.
                    payload.put((byte) params.toMicroG);

                    // array() returns the whole 21-byte backing array regardless of the buffer's
                    // position.
                    device.sendFrame(1, 517, payload.array());

                } else {
                    // the text command leaves out the tentative stroke volume
                    device.sendAndRead("set_par,"
                            + params.toMicroG + ","
                            + params.varLevel1 + ","
                            + params.varLevel2 + ","
                            + params.strokeVolume + ","
                            + params.signalRange + ";", false);
                }
            }
        }
    }
}
