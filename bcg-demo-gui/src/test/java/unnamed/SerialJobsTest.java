package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fi.quarotra.ds.demos.BCGDemoGUI;

import javax.swing.JDialog;

import org.junit.Test;

/** The jobs over a serial line: a socat pty pair, the node stand-in on one end. */
public class SerialJobsTest {

    /**
     * These lines are appended after the shipped demo.properties, and Properties.load keeps the
     * last value of a repeated key, so they override the shipped settings.
     */
    static final String[] BINARY = { "demo.use.tcp=false", "demo.use.binary.protocol=true",
            "demo.show.debug.messages=false" };
    static final String[] TEXT = { "demo.use.tcp=false", "demo.use.binary.protocol=false",
            "demo.show.debug.messages=false" };

    /** Job 3. */
    public static class BinaryDataScenario {
        @Test
        public void valuesFromBinaryFrames() throws Exception {
            BCGDemoGUI gui = Harness.startSerial("binary");
            // awaitRecord sets the heart rate to -1 and polls until it turns positive, so this
            // waits up to 15 s for a record that arrives after start-up.
            Harness.awaitRecord(gui, 15000);
            assertTrue(BCGDemoGUI.getVitalsData(gui).respirationRate >= 12);
        }
    }

    @Test
    public void job3BcgDataOverSerialFrames() throws Exception {
        // The scenario is named so surefire does not run it directly; only this child JVM run
        // does.
        Harness.scenario(Harness.workDir(BINARY), BinaryDataScenario.class);
    }

    /** Job 4. */
    public static class TextDataScenario {
        @Test
        public void valuesFromTextRecords() throws Exception {
            BCGDemoGUI gui = Harness.startSerial("text");
            Harness.awaitRecord(gui, 15000);
            assertTrue(BCGDemoGUI.getVitalsData(gui).respirationRate >= 12);
        }
    }

    @Test
    public void job4BcgDataOverSerialText() throws Exception {
        Harness.scenario(Harness.workDir(TEXT), TextDataScenario.class);
    }

    /** Job 8, from raw mode (job 7 over serial). */
    public static class BcgModeScenario {
        @Test
        public void rawThenBackToBcg() throws Exception {
            BCGDemoGUI gui = Harness.startSerial("binary");
            Harness.awaitRecord(gui, 15000);
            // the replies to the start-up queries (mode 0 among them) are in by the second record
            Harness.awaitRecord(gui, 5000);
            // clickMenu only queues doClick on the event thread, so the effect is checked by
            // polling afterwards.
            Harness.clickMenu(gui, "Raw data");
            // More than 20 points on the AC trace shows raw samples are arriving, not just that
            // the card changed.
            Harness.waitFor("raw samples", 10000, () -> Harness.tracePoints(gui, "AC") > 20);
            assertTrue(BCGDemoGUI.getRawChart(gui).isVisible());
            assertFalse(BCGDemoGUI.isBcgMode());
            Harness.clickMenu(gui, "BCG");
            // The BCG card must show before a record is awaited, so the record counts as BCG data
            // after the mode switch.
            Harness.waitFor("BCG card", 5000, () -> BCGDemoGUI.isBcgPanelShowing(gui));
            Harness.awaitRecord(gui, 5000);
            assertTrue(BCGDemoGUI.isBcgMode());
        }
    }

    @Test
    public void job8BcgMode() throws Exception {
        Harness.scenario(Harness.workDir(BINARY), BcgModeScenario.class);
    }

    /** Jobs 7 and 8 over the text protocol: the raw trace shows again after BCG mode. */
    public static class TextModesScenario {
        @Test
        public void rawBcgAndRawAgain() throws Exception {
            BCGDemoGUI gui = Harness.startSerial("text");
            Harness.awaitRecord(gui, 15000);
            for (int round = 0; round < 2; round++) {
                // The count is taken before each round so the wait measures growth of 20 points;
                // in round two the trace may still hold the points from round one.
                int before = Harness.tracePoints(gui, "AC");
                Harness.clickMenu(gui, "Raw data");
                Harness.waitFor("raw samples", 10000, () -> Harness.tracePoints(gui, "AC") > before + 20);
                Harness.clickMenu(gui, "BCG");
                Harness.waitFor("BCG card", 5000, () -> BCGDemoGUI.isBcgPanelShowing(gui));
                Harness.awaitRecord(gui, 5000);
            }
        }
    }

    @Test
    public void job7And8ModesOverSerialText() throws Exception {
        Harness.scenario(Harness.workDir(TEXT), TextModesScenario.class);
    }

    /** Job 9. */
    public static class TwoChannelScenario {
        @Test
        public void acAndDcTraces() throws Exception {
            BCGDemoGUI gui = Harness.startSerial("binary");
            Harness.awaitRecord(gui, 15000);
            // the replies to the start-up queries (mode 0 among them) are in by the second record
            Harness.awaitRecord(gui, 5000);
            Harness.clickMenu(gui, "Two channels");
            // Both traces must pass 20 points, so a lone AC stream does not satisfy the
            // two-channel mode.
            Harness.waitFor("two channels", 10000,
                    () -> Harness.tracePoints(gui, "DC") > 20 && Harness.tracePoints(gui, "AC") > 20);
            assertTrue(BCGDemoGUI.getRawChart(gui).isVisible());
            assertTrue(BCGDemoGUI.getTwoChannelItem(gui).isSelected());
        }
    }

    @Test
    public void job9TwoChannelMode() throws Exception {
        Harness.scenario(Harness.workDir(BINARY), TwoChannelScenario.class);
    }

    /** Jobs 10, 12, 14, 15 and 16 over serial: the replies 513, 514, 512, 520, 519 and 517. */
    public static class RepliesScenario {
        @Test
        public void versionTimestampAndReset() throws Exception {
            BCGDemoGUI gui = Harness.startSerial("binary");
            Harness.awaitRecord(gui, 15000);
            Harness.clickMenu(gui, "Version");
            // closeMessage waits for a dialog whose title or message holds the text, presses its
            // first button and waits until it is gone, so each query starts with no message open.
            Harness.closeMessage("BCG 3.2.1", 5000);
            Harness.clickMenu(gui, "Reset timestamp");
            Harness.closeMessage("Clear timestamp OK", 5000);
            Harness.clickMenu(gui, "Reset");
            Harness.closeMessage("Reset OK", 5000);
            // the reply to the first direction change is kept out of the dialog once (see connectDevice)
            Harness.clickMenu(gui, "Inverted");
            // The pause lets the reply to the first direction change arrive and be held back
            // before Normal is clicked, so the dialog awaited next belongs to the second change.
            Thread.sleep(500);
            Harness.clickMenu(gui, "Normal");
            Harness.closeMessage("Set measurement direction OK", 5000);
            Harness.clickMenu(gui, "Parameters");
            // The Parameters dialog stays open through Reset and Write; each press brings its own
            // message dialog, closed before the next press.
            JDialog parameters = Harness.dialog("Parameters", 5000);
            Harness.pressButton(parameters, "Reset");
            Harness.closeMessage("Set default parameters OK", 5000);
            Harness.pressButton(parameters, "Write");
            Harness.closeMessage("Set parameters OK", 5000);
            Harness.pressButton(parameters, "Close");
        }
    }

    @Test
    public void job12And14ResetsAndOtherSerialReplies() throws Exception {
        Harness.scenario(Harness.workDir(BINARY), RepliesScenario.class);
    }

    /** Job 13 over serial. */
    public static class CalibrationScenario {
        @Test
        public void progressFramesResultAndParameters() throws Exception {
            BCGDemoGUI gui = Harness.startSerial("binary");
            Harness.awaitRecord(gui, 15000);
            Harness.clickMenu(gui, "Phase 2 (occupied bed)");
            // getProgressMonitor gives null until the monitor exists; waitFor accepts any non-null
            // value.
            Harness.waitFor("progress monitor", 5000, () -> BCGDemoGUI.getProgressMonitor(gui));
            Harness.closeMessage("Calibration succeeded.", 20000);
            assertTrue(BCGDemoGUI.isCalibrationComplete(gui));
            // After a successful calibration a Parameters dialog shows, and it is closed here
            // before records are awaited again.
            Harness.pressButton(Harness.dialog("Parameters", 5000), "Close");
            Harness.awaitRecord(gui, 5000);
        }
    }

    @Test
    public void job13CalibrationOverSerial() throws Exception {
        Harness.scenario(Harness.workDir(BINARY), CalibrationScenario.class);
    }

    /** Job 13 over the text protocol: the records' field 0 drives the progress to its end. */
    public static class TextCalibrationScenario {
        @Test
        public void progressFromTheRecordsToTheEnd() throws Exception {
            BCGDemoGUI gui = Harness.startSerial("text");
            Harness.awaitRecord(gui, 15000);
            Harness.clickMenu(gui, "Phase 1 (empty bed)");
            Harness.waitFor("progress monitor", 5000, () -> BCGDemoGUI.getProgressMonitor(gui));
            Harness.awaitRecord(gui, 5000);
            // A calibration phase of 0 marks that the phase has ended.
            Harness.waitFor("end of calibration", 15000, () -> BCGDemoGUI.getCalibrationPhase(gui) == 0);
            // Switching to raw mode after calibration checks that the sample stream still runs.
            Harness.clickMenu(gui, "Raw data");
            Harness.waitFor("raw samples", 10000, () -> Harness.tracePoints(gui, "AC") > 20);
        }
    }

    @Test
    public void job13CalibrationOverSerialText() throws Exception {
        Harness.scenario(Harness.workDir(TEXT), TextCalibrationScenario.class);
    }
}
