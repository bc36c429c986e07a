/*
 * Drives the scanner screens against a loopback session. The list screen asks the server for
 * instruments, and openList answers with INSTRUMENTS. Each test then taps through to one flow: the
 * results, the filter editor, the create-scanner pickers or the list editor. Every screen started
 * by open is recorded, so stop can finish and destroy it before it removes the session and user
 * storage. Screens built this way don't pass results to each other, so each test hands every
 * result back itself with receiveResult.
 */
package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.store.RecordStore;
import atws.activity.scanners.EditFiltersActivity;
import atws.activity.scanners.ScannerActivity;
import atws.activity.scanners.ScannerListEditActivity;
import atws.activity.scanners.ScannersListActivity;
import atws.activity.scanners.SelectInstrumentActivity;
import atws.activity.scanners.SelectScannerTypeActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.activity.pageconfig.PageConfigMenuItem;
import atws.shared.persistent.AppPreferences;
import atws.shared.persistent.UserPersistentStorage;
import messages.FixFieldMap;
import pricing.LoopbackSession;

/** A scanner's results, editing its filters, creating a scanner and removing scanners, from the scanners list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class ScannerScreensTest {

    /** The server's instruments: their scan types and the filters they take. */
    private static final String INSTRUMENTS = "7119=STK|58=US Stocks|7120=TOP_PERC_LOSE|58=Top losers|7120=HOT_BY_VOLUME|58=Hot by volume"
            + "|7125=priceAbove|58=Price above|7119=FUT|58=US Futures|7120=TOP_PERC_GAIN|58=Top gainers";

    /**
     * Requests the screens send are read back from this session, and replies are injected through
     * it.
     */
    private LoopbackSession session;
    /**
     * Controllers of every screen opened through open, in opening order, so that none outlives its
     * test.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void start() throws Exception {
        OtherScreensTest.startApp();
        // Clears the record store so that data stored by an earlier test can't reach this one.
        RecordStore.clearInstance();
        session = LoopbackSession.install();
        UserPersistentStorage.init("user1", RuntimeEnvironment.getApplication());
        // Two stored scanners, one per line, each as name, instrument, scan type, an empty field
        // and filters, separated by bars.
        AppPreferences.instance.setScanners("My losers|STK|TOP_PERC_LOSE||\nMy gainers|FUT|TOP_PERC_GAIN||");
    }

    @After
    public void stop() throws Exception {
        // Each screen is finished first and then taken through pause, stop and destroy, as when
        // the user leaves it.
        for (ActivityController<? extends Activity> screen : screens) {
            screen.get().finish();
            screen.pause().stop().destroy();
        }
        LoopbackSession.uninstall();
        UserPersistentStorage.reset();
    }

    @Test
    public void scannerTappedInTheListShowsItsResultRows() {
        ScannersListActivity list = openList();
        // Position 1 opens My losers, the first stored scanner, as the title check below shows.
        ScannerActivity scanner = openScanner(list, 1);
        assertEquals("My losers - US Stocks", ((TextView) scanner.getToolbar().getTitleView()).getText().toString());
        FixFieldMap request = session.lastSent();
        // The request carries the stored scanner's instrument and scan type in fields 7119 and
        // 7120.
        assertEquals("STK", request.getFieldValue(7119));
        assertEquals("TOP_PERC_LOSE", request.getFieldValue(7120));
        // till the reply, the list's place tells it is loading
        TextView waiting = (TextView) ((ListView) scanner.findViewById(R.id.quotes_list)).getEmptyView();
        assertTrue("no loading text", waiting != null && waiting.isShown() && "Loading".contentEquals(waiting.getText()));

        // The reply holds two rows, IBM at 140.25 and then AAPL at 190.10, which the checks below
        // expect in that order.
        session.reply(request.getFieldValue(35), request.getFieldValue(320),
                "6119=1|7094=8314@SMART|55=IBM|7051=INTL BUSINESS MACHINES|6070=STK|31=140.25|6119=2|7094=265598@SMART|55=AAPL|6070=STK|31=190.10");
        // The reply is handled on the main looper, so without this idle the adapter would still be
        // empty.
        ShadowLooper.idleMainLooper();
        ListView rows = scanner.findViewById(R.id.quotes_list);
        assertEquals(2, rows.getAdapter().getCount());
        // Passing null as the recycled view makes the adapter build a fresh row view for each
        // check.
        List<String> first = texts(rows.getAdapter().getView(0, null, rows));
        assertTrue(first.toString(), first.contains("IBM") && first.contains("140.25"));
        assertTrue(texts(rows.getAdapter().getView(1, null, rows)).contains("AAPL"));
    }

    /** A reply with no result rows: the list's place no longer tells it is loading but that there is no data. */
    @Test
    public void scannerWithoutResultsSaysSo() {
        ScannerActivity scanner = openScanner(openList(), 1);
        FixFieldMap request = session.lastSent();
        // An empty reply body gives a scan with no rows.
        session.reply(request.getFieldValue(35), request.getFieldValue(320), "");
        ShadowLooper.idleMainLooper();
        // The empty view that showed Loading before the reply must now show the NO_DATA text.
        TextView empty = (TextView) ((ListView) scanner.findViewById(R.id.quotes_list)).getEmptyView();
        assertTrue("no empty text", empty.isShown());
        assertEquals(scanner.getString(R.string.NO_DATA), empty.getText().toString());
    }

    @Test
    public void filterEditedOnTheResultsIsSentInTheScannersRequest() {
        ScannerActivity scanner = openScanner(openList(), 1);
        // Runs the EditScanner menu action directly, which starts the filter editor for result.
        for (PageConfigMenuItem<?> item : scanner.getItems()) {
            if ("EditScanner".equals(item.getItemId())) {
                item.getAction().run();
            }
        }
        ShadowActivity.IntentForResult edit = Shadows.shadowOf(scanner).getNextStartedActivityForResult();
        EditFiltersActivity editor = open(EditFiltersActivity.class, edit.intent);
        assertEquals("My losers", ((TextView) editor.findViewById(R.id.scanner_name_display)).getText().toString());
        // The only filter STK takes in INSTRUMENTS is priceAbove, so the first field is that
        // filter.
        filterFields(editor).get(0).setText("25");
        editor.findViewById(R.id.saveButton).performClick();
        assertTrue(editor.isFinishing());

        // Hands the editor's result to the scanner screen, which then re-sends its request with
        // the new filter and stores it.
        Shadows.shadowOf(scanner).receiveResult(edit.intent, Shadows.shadowOf(editor).getResultCode(), Shadows.shadowOf(editor).getResultIntent());
        ShadowLooper.idleMainLooper();
        FixFieldMap request = session.lastSent();
        assertEquals("TOP_PERC_LOSE", request.getFieldValue(7120));
        assertEquals("priceAbove=25", request.getFieldValue(7125));
        // A saved filter lands in the scanner's last bar-separated field as key=value.
        assertTrue(AppPreferences.instance.getScanners(), AppPreferences.instance.getScanners().contains("My losers|STK|TOP_PERC_LOSE||priceAbove=25"));
    }

    @Test
    public void scannerCreatedFromTheInstrumentTypeAndFilterChosenIsStoredAndOpened() {
        ScannersListActivity list = openList();
        // The add button starts a chain of three pickers: instrument, then scan type, then the
        // filter editor.
        list.findViewById(R.id.scanners_add_button).performClick();
        ShadowActivity.IntentForResult toInstruments = Shadows.shadowOf(list).getNextStartedActivityForResult();
        SelectInstrumentActivity instruments = open(SelectInstrumentActivity.class, toInstruments.intent);
        ListView offered = instruments.findViewById(R.id.scanners_list);
        // below the prompt, the instruments of the server
        assertEquals("US Stocks", offered.getAdapter().getItem(1).toString());
        assertEquals("US Futures", offered.getAdapter().getItem(2).toString());
        // Position 1 picks US Stocks, the first instrument of the reply.
        Shadows.shadowOf(offered).performItemClick(1);

        ShadowActivity.IntentForResult toTypes = Shadows.shadowOf(instruments).getNextStartedActivityForResult();
        SelectScannerTypeActivity types = open(SelectScannerTypeActivity.class, toTypes.intent);
        ListView typeList = types.findViewById(R.id.scanners_list);
        // STK has two types in INSTRUMENTS, so a count of three with Hot by volume at position 2
        // means one entry comes before them.
        assertEquals(3, typeList.getAdapter().getCount());
        assertEquals("Hot by volume", typeList.getAdapter().getItem(2).toString());
        Shadows.shadowOf(typeList).performItemClick(2);

        ShadowActivity.IntentForResult toEditor = Shadows.shadowOf(types).getNextStartedActivityForResult();
        EditFiltersActivity editor = open(EditFiltersActivity.class, toEditor.intent);
        EditText name = ((TextInputLayout) editor.findViewById(R.id.scanner_name_edit)).getEditText();
        // The name field starts with the chosen type's display name until the user edits it.
        assertEquals("Hot by volume", name.getText().toString());
        name.setText("Busy stocks");
        filterFields(editor).get(0).setText("10");
        editor.findViewById(R.id.saveButton).performClick();

        // each picker hands the editor's result back to the screen that opened it
        Shadows.shadowOf(types).receiveResult(toEditor.intent, Shadows.shadowOf(editor).getResultCode(), Shadows.shadowOf(editor).getResultIntent());
        // Results go back innermost first: the types screen must hold the editor's result before
        // it can pass one to the instruments screen, and that screen must hold one before the list
        // can get its own.
        Shadows.shadowOf(instruments).receiveResult(toTypes.intent, Shadows.shadowOf(types).getResultCode(), Shadows.shadowOf(types).getResultIntent());
        assertTrue(types.isFinishing() && instruments.isFinishing());
        Shadows.shadowOf(list).receiveResult(toInstruments.intent, Shadows.shadowOf(instruments).getResultCode(), Shadows.shadowOf(instruments).getResultIntent());
        ShadowLooper.idleMainLooper();
        // The new line joins the typed name, the picked instrument and type, and the filter typed
        // in the editor.
        assertTrue(AppPreferences.instance.getScanners(), AppPreferences.instance.getScanners().contains("Busy stocks|STK|HOT_BY_VOLUME||priceAbove=10"));

        // the new scanner is opened and asks for its results
        Intent opened = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(ScannerActivity.class.getName(), opened.getComponent().getClassName());
        // Opening the started intent records the screen too, so stop also closes it.
        open(ScannerActivity.class, opened);
        FixFieldMap request = session.lastSent();
        assertEquals("HOT_BY_VOLUME", request.getFieldValue(7120));
        assertEquals("priceAbove=10", request.getFieldValue(7125));
    }

    @Test
    public void scannersCheckedInTheEditorAreRemovedWhenTheEditIsSaved() {
        ScannersListActivity list = openList();
        for (PageConfigMenuItem<?> item : list.getItems()) {
            // Runs the EditPage menu action, which starts the editor for the whole list.
            if ("EditPage".equals(item.getItemId())) {
                item.getAction().run();
            }
        }
        ShadowActivity.IntentForResult toEditor = Shadows.shadowOf(list).getNextStartedActivityForResult();
        ScannerListEditActivity editor = open(ScannerListEditActivity.class, toEditor.intent);
        ListView rows = editor.findViewById(R.id.editor_list);
        // Each editor row shows the scanner's name joined to its instrument's display name.
        assertTrue(texts(rows.getAdapter().getView(0, null, rows)).contains("My losers - US Stocks"));
        assertTrue(texts(rows.getAdapter().getView(1, null, rows)).contains("My gainers - US Futures"));

        // Tapping a row checks it, and the toolbar title then counts the checked rows.
        Shadows.shadowOf(rows).performItemClick(0);
        assertEquals("1 Selected", ((TextView) editor.getToolbar().getTitleView()).getText().toString());
        editor.getToolbar().findViewById(R.id.deleteTool).performClick();
        // The delete tool drops the checked row from the editor's list at once, while the stored
        // scanners still hold both until the edit is saved.
        assertEquals(1, rows.getAdapter().getCount());

        // leaving the editor asks whether to save; saving keeps the other scanner only
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(editor.isFinishing());
        // Only My gainers remains, so the stored text is its single line with no trailing newline.
        assertEquals("My gainers|FUT|TOP_PERC_GAIN||", AppPreferences.instance.getScanners());
    }

    /**
     * Answers the list's first request with INSTRUMENTS, so the list has the instrument names it
     * shows beside each stored scanner.
     */
    private ScannersListActivity openList() {
        ScannersListActivity list = open(ScannersListActivity.class, new Intent(RuntimeEnvironment.getApplication(), ScannersListActivity.class));
        FixFieldMap sent = session.lastSent();
        session.reply(sent.getFieldValue(35), sent.getFieldValue(320), INSTRUMENTS);
        ShadowLooper.idleMainLooper();
        return list;
    }

    /** Taps the scanner at the list position and opens the screen the tap starts. */
    private ScannerActivity openScanner(ScannersListActivity list, int position) {
        Shadows.shadowOf((ListView) list.findViewById(R.id.scanners_list)).performItemClick(position);
        Intent next = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(ScannerActivity.class.getName(), next.getComponent().getClassName());
        return open(ScannerActivity.class, next);
    }

    /**
     * setup takes the screen through create, start and resume. The controller is recorded for
     * stop, and the check fails at once, naming the screen class, if the screen finished itself.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        ShadowLooper.idleMainLooper();
        assertFalse(type.getSimpleName() + " refused to show", screen.get().isFinishing());
        return screen.get();
    }

    /**
     * Every EditText under the filters panel, and the tests type into the first.
     */
    private static List<EditText> filterFields(EditFiltersActivity editor) {
        List<EditText> fields = new ArrayList<>();
        OtherScreensTest.collect(editor.findViewById(R.id.filters_panel), EditText.class, fields);
        return fields;
    }

    /**
     * Takes every TextView's text, shown or not, because rows built by getView are not attached to
     * a window, where a shown-only check would drop them.
     */
    private static List<String> texts(View root) {
        List<TextView> views = new ArrayList<>();
        OtherScreensTest.collect(root, TextView.class, views);
        List<String> shown = new ArrayList<>();
        for (TextView view : views) {
            shown.add(view.getText().toString());
        }
        return shown;
    }
}
