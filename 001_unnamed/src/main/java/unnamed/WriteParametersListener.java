package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.json.JsonObject;

/**
 * Write button handler: sends the dialog values over TCP as JSON, or over serial as a binary frame
 * or a text command.
 */
final class WriteParametersListener implements ActionListener {

    private ParametersDialog pd;

    WriteParametersListener(final ParametersDialog pParametersDialog, final BCGDemoGUI pGUI) {
        pd = pParametersDialog;
    }

    @Override
    public final void actionPerformed(final ActionEvent e) {
        if (BCGDemoGUI.isUsingTcp(pd.gui)) {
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

            // Success requires an errno key equal to 0; a response without errno counts as failure
            // with an empty message.
            if (response != null && response.containsKey("errno") && response.getJsonNumber("errno").intValue() == 0) {
                pd.gui.showMessage(pd.gui.getTitle(), "Set parameters OK");
            } else {
                pd.gui.showMessage(pd.gui.getTitle(), "Set parameters failed: " + errMsg);
            }
        } else {

            final BcgDevice sd;
            ByteBuffer bbuf;
            sd = BCGDemoGUI.getDevice(pd.gui);
            FrameData prm = pd.getParameters();
            // A null prm means a parse error was already reported, so nothing is sent.
            if (prm != null) {
                if (sd.binaryMode) {
                    // five ints followed by one byte
                    bbuf = ByteBuffer.allocate(1 + 5 * 4);
                    bbuf.order(ByteOrder.LITTLE_ENDIAN);
                    bbuf.putInt(prm.varLevel1);
                    bbuf.putInt(prm.varLevel2);
                    bbuf.putInt(prm.strokeVolume);
                    bbuf.putInt(prm.tentativeStrokeVolume);
                    bbuf.putInt(prm.signalRange);

                    bbuf.put((byte) prm.toMicroG);

                    sd.sendFrame(1, 517, bbuf.array());

                } else {
                    // the text command leaves out the tentative stroke volume
                    sd.sendAndRead("set_par,"
                            + prm.toMicroG + ","
                            + prm.varLevel1 + ","
                            + prm.varLevel2 + ","
                            + prm.strokeVolume + ","
                            + prm.signalRange + ";", false);
                }
            }
        }
    }
}
