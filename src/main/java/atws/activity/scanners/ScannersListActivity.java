/*
 * Lists the available scanners and lets the user create, edit or remove them. A
 * ScannersListPresenter attached to the decor view does the work. Whether the screen was opened
 * from the navigation menu sets the title layout, the transparency, whether it reports itself
 * loaded, and what the navigation button does. Removal is offered two ways: a long-press context
 * menu for user-defined scanners, and an overflow item that acts on the spinner's selection.
 * Activity results, dialogs and saved state go to the presenter. The edit-page item starts
 * ScannerListEditActivity with request code 2.
 */
package atws.activity.scanners;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import atws.activity.base.BaseActivity;
import atws.activity.base.FlagAware;
import atws.activity.base.MarkerInterface;
import atws.app.AppRegistry;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.Marker;
import atws.shared.activity.pageconfig.PageConfigMenuItem;
import atws.shared.activity.pageconfig.MenuItemsProvider;
import atws.shared.activity.pageconfig.MenuPairsListener;
import atws.shared.activity.scanner.Editor;
import atws.shared.activity.scanner.ScannerListView;
import atws.shared.activity.scanner.ScannerRowItem;
import atws.shared.activity.scanner.ScannersListPresenter;
import atws.shared.activity.scanner.SessionHost;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.TwsToolbar;

import app.rows.Row;
import app.store.LabeledPair;

import java.util.ArrayList;
import java.util.List;

public class ScannersListActivity extends BaseActivity<ScannersListController> implements FlagAware, MarkerInterface, Marker, MenuItemsProvider, SessionHost {

    /**
     * Created in onCreateGuarded; the menu, dialog, result and state callbacks all use it.
     */
    private ScannersListPresenter scannerController;

    @Override
    public Editor getCurrentEditor() {
        return super.getWindowComponent();
    }

    @Override
    public BaseSubscription.SubscriptionKey getActivityState() {
        return AppRegistry.ScannersListKey;
    }


    @Override
    protected int getTitleLayoutId() {
        return isFromNavMenu() ? R.layout.window_title_default_3dot : R.layout.window_title_default_back_search_3dot;
    }

    @Override
    protected boolean usesCustomTheme() {
        return true;
    }

    @Override
    public boolean isLoaded() {
        // Reports itself loaded at once only when opened from the navigation menu.
        return isFromNavMenu();
    }

    @Override
    protected boolean isTransparent() {
        // Transparent only when not opened from the navigation menu.
        return !isFromNavMenu();
    }

    @Override
    public void onNavMenuClick(View v) {
        // When opened from the navigation menu the base behaviour runs; otherwise the button acts
        // as back.
        if (isFromNavMenu()) {
            super.onNavMenuClick(v);
        } else {
            onBackPressed();
        }
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.scanners_list);

        TwsToolbar tb = getToolbar();
        tb.setTitleText(ResourceLookup.getString(R.string.SCANNERS));

        scannerController = new ScannersListPresenter();
        scannerController.initialize(this, getWindow().getDecorView());
    }

    @Override
    public Editor getEditor(ScannerListView listView) {
        // Each list view gets a new ScannersListController bound to this screen's subscription
        // key; getDefaultState later reads it back through the presenter.
        return new ScannersListController(listView, getActivityState());
    }

    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and results without data never reach the presenter.
        if (resultCode == Activity.RESULT_OK && data != null) {
            scannerController.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The long-pressed list position indexes the presenter model's rows directly, so list and
        // model positions must match.
        ScannerRowItem scannerRowItem = (ScannerRowItem) scannerController.getModel().getRows2().getRow(info.position);

        // Only user-defined scanners (filter pairs) can be removed; predefined and cloud scanners
        // and the header rows get no context menu.
        if (!scannerRowItem.isPredefined() && scannerRowItem.getItem() instanceof LabeledPair) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.scanners_list_context_menu, menu);
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        boolean res = true;
        // The remove item deletes the pressed row and returns true; other ids go to the base
        // class, and its answer is returned.
        switch (item.getItemId()) {
            case R.id.remove_scanner:
                scannerController.deleteScanner(info.position);
                break;
            default:
                res = super.onContextItemSelected(item);
                break;
        }
        return res;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The presenter builds its own dialogs; a null result hands the id to the base class.
        Dialog res = scannerController.createDialog(id);

        if (res == null) {
            res = super.onCreateDialog(id);
        }

        return res;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Each time dialog 82 is shown it gets two label/enabled pairs. Remove is enabled only
            // for a selected row that is not predefined. Edit page is enabled only when the scan
            // model has rows. Example: with no spinner selection the position is -1, selection is
            // null and remove is disabled.
            case 82:
                if (dialog instanceof MenuPairsListener) {
                    int location = scannerController.getSpinner().getSelectedItemPosition();
                    Row selection = (location >= 0) ? scannerController.getModel().getRows2().getRow(location) : null;
                    MenuPairsListener pairs = (MenuPairsListener) dialog;
                    ArrayList<Pair> res = new ArrayList<Pair>();
                    res.add(new Pair(ResourceLookup.getString(R.string.REMOVE_SCANNER), !(selection == null || selection.isPredefined())));
                    res.add(new Pair(ResourceLookup.getString(R.string.EDIT_PAGE), scannerController.getTable().getScanModel().size() > 0));
                    pairs.onPairsChanged(res);
                }
                break;
        }
    }

    @Override
    protected void onSaveState(Bundle outState) {
        // Only the presenter's state is saved here, while restoring also runs the base class
        // first.
        scannerController.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        scannerController.restoreState(inState);
    }

    @Override
    protected BaseSubscription getDefaultState() {
        // Cast to ScannersListController, the type getEditor builds.
        ScannersListController ctrl = (ScannersListController) scannerController.getController();
        return ctrl;
    }

    public void onRefresh() {
        scannerController.refresh();
    }

    public void onEditPage() {
        scannerController.editPage();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public List<PageConfigMenuItem<? extends Object>> getItems() {
        List<PageConfigMenuItem<? extends Object>> res = new ArrayList<>();

        Runnable onCreate = new Runnable() {
            @Override
            public void run() {
                scannerController.createScanner();
            }
        };
        res.add(new PageConfigMenuItem<>(ResourceLookup.getString(R.string.CREATE_SCANNER), PageConfigMenuItem.MenuItemType.ACTION, onCreate, null, "CreateScanner"));

        Runnable onEdit = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(ScannersListActivity.this, ScannerListEditActivity.class);
                // Request code 2, so the edit screen's OK result goes through handleActivityResult
                // to the presenter.
                startActivityForResult(intent, 2);
            }
        };
        res.add(new PageConfigMenuItem<>(ResourceLookup.getString(R.string.EDIT_PAGE), PageConfigMenuItem.MenuItemType.ACTION, onEdit, null, "EditPage"));

        Runnable onRemove = new Runnable() {
            @Override
            public void run() {
                // Removes the scanner at the spinner's selected position, whereas the context menu
                // uses the long-pressed row.
                scannerController.deleteScanner(scannerController.getSpinner().getSelectedItemPosition());
            }
        };
        res.add(new PageConfigMenuItem<>(ResourceLookup.getString(R.string.REMOVE_SCANNER), PageConfigMenuItem.MenuItemType.ACTION, onRemove, null, "RemoveScanner"));
        return res;
    }
}
