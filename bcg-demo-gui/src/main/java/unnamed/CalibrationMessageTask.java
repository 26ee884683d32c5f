/*
 * Turns a numeric calibration code into a localized message, logs it and shows it in a dialog over
 * the main frame. Code 0 is shown as information; 1 and any unlisted code are errors; 2, 3 and 7
 * are warnings.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import javax.swing.JOptionPane;

/**
 * Displays calibration message to user.
 */
public final class CalibrationMessageTask implements Runnable {

    private int code;
    private BCGDemoGUI gui;

    public CalibrationMessageTask(BCGDemoGUI gui, int code) {
        this.gui = gui;
        this.code = code;
    }

    @Override
    public final void run() {
        String message = "";
        int type = JOptionPane.WARNING_MESSAGE;
        // Only exact values match, so a combination other than 7, such as 5, or a negative code
        // falls to the default sensor-not-responding error.
        switch (code) {
        case 0:
            message += BCGDemoGUI.getBundle(gui).getString("Calibration_success");
            type = JOptionPane.INFORMATION_MESSAGE;
            break;
        case 1:
            message += BCGDemoGUI.getBundle(gui).getString("Calibration_param_missing");
            type = JOptionPane.ERROR_MESSAGE;
            break;
        case 2:
            message += BCGDemoGUI.getBundle(gui).getString("Calibration_noisy");
            break;
        case 3:
            message += BCGDemoGUI.getBundle(gui).getString("Calibration_weak");
            break;
        case 7:
            message += BCGDemoGUI.getBundle(gui).getString("Calibration_noisy_and_weak");
            break;
        default:
            message += BCGDemoGUI.getBundle(gui).getString("Calibration_failed_sensor_not_responding");
            type = JOptionPane.ERROR_MESSAGE;
            break;
        }
        // Logged before the dialog because showMessageDialog blocks until the user dismisses it.
        BCGDemoGUI.getLogger().info(message);
        JOptionPane.showMessageDialog(BCGDemoGUI.getFrame(gui), message,
                BCGDemoGUI.getBundle(gui).getString("Calibration_title"), type);
    }
}
