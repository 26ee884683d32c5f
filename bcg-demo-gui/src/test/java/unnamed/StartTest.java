package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import fi.quarotra.ds.demos.BCGDemoGUI;
import fi.quarotra.ds.demos.BCGFilter;

import java.io.File;
import java.nio.file.Path;

import javax.swing.JMenuBar;

import org.junit.Test;

/** Job 1: the program starts with its menus and the BCG card, and writes its log file. */
public class StartTest {

    public static class StartScenario {
        @Test
        public void windowWithMenusAndBcgCard() throws Exception {
            new node.SensorNodeStandIn().start();
            BCGDemoGUI gui = Harness.start();
            Harness.waitFor("connection", 10000, () -> BCGDemoGUI.getDevice(gui).isConnected());
            JMenuBar bar = gui.getJMenuBar();
            assertEquals(3, bar.getMenuCount());
            assertEquals("File", bar.getMenu(0).getText());
            assertEquals("Mode", bar.getMenu(1).getText());
            assertEquals("Tools", bar.getMenu(2).getText());
            assertTrue(BCGDemoGUI.isBcgPanelShowing(gui));
            // The path is relative to the child's working directory, where workDir left logs/
            // empty, so exactly one .log file means this start wrote it.
            File[] logs = new File("logs").listFiles((dir, name) -> name.endsWith(".log"));
            assertNotNull(logs);
            assertEquals(1, logs.length);
            // job 21: the filter's version is logged at start
            assertTrue(Harness.read(logs[0]).contains("BCG filter version: " + new BCGFilter().getVersion()));
        }
    }

    @Test
    public void startsWithoutException() throws Exception {
        Path dir = Harness.workDir();
        Harness.Run run = Harness.scenario(dir, StartScenario.class);
        assertFalse(run.output, run.output.contains("Exception"));
    }
}
