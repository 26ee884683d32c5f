package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Chooses where to connect (a discovered node over TCP, a port over serial) and starts the data
 * acquisition.
 */
public final class AcquisitionHelper {

    private final BCGDemoGUI gui;

    public AcquisitionHelper(BCGDemoGUI gui) {
        this.gui = gui;
    }

    /**
     * Lets the user pick the node or the serial port in a modal dialog. Over TCP the list is
     * filled by an SSDP search that runs while the dialog is open.
     */
    public final void discover() {
        // Over TCP the SSDP thread fills this list; otherwise it holds serial port names. Either
        // way the choice is read back after the dialog closes.
        final JComboBox nodeList = new JComboBox();
        final JDialog dialog = new JDialog(BCGDemoGUI.getFrame(gui), BCGDemoGUI.getBundle(gui).getString("Connection_menu_item_text"),
                Dialog.ModalityType.APPLICATION_MODAL);
        boolean tcp = BCGDemoGUI.isUsingTcp(gui);
        if (tcp) {
            BCGDemoGUI.setDiscoveryPending(gui, true);
            BCGDemoGUI.getFrame(gui).setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            BCGDemoGUI.setSsdpThread(gui, new SsdpDiscoveryThread(gui, nodeList));
            BCGDemoGUI.getSsdpThread(gui).start();
        } else {
            for (String port : SerialDevice.listPorts()) {
                nodeList.addItem(port);
            }
            // Editable so that a port missing from the list can be typed in.
            nodeList.setEditable(true);
        }
        JButton ok = new JButton(BCGDemoGUI.getBundle(gui).getString("Ok_button_text"));
        JButton cancel = new JButton(BCGDemoGUI.getBundle(gui).getString("Close_button_text"));
        ConnectionChoiceListener choiceListener = new ConnectionChoiceListener(dialog, ok);
        ok.addActionListener(choiceListener);
        cancel.addActionListener(choiceListener);
        JPanel buttons = new JPanel();
        buttons.add(ok);
        buttons.add(cancel);
        dialog.add(new JLabel(BCGDemoGUI.getBundle(gui).getString("Connection_menu_item_tip_text")), BorderLayout.NORTH);
        dialog.add(nodeList, BorderLayout.CENTER);
        dialog.add(buttons, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(BCGDemoGUI.getFrame(gui));
        // This blocks until the dialog is closed, because the dialog is application-modal.
        dialog.setVisible(true);

        // The typed text of the port field counts even when Enter was not pressed.
        Object choice = nodeList.isEditable() ? nodeList.getEditor().getItem() : nodeList.getSelectedItem();
        // Cancel, or an empty or blank entry, leaves the stored connection unchanged.
        if (choiceListener.accepted && choice != null && !choice.toString().trim().isEmpty()) {
            String selected = choice.toString().trim();
            if (tcp) {
                Properties properties = BCGDemoGUI.getProperties(gui);
                String[] connParams = properties.getProperty("demo.tcp.connection.params").split(":");
                // An entry may carry a " (" suffix after the address, and only the text before it
                // is used.
                int end = selected.indexOf(" (");
                String ip = end < 0 ? selected : selected.substring(0, end);
                properties.setProperty("demo.tcp.connection.params", ip + ":" + connParams[1]);
            } else {
                BCGDemoGUI.setSerialPort(gui, selected);
            }
        }
        // This cleanup runs whichever button closed the dialog.
        BCGDemoGUI.setDiscoveryPending(gui, false);
        if (BCGDemoGUI.getSsdpThread(gui) != null) {
            BCGDemoGUI.getSsdpThread(gui).requestStop();
        }
        BCGDemoGUI.getFrame(gui).setCursor(null);
    }

    /**
     * Creates the device for the configured connection and starts the refresh timer, whose
     * DataCollectionListener connects and collects.
     */
    public final void launch() {
        Properties properties = BCGDemoGUI.getProperties(gui);
        // A missing property gives false, which selects the text protocol.
        boolean binary = Boolean.valueOf(properties.getProperty("demo.use.binary.protocol"));
        // The BcgDevice constructor maps 3 to TcpConnection and 1 to SerialDevice.
        BcgDevice device = new BcgDevice(BCGDemoGUI.isUsingTcp(gui) ? 3 : 1, binary, BCGDemoGUI.getLogger());
        device.username = properties.getProperty("demo.tcp.connection.user");
        device.password = properties.getProperty("demo.tcp.connection.password");
        // The device is stored before the timer starts so that the timer's listener finds it.
        BCGDemoGUI.setDevice(gui, device);
        BCGDemoGUI.getRefreshTimer(gui).start();
    }
}
