package atws.shared.columns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColumnWidthsTest {

    @Before
    public void setUp() {
        ResourceLookup.initialize(RuntimeEnvironment.getApplication());
    }

    /** The web app is told the table under its own name; two layouts go by another. */
    @Test
    public void layoutsAreNamedForTheWebAppWithTheirAliases() {
        Map<String, String> names = ColumnWidths.getTableNames();
        assertEquals("PORTFOLIO", names.get("PARTITIONED_PORTFOLIO"));
        assertEquals("OPTION_CHAINS", names.get("OPTION_CHAIN"));
        assertEquals("WATCHLIST", names.get("WATCHLIST"));
        assertNull(names.get("OPTION_CHAINS"));
    }

    /** Every layout the web app knows has weights for its columns, read from the resources. */
    @Test
    public void everyNamedLayoutHasPositiveWeightsFromTheResources() {
        Map<String, Map<String, Integer>> weights = ColumnWidths.getColumnWeights();
        for (String layout : ColumnWidths.getTableNames().keySet()) {
            Map<String, Integer> columns = weights.get(layout);
            assertNotNull(layout, columns);
            assertFalse(layout, columns.isEmpty());
            for (Map.Entry<String, Integer> e : columns.entrySet()) {
                assertTrue(layout + "." + e.getKey(), e.getValue() > 0);
            }
        }
        assertEquals(ResourceLookup.getInteger(AppResources.IntegerRes.greek_col_width_percent),
                weights.get("WATCHLIST").get("VEGA").intValue());
        assertEquals(ResourceLookup.getInteger(AppResources.IntegerRes.side_column_weight),
                weights.get("OPTION_CHAIN").get("BID_PRICE_SIZE").intValue());
        // a column of one table is not looked up in another
        assertNull(weights.get("TRADES").get("ACTION"));
    }
}
