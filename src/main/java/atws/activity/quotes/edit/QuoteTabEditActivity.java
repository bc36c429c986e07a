/*
 * Lets the user manage watchlist tabs: rows are built from watchlist storage, can be checked and
 * deleted, and are written back to storage when the screen finishes or when a save is confirmed.
 * Unsaved state is the contentModified flag combined with the base class's isContentChanged.
 * runWhenReady sends the fab's library launch and finishWithSavedTabs through a save-or-discard
 * dialog while changes are pending. The adapter is rebuilt from storage when the library screen
 * returns, and on resume only if nothing is unsaved.
 */
package atws.activity.quotes.edit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import app.LogUtils;

import atws.activity.ccpcloud.WatchlistLibraryWebAppActivity;
import atws.activity.menu.PendingActionHost;
import atws.app.R;
import atws.helper.ActivityUtils;
import atws.shared.activity.watchlistsync.WatchlistSyncHelper;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.WatchlistPersistentItem;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.table.ArrayRowTableAdapter;
import atws.shared.ui.table.DeleteColumn;
import atws.shared.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import pricing.TradingControl;

public class QuoteTabEditActivity extends BaseTabEditActivity<QuoteTabRow> implements PendingActionHost {

    /**
     * Both titles are resolved once, when the class loads; updateTitle picks one by the current
     * selection count.
     */
    private static final String manageTabsTitle = ResourceLookup.getString(R.string.MANAGE_TABS);
    private static final String selectedTitle = ResourceLookup.getString(R.string.SELECTED);

    /**
     * Tab names carried across the library round trip and handed back as the result;
     * restoreFromIntent resets them from whatever intent it is given.
     */
    private String[] savedTabNames;

    /**
     * Toolbar delete button; updateTitle shows it only while at least one row is checked.
     */
    private View deleteToolView;

    /**
     * Replaced wholesale by initAdapter, so each reload discards the previous rows and their check
     * state.
     */
    private TabAdapter tabAdapter;

    // Whether the tab list has been modified since the last save
    private boolean contentModified;

    @Override
    protected int getToolbarLayout() {
        return R.layout.window_title_quote_edit_tools;
    }

    @Override
    protected boolean isFabAllowed() {
        return true;
    }

    @Override
    protected int getContentLayout() {
        return R.layout.tab_editor;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // A saved instance state takes precedence over the launch intent, so the modified flag
        // survives recreation.
        Bundle extras = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (extras != null) {
            contentModified = extras.getBoolean("atws.form.quotes.quotesPageContentModifiedFlag", false);
            savedTabNames = extras.getStringArray("atws.form.quotes.quotesPageContentModified");
        }

        TwsToolbar toolbar = getToolbar();
        if (toolbar != null) {
            deleteToolView = toolbar.findViewById(R.id.deleteTool);
            if (deleteToolView != null) {
                deleteToolView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteSelectedTabs();
                    }
                });
            }
        }

        // Opening the library goes through runWhenReady, so pending edits trigger the save dialog
        // first; its result comes back under request code 1.
        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.add_button);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runWhenReady(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = WatchlistLibraryWebAppActivity.createIntent((Context) QuoteTabEditActivity.this);
                        if (savedTabNames != null) {
                            intent.putExtra("atws.form.quotes.quotesPageContentModified", savedTabNames);
                        }
                        startActivityForResult(intent, 1);
                    }
                });
            }
        });

        ViewUtils.setVisibleOrGone(fab, TradingControl.getInstance().getSettings().isFabEnabled());

        // A footer placeholder that cannot be selected lets the last real row scroll clear of the
        // floating button.
        if (TradingControl.getInstance().getSettings().isFabEnabled()) {
            // hack to rearrange button from floating over the list - make it last element there
            View fabPlaceHolder = getLayoutInflater().inflate(R.layout.fab_placeholder, null);
            getListView().addFooterView(fabPlaceHolder, null, false);
        }

        updateTitle();
    }

    @Override
    protected void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        // Stores hasUnsavedChanges() rather than the bare flag, so changes detected by
        // isContentChanged are also restored as contentModified.
        outState.putBoolean("atws.form.quotes.quotesPageContentModifiedFlag", hasUnsavedChanges());
        if (savedTabNames != null) {
            outState.putStringArray("atws.form.quotes.quotesPageContentModified", savedTabNames);
        }
    }

    @Override
    protected void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // After the library screen returns, with any result code, rows are rebuilt from storage,
        // since the library may have changed the stored watchlists.
        if (requestCode == 1) {
            reloadTabs();

        } else {
            super.onActivityResultGuarded(requestCode, resultCode, data);
        }
    }

    private void reloadTabs() {
        String[] tabNames = getSelectedTabNames();

        // Passing no selection array leaves every rebuilt row unchecked.
        initAdapter(null, null, tabNames, null);

        // The list must be pointed at the new adapter, because initAdapter creates a fresh
        // instance rather than refilling the old one.
        getListView().setAdapter(getRowAdapter());

        applyTabNames(tabNames);
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        // Reloading here would wipe pending deletions, so it is skipped while changes are unsaved.
        if (!hasUnsavedChanges()) {
            reloadTabs();
        }
    }

    private static class TabAdapter extends ArrayRowTableAdapter<QuoteTabRow> {

        public TabAdapter(Activity parent, ArrayList<QuoteTabRow> rowList) {
            super(parent, R.layout.quote_tab_edit_row_layout, new TabCallbacks(), new DeleteColumn());
            // The incoming rows are copied into the adapter's own list, so later edits through
            // getRowList do not touch the caller's list.
            getRowList().addAll(rowList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            if (view != null) {
                // Views can be recycled, so the checkbox is re-synced with the row's delete mark
                // on every bind.
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_id);
                DeleteColumn.Deletable tab = getRow(position);

                if (checkBox != null) {
                    checkBox.setChecked(tab.isDeleteChecked());
                }
            }

            return view;
        }
    }

    private void deleteSelectedTabs() {
        // With nothing checked this is a no-op and contentModified stays unchanged.
        if (countSelectedTabs() > 0) {
            ArrayList<QuoteTabRow> oldTabs = tabAdapter.getRowList();
            ArrayList<QuoteTabRow> newTabs = new ArrayList<QuoteTabRow>();
            for (int i = 0; i < oldTabs.size(); i++) {
                QuoteTabRow tab = oldTabs.get(i);
                if (!tab.isDeleteChecked()) {
                    newTabs.add(tab);
                } else {
                    // The flag is set only when at least one row is actually dropped, which the
                    // guard above already guarantees.
                    contentModified = true;
                }
            }

            setTabs(newTabs);
        }
    }

    /**
     * Refills the existing list in place so the adapter attached to the list view stays the same
     * object.
     */
    private void setTabs(ArrayList<QuoteTabRow> tabs) {
        tabAdapter.getRowList().clear();
        tabAdapter.getRowList().addAll(tabs);
        tabAdapter.notifyPaced();
        updateTitle();
    }

    @Override
    protected void finishWithResult(Intent data) {
        if (data == null) {
            data = new Intent();
        }
        // Any finish that comes through here persists the current rows first.
        saveTabs();

        super.finishWithResult(data);
    }

    private void saveTabs() {
        List<WatchlistPersistentItem> tabs = new ArrayList<WatchlistPersistentItem>();
        // Row order in the adapter becomes the stored watchlist order.
        int n = getRowAdapter().getCount();

        for (int i = 0; i < n; i++) {
            tabs.add(getRowAdapter().getRow(i).getWatchlistItem());
            // Delete marks are cleared while saving so no row stays checked afterwards.
            getRowAt(i).setDeleteChecked(false);
        }

        WatchlistSyncHelper.getWatchlistStorage().saveWatchlists(tabs, null);
        // Names come from the items just saved, using the same id-or-name rule used at load.
        applyTabNames(toTabNames(tabs));

        // Clears only the local flag; hasUnsavedChanges can still report true if isContentChanged
        // does.
        contentModified = false;
    }

    @Override
    public void onRowSelectionChanged() {
        updateTitle();
    }

    @Override
    protected ArrayRowTableAdapter<QuoteTabRow> getRowAdapter() {
        return tabAdapter;
    }

    @Override
    protected void initAdapter(Bundle savedInstanceState, String tab, String[] tabNames, boolean[] tabSelection) {
        ArrayList<QuoteTabRow> rowList;
        if (tabNames != null) {
            rowList = new ArrayList<QuoteTabRow>(tabNames.length);

            for (int i = 0; i < tabNames.length; i++) {
                if (tabNames[i] != null) {
                    // tabSelection is indexed in step with tabNames, so a skipped null name also
                    // skips its flag. findTabByName can return null when no stored watchlist
                    // matches.
                    rowList.add(new QuoteTabRow(findTabByName(tabNames[i]), tabSelection != null && tabSelection[i]));
                }
            }
        } else {
            rowList = new ArrayList<QuoteTabRow>();
        }
        tabAdapter = new TabAdapter(this, rowList);
    }

    @Override
    protected boolean hasUnsavedChanges() {
        // Either a local deletion or a change the base class detects counts as unsaved.
        return contentModified || isContentChanged();
    }

    private int countSelectedTabs() {
        int selected = 0;
        for (DeleteColumn.Deletable deletable : tabAdapter.getRows()) {
            if (deletable.isDeleteChecked()) {
                selected++;
            }
        }
        return selected;
    }

    public final void updateTitle() {
        int selected = countSelectedTabs();

        // With three rows checked the title reads "3 " followed by the selected label; with none
        // it falls back to the manage-tabs title.
        getToolbar().setTitleText(selected > 0 ? (selected + " " + selectedTitle) : manageTabsTitle);
        deleteToolView.setVisibility(selected > 0 ? View.VISIBLE : View.GONE);

        // Action mode is on exactly while at least one row is checked.
        setActionMode(selected > 0);
    }

    public static String[] getSelectedTabNames() {
        return toTabNames(WatchlistSyncHelper.getWatchlistStorage().getAllWatchlists());
    }

    /**
     * Two passes: ids are searched before names, so an id match wins even if another watchlist's
     * name equals the same string.
     */
    private static WatchlistPersistentItem findTabByName(String name) {
        WatchlistPersistentItem result = null;

        List<WatchlistPersistentItem> storedWatchlists = WatchlistSyncHelper.getWatchlistStorage().getAllWatchlists();

        for (WatchlistPersistentItem watchlist : storedWatchlists) {
            if (LogUtils.equalsIgnoreEmpty(watchlist.getId(), name)) {
                result = watchlist;
                break;
            }
        }

        if (result == null) {
            for (WatchlistPersistentItem watchlist : storedWatchlists) {
                if (LogUtils.equalsIgnoreEmpty(watchlist.getName(), name)) {
                    result = watchlist;
                    break;
                }
            }
        }

        return result;
    }

    public static String[] toTabNames(List<WatchlistPersistentItem> tabs) {
        String[] tabNames = new String[tabs.size()];

        for (int i = 0; i < tabs.size(); i++) {
            WatchlistPersistentItem watchlist = tabs.get(i);

            String alias = watchlist.getId();
            // The id is preferred; an item whose id is empty is named by its display name instead,
            // matching the lookup order in findTabByName.
            tabNames[i] = LogUtils.isNonEmpty(alias) ? alias : watchlist.getName();
        }

        return tabNames;
    }

    @Override
    protected void finishWithSavedTabs() {
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                // Without saved names the activity finishes without setting a result.
                if (savedTabNames != null) {
                    Intent intent = new Intent();
                    intent.putExtra("atws.form.quotes.quotesPageContentModified", savedTabNames);

                    setResult(RESULT_OK, intent);
                }

                finish();
            }
        });
    }

    /**
     * Action deferred while the save dialog is open; it runs after either button is chosen.
     */
    private Runnable pendingAction;
    private final Runnable discardAction = new Runnable() {
        @Override
        public void run() {
            // Runs the deferred action at most once and drops it, then removes dialog 4 so it is
            // built anew next time.
            if (pendingAction != null) {
                pendingAction.run();
                pendingAction = null;
            }
            removeDialog(4);
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 4) {
            return ActivityUtils.createConfirmDialog(this,
                    ResourceLookup.getString(R.string.SAVE_CHANGES),
                    R.string.SAVE,
                    R.string.DISCARD,
                    new Runnable() {
                        @Override
                        public void run() {
                            // Save persists the rows, resets savedTabNames to null through an
                            // empty intent, then continues like discard by running the pending
                            // action.
                            saveTabs();
                            restoreFromIntent(new Intent());
                            discardAction.run();
                        }
                    },
                    discardAction
            );
        } else {
            return super.onCreateDialog(id);
        }
    }

    @Override
    public void runWhenReady(Runnable onSuccess) {
        // The dialog appears only when something is unsaved and canShowConfirm allows it;
        // otherwise the action runs at once, and a null action is ignored.
        if (hasUnsavedChanges() && canShowConfirm()) {
            pendingAction = onSuccess;
            showDialog(4);
        } else if (onSuccess != null) {
            onSuccess.run();
        }
    }

    @Override
    protected void restoreFromIntent(Intent intent) {
        super.restoreFromIntent(intent);
        savedTabNames = intent.getStringArrayExtra("atws.form.quotes.quotesPageContentModified");
    }

    public static void start(Activity parent) {
        launch(parent);
    }

    public static void startEditor(Activity parent) {
        launch(parent);
    }

    public static void launch(Activity parent) {
        Intent intent = new Intent(parent, QuoteTabEditActivity.class);
        // The current stored tab names are sent with the launch; the editor returns its result
        // under request code 3.
        intent.putExtra("atws.form.quotes.quotesPageContent", QuoteTabEditActivity.getSelectedTabNames());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        parent.startActivityForResult(intent, 3);
    }
}
