package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.CardLayout;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;

/**
 * Shows result of calibration run in progress dialog. If calibration was successful closes progress dialog and displays dialog
 * telling that calibration has been done.
 */
public final class CalibrationResultTask implements Runnable {

    private Pair result;
    private BCGDemoGUI gui;

    public CalibrationResultTask(BCGDemoGUI gui, Pair result) {
        this.gui = gui;
        this.result = result;
    }

    @Override
    public final void run() {
        String suggestion = "";
        // The step: 0 starts calibration, 255 ends it, other values are
        // intermediate steps on a 0..60 scale.
        if (result.step == 0) {
            // Calibration starts in BCG view
            CardLayout cl = (CardLayout)(BCGDemoGUI.getCardPanel(gui).getLayout());
            cl.show(BCGDemoGUI.getCardPanel(gui), "BCG");
            BCGDemoGUI.setBcgMode(true);
            BCGDemoGUI.getBcgRadioButton(gui).setSelected(true);
            // First progress bar
            if (result.status == 0) {
                // Range 0..60 matches the setProgress(60) used to close the monitor when finished.
                BCGDemoGUI.setProgressMonitor(gui, new ProgressMonitor(BCGDemoGUI.getFrame(gui),
                    BCGDemoGUI.getBundle(gui).getString("Calibration_progress") + BCGDemoGUI.getCalibrationPhase(gui) + ":",
                    "", 0, 60));
                BCGDemoGUI.getProgressMonitor(gui).setProgress(result.step);
                return;
            } else {
                // A start frame with a nonzero status skips the progress bar and falls
                // through to the result dialog.
                BCGDemoGUI.setCalibrationPhase(gui, 0);
            }
        } else if (result.step == 255) {
            // Calibration finished, close the progress dialog
            BCGDemoGUI.getProgressMonitor(gui).setProgress(60);
            BCGDemoGUI.setCalibrationPhase(gui, 0);
        } else {
            // If user has closed cancelled progress dialog (rerun last mode)
            if ((result.step < 20) && (BCGDemoGUI.getProgressMonitor(gui).isCanceled())) {
                // Fake the progress dialog
                BCGDemoGUI.getProgressMonitor(gui).setProgress(60);
                BCGDemoGUI.setCalibrationPhase(gui, 0);
                if (BCGDemoGUI.isBcgMode()) {
                    BCGDemoGUI.getDevice(gui).applyTestMode("md0;");
                } else {
                    BCGDemoGUI.getDevice(gui).applyTestMode("md1;");
                }
                return;
            } else if (BCGDemoGUI.getProgressMonitor(gui).isCanceled()) {
                // Recreate the progress dialog if it was cancelled midway
                BCGDemoGUI.setProgressMonitor(gui, new ProgressMonitor(BCGDemoGUI.getFrame(gui),
                    BCGDemoGUI.getBundle(gui).getString("Calibration_progress") + BCGDemoGUI.getCalibrationPhase(gui) + ":", "", 0, 60));
            }
            // Intermediate steps never reach the result dialog below.
            BCGDemoGUI.getProgressMonitor(gui).setProgress(result.step);
            return;
        }
        String dialogTitle = BCGDemoGUI.getBundle(gui).getString("Calibration_title");
        String message = suggestion;
        int type = JOptionPane.WARNING_MESSAGE;
        // status is a bit set: 0 means success, bit 1 a missing parameter, bit 2 noisy, bit 4
        // weak; e.g. 6 reports noisy and weak.
        if (result.status == 0) {
            message += BCGDemoGUI.getBundle(gui).getString("Calibration_success");
            type = JOptionPane.INFORMATION_MESSAGE;
        } else if ((result.status & 1) != 0) {
            message += BCGDemoGUI.getBundle(gui).getString("Calibration_param_missing");
            // The missing-parameter case exits before marking calibration done, so other bits are
            // not reported.
            JOptionPane.showMessageDialog(BCGDemoGUI.getFrame(gui), message, dialogTitle, JOptionPane.ERROR_MESSAGE);
            return;
            // do not bother to set calibrationDone in this case
        } else if (((result.status & 2) != 0) && ((result.status & 4) != 0)) {
            message += BCGDemoGUI.getBundle(gui).getString("Calibration_noisy_and_weak");
        } else if ((result.status & 2) != 0) {
            message += BCGDemoGUI.getBundle(gui).getString("Calibration_noisy");
        } else if ((result.status & 4) != 0) {
            message += BCGDemoGUI.getBundle(gui).getString("Calibration_weak");
        }
        // Reached for success and for noisy or weak results alike.
        BCGDemoGUI.setCalibrationDone(gui, true);
        BCGDemoGUI.getDevice(gui).requestParameters();

        JOptionPane.showMessageDialog(BCGDemoGUI.getFrame(gui), message, dialogTitle, type);
    }
}
