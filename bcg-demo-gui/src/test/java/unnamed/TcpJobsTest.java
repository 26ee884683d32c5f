package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.Component;
import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.Test;

import node.SensorNodeStandIn;

/** The jobs over TCP: the node stand-in answers on port 80 and streams on port 8080. */
public class TcpJobsTest {

    static BCGDemoGUI startWithNode() throws Exception {
        new SensorNodeStandIn().start();
        BCGDemoGUI gui = Harness.start();
        Harness.awaitRecord(gui, 15000);
        return gui;
    }

    /** Job 2. */
    public static class DataScenario {
        @Test
        public void bcgAndVitalsShowTheNodesValues() throws Exception {
            BCGDemoGUI gui = startWithNode();
            double heartRate = BCGDemoGUI.getVitalsData(gui).heartRate;
            assertTrue(heartRate >= 58 && heartRate <= 66);
            Component bcgPanel = BCGDemoGUI.getCardPanel(gui).getComponent(0);
            List<String> labels = Harness.labels((java.awt.Container) bcgPanel);
            // labels lists texts depth first, and the label five places after the Heart Rate
            // caption is read as the displayed value.
            int shown = Integer.parseInt(labels.get(labels.indexOf("Heart Rate") + 5));
            assertTrue(shown >= 58 && shown <= 66);
            // The pause keeps the child JVM running so its output can carry the samples-per-second
            // line the outer test looks for.
            Thread.sleep(2500);
        }
    }

    @Test
    public void job2BcgDataOverTcp() throws Exception {
        Harness.Run run = Harness.scenario(Harness.workDir(), DataScenario.class);
        assertTrue(run.output, run.output.contains("Samples [1/s]: 1"));
    }

    /** Job 5. */
    public static class ReconnectScenario {
        @Test
        public void dataFlowsAgainAfterTheStreamStops() throws Exception {
            BCGDemoGUI gui = startWithNode();
            // reboot answers with a JSON object whose errno is 0 on success.
            assertEquals(0, BCGDemoGUI.getDevice(gui).reboot("127.0.0.1").getInt("errno"));
            // The wait lets the stream stop first, so the following awaitRecord cannot be met by a
            // record sent before the reboot.
            Thread.sleep(1500);
            Harness.awaitRecord(gui, 40000);
            assertTrue(BCGDemoGUI.getDevice(gui).isConnected());
            // a collector that has ended is replaced when the link is reopened
            CollectorThread collector = BCGDemoGUI.getCollector(gui);
            collector.stopReading();
            collector.interrupt();
            collector.join(5000);
            // A fresh record here proves a new collector took over after the old one was stopped
            // and joined.
            Harness.awaitRecord(gui, 40000);
        }
    }

    @Test
    public void job5ReconnectAfterLostData() throws Exception {
        Harness.Run run = Harness.scenario(Harness.workDir(), ReconnectScenario.class);
        assertTrue(run.output, run.output.contains("No data received, demo board connected: true"));
    }

    /** Job 6. */
    public static class StoreDataScenario {
        @Test
        public void csvLinesUntilUnticked() throws Exception {
            BCGDemoGUI gui = startWithNode();
            // The chooser is given an absolute path, so the file lands in the child's working
            // directory where the test reads it back.
            File file = new File("stored.txt").getAbsoluteFile();
            Harness.clickMenu(gui, "Store data");
            Harness.chooseFile(file);
            Harness.waitFor("writer", 5000, () -> BCGDemoGUI.isLogging(gui));
            Harness.awaitRecord(gui, 5000);
            // Two records give the file at least two lines before logging is switched off.
            Harness.awaitRecord(gui, 5000);
            Harness.clickMenu(gui, "Store data");
            Harness.waitFor("closed", 5000, () -> !BCGDemoGUI.isLogging(gui));
            String[] lines = Harness.read(file).split("\r\n");
            assertTrue(lines.length >= 2);
            for (String line : lines) {
                // Each stored line must be ten comma-separated, possibly negative integers.
                assertTrue(line, line.matches("-?\\d+(,-?\\d+){9}"));
            }
            // cancel leaves the item unticked
            Harness.clickMenu(gui, "Store data");
            // null makes chooseFile cancel the chooser instead of picking a file.
            Harness.chooseFile(null);
            Harness.waitFor("unticked", 5000, () -> !BCGDemoGUI.getStoreDataItem(gui).isSelected());
            assertFalse(BCGDemoGUI.isLogging(gui));
            // raw mode: hex lines, four digits for a non-negative sample
            Harness.clickMenu(gui, "Raw data");
            // Up to 60 s, since over TCP the mode change reboots the node and waits 20 s.
            Harness.waitFor("raw data", 60000, () -> Harness.tracePoints(gui, "AC") > 20);
            JDialog modeChange = Harness.dialog("Mode change", 1000);
            // Storing starts only once the mode-change dialog has closed, so no BCG lines are
            // mixed into the raw file.
            Harness.waitFor("mode change done", 10000, () -> !modeChange.isShowing());
            File raw = new File("raw.txt").getAbsoluteFile();
            Harness.clickMenu(gui, "Store data");
            Harness.chooseFile(raw);
            Harness.waitFor("writer", 5000, () -> BCGDemoGUI.isLogging(gui));
            Thread.sleep(1000);
            Harness.clickMenu(gui, "Store data");
            Harness.waitFor("closed", 5000, () -> !BCGDemoGUI.isLogging(gui));
            String[] samples = Harness.read(raw).split("\n");
            assertTrue(samples.length >= 10);
            for (String line : samples) {
                // The second choice is eight digits, ffff followed by 8 to f: the two's-complement
                // form of an int from -32768 (ffff8000) to -1 (ffffffff).
                assertTrue(line, line.matches("[0-9a-f]{4}|ffff[89a-f][0-9a-f]{3}"));
            }
        }
    }

    @Test
    public void job6StoreData() throws Exception {
        Harness.scenario(Harness.workDir(), StoreDataScenario.class);
    }

    /** Job 7 over TCP: the mode change reboots the node and waits 20 s. */
    public static class RawModeScenario {
        @Test
        public void rawCardWithTheAcTrace() throws Exception {
            BCGDemoGUI gui = startWithNode();
            Harness.clickMenu(gui, "Raw data");
            Harness.waitFor("raw data", 60000, () -> Harness.tracePoints(gui, "AC") > 20);
            // The node's own HTTP API confirms it was switched to mode 1.
            assertEquals(1, Harness.node("/bcg/mode").getInt("mode"));
            assertFalse(BCGDemoGUI.isBcgMode());
            assertTrue(BCGDemoGUI.getRawChart(gui).isVisible());
            assertTrue(BCGDemoGUI.getRawItem(gui).isSelected());
            JDialog modeChange = Harness.dialog("Mode change", 1000);
            Harness.waitFor("mode change done", 10000, () -> !modeChange.isShowing());
        }
    }

    @Test
    public void job7RawMode() throws Exception {
        Harness.Run run = Harness.scenario(Harness.workDir(), RawModeScenario.class);
        assertTrue(run.output, run.output.contains("Mode change was successfully completed"));
    }

    /** Jobs 10 and 11. */
    public static class QueryScenario {
        @Test
        public void versionAndNetworkDialogs() throws Exception {
            BCGDemoGUI gui = startWithNode();
            Harness.clickMenu(gui, "Version");
            // closeMessage returns the message of the dialog it closes, so the version text can be
            // checked after the dialog is gone.
            String version = Harness.closeMessage("BSN name", 5000);
            assertTrue(version, version.contains("BSN name: bcg-node-1\nBSN alias: \nBSN firmware: 2.1.0\n"
                    + "BCG Firmware: BCG 3.2.1"));
            Harness.clickMenu(gui, "Network");
            String network = Harness.closeMessage("SSID", 5000);
            // startsWith allows the message to carry further lines after DNS2.
            assertTrue(network, network.startsWith("SSID: bedroom\nSecurity: wpa2\nChannel: 6\nDHCP: false\n"
                    + "IP: 127.0.0.1\nNetmask: 255.255.255.0\nGateway: 127.0.0.1\nDNS1: 127.0.0.1\nDNS2: 0.0.0.0"));
        }
    }

    @Test
    public void job10And11QueryVersionAndNetwork() throws Exception {
        Harness.scenario(Harness.workDir(), QueryScenario.class);
    }

    /** Job 13 over TCP. */
    public static class CalibrationScenario {
        @Test
        public void progressFollowsTheStepsToTheResult() throws Exception {
            BCGDemoGUI gui = startWithNode();
            Harness.clickMenu(gui, "Phase 1 (empty bed)");
            Harness.waitFor("progress monitor", 5000, () -> BCGDemoGUI.getProgressMonitor(gui));
            // The result dialog is only found here, not closed, so the title and the phase are
            // checked while it is still showing.
            JDialog result = Harness.dialog("Calibration succeeded.", 20000);
            assertEquals("Calibration", result.getTitle());
            assertEquals(0, BCGDemoGUI.getCalibrationPhase(gui));
            assertEquals(-2, Harness.node("/bcg/cali").getInt("status"));
            // The same dialog is found again by its message and closed.
            Harness.closeMessage("Calibration succeeded.", 1000);
            // the records that follow bring up no progress dialog again
            Harness.awaitRecord(gui, 5000);
            Harness.awaitRecord(gui, 5000);
            for (java.awt.Window window : java.awt.Window.getWindows()) {
                // No dialog may be showing after two later records, since those records must not
                // bring the progress monitor back.
                assertFalse(String.valueOf(window), window instanceof JDialog && window.isShowing());
            }
        }
    }

    @Test
    public void job13CalibrationOverTcp() throws Exception {
        Harness.Run run = Harness.scenario(Harness.workDir(), CalibrationScenario.class);
        assertTrue(run.output, run.output.contains("Calibration step 255\tphase 1\tstatus 0"));
    }

    /** Job 15 over TCP. */
    public static class ParametersScenario {
        /**
         * Fields come in depth-first order of the content pane, which is the order the indexes
         * below rely on.
         */
        static List<JTextField> fields(JDialog dialog) {
            List<JTextField> fields = new java.util.ArrayList<JTextField>();
            collect(dialog.getContentPane(), fields);
            return fields;
        }

        static void collect(java.awt.Container root, List<JTextField> fields) {
            for (Component child : root.getComponents()) {
                if (child instanceof JTextField) {
                    fields.add((JTextField) child);
                } else if (child instanceof java.awt.Container) {
                    collect((java.awt.Container) child, fields);
                }
            }
        }

        static void set(JTextField field, String text) throws Exception {
            Harness.onEdt(() -> {
                field.setText(text);
                return null;
            });
        }

        @Test
        public void readWriteResetAndABadField() throws Exception {
            BCGDemoGUI gui = startWithNode();
            Harness.clickMenu(gui, "Parameters");
            JDialog dialog = Harness.dialog("Parameters", 5000);
            List<JTextField> fields = fields(dialog);
            // ugp (toMicroG), var1, var2, svpf, svrn: the tentative stroke volume row is for binary devices
            assertEquals(5, fields.size());
            // Reading is asynchronous, so the wait lasts until field 1 shows the node's 100; field
            // 0 holds the 3.
            Harness.waitFor("read values", 5000, () -> "100".equals(fields.get(1).getText()));
            assertEquals("3", fields.get(0).getText());

            set(fields.get(1), "111");
            Harness.pressButton(dialog, "Write");
            Harness.closeMessage("Set parameters OK", 5000);
            // Field 1 maps to the first value of the node's list and field 0 to the last, so 111
            // and 3 give "111,200,300,400,500,3".
            assertEquals("111,200,300,400,500,3", Harness.node("/bcg/pars").getString("pars"));

            set(fields.get(1), "0");
            Harness.pressButton(dialog, "Read");
            // Field 1 was set to 0 without writing, so seeing 111 again proves Read reloads the
            // node's values.
            Harness.waitFor("read back", 5000, () -> "111".equals(fields.get(1).getText()));

            set(fields.get(2), "12a");
            Harness.pressButton(dialog, "Write");
            assertTrue(Harness.closeMessage("Error", 5000).contains("12a"));
            // The non-numeric value is named in an error dialog and the node keeps its earlier
            // values.
            assertEquals("111,200,300,400,500,3", Harness.node("/bcg/pars").getString("pars"));

            Harness.pressButton(dialog, "Reset");
            Harness.closeMessage("Set default parameters OK", 5000);
            // Reset brings back the defaults, 100 in field 1 and 200 in field 2.
            Harness.waitFor("defaults", 5000, () -> "100".equals(fields.get(1).getText()));
            assertEquals("200", fields.get(2).getText());

            Harness.pressButton(dialog, "Close");
            Harness.waitFor("closed", 5000, () -> !dialog.isShowing());
            // Closing the dialog also clears the program's reference to it.
            assertNull(BCGDemoGUI.getParametersDialog(gui));
        }
    }

    @Test
    public void job15Parameters() throws Exception {
        Harness.scenario(Harness.workDir(), ParametersScenario.class);
    }

    /** Job 16 over TCP. */
    public static class DirectionScenario {
        @Test
        public void theNodesDirectionFollowsTheItems() throws Exception {
            BCGDemoGUI gui = startWithNode();
            // Normal measurement direction is selected at start.
            assertTrue(BCGDemoGUI.getDirectionOnButton(gui).isSelected());
            Harness.clickMenu(gui, "Inverted");
            Harness.closeMessage("Set measurement direction OK", 5000);
            // Inverted sets the node's direction to 0 and Normal sets it back to 1.
            assertEquals(0, Harness.node("/bcg/dir").getInt("dir"));
            assertFalse(BCGDemoGUI.isDirectionOn(gui));
            Harness.clickMenu(gui, "Normal");
            Harness.closeMessage("Set measurement direction OK", 5000);
            assertEquals(1, Harness.node("/bcg/dir").getInt("dir"));
            assertTrue(BCGDemoGUI.isDirectionOn(gui));
        }
    }

    @Test
    public void job16MeasurementDirection() throws Exception {
        Harness.scenario(Harness.workDir(), DirectionScenario.class);
    }

    /** Job 17. */
    public static class FullScreenScenario {
        @Test
        public void togglesFullScreenAndTheLabel() throws Exception {
            BCGDemoGUI gui = Harness.start();
            Harness.clickMenu(gui, "Full screen");
            // The window counts as full screen once the shared screen device reports it as its
            // full-screen window.
            Harness.waitFor("full screen", 5000, () -> BCGDemoGUI.screenDevice.getFullScreenWindow() == gui);
            assertEquals("Window mode", BCGDemoGUI.getFullScreenItem(gui).getText());
            Harness.clickMenu(gui, "Window mode");
            Harness.waitFor("window", 5000, () -> BCGDemoGUI.screenDevice.getFullScreenWindow() == null);
            assertEquals("Full screen", BCGDemoGUI.getFullScreenItem(gui).getText());
        }
    }

    @Test
    public void job17FullScreen() throws Exception {
        Harness.scenario(Harness.workDir(), FullScreenScenario.class);
    }

    /** Job 19: the process ends, so this scenario does not finish under JUnit when it works. */
    public static class QuitScenario {
        @Test
        public void cancelKeepsRunningOkExits() throws Exception {
            BCGDemoGUI gui = startWithNode();
            Harness.clickMenu(gui, "Store data");
            // Data is being stored when the program quits, so the outer test can check the file
            // afterwards.
            Harness.chooseFile(new File("stored.txt").getAbsoluteFile());
            Harness.waitFor("writer", 5000, () -> BCGDemoGUI.isLogging(gui));
            Harness.awaitRecord(gui, 5000);
            Harness.clickMenu(gui, "Exit");
            Harness.pressButton(Harness.dialog("Do you want to quit?", 5000), "Cancel");
            Thread.sleep(1000);
            assertTrue(gui.isShowing());
            // This marker shows the outer test that Cancel left the program running.
            System.out.println("CANCELLED, STILL RUNNING");
            Harness.clickMenu(gui, "Exit");
            Harness.pressButton(Harness.dialog("Do you want to quit?", 5000), "OK");
            // OK should end the process during this pause; if it does not, the test method returns
            // and JUnit prints OK, which the outer test rejects.
            Thread.sleep(10000);
        }
    }

    @Test
    public void job19Quit() throws Exception {
        Path dir = Harness.workDir();
        Harness.Run run = Harness.java(dir, 60, "org.junit.runner.JUnitCore", QuitScenario.class.getName());
        assertEquals(run.output, 0, run.exit);
        assertTrue(run.output, run.output.contains("CANCELLED, STILL RUNNING"));
        // A passing run ends before JUnit prints any summary, so neither an OK line nor a failure
        // report may appear.
        assertFalse(run.output, run.output.contains("\nOK (") || run.output.contains("Failures"));
        String stored = Harness.read(dir.resolve("stored.txt").toFile());
        // The whole file must consist of complete CRLF-ended lines of ten integers, so the quit
        // left no partial line behind.
        assertTrue(stored, stored.matches("(-?\\d+(,-?\\d+){9}\r\n)+"));
    }
}
