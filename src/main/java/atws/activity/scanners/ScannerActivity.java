/*
 * Shows the rows of one scanner as a table whose adapter comes from a ScannerListController, which
 * also supplies the current page session and the selected scanner. A ViewportState keeps the
 * scroll position in both the saved-state bundle and the launching intent's extras. The position
 * is restored at creation, each time the table reports it has loaded, and on resume. When loading
 * ends, the page header's expanded-row subscription is resubscribed to its contract key. The
 * overflow menu adds an edit item for user-defined scanners, and its result returns with request
 * code 2.
 */
package atws.activity.scanners;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import atws.activity.base.DataProvider;
import atws.app.AppRegistry;
import atws.app.R;
import atws.helper.RootActivityHolder;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.base.Marker;
import atws.shared.activity.pageconfig.PageConfigMenuItem;
import atws.shared.activity.pageconfig.MenuItemsProvider;
import atws.shared.activity.scanner.ListPresenter;
import atws.shared.activity.scanner.ListScreen;
import atws.shared.activity.scanner.ScannerSettings;
import atws.shared.activity.scanner.ScannerTableScreen;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.BoundTableAdapter;
import atws.shared.ui.table.ExpanderCell;
import atws.shared.ui.table.ScrollControlListView;
import atws.shared.ui.table.TableView;
import atws.shared.util.ViewportState;
import atws.ui.table.TableActivity;

import contract.ComboContract;

import app.store.LabeledPair;
import app.store.ListItem;

import java.util.ArrayList;
import java.util.List;

public class ScannerActivity extends TableActivity<ScannerQuotesController> implements DataProvider, ExpandedRowSubscription.ExpandedRowReceiver, Marker, MenuItemsProvider,
        ListScreen {

    /**
     * Built in onCreateGuarded and initialised again on every resume against the current decor
     * view.
     */
    private ScannerListController listController;
    /**
     * Null until onCreateGuarded creates it.
     */
    private ViewportState scrollState;

    @Override
    protected TableView getProcessor() {
        return createDataModel();
    }

    @Override
    protected boolean usesCustomTheme() {
        return true;
    }

    @Override
    protected boolean allowsMaxWidth() {
        return false;
    }

    @Override
    protected int getTitleLayoutId() {
        return R.layout.window_title_default_back_3dot;
    }

    @Override
    protected int getTableViewId() {
        return R.id.quotes_list;
    }

    protected BoundTableAdapter createDataModel() {
        // The table belongs to listController, so this works only after onCreateGuarded has run.
        return listController.getTable();
    }

    @Override
    public BaseSubscription.SubscriptionKey getActivityState() {
        return AppRegistry.ScannerKey;
    }

    @Override
    protected boolean onAuthCancelled() {
        return true;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.scanner_new);
        listController = new ScannerListController();
        listController.initialize(this, getWindow().getDecorView());
        // This first restore reads the bundle. Later restores read the intent extras, where
        // onSaveState and refreshScanners also write the viewport.
        scrollState = new ViewportState((ScrollControlListView) getListView2());
        scrollState.restoreViewport(savedInstanceState);

        ScannerQuotesView view = (ScannerQuotesView) listController.getTable();
        view.setLoadedCallback(new Runnable() {
            @Override
            public void run() {
                ListPresenter session = listController.getScanSession();
                // The session or its header may be null; in either case no resubscription is made.
                ExpandedRowSubscription h =  (session != null) ? session.getHeader(): null;
                if (h != null) {
                    // The header key is cast to ComboContract, so the header must be keyed by a
                    // combo contract.
                    h.subscribeReceiver((ComboContract) h.getKey());
                }
                if (scrollState != null) {
                    scrollState.restoreViewport(getIntent().getExtras());
                }

            }
        });
    }

    @Override
    public void onNavMenuClick(View view) {
        onBackPressed();
    }

    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 is the one the edit-scanner menu item uses; other codes and cancelled
        // results are ignored.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            listController.handleResult(requestCode, data);
        }
    }

    @Override
    protected BaseSubscription<?> getDefaultState() {
        // The session is cast to ScannerQuotesController, the type openPage creates; null before
        // the controller exists.
        return (listController != null) ? (ScannerQuotesController) listController.getScanSession() : null;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * The activity the scanner controller works in (ListScreen).
     */
    @Override
    public Activity getContract() {
        return this;
    }

    @Override
    public ListPresenter openPage(ScannerTableScreen scannerModel) {
        // Each opened page gets a new ScannerQuotesController bound to this screen's subscription
        // key.
        return new ScannerQuotesController(scannerModel, getActivityState()); 
    }

    @Override
    public ListView getListView() {
        return getListView2();
    }

    @Override
    protected void onSaveState(Bundle outState) {
        // The viewport goes into both the bundle and the intent, so later restores from the intent
        // extras see the latest position.
        scrollState.saveViewport(outState);
        scrollState.saveViewportToIntent(getIntent());
        super.onSaveState(outState);
    }

    @Override
    public ListPresenter getCurrentPage() {
        return getWindowComponent();
    }

    @Override
    protected void resumeDelegate() {
        listController.initialize(this, getWindow().getDecorView());

        super.resumeDelegate();
        ((ScannerQuotesView) listController.getTable()).resetLoadedCount();
        if (scrollState != null) {
            scrollState.restoreViewport(getIntent().getExtras());
        }
    }

    /**
     * Stores the scroll position in the intent, which the loaded callback and resumeDelegate
     * restore from, then resets the table's loaded count.
     */
    public void refreshScanners() {
        if (scrollState != null) {
            scrollState.saveViewportToIntent(getIntent());
        }

        ((ScannerQuotesView) listController.getTable()).resetLoadedCount();
    }

    public void setErrorItems(final String[] errorItems) {
        // The view changes are posted with runOnUiThread, so callers need not be on the UI thread.
        // The window shows the error drawable and the header is hidden using the given items.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWindow().setBackgroundDrawableResource(R.drawable.error_bg);
                listController.hideTableHeader(errorItems);
            }
        });
    }

    @Override
    public void refreshPages() {
        updateListFooter(getListView2());
    }

    @Override
    public RootActivityHolder<ScannerActivity> getDataSource() {
        return new RootActivityHolder<>(ScannerActivity.class);
    }

    @Override
    public void onModel(ExpanderCell cell) {
        ((ScannerQuotesView) listController.getTable()).applySelection(cell);
    }

    @Override
    public void pushHistory(String text, ListItem item) {
    }

    @Override
    public boolean isRealtime() {
        return false;
    }

    @Override
    public List<PageConfigMenuItem<? extends Object>> getItems() {
        List<PageConfigMenuItem<? extends Object>> res = new ArrayList<>();
        // The edit item is offered only when the selected scanner is a LabeledPair, the type
        // ScannerSettings.createIntent takes.
        if (listController.getSelectedScanner() instanceof LabeledPair) {
            Runnable onEdit = new Runnable() {
                @Override
                public void run() {
                    Intent intent = ScannerSettings.createIntent(ScannerActivity.this, (LabeledPair) listController.getSelectedScanner());
                    startActivityForResult(intent, 2);
                }
            };
            res.add(new PageConfigMenuItem<>(ResourceLookup.getString(R.string.EDIT_SCANNER), PageConfigMenuItem.MenuItemType.ACTION, onEdit, null, "EditScanner"));
        }

        // The base menu items follow the screen-specific one.
        addDefaultMenuItems(res);
        return res;
    }
}
