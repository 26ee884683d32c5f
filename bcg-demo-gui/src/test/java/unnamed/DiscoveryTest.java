/*
 * Checks that File > Connection, with the static TCP address turned off, finds a node by SSDP and
 * lists it. It also checks that OK writes the node's address into the connection parameters with
 * the old port kept, after which records arrive again. The outer test runs the scenario in its own
 * work directory. It is skipped unless a network interface named v0 exists, because discovery
 * broadcasts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.net.NetworkInterface;

import javax.swing.JComboBox;
import javax.swing.JDialog;

import org.junit.Test;

import node.SensorNodeStandIn;

/**
 * Job 18 over TCP: File > Connection searches for nodes. Discovery broadcasts, so this runs only
 * inside ../shared/isolated.sh (its veth v0 is 10.77.0.1).
 */
public class DiscoveryTest {

    public static class DiscoveryScenario {
        @Test
        public void theFoundNodeIsUsed() throws Exception {
            // The node binds to all interfaces so the discovery search can reach it.
            new SensorNodeStandIn("--bind", "0.0.0.0").start();
            BCGDemoGUI gui = Harness.start();
            Harness.awaitRecord(gui, 15000);
            Harness.clickMenu(gui, "Connection...");
            // the event thread is held while the node answers: the list is filled on that thread only
            java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1);
            javax.swing.SwingUtilities.invokeLater(() -> {
                held.countDown();
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    // ends the hold
                }
            });
            // Waiting on the latch makes sure the event thread is already inside its 3 s sleep
            // before the dialog is looked up.
            held.await();
            JDialog dialog = Harness.dialog("Connection", 5000);
            JComboBox<?> nodes = Harness.find(dialog.getContentPane(), JComboBox.class, null);
            Thread.sleep(1500);
            // At 1.5 s into the 3 s hold the list must still be empty; a node answer added off the
            // event thread would show up here.
            assertEquals(0, nodes.getItemCount());
            Harness.waitFor("a node", 15000, () -> nodes.getItemCount() > 0);
            // An entry is the address followed by the node name in parentheses, and discover keeps
            // only the part before " (" as the address.
            assertEquals("10.77.0.1 (bcg-node-1)", nodes.getItemAt(0));
            Harness.pressButton(dialog, "OK");
            // The expected value pairs the found address with port 8080, the port part of the
            // earlier parameters, which discover keeps.
            Harness.waitFor("new address", 5000, () -> "10.77.0.1:8080"
                    .equals(BCGDemoGUI.getProperties(gui).getProperty("demo.tcp.connection.params")));
            Harness.awaitRecord(gui, 30000);
        }
    }

    @Test
    public void job18Discovery() throws Exception {
        assumeTrue("runs only inside ../shared/isolated.sh", NetworkInterface.getByName("v0") != null);
        Harness.scenario(Harness.workDir("demo.use.static.tcp.address=false"), DiscoveryScenario.class);
    }
}
