/*
 * Holds a message and a title, taken in that order by the constructor. When run, it shows them in
 * a modal information dialog over the main frame. Swing requires it to run on the event dispatch
 * thread.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import javax.swing.JOptionPane;

/**
 * Shows a message dialog over the main window.
 */
public final class StatusMessageTask implements Runnable {

    private BCGDemoGUI gui;
    private String message;
    private String title;

    public StatusMessageTask(BCGDemoGUI gui, String message, String title) {
        this.gui = gui;
        this.message = message;
        this.title = title;
    }

    @Override
    public final void run() {
        JOptionPane.showMessageDialog(BCGDemoGUI.getFrame(gui), message, title, JOptionPane.INFORMATION_MESSAGE);
    }
}
