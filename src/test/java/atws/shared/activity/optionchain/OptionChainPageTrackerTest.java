/*
 * Drives OptionChainPageTracker through four steps: loading pages from a list of expiries,
 * selecting a page by key or by index, loading strikes into a page, and reset. The tests also
 * check that reloading replaces the pages and selection. They check that an out-of-range index
 * throws and keeps the current page. They check that a page key without the dollar separator gives
 * no underlying symbol.
 */
package atws.shared.activity.optionchain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.StringVector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The option chain's pages: loaded from the expiries, one selected, strikes loaded, reset. */
@RunWith(RobolectricTestRunner.class)
public class OptionChainPageTrackerTest {

    /**
     * Loads with a null second list; the reload test passes a list of underlyings there, and the
     * new first page then reports that symbol.
     */
    private static OptionChainPageTracker loaded(String... expiries) {
        OptionChainPageTracker tracker = new OptionChainPageTracker();
        tracker.load(new StringVector(expiries), null);
        return tracker;
    }

    @Test
    public void chainMovesFromExpiriesToSelectedPageToStrikesAndBack() {
        OptionChainPageTracker tracker = loaded("20250117", "20250221");
        assertTrue(tracker.isLoaded());
        assertEquals("20250117", tracker.getCurrentPage().getExpiry());

        // selectPageByKey returns the index of the page it selects, here 1 for the second of two
        // expiries.
        assertEquals(1, tracker.selectPageByKey("20250221"));
        OptionChainPage page = tracker.getCurrentPage();
        assertEquals("20250221", page.getExpiry());

        // The key split at the dollar signs gives AAPL as the underlying. The first strike list of
        // three gives three rows in order, so row 2 is 160, and the last argument becomes the
        // title.
        page.load("OPT$AAPL$SMART", "150;155;160", "150;155", "Feb 21 '25");
        assertEquals(3, page.getRows().size());
        assertEquals("160", page.getRows().get(2).getStrike());
        assertEquals("AAPL", page.getUnderlyingSymbol());
        assertEquals("Feb 21 '25", page.getTitle());
        assertTrue(page.hasStrikes());

        // reset also empties the rows of the page taken before it, and sets the current index back
        // to 0.
        tracker.reset();
        assertFalse(tracker.isLoaded());
        assertTrue(tracker.getPages().isEmpty());
        assertFalse(tracker.hasExpiry("20250221"));
        assertTrue(page.getRows().isEmpty());
        assertEquals(0, tracker.getCurrentIndex());
    }

    /** Loading again replaces the pages and goes back to the first one. */
    @Test
    public void reloadReplacesPagesAndSelection() {
        OptionChainPageTracker tracker = loaded("20250117", "20250221");
        tracker.selectPage(1);
        // Loading again replaces both earlier pages with one and resets the selection from 1 to 0.
        tracker.load(new StringVector(new String[] {"20250321"}), new StringVector(new String[] {"MSFT"}));
        assertEquals(1, tracker.getPages().size());
        assertEquals(0, tracker.getSelectedIndex());
        assertFalse(tracker.hasPage("20250117"));
        assertEquals("MSFT", tracker.getCurrentPage().getUnderlyingSymbol());
    }

    @Test
    public void outOfRangeSelectionIsRefusedAndKeepsTheCurrentPage() {
        OptionChainPageTracker tracker = loaded("20250117", "20250221");
        OptionChainPage current = tracker.getCurrentPage();
        // With two pages the valid indices are 0 and 1, so -1 and 2 each fall just outside the
        // range.
        for (int index : new int[] {-1, 2}) {
            try {
                tracker.selectPage(index);
                fail("selected page " + index);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
        assertSame(current, tracker.getCurrentPage());

        OptionChainPage page = current;
        // A key with no dollar separator, together with empty strike lists, leaves the underlying
        // symbol null.
        page.load("NOSEPARATOR", "", "", null);
        assertNull(page.getUnderlyingSymbol());
    }
}
