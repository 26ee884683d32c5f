/*
 * Polls a node's calibration status in the background and mirrors it in a progress monitor until
 * the calibration finishes, stalls, is cancelled early or the node stops answering. calibrate
 * drives a loop that reads one status per pass, branches on it and sets done. After the loop it
 * clears the calibration phase and fills the monitor to its end. When the final status carried an
 * error code, it then posts that code through the GUI.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;

public final class CalibrationWorker extends SwingWorker<Void, Void> {

    /**
     * Ends the polling loop once true. It is reset to false at the start of each calibrate run.
     */
    boolean done;
    /**
     * Step from the previous successful poll, or -1 before the first one, so a step that repeats
     * between two polls ends the loop.
     */
    private int lastStep;
    private BCGDemoGUI gui;

    CalibrationWorker(final BCGDemoGUI pGUI) {
        gui = pGUI;
    }

    @Override
    protected final Void doInBackground() throws InterruptedException {
        // Runs on the SwingWorker's background thread. An InterruptedException from the pause
        // between polls leaves here before the closing steps of calibrate run.
        return calibrate();
    }

    private Void calibrate() throws InterruptedException {
        int delay = 1000;
        // Counts failed polls over the whole run, since it is never reset after a success, so the
        // fifth failure gives up whether or not the failures were consecutive.
        int maxRepeat = 5;
        Stats calibration = null;
        String errMsg;
        // Holds the final status only when step 255 was reached; -1 means nothing is posted after
        // the loop.
        int remoteError = -1;

        final String connectionParams = BCGDemoGUI.getProperties(gui).getProperty("demo.tcp.connection.params");
        // Only the part before the first colon is passed to the device. The property must be set,
        // since split is called on it directly.
        final String connParts[] = connectionParams.split(":");

        done = false;
        lastStep = -1;

        // The monitor's range is 0 to 65, and its title takes the calibration phase as it is when
        // the monitor is made.
        BCGDemoGUI.setProgressMonitor(gui, new ProgressMonitor(BCGDemoGUI.getFrame(gui),
                BCGDemoGUI.getBundle(gui).getString("Calibration_progress") + BCGDemoGUI.getCalibrationPhase(gui) + ":", "", 0, 65));

        while (!done) {
            BCGDemoGUI.getLogger().info("Query calibration status...");
            calibration = null;
            errMsg = "";
            try {
                calibration = BCGDemoGUI.getDevice(gui).getCalibrationStatus(connParts[0], 1000);
            } catch (Exception ex) {
                errMsg = ex.getLocalizedMessage();
                BCGDemoGUI.getLogger().severe(errMsg);
            }

            if (calibration != null) {
                BCGDemoGUI.getLogger().info("Calibration step " + calibration.step + "\tphase " + calibration.phase + "\tstatus " + calibration.status);
            }

            // A failed poll is retried at once, without the one-second pause, until maxRepeat
            // reaches zero. Then the device, the phase and the vitals panel are reset.
            if (calibration == null) {
                maxRepeat--;
                if (maxRepeat == 0) {
                    JOptionPane.showMessageDialog(BCGDemoGUI.getFrame(gui),
                            BCGDemoGUI.getBundle(gui).getString("Calibration_failed_node_not_responding") + " " + errMsg,
                            BCGDemoGUI.getBundle(gui).getString("Calibration_title"),
                            JOptionPane.ERROR_MESSAGE);

                    BCGDemoGUI.getDevice(gui).reset();
                    BCGDemoGUI.setCalibrationPhase(gui, 0);
                    VitalsPanel.reset();
                    done = true;
                } else {
                    BCGDemoGUI.getLogger().info("No response, retrying...");
                }

            } else if (calibration.step != 255 && calibration.status != -1) {
                // neither finished (step 255) nor running (status -1)
                BCGDemoGUI.getLogger().info("Calibration is not in progress even if it should be.");
                JOptionPane.showMessageDialog(BCGDemoGUI.getFrame(gui),
                        "Calibration is not in progress even if it should be.",
                        BCGDemoGUI.getBundle(gui).getString("Calibration_title"),
                        JOptionPane.ERROR_MESSAGE);

                BCGDemoGUI.getDevice(gui).reset();
                BCGDemoGUI.setCalibrationPhase(gui, 0);
                VitalsPanel.reset();
                done = true;

            } else {
                BCGDemoGUI.setCalibrationPhase(gui, calibration.phase);
                // A step equal to the last one ends the loop without a progress update and leaves
                // remoteError at -1. For example, polls giving 12 and then 12 stop here.
                if (lastStep == calibration.step) {
                    done = true;
                } else {

                    lastStep = calibration.step;
                    // A cancel seen before step 20 aborts with a reconnect. At step 20 or later a
                    // cancel only replaces the monitor, and the calibration goes on.
                    if (calibration.step < 20 && BCGDemoGUI.getProgressMonitor(gui).isCanceled()) {
                        // cancelled early: stop here and reconnect
                        BCGDemoGUI.getProgressMonitor(gui).setProgress(60);

                        BCGDemoGUI.setCalibrationPhase(gui, 0);

                        // The reconnect argument is 0 in BCG mode and 1 otherwise.
                        new ReconnectThread(gui, BCGDemoGUI.isBcgMode() ? 0 : 1).start();
                        done = true;
                    } else {
                        // cancelled later: show a fresh progress monitor
                        if (BCGDemoGUI.getProgressMonitor(gui).isCanceled()) {
                            BCGDemoGUI.setProgressMonitor(gui, new ProgressMonitor(BCGDemoGUI.getFrame(gui),
                                    BCGDemoGUI.getBundle(gui).getString("Calibration_progress") + BCGDemoGUI.getCalibrationPhase(gui) + ":", "", 0, 60));
                        }
                        BCGDemoGUI.getProgressMonitor(gui).setProgress(calibration.step);
                        // Step 255 is the finished state. Its status becomes the code posted after
                        // the loop, unless that status is -1.
                        if (calibration.step == 255) {
                            done = true;
                            remoteError = calibration.status;
                            BCGDemoGUI.setCalibrationDone(gui, true);
                        } else {
                            // One-second pause between polls of a running calibration.
                            Thread.sleep(delay);
                        }
                    }
                }
            }
        }

        // Every way out of the loop ends the calibration.
        BCGDemoGUI.setCalibrationPhase(gui, 0);
        // ProgressMonitor closes once progress reaches its maximum, and 65 reaches both the 65 and
        // the 60 used above.
        BCGDemoGUI.getProgressMonitor(gui).setProgress(65);
        if (remoteError != -1) {
            gui.postMessageCode(remoteError);
        }
        return null;
    }
}
