package fi.quarotra.ds.demos;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 21: the filter scales a sample to a tenth (its version is logged at start, see StartTest). */
public class BCGFilterTest {

    @Test
    public void filtersToATenth() {
        assertEquals(2.5, new BCGFilter().filter(25.0), 1e-12);
    }
}
