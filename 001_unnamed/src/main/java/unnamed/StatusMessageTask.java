package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import javax.swing.JOptionPane;

/**
 * Shows a message dialog over the main window.
 */
public final class StatusMessageTask implements Runnable {

    private BCGDemoGUI gui;
    private String value;
    private String key;

    public StatusMessageTask(BCGDemoGUI gui, String value, String key) {
        this.gui = gui;
        this.value = value;
        this.key = key;
    }

    @Override
    public final void run() {
        JOptionPane.showMessageDialog(BCGDemoGUI.getFrame(gui), value, key, JOptionPane.INFORMATION_MESSAGE);
    }
}
