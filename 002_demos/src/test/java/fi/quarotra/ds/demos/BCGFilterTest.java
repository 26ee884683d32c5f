package fi.quarotra.ds.demos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 21: the filter scales a sample to a tenth and names its version. */
public class BCGFilterTest {

    @Test
    public void filtersToATenthAndHasAVersion() {
        BCGFilter filter = new BCGFilter();
        assertEquals(2.5, filter.filter(25.0), 1e-12);
        assertFalse(filter.getVersion().isEmpty());
    }
}
