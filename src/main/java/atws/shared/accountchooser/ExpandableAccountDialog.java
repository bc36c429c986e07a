/*
 * Dialog that lists account groups as an expandable, searchable tree and switches the active
 * account when a row is picked. Rows come from the allocation holder through buildItems, and they
 * are rebuilt by reloadItems when the adapter asks for a refresh or when delayed data arrives. The
 * expanded groups are restored from user settings on open and written back on dismiss, under a
 * separate setting for the sub-account mode. An account listener is added in onStart and removed
 * in onStop. Picking a row switches the account only when it differs from the current one, then
 * dismisses the dialog and notifies the callback.
 */
package atws.shared.accountchooser;

import app.allocation.Account;
import app.allocation.AccountChangeListener;
import app.allocation.AllocationDataHolder;
import app.allocation.AllocationDataListener;
import app.allocation.AllocationDetailsHolder;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.view.WindowManager;
import android.widget.SearchView;

import app.LogUtils;

import atws.shared.AppResources;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.SafeAlertDialog;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.util.ViewUtils;

import pricing.TradingControl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExpandableAccountDialog extends SafeAlertDialog {
    /**
     * Bundle keys read by the constructor; the two boolean keys default to true when missing.
     */
    public static String sendChangeRequestKey = "send_account_change_request";
    public static String changeAccountKey = "change_account";
    public static String selectedAllocationKey = "selected_allocation_id";

    /**
     * Shared paint used only to measure a sample row height in computeVisibleRows.
     */
    private static TextPaint measurePaint = new TextPaint();

    private final boolean sendChangeRequestEnabled;
    private final boolean changeAccountEnabled;
    private final Account selectedAccount;

    /**
     * After each data change, if the active filter expands all, every top-level group is opened.
     */
    private final RecyclerView.AdapterDataObserver allocationObserver;
    private final ChooserAdapter adapter;
    private final SearchView searchView;
    private final RecyclerView listView;
    private final View loadingView;

    private final AccountChangeListener accountChangeListener;

    private final ChooserAdapter.ChooserAdapterListener chooserListener;

    private final AccountSelectionCallback callback;

    protected Account getSelectedAccount() {
        return AccountChoicerView.orDefaultAccount(selectedAccount);
    }

    /**
     * Created only when the dialog must wait for allocation data; null otherwise, and each use
     * checks for that.
     */
    private AllocationDataListener expandableDialog;
    private final Runnable refreshRunnable;
    private final DisplayMode displayMode;

    private static TradingControl getAccountDataHolder() {
        return TradingControl.getInstance();
    }

    public ExpandableAccountDialog(final Context context, Bundle data, AccountSelectionCallback callback) {
        super(context);

        // Reads the adapter field when it fires, which works because the observer is registered
        // only after the adapter is assigned.
        allocationObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                ChooserAdapter.ChooserAdapterGroup currentGroup = adapter.getSearchFilter();
                if (adapter.getItemCount() > 0 && currentGroup != null && currentGroup.isExpandAll()) {
                    for (int ciGroup = 0; ciGroup < adapter.getTopLevelCount(); ciGroup++) {
                        ChooserItem item = adapter.getItemAt(ciGroup);
                        item.setExpanded(true);
                    }
                }
            }
        };

        accountChangeListener = new AccountChangeListener() {
            @Override
            public void onAccountChanged(Account account) {
                // The refresh is posted rather than run inside the listener call.
                BaseTwsPlatform.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        };

        chooserListener = new ChooserAdapter.ChooserAdapterListener() {
            @Override
            public void onItemSelected(AccountItem ci) {
                // A null item, a row without an account, or the already selected account only
                // closes the dialog; no switch or callback happens.
                Account currentAccount = getSelectedAccount();
                Account allocation = ci != null ? ci.getAccount() : null;
                if (allocation != null && !LogUtils.equalsNullSafe(currentAccount, allocation)) {
                    notifyAccountSelected(allocation);
                    if (ExpandableAccountDialog.this.callback != null) {
                        ExpandableAccountDialog.this.callback.onAccountSelected(allocation);
                    }
                }
                closeAndNotify();
            }
        };

        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                reloadItems();
            }
        };

        this.callback = callback;
        // A missing bundle or a missing key both leave the option enabled.
        sendChangeRequestEnabled = data == null || data.getBoolean(sendChangeRequestKey, true);
        changeAccountEnabled = data == null || data.getBoolean(changeAccountKey, true);
        selectedAccount = data != null && data.containsKey(selectedAllocationKey) ? AllocationDataHolder.findAllocationByKey(data.getString(selectedAllocationKey)) : null;
        DisplayMode tmpDisplayMode;
        try {
            // A missing mode string makes valueOf throw, as does an unknown name; both fall back
            // to the primary chooser.
            tmpDisplayMode = data != null ? DisplayMode.valueOf(data.getString("expandable_allocation_display_mode")) : DisplayMode.PRIMARY_CHOOSER;
        } catch (Exception e) {
            LogUtils.logError("Failed to parse", e);
            tmpDisplayMode = DisplayMode.PRIMARY_CHOOSER;
        }
        displayMode = tmpDisplayMode;

        setView(getLayoutInflater().inflate(AppResources.LayoutRes.expandable_list_container, null));
        listView = (RecyclerView) getContentView().findViewById(AppResources.IdRes.expandable_list_view);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        loadingView = getContentView().findViewById(AppResources.IdRes.list_progress_loading_container);
        // The callback must be non-null here, since its account keys are read directly.
        List<ChooserRow> items = buildItems(callback.getAccountKeys(), displayMode);

        adapter = new ChooserAdapter(context, items, getSelectedAccount(), refreshRunnable, callback.getAccountKeys());
        listView.setAdapter(adapter);
        adapter.registerAdapterDataObserver(allocationObserver);
        adapter.setListener(chooserListener);

        // Needs the adapter to be set up, because it expands groups by id or around the selected
        // row.
        restoreExpandedState();

        searchView = (SearchView) getContentView().findViewById(AppResources.IdRes.expandable_list_search_view);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                adapter.getSearchFilter().filter(LogUtils.nullToEmptyString(newText).trim());
                return true;
            }
        });
        // The search box appears only for more than 10 visible rows; for example, 11 rows show it
        // and 10 hide it.
        searchView.setVisibility(adapter.getVisibleCount() > 10 ? View.VISIBLE : View.GONE);

        int scrollPos = adapter.getSelectedPosition();
        if (scrollPos > -1) {
            listView.scrollToPosition(scrollPos);
        }

        // Resizes the dialog when the keyboard opens, so the list stays reachable while searching.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // With the auto-login flag set, the data may still be loading, so the spinner shows and
        // the listener waits for it.
        boolean needWaitForData = getAccountDataHolder().getReadOnlyState().isAutoLoginFlag();
        loadingView.setVisibility(needWaitForData ? View.VISIBLE : View.GONE);

        if (needWaitForData) {
            expandableDialog = new AllocationDataListener("ExpandableAllocationDialog") {
                @Override
                protected void onReady() {
                    refreshAfterFetch();
                }
            };
            expandableDialog.subscribe();
        }
    }

    /**
     * Rebuilds the rows from current data, then reapplies the search visibility and the expanded
     * state.
     */
    private void reloadItems() {
        List<ChooserRow> items = buildItems(callback.getAccountKeys(), displayMode);
        adapter.replaceAll(items);

        searchView.setVisibility(adapter.getVisibleCount() > 10 ? View.VISIBLE : View.GONE);

        restoreExpandedState();
    }

    /**
     * Reloads as soon as either models or groups are ready. The spinner is hidden only once both
     * are.
     */
    private void refreshAfterFetch() {
        if (expandableDialog != null) {
            if (expandableDialog.isGlobalModelsReady() || expandableDialog.isGroupsReady()) {
                reloadItems();
                adapter.notifyDataSetChanged();
            }

            if (expandableDialog.isGlobalModelsReady() && expandableDialog.isGroupsReady()) {
                loadingView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (expandableDialog != null) {
            expandableDialog.unsubscribe();
        }
        if (adapter != null) {
            adapter.unregisterChangeCallback();
        }
        // Saved after the adapter is released, so serializeExpandedIds must still work after release.
        saveExpandedGroups(displayMode.showsSubAccounts());
    }

    private void restoreExpandedState() {
        String savedGroups = loadSavedExpandedGroups(displayMode.showsSubAccounts());
        boolean somethingWasRestored = !LogUtils.isEmptyText(savedGroups) && adapter.expandByIds(savedGroups);

        if (!somethingWasRestored) {
            // With nothing restored, the groups are opened against the visible row count minus 3
            // (30 visible rows give 27): all of them when their accounts fit, else the selected one.
            int scrollOffset = computeVisibleRows() - 3;
            adapter.expandGroupWithSelected(scrollOffset);
        }
    }

    /**
     * Estimates how many rows fit on screen: one line of sample text at width 300 plus the
     * component gap above and below. For example, a 40 px line with an 8 px gap gives 56 px, and
     * 1920 / 56 = 34 rows by integer division.
     */
    private int computeVisibleRows() {
        StaticLayout layout = new StaticLayout("100000", measurePaint, 300, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        int itemHeight = layout.getHeight() + ResourceLookup.getDimensionPixels(AppResources.DimenRes.component_gap) * 2;// let's assume that it's 1 line high plus component_gap top and bottom
        int screenHeight = ViewUtils.getDisplayMetrics(getContext()).heightPixels;
        return screenHeight / itemHeight;
    }

    /**
     * Switches the account only when changing accounts is enabled; the callback is still told by
     * the caller.
     */
    protected void notifyAccountSelected(Account allocation) {
        if (changeAccountEnabled) {
            AccountChoicerView.switchAccount(allocation, sendChangeRequestEnabled, getContext());
        }
    }

    /**
     * Paired with onStop so account updates refresh the list only while the dialog is started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        getAccountDataHolder().addAccountListener(accountChangeListener);
    }

    /**
     * Does nothing when there are no persistent settings. The mode selects which of the two stored
     * states is written.
     */
    private void saveExpandedGroups(boolean forSubAccounts) {
        PersistentSettings persistentSettings = UserPersistentStorage.persistentSettings();
        if (persistentSettings != null) {
            if (forSubAccounts) {
                persistentSettings.setAllocationGroupsSecondaryExpandState(adapter.serializeExpandedIds());
            } else {
                persistentSettings.setAllocationGroupsExpandState(adapter.serializeExpandedIds());
            }
        }
    }

    /**
     * Returns null when there are no settings. The two modes read separate stored values, matching
     * saveExpandedGroups.
     */
    private static String loadSavedExpandedGroups(boolean forSubAccounts) {
        PersistentSettings persistentSettings = UserPersistentStorage.persistentSettings();
        String groups = null;
        if (persistentSettings != null) {
            if (forSubAccounts) {
                groups = persistentSettings.getSubAccountGroups();
            } else {
                groups = persistentSettings.getGroups();
            }
        }
        if (LogUtils.isRecording()) {
            if (!LogUtils.isEmptyText(groups)) {
                LogUtils.logMessage(String.format("ExpandableAllocationDialog.getSavedExpandedGroups: restoring from %s to Allocations", groups));
            } else {
                LogUtils.logMessage(String.format("ExpandableAllocationDialog.getSavedExpandedGroups: failed to restore from %s.", groups));
            }
        }
        return groups;
    }

    /**
     * Dismisses first, which also saves the expanded state, and then informs the callback.
     */
    private void closeAndNotify() {
        dismiss();
        if (callback != null) {
            callback.onDismissed();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        getAccountDataHolder().removeAccountListener(accountChangeListener);
    }

    /**
     * The sub-account mode takes the holder's selected details and ignores the given keys; other
     * modes filter the details by them. Only the order-place primary mode passes the keys on to
     * each row; the others pass an empty list.
     */
    public static List<ChooserRow>  buildItems(List<String> accounts, DisplayMode displayMode) {
        AllocationDataHolder alh = getAccountDataHolder().getAllocationHolder();
        List<AllocationDetailsHolder> models = displayMode.showsSubAccounts() ? alh.getSelectedDetails() : alh.filterDetails(accounts);
        List<ChooserRow> rowList = new ArrayList<ChooserRow>();

        List<String> contextSelectedAccount =  displayMode == DisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT ? accounts : Collections.<String>emptyList();

        for (AllocationDetailsHolder model : models) {
            rowList.add(new ChooserRow(model, displayMode, contextSelectedAccount));
        }

        return rowList;
    }
}
