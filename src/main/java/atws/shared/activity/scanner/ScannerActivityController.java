/*
 * Wires a scanner screen to its list. initialize reads the launch extras and picks the scanner to
 * show, then builds the table adapter once, binds it to the screen's list view, and either reuses
 * the current page or opens a new one for that scanner. When no scanner matches, the subclass gets
 * onNoScanners and setup stops before any table exists. handleResult later applies an edit result
 * to the stored settings, saves them and resubscribes the session. Subclasses supply the table,
 * the row click listener and the onReady and onNoScanners hooks.
 */
package atws.shared.activity.scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.LogUtils;
import app.store.LabeledBase;
import app.store.LabeledPair;
import app.store.ListItem;
import app.store.NamedItem;
import app.store.ParamUtils;
import app.store.RecordStore;
import app.store.SymbolFilter;

import atws.shared.AppResources;
import atws.shared.util.ViewUtils;

import java.util.List;

public abstract class ScannerActivityController<T extends ScannerTable> {

    /**
     * Screen host set by initialize; getActivity and hideTableHeader read it, so initialize must
     * run first.
     */
    protected ListScreen activity;
    /**
     * Either a NamedItem built from a launch blob or an entry taken from the visible settings
     * list.
     */
    protected LabeledBase selectedScanner;
    private View rootView;
    private ListPresenter scanSession;
    /**
     * Created on the first initialize; later calls on the same controller keep this adapter.
     */
    private T table;

    public T getTable() {
        return table;
    }

    public LabeledBase getSelectedScanner() {
        return selectedScanner;
    }

    public ListPresenter getScanSession() {
        return scanSession;
    }

    private static RecordStore getSettings() {
        return ScannerSettings.getInstance();
    }

    /**
     * Expects intent extras to be present. A non-null BLOB takes precedence over looking the
     * scanner up by name and instrument code.
     */
    public void initialize(ListScreen activity, View rootView) {

        this.activity = activity;
        this.rootView = rootView;
        Intent intent = activity.getIntent();
        Bundle extras = intent.getExtras();
        String instrumentCode = extras.getString("INSTRUMENT_CODE");
        String blob = extras.getString("BLOB");
        String scanner = extras.getString("SCANNER_NAME");

        List<LabeledBase> visible = getSettings().getVisible();
        // A blob describes the scanner directly, so the visible list is not searched.
        if (blob != null) {
            selectedScanner = new NamedItem(scanner, blob);
        } else {
            // The index is -1 for an empty list, so an empty list and an unmatched name both take
            // the early exit below.
            int index = visible.size() > 0 ?
                    ParamUtils.indexOfEntry(visible, scanner, instrumentCode) : -1;
            if (visible.size() == 0 || index < 0) {
                LogUtils.logFailure(index < 0 ? "Open scanner not found!" +
                        " name=" + scanner +
                        " instrument=" + instrumentCode :
                        "Scanners model is empty.");
                onNoScanners();
                return;
            }
            selectedScanner = visible.get(index);
        }
        // onReady runs before createTable and before any page is opened.
        onReady();
        ListPresenter currentPage = this.activity.getCurrentPage();
        // The spec of an already open page goes to createTable; with no open page it is null.
        ScannerTableScreen spec = currentPage == null ? null : currentPage.getSpec();
        ListView listView = this.activity.getListView();
        if (table == null)
            table = createTable(spec);

        this.activity.refreshPages();
        listView.setAdapter(table);
        listView.setOnItemClickListener(createItemClickListener());

        ViewUtils.bindTableView(this.rootView, listView, table);

        // Reuse the current page, or open one for the selected scanner.
        ScannerTableScreen scannerTableModel = table.getScanModel();
        // The scanner is set on the table model before openPage receives that model, so a newly
        // opened page starts with it.
        scannerTableModel.setScanner(selectedScanner);
        scanSession = currentPage != null ?
                currentPage :
                this.activity.openPage(scannerTableModel);
    }

    /**
     * Installed on the list view by initialize, so it decides what a row tap does.
     */
    protected abstract AdapterView.OnItemClickListener createItemClickListener();

    protected Activity getActivity() {
        return activity.getContract();
    }

    /**
     * Acts only on result code 2; other codes leave settings and the session untouched. It finds
     * the edited scanner in the visible list by payload name and instrument code, and replaces its
     * first filter's code and items with the edited ones. It then saves the settings, makes that
     * entry the selected scanner and resubscribes, so the session reruns with the new filter. It
     * needs initialize to have set the table and session.
     */
    public void handleResult(int resultCode, Intent data) {
        if (resultCode == 2) {
            String instrument = data.getStringExtra("INSTRUMENT_CODE");
            ScannerEditPresenter.FilterState payload =
                    (ScannerEditPresenter.FilterState) data.getParcelableExtra(ScannerEditPresenter.FilterState.FILTER_EXTRA);
            List<ListItem> scanners = ScannerSettings.extractScanners(data);
            int index = ParamUtils.indexOfEntry(getSettings().getVisible(), payload.getName(), instrument);
            // The entry is cast to LabeledPair, so scanners edited this way must be pairs.
            LabeledPair scanner = (LabeledPair) getSettings().getVisible().get(index);
            SymbolFilter filter1 = scanner.getFirst();
            filter1.setFilter(payload.getCode());
            filter1.setItems(scanners);

            getSettings().save();
            selectedScanner = scanner;
            table.getScanModel().setScanner(selectedScanner);
            scanSession.resubscribe();
        }
    }

    /**
     * Posts the work to the UI thread, so it can be called from a background thread.
     */
    public void hideTableHeader(String[] headers) {
        activity.getContract().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View header = rootView.findViewById(AppResources.ViewIds.table_header);
                header.setVisibility(View.GONE);
            }
        });
    }

    protected abstract void onReady();

    /**
     * Receives the current page's spec, or null when no page is open yet.
     */
    protected abstract T createTable(ScannerTableScreen tableModel);

    protected abstract void onNoScanners();
}
