/*
 * Runs four GUI scenarios, each in its own work directory through Harness.scenario. In each one
 * the test plays the node: as a local socket on port 8080 that streams text records, as a fake
 * HTTP node with fixed replies, or as both. The scenarios check that text records split across
 * reads are joined and bad ones skipped, and that a failed direction request restores the menu and
 * reports its reason. They also check that a failed reboot, or no data after a mode change, is
 * reported, and that calibration polling ends when the node reports no progress or stalls.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/** Faults in the rules the jobs rest on, with the test playing the node where it misbehaves. */
public class GuiFaultsTest {

    /**
     * Flushes each chunk at once and then pauses, so the GUI is likely to receive each chunk in a
     * read of its own.
     */
    static void send(OutputStream out, String text, long pauseMs) throws Exception {
        out.write(text.getBytes(StandardCharsets.US_ASCII));
        out.flush();
        Thread.sleep(pauseMs);
    }

    /** The text protocol: records split across reads, and bad records among good ones. */
    public static class TextRecordScenario {

        @Test
        public void recordsAreCutAtTheSeparator() throws Exception {
            // The socket listens on loopback with a backlog of 1. The GUI connects as it starts,
            // so accept returns its socket.
            try (ServerSocket stream = new ServerSocket(8080, 1, InetAddress.getLoopbackAddress())) {
                BCGDemoGUI gui = Harness.start();
                OutputStream out = stream.accept().getOutputStream();
                // A record without its end: nothing may be shown yet, so heart rate is still 0.
                send(out, "0,61,1", 300);
                assertEquals(0.0, BCGDemoGUI.getVitalsData(gui).heartRate, 0);
                // This chunk completes "0,61,1" into a ten-field record with heart rate 61 and
                // respiration 14. It then carries one record with "bad" in a number field and one
                // with only three fields, both to be skipped, and leaves "0,62" waiting in the
                // buffer.
                send(out, "4,70,50,3,1,0,5,6\r\n0,bad,14,70,50,3,1,0,5,7\r\n0,1,2\r\n0,62", 300);
                Harness.waitFor("first record", 5000, () -> BCGDemoGUI.getVitalsData(gui).heartRate == 61);
                assertEquals(14.0, BCGDemoGUI.getVitalsData(gui).respirationRate, 0);
                // Completes "0,62" into 0,62,13,..., so the second record gives heart rate 62 and
                // respiration 13.
                send(out, ",13,70,50,3,1,0,5,8\r\n", 300);
                Harness.waitFor("second record", 5000, () -> BCGDemoGUI.getVitalsData(gui).heartRate == 62);
                assertEquals(13.0, BCGDemoGUI.getVitalsData(gui).respirationRate, 0);
            }
        }
    }

    @Test
    public void textRecordSplitAcrossReads() throws Exception {
        Harness.scenario(Harness.workDir(), TextRecordScenario.class);
    }

    /** An HTTP errno other than 0 when setting the direction, then a node that does not answer. */
    public static class DirectionErrnoScenario {
        @Test
        public void itemsAreRestoredAndTheFailureShown() throws Exception {
            // POST /bcg/dir answers errno 5; any other request gets direction 1.
            com.sun.net.httpserver.HttpServer node = Harness.fakeNode(
                    (request, body) -> request.equals("POST /bcg/dir") ? "{\"errno\":5}" : "{\"dir\":1}");
            BCGDemoGUI gui = Harness.start();
            Harness.waitFor("device", 5000, () -> BCGDemoGUI.getDevice(gui));
            // Choosing Inverted must fail, so both direction items and the GUI's direction flag
            // are expected back in their earlier state.
            Harness.clickMenu(gui, "Inverted");
            Harness.closeMessage("Set measurement direction failed", 5000);
            assertTrue(BCGDemoGUI.getDirectionOnButton(gui).isSelected());
            assertFalse(BCGDemoGUI.getDirectionOffButton(gui).isSelected());
            assertTrue(BCGDemoGUI.isDirectionOn(gui));
            // the reason of a failed request reaches the message and the program's log
            node.stop(0);
            Harness.clickMenu(gui, "Inverted");
            String message = Harness.closeMessage("Set measurement direction failed", 5000);
            assertTrue(message, message.matches("Set measurement direction failed: \\S.*"));
            assertTrue(BCGDemoGUI.getDirectionOnButton(gui).isSelected());
            // The first .log file in logs is taken, so the check relies on this work directory
            // holding one log.
            java.io.File log = new java.io.File("logs").listFiles((dir, name) -> name.endsWith(".log"))[0];
            assertTrue(Harness.read(log).contains("HTTP request http://127.0.0.1:80/bcg/dir failed"));
        }
    }

    @Test
    public void directionErrnoRestoresTheItems() throws Exception {
        Harness.scenario(Harness.workDir(), DirectionErrnoScenario.class);
    }

    /**
     * Mode changes that fail at the node: a reboot not answered with JSON after the mode was set,
     * then no data after the reboot while samples of the old mode were counted.
     */
    public static class ModeChangeFaultScenario {
        @Test
        public void theChangesAreReportedAsFailed() throws Exception {
            AtomicBoolean rebootFails = new AtomicBoolean(true);
            // While rebootFails is set, the POST to /sys/cmd gets the non-JSON text busy, which
            // HttpJsonClient turns into an exception. Other POSTs get errno 0 and GETs get
            // direction 1.
            Harness.fakeNode((request, body) -> request.equals("POST /sys/cmd") && rebootFails.get() ? "busy"
                    : request.startsWith("POST") ? "{\"errno\":0}" : "{\"dir\":1}");
            try (ServerSocket stream = new ServerSocket(8080, 1, InetAddress.getLoopbackAddress())) {
                BCGDemoGUI gui = Harness.start();
                java.net.Socket first = stream.accept();
                // Streams one valid record every 50 ms until a write fails, which happens once the
                // mode change closes the connection.
                new Thread(() -> {
                    try {
                        while (true) {
                            send(first.getOutputStream(), "0,61,14,70,50,3,1,0,5,6\r\n", 50);
                        }
                    } catch (Exception e) {
                        // closed by the mode change
                    }
                }).start();
                Harness.awaitRecord(gui, 5000);
                Harness.clickMenu(gui, "Raw data");
                // The busy reply to the reboot must end the first change with a failure at the
                // reset step.
                Harness.closeMessage("Set mode failed (reset)", 20000);
                rebootFails.set(false);
                Harness.awaitRecord(gui, 10000);
                Harness.clickMenu(gui, "Raw data");
                // The reconnection after the reboot is accepted, but nothing is sent on it, so the
                // second change must fail at the data collection step within 40 s.
                stream.accept();
                Harness.closeMessage("Set mode failed (collect data)", 40000);
            }
        }
    }

    @Test
    public void modeChangeFaults() throws Exception {
        Harness.scenario(Harness.workDir(), ModeChangeFaultScenario.class);
    }

    /** A calibration that stops being in progress, and one that stalls. */
    public static class CalibrationFaultScenario {
        @Test
        public void notInProgressIsReportedAndAStallEndsThePolling() throws Exception {
            // The test expects status 3 in the first answer to be reported as not in progress,
            // after which the phase is back to 0.
            AtomicReference<String> status = new AtomicReference<String>("{\"step\":0,\"phase\":1,\"status\":3}");
            AtomicInteger polls = new AtomicInteger();
            Harness.fakeNode((request, body) -> {
                if (request.equals("GET /bcg/cali")) {
                    polls.incrementAndGet();
                    return status.get();
                }
                return "{\"errno\":0}";
            });
            BCGDemoGUI gui = Harness.start();
            Harness.waitFor("device", 5000, () -> BCGDemoGUI.getDevice(gui));
            Harness.clickMenu(gui, "Phase 1 (empty bed)");
            Harness.closeMessage("Calibration is not in progress", 10000);
            assertEquals(0, BCGDemoGUI.getCalibrationPhase(gui));

            // With step 4 and status -1 the polling must stop: the counter is reset, two polls are
            // awaited, and no more may arrive in the next 2.5 s.
            status.set("{\"step\":4,\"phase\":1,\"status\":-1}");
            polls.set(0);
            Harness.clickMenu(gui, "Phase 1 (empty bed)");
            Harness.waitFor("two polls", 10000, () -> polls.get() == 2);
            Thread.sleep(2500);
            assertEquals(2, polls.get());
        }
    }

    @Test
    public void calibrationFaults() throws Exception {
        Harness.scenario(Harness.workDir(), CalibrationFaultScenario.class);
    }
}
