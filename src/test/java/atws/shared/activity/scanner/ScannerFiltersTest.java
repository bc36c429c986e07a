/*
 * Builds the scanner catalogue by answering the ScannerSettings refresh over the loopback session,
 * then attaches a ScannerEditPresenter to the scanner_edit layout of a bare activity and works it
 * through its views. Filters are read back from the FilterState parcelable in the presenter's
 * result extras, so each check sees what the screen would hand back. The intent extras decide
 * whether a stored scanner is edited or a new one is named, and dialogs are only recorded by id.
 */
package atws.shared.activity.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import app.store.RecordStore;

import atws.shared.R;

import java.util.ArrayList;
import java.util.List;

import messages.core.FixTags;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pricing.LoopbackSession;

/** A scanner's filters on the edit screen: loaded from the stored scanner, kept per exchange, saved back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = atws.app.TwsApp.class)
public class ScannerFiltersTest {

    /**
     * Ids passed to showDialog, in call order; nothing is actually shown.
     */
    private final List<Integer> dialogs = new ArrayList<>();
    private Activity activity;

    @Before
    public void loadScanners() throws Exception {
        LoopbackSession session = LoopbackSession.install();
        RecordStore.clearInstance();
        // A failed load throws, so a bad reply fails setup instead of leaving the settings empty.
        ScannerSettings.getInstance().requestRefresh(new RecordStore.Callback() {
            @Override public void onComplete() { }
            @Override public void onFailure(String message) { throw new AssertionError(message); }
        });
        // one instrument group with its scan, four filters and two exchanges, then one stored scanner
        session.replyFields("p", session.lastSent().getFieldValue(320),
                f(FixTags.instrumentType, "STK"), f(FixTags.text, "Stocks"),
                f(FixTags.scanType, "TOP_PERC_GAIN"), f(FixTags.text, "Top Gainers"),
                f(FixTags.filterType, "priceAbove"), f(FixTags.text, "Price above"),
                f(FixTags.filterType, "vwapAbove"), f(FixTags.text, "VWAP above"), f(FixTags.delivery, "realtime"),
                f(FixTags.filterType, "mktCapAbove"), f(FixTags.text, "Market capitalization above"),
                f(FixTags.filterType, "stkType"), f(FixTags.text, "Stock type"),
                f(FixTags.filterList, "ALL;All;true|CORP;Corporate|ETF;ETF"),
                f(FixTags.exchangeType, "STK.US"), f(FixTags.text, "US stocks"),
                f(FixTags.exchangeType, "STK.NASDAQ"), f(FixTags.text, "NASDAQ"), f(FixTags.delivery, "realtime"),
                f(FixTags.predefinedScanners, "1"),
                f(FixTags.text, "My gainers"), f(FixTags.instrumentType, "STK"), f(FixTags.scanType, "TOP_PERC_GAIN"),
                f(FixTags.exchangeType, "STK.US"), f(FixTags.filterType, "priceAbove=5;stkType=ETF;vwapAbove=10"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme is set before setContentView so the inflated text input layouts and spinners
        // can resolve its attributes.
        activity.setTheme(R.style.TwsLightTheme);
        activity.setContentView(R.layout.scanner_edit);
    }

    @After
    public void disconnect() throws Exception {
        // Runs after every test, a failed one included, so no loopback session outlives it.
        LoopbackSession.uninstall();
    }

    private static String f(FixTags.FixTag tag, Object value) {
        // Gives the "tag=value" text the reply fields take, e.g. the tag number of text followed
        // by "=Stocks".
        return tag.getTag() + "=" + value;
    }

    private ScannerEditPresenter open(boolean newScanner, String name) {
        // NEW_SCANNER chooses between editing the stored scanner named by SCANNER_NAME and
        // starting a new one, whose name may be null.
        final Intent intent = new Intent().putExtra("NEW_SCANNER", newScanner).putExtra("INSTRUMENT_CODE", "STK")
                .putExtra("SCANNER_NAME", name).putExtra("SCANNER_TYPE_CODE", "TOP_PERC_GAIN");
        ScannerEditPresenter presenter = new ScannerEditPresenter();
        // The presenter finds its views under the activity's decor view, so the layout must
        // already be set.
        presenter.attach(new EditHost() {
            @Override public void setActivityMode(int stringResId) { }
            @Override public Activity getActivity() { return activity; }
            @Override public Intent getIntent() { return intent; }
            @Override public void showDialog(int dialogId) { dialogs.add(dialogId); }
        }, activity.getWindow().getDecorView());
        return presenter;
    }

    private Bundle filters(ScannerEditPresenter presenter) {
        ScannerEditPresenter.FilterState state =
                presenter.getResultExtras().getParcelable(ScannerEditPresenter.FilterState.FILTER_EXTRA);
        // Filter key to value; a key missing from the bundle belongs to a filter the chosen
        // exchange does not offer.
        return state.getFilters();
    }

    private View row(int index) {
        // Row 0 is the exchange spinner and the filter rows follow in the reply's order, so 1 is
        // priceAbove, 2 vwapAbove, 3 mktCapAbove and 4 stkType.
        return ((ViewGroup) activity.findViewById(R.id.filters_panel)).getChildAt(index);
    }

    @Test
    public void storedFiltersAreEditedAndSavedForTheChosenExchange() {
        ScannerEditPresenter presenter = open(false, "My gainers");
        Bundle filters = filters(presenter);
        // Parsed from the stored "priceAbove=5;stkType=ETF;vwapAbove=10"; mktCapAbove, not stored,
        // reads back as an empty string.
        assertEquals("5", filters.getString("priceAbove"));
        assertEquals("ETF", filters.getString("stkType"));
        assertEquals("", filters.getString("mktCapAbove"));
        // the realtime filter is off the delayed exchange: hidden and not saved
        assertEquals(View.GONE, row(2).getVisibility());
        assertFalse(filters.containsKey("vwapAbove"));

        ((Spinner) row(0).findViewById(R.id.spinner)).setSelection(1);
        ((Spinner) row(4).findViewById(R.id.spinner)).setSelection(0);
        ((TextInputLayout) row(1).findViewById(R.id.edit_text)).getEditText().setText("7.5");
        // Choosing exchange index 1 (STK.NASDAQ), the first stock type entry and a new price
        // leaves work on the main looper; idling runs it before the filters are read again.
        shadowOf(Looper.getMainLooper()).idle();
        filters = filters(presenter);
        assertEquals(View.VISIBLE, row(2).getVisibility());
        // The stored vwapAbove of 10 was kept while its row was hidden and returns once the
        // realtime exchange is chosen.
        assertEquals("10", filters.getString("vwapAbove"));
        assertEquals("7.5", filters.getString("priceAbove"));
        // The first list entry, ALL, is saved as an empty value rather than as its code.
        assertEquals("", filters.getString("stkType"));
        ScannerEditPresenter.FilterState state = presenter.getResultExtras()
                .getParcelable(ScannerEditPresenter.FilterState.FILTER_EXTRA);
        // The code follows the exchange chosen on row 0, while the name stays that of the stored
        // scanner.
        assertEquals("STK.NASDAQ", state.getCode());
        assertEquals("My gainers", state.getName());
    }

    @Test
    public void newScannerNeedsAFreshName() {
        // A new scanner has no name extra, so the field is filled from the scan type's text in the
        // reply.
        ScannerEditPresenter presenter = open(true, null);
        EditText name = ((TextInputLayout) activity.findViewById(R.id.scanner_name_edit)).getEditText();
        assertEquals("Top Gainers", name.getText().toString());
        assertTrue(presenter.validateInput());
        name.setText("  ");
        // A name of only spaces is refused.
        assertFalse(presenter.validateInput());
        name.setText("My gainers ");
        // Refused although only a trailing space sets it apart from the stored scanner's name.
        assertFalse(presenter.validateInput());
        // The ids recorded while the names were checked, in call order.
        assertEquals(List.of(33, 23), dialogs);
    }
}
