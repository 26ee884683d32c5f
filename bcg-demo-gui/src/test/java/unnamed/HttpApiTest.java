package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;

import org.junit.Test;

import node.SensorNodeStandIn;

/** Job 20: the command-line HTTP API test against the node. */
public class HttpApiTest {

    @Test
    public void job20HttpApiTestPrintsOkAndDone() throws Exception {
        Path dir = Harness.workDir();
        SensorNodeStandIn node = new SensorNodeStandIn("--properties", dir.resolve("etc/demo.properties").toString());
        node.start();
        Harness.Run run;
        try {
            run = Harness.java(dir, 120, "fi.quarotra.ds.demos.BCGDemoGUI", "-HTTP_API_TEST=2000",
                    "-defs=100,200,300,400,500,3");
        } finally {
            node.stop();
        }
        String out = run.output;
        assertEquals(out, 0, run.exit);
        assertFalse(out, out.contains("failed"));
        assertTrue(out, out.contains("Setting BCG serial number to 1234567890-22: OK"));
        assertTrue(out, out.contains("BCG module calibration parameters: 1,2,3,4,5,6"));
        assertTrue(out, out.contains("BCG module calibration parameters: 100,200,300,400,500,3"));
        // With limit -1, split keeps trailing empty strings, so the part count minus one is the
        // number of matches; "x End of calibration y End of calibration" gives 3 parts, hence 2.
        assertEquals(out, 2, out.split("End of calibration", -1).length - 1);
        assertEquals(out, 16, out.split(": OK\n", -1).length - 1);
        assertTrue(out, out.trim().endsWith("DONE!"));
    }
}
