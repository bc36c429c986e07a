/*
 * Loads an option chain page with two strikes and puts its rows into an adapter with the scanner
 * edit row layout. The adapter has a custom Strike column and a delete column. The rows are then
 * read back from the views getView returns. A plain row shows its strike in row_text. A selected
 * row shows it in auxiliary_row_text and hides row_text. The delete button stays gone for strike
 * rows, and a recycled view must be rebound fully.
 */
package atws.shared.ui.table;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import atws.shared.AppResources.LayoutIds;
import atws.shared.AppResources.ViewIds;
import atws.shared.activity.optionchain.OptionChainPage;
import atws.shared.activity.optionchain.OptionChainRow;
import atws.shared.lang.ResourceLookup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A table of two rows filled from records through its adapter and columns, read from its views. */
@RunWith(RobolectricTestRunner.class)
public class RowTableTest {

    private Activity activity;
    private FrameLayout parent;
    private ArrayRowTableAdapter<OptionChainRow> adapter;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Resources are set up first, since the page, the columns and the inflated rows may look
        // them up.
        ResourceLookup.initialize(activity.getApplication());
        parent = new FrameLayout(activity);

        OptionChainPage page = new OptionChainPage("20250117", "AAPL");
        // The strike list "150;155" gives two rows, one per strike, in that order.
        page.load("OPT$AAPL$SMART", "150;155", "", "Jan 17 '25");

        // The lambda gets the adapter's generic row type, hence the cast to reach getStrike.
        adapter = new ArrayRowTableAdapter<OptionChainRow>(activity, LayoutIds.scanner_edit_row_layout,
                new CustomColumn("Strike", row -> ((OptionChainRow) row).getStrike()), new DeleteColumn()) {
        };
        // addAll keeps the page's order, so position 0 is the 150 strike.
        adapter.getRowList().addAll(page.getRows());
    }

    private static TextView text(View row, int id) {
        return (TextView) row.findViewById(id);
    }

    @Test
    public void eachRecordIsShownInItsRow() {
        assertEquals(2, adapter.getCount());

        View first = adapter.getView(0, null, parent);
        View second = adapter.getView(1, null, parent);

        assertEquals("150", text(first, ViewIds.row_text).getText().toString());
        assertEquals("155", text(second, ViewIds.row_text).getText().toString());
        assertEquals(View.VISIBLE, text(first, ViewIds.row_text).getVisibility());
        // An unselected row uses row_text and hides the auxiliary text.
        assertEquals(View.GONE, text(first, ViewIds.auxiliary_row_text).getVisibility());
        // a strike cannot be deleted: no delete button
        assertEquals(View.GONE, first.findViewById(ViewIds.ImageButtonDelete).getVisibility());
    }

    /** A recycled row view shows the new row, and a selected row uses the auxiliary text. */
    @Test
    public void recycledViewShowsTheNewRowAndItsSelection() {
        View view = adapter.getView(0, null, parent);
        // Selection is set on the row model before binding, so the view must pick it up when
        // getView runs.
        adapter.getRowAt(1).setSelected(true);

        // Passing the first row's view as the convert view means binding must replace the 150 text
        // and swap the two texts' visibility.
        View reused = adapter.getView(1, view, parent);

        assertEquals("155", text(reused, ViewIds.auxiliary_row_text).getText().toString());
        assertEquals(View.VISIBLE, text(reused, ViewIds.auxiliary_row_text).getVisibility());
        assertEquals(View.GONE, text(reused, ViewIds.row_text).getVisibility());
    }
}
