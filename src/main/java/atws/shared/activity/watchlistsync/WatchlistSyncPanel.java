/*
 * Lets the user pick a source device in a tab strip, downloads that device's watchlist
 * configuration from cloud storage on a worker thread, and shows two check lists: local watchlists
 * to synchronize and remote ones to import. The chosen mode button merges the checked items into
 * the user's persistent watchlists and saves them, then redraws the lists and reports any
 * truncated items in a dialog. The host must call initialize before anything else, because every
 * other method reads the views it finds there. Device, mode, info text, downloaded lists, check
 * states and truncation info go into a Bundle in saveState and come back in restoreState, and
 * onPause and onResume detach and reattach the shared exporter.
 */
package atws.shared.activity.watchlistsync;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.LogUtils;

import app.storage.CloudStorage;
import app.storage.CloudWorkerThread;

import atws.shared.AppResources.StringRes;
import atws.shared.AppResources.ViewIds;
import atws.shared.activity.quotes.QuotesPageTracker;
import atws.shared.dialog.BackgroundActivityDialog;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.persistent.WatchlistPersistentItem;
import atws.shared.ui.SafeProgressDialog;

import pricing.TradingControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public abstract class WatchlistSyncPanel {

    /**
     * Mode values are string resource ids, so the chosen button's label id doubles as the merge
     * mode passed to the helper.
     */
    private static final int OVERWRITE_MODE = StringRes.OVERWRITE;
    /**
     * Tab captions, in tab order; position i here matches position i in targetDeviceIds.
     */
    private static final Integer[] sourceDeviceIds = new Integer[]{
            StringRes.FROM_DESKTOP,
            StringRes.FROM_PHONE,
            StringRes.FROM_TABLET
    };
    /**
     * Device ids indexed by tab position; onTabSelected maps a tab to one of these, and
     * indexOfDevice maps back.
     */
    private static final Integer[] targetDeviceIds = new Integer[]{
            StringRes.DESKTOP,
            StringRes.SMARTPHONE,
            StringRes.TABLET
    };
    private TabLayout deviceTabs;
    private Button importButton;
    private Button overwriteButton;
    private Button appendButton;
    private View bottomButtons;
    private View syncItemList;
    private View importItemList;
    private View syncPanel;
    private SyncCheckList syncAdapter;
    private SyncCheckList importAdapter;
    private ProgressDialog progressDialog;
    private BackgroundActivityDialog truncateDialog;
    private WatchlistExportView host;
    private View rootView;
    /**
     * Null until a tab is first selected or a saved device is restored; the merge and
     * list-building code checks for null before comparing it.
     */
    private Integer selectedDevice;
    private String infoText;
    /**
     * Kept non-null while the truncation dialog is pending so saveState can re-show it, and
     * cleared when the user presses OK.
     */
    private ArrayList<String> truncateInfo;
    /**
     * Set back to OVERWRITE each time a new device is selected.
     */
    private Integer selectedMode = OVERWRITE_MODE;
    private PersistentSettings userStorage = UserPersistentStorage.getPersistentSettings();

    protected WatchlistSyncPanel() {
    }

    /**
     * Caps how many pages the unsynced local watchlists plus checked imports may add up to.
     */
    private int getWatchlistLimit() {
        return QuotesPageTracker.MAX_PAGES;
    }

    /**
     * Sets up the device tabs and their selection listener.
     */
    private void setupTabs(TabLayout tabs) {
        // Tabs are added unselected (false) so no selection event fires before the listener is
        // installed.
        for (int i = 0; i < sourceDeviceIds.length; i++) {
            Integer deviceId = sourceDeviceIds[i];
            tabs.addTab(tabs.newTab().setText(ResourceLookup.getString(deviceId)), false);
        }
        tabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Converts the tab position into a device id, e.g. position 0 gives DESKTOP.
                int sourceDevice = targetDeviceIds[tab.getPosition()];
                // Reselecting the device already loaded does not restart a download.
                if (selectedDevice == null || selectedDevice != null && selectedDevice != sourceDevice) {
                    onDeviceSelected(sourceDevice);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Linear search over the three device ids, returning the tab position of the match.
     */
    private int indexOfDevice(int sourceDevice) {
        for (int i = 0; i < targetDeviceIds.length; i++) {
            if (sourceDevice == targetDeviceIds[i]) {
                return i;
            }
        }
        return sourceDevice;
    }

    /**
     * Drops both adapters and hides all sections before the download, so stale lists from the
     * previous device never show while new data loads.
     */
    private void onDeviceSelected(int deviceValue) {
        importAdapter = syncAdapter = null;
        hideSections();
        selectedDevice = deviceValue;
        selectedMode = OVERWRITE_MODE;
        startDeviceImport(deviceValue);
    }

    /**
     * Must run before any other public method, because it sets the host, the root view and every
     * view field they use.
     */
    public void initialize(WatchlistExportView host, View rootView, Bundle savedInstanceState) {
        this.host = host;
        this.rootView = rootView;
        deviceTabs = (TabLayout) findView(ViewIds.import_tabs);
        importButton = (Button) findView(ViewIds.importButton);
        overwriteButton = (Button) findView(ViewIds.overwriteButton);
        appendButton = (Button) findView(ViewIds.appendButton);
        bottomButtons = findView(ViewIds.bottom_buttons);
        syncItemList = findView(ViewIds.sync_item_list);
        importItemList = findView(ViewIds.import_item_list);
        syncPanel = findView(ViewIds.sync_panel);
        setupTabs(deviceTabs);
        ((TextView) syncItemList.findViewById(ViewIds.watchlist_multichoice_label)).setText(StringRes.SYNCHRONIZE);
        ((TextView) importItemList.findViewById(ViewIds.watchlist_multichoice_label)).setText(StringRes.IMPORT);
        // Both the import and overwrite buttons run the merge in OVERWRITE mode; only one of them
        // is visible at a time (see showWatchlists).
        bindModeButton(importButton, StringRes.OVERWRITE);
        bindModeButton(overwriteButton, StringRes.OVERWRITE);
        bindModeButton(appendButton, StringRes.APPEND);
        hideSections();
        // On a fresh start a device tab is auto-selected, which fires onTabSelected and starts a
        // download; after recreation restoreState reselects the tab instead.
        if (savedInstanceState == null) {
            // If a device was saved in user storage the desktop tab is chosen; otherwise the
            // helper's default device type is used.
            int defaultSelection = userStorage.getSavedDevice() != null ? StringRes.DESKTOP : getDefaultDevice();
            if (defaultSelection >= 0) {
                int tabIdx = indexOfDevice(defaultSelection);
                if (tabIdx >= 0) {
                    deviceTabs.getTabAt(tabIdx).select();
                }
            }
        }
        // The truncation dialog is built once here and handed out by onCreateDialog under id 53.
        BackgroundActivityDialog dialog = new BackgroundActivityDialog(this.host.getActivity(), 53, true, false);
        dialog.addButton(ResourceLookup.getString(StringRes.OK), new Runnable() {
            public void run() {
                // Clearing truncateInfo on OK stops saveState from storing it, so the dialog does
                // not come back after recreation.
                truncateInfo = null;
                dialog.dismiss();
            }
        });
        truncateDialog = dialog;
    }

    /**
     * The mode is stored before merging so saveState and a later showWatchlists see the mode last
     * used.
     */
    private void bindModeButton(Button button, final int mode) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedMode = mode;
                performMerge(selectedMode);
            }
        });
    }

    /**
     * Builds toSync and toImport from the checked rows, merges them with the stored items, saves
     * on a storage callback and then updates the UI on the main thread.
     */
    private void performMerge(final int modeId) {
        LogUtils.logMessage("handleMerge(modeId=" + modeId + ")");
        // Snapshot of both lists' watchlists taken before the merge, used afterwards to rebuild
        // the lists with the new state.
        final Vector<WatchlistPersistentItem> adapterWatchlists = WatchlistSyncHelper.collectWatchlists(syncAdapter, importAdapter);
        LogUtils.logMessage(" extractAdapterWatchlists=" + adapterWatchlists);
        final Vector<WatchlistPersistentItem> toSync = new Vector<WatchlistPersistentItem>();
        final Vector<WatchlistPersistentItem> toImport = new Vector<WatchlistPersistentItem>();
        WatchlistSyncHelper.addWatchlists(syncAdapter, toSync, true);
        LogUtils.logMessage(" toSync=" + toSync);
        WatchlistSyncHelper.addWatchlists(importAdapter, toImport, true);
        LogUtils.logMessage(" toImport=" + toImport);
        final List<String> pageNames;
        // Page names are collected only when the source is the desktop; for other devices null is
        // saved.
        if (selectedDevice != null && selectedDevice == StringRes.DESKTOP) {
            pageNames = WatchlistSyncHelper.collectSelectedNames(syncAdapter, importAdapter);
        } else {
            pageNames = null;
        }
        LogUtils.logMessage(" pageNames=" + pageNames);
        final ArrayList<String> truncated = new ArrayList<String>();
        // The helper appends the names of items it had to drop to truncated, which is shown once
        // saving is done.
        final Vector<WatchlistPersistentItem> merged = WatchlistSyncHelper.mergeWatchlists(userStorage.getItems(), toSync, toImport, modeId, truncated);
        LogUtils.logMessage(" merge()... runcateInfo=" + truncated);
        LogUtils.logMessage(" userPersistentStorage.saveQuotePages()... merged=" + merged);
        // The save is asynchronous: page names, commit and selection clearing run in the callback,
        // after the merged items are stored.
        userStorage.saveItems(merged, new Runnable() {
            @Override
            public void run() {
                LogUtils.logMessage(" saveQuotePages.run()");
                userStorage.setPageNames(pageNames);
                userStorage.commit();
                // Overwriting from the default device type clears the stored selection.
                if (selectedDevice != null && selectedDevice == getDefaultDevice() && modeId == StringRes.OVERWRITE) {
                    userStorage.clearSelection();
                }
                // The callback may run off the UI thread, so view updates are posted to the
                // activity's main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showWatchlists(adapterWatchlists, false);
                        showTruncateInfo(truncated);
                        onSyncComplete();
                        Toast.makeText(host.getActivity(), StringRes.WATCHLIST_SYNC_COMPLETE, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Does nothing for an empty list; otherwise the message is the ITEMS_TRUNCATED text with one
     * item per line after it.
     */
    private void showTruncateInfo(ArrayList<String> truncated) {
        if (!truncated.isEmpty()) {
            StringBuilder message = new StringBuilder();
            message.append(ResourceLookup.getString(StringRes.ITEMS_TRUNCATED));
            for (String item : truncated) {
                message.append("\n").append(item);
            }
            // Remembered so saveState can preserve the open dialog across recreation.
            truncateInfo = truncated;
            truncateDialog.setMessage(message.toString());
            truncateDialog.showDialog();
        }
    }

    /**
     * Bundle.getInt gives 0 for a missing key, so a device id of 0 means no device was saved.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            int devId = savedInstanceState.getInt("KEY_SELECTED_DEVICE");
            if (devId != 0) {
                selectedDevice = devId;
                deviceTabs.getTabAt(indexOfDevice(devId)).select();
            }
            selectedMode = savedInstanceState.getInt("KEY_SELECTED_MODE");
            String info = savedInstanceState.getString("KEY_INFO_TEXT");
            if (LogUtils.isNotEmpty(info)) {
                showInfoText(info);
            }
            // Rebuilds the lists from the serialized snapshot without a new download, then
            // reapplies the saved check states to the new adapters.
            String srPages = savedInstanceState.getString("KEY_REMOTE_WATCHLISTS");
            if (LogUtils.isNotEmpty(srPages)) {
                showWatchlists(WatchlistPersistentItem.deserializeList(srPages), false);
                // Applied after showWatchlists so they replace any default selection that method
                // set.
                restoreSelection(syncAdapter, savedInstanceState.getBooleanArray("KEY_SYNC_SELECTION"));
                restoreSelection(importAdapter, savedInstanceState.getBooleanArray("KEY_IMPORT_SELECTION"));
            }
            // A non-null list re-shows the truncation dialog that was open before recreation.
            truncateInfo = savedInstanceState.getStringArrayList("KEY_TRUNCATE_INFO");
            if (truncateInfo != null) {
                showTruncateInfo(truncateInfo);
            }
        }
    }

    /**
     * Detaches the panel's host from the shared exporter so download callbacks do not reach a
     * paused screen; onResume reattaches it.
     */
    public void onPause() {
        WatchlistExporter exporter = WatchlistExporter.getInstance();
        if (exporter != null) {
            exporter.attach(null);
        }
    }

    public void onResume() {
        WatchlistExporter exporter = WatchlistExporter.getInstance();
        if (exporter != null) {
            exporter.attach(host);
        }
    }

    /**
     * Skips an adapter that was not recreated or a selection that was not saved.
     */
    private void restoreSelection(SyncCheckList adapter, boolean[] synchronization) {
        if (adapter != null && synchronization != null) {
            adapter.setSelection(synchronization);
        }
    }

    /**
     * Device and lists are written only if present; restoreState treats missing entries as nothing
     * to restore.
     */
    public void saveState(Bundle outState) {
        if (selectedDevice != null) {
            outState.putInt("KEY_SELECTED_DEVICE", selectedDevice);
        }
        outState.putInt("KEY_SELECTED_MODE", selectedMode);
        if (LogUtils.isNotEmpty(infoText)) {
            outState.putString("KEY_INFO_TEXT", infoText);
        }
        // Serializes the watchlists now shown in both lists so restoreState can rebuild them
        // without downloading again.
        Vector<WatchlistPersistentItem> existingWatchlists = WatchlistSyncHelper.collectWatchlists(syncAdapter, importAdapter);
        if (!existingWatchlists.isEmpty()) {
            outState.putString("KEY_REMOTE_WATCHLISTS", WatchlistPersistentItem.serializeList(existingWatchlists));
            if (syncAdapter != null) {
                outState.putBooleanArray("KEY_SYNC_SELECTION", syncAdapter.getSelection());
            }
            if (importAdapter != null) {
                outState.putBooleanArray("KEY_IMPORT_SELECTION", importAdapter.getSelection());
            }
        }
        if (truncateInfo != null) {
            outState.putStringArrayList("KEY_TRUNCATE_INFO", truncateInfo);
        }
    }

    /**
     * Resets the panel to its empty state and clears infoText, so saveState will not store stale
     * text.
     */
    private void hideSections() {
        bottomButtons.setVisibility(View.GONE);
        syncItemList.setVisibility(View.GONE);
        importItemList.setVisibility(View.GONE);
        syncPanel.setVisibility(View.GONE);
        hideInfoText();
    }

    private void hideInfoText() {
        findView(ViewIds.info_text_panel).setVisibility(View.GONE);
        infoText = null;
    }

    /**
     * Resets the shared exporter, shows the progress dialog (id 54) and starts the download on the
     * cloud worker thread; the exporter reports progress and completion back.
     */
    private void startDeviceImport(int sourceDevice) {
        final WatchlistExporter exporter = WatchlistExporter.getInstance();
        // Resetting first makes the progress shown below start from the exporter's fresh state
        // rather than a previous download.
        exporter.reset();
        if (progressDialog != null) {
            progressDialog.setProgress(exporter.getProgress());
        }
        host.getActivity().showDialog(54);
        CloudWorkerThread.getInstance().submit(new Runnable() {
            public void run() {
                CloudStorage pl = TradingControl.getInstance().getCloudStorage();
                // When the cloud storage is gone the download is skipped and only logged, so no
                // completion callback is triggered from here.
                if (pl == null) {
                    LogUtils.logRecord("'importDeviceConfiguration' failed since CloudStorageManager is already destroyed.");
                    return;
                }
                // Each device type has its own resource name, so the tab chosen picks which remote
                // file is fetched.
                pl.download(WatchlistSyncHelper.getWatchlistResourceName(sourceDevice), exporter);
            }
        });
    }
    /**
     * Ignored when the progress dialog has not been created yet.
     */
    public void setProgress(int percents) {
        if (progressDialog != null) {
            progressDialog.setProgress(percents);
        }
    }
    /**
     * Removes the progress dialog, and on a missing file shows an error line instead of lists.
     */
    public void onDownloadFinished(boolean fileNotfound) {
        host.getActivity().removeDialog(54);
        if (fileNotfound) {
            showInfoText(ResourceLookup.getString(StringRes.ERROR_GETTING_CLOUD_CONFIGURATION));
        }
    }

    /**
     * Fills the upgrade message with the device name twice plus the config kind, desktop or
     * handheld; it unboxes selectedDevice, so a device must already be selected.
     */
    public void showUpgradePrompt() {
        int deviceType = selectedDevice;
        String deviceTypeName = ResourceLookup.getString(deviceType).toLowerCase();
        int configType = deviceType == StringRes.DESKTOP ? StringRes.WATCHLIST_SYNC_DESKTOP_CONFIG : StringRes.WATCHLIST_SYNC_HANDHELD_CONFIG;
        String configTypeName = ResourceLookup.getString(configType);
        showInfoText(ResourceLookup.getFormattedString(StringRes.WATCHLIST_SYNC_PLEASE_UPGRADE, deviceTypeName, deviceTypeName, configTypeName));
    }

    private void showInfoText(String infoText) {
        findView(ViewIds.info_text_panel).setVisibility(View.VISIBLE);
        ((TextView) findView(ViewIds.info_text)).setText(infoText);
        this.infoText = infoText;
    }

    /**
     * With reload true, the current check states are carried over to the rebuilt lists; with
     * false, defaults apply.
     */
    public void showWatchlists(List<WatchlistPersistentItem> remoteWatchlist, boolean reload) {
        if (remoteWatchlist.isEmpty()) {
            LogUtils.logVerbose("Configuration with no watchlists retrieved from cloud");
            // An empty download is treated as a config with no watchlists, so the user is asked to
            // upgrade instead of seeing lists.
            showUpgradePrompt();
        } else {
            boolean[] previousSyncSelection = null;
            boolean[] previousImportSelection = null;
            if (reload) {
                if (syncAdapter != null) {
                    previousSyncSelection = syncAdapter.getSelection();
                }
                if (importAdapter != null) {
                    previousImportSelection = importAdapter.getSelection();
                }
            }
            syncPanel.setVisibility(View.VISIBLE);
            List<WatchlistPersistentItem> existingWatchlists = userStorage.getItems();
            List<ProgressCheckItem> existingItems = new ArrayList<ProgressCheckItem>();
            List<ProgressCheckItem> remoteItems = new ArrayList<ProgressCheckItem>();
            // Splits existing and remote watchlists into sync rows and import rows for the current
            // mode.
            WatchlistSyncHelper.collectSyncResults(selectedMode, existingWatchlists, remoteWatchlist, existingItems, remoteItems);
            boolean importAny;
            if (!existingItems.isEmpty()) {
                syncAdapter = createAdapter(syncItemList, existingItems);
                // importAny becomes true when at least one sync row is not complete; it decides
                // which buttons appear below.
                importAny = hasUnselectedItems(existingItems);
                if (previousSyncSelection != null) {
                    syncAdapter.setSelection(previousSyncSelection);
                } else if (selectedDevice != null && selectedDevice == StringRes.DESKTOP) {
                    boolean[] defaultSelection = WatchlistSyncHelper.getSelectionMask(userStorage.getSavedDevice(), existingItems);
                    syncAdapter.setSelection(defaultSelection);
                }
            } else {
                hideSyncList();
                importAny = false;
            }
            if (!remoteItems.isEmpty()) {
                importItemList.findViewById(ViewIds.imported_msg).setVisibility(View.GONE);
                importItemList.findViewById(ViewIds.item_list).setVisibility(View.VISIBLE);
                importAdapter = createAdapter(importItemList, remoteItems);
                if (previousImportSelection != null) {
                    importAdapter.setSelection(previousImportSelection);
                } else if (selectedDevice != null && selectedDevice == getDefaultDevice() && !userStorage.isSyncBlocked()) {
                    boolean[] importSelection = new boolean[remoteItems.size()];
                    int unsyncedCount = countUnsynced();
                    // Checks the first rows until the page limit is reached: with a limit of 10, 7
                    // unsynced local pages and 5 remote rows, 7 + 5 exceeds 10, so 3 rows are
                    // checked.
                    int selectCount = unsyncedCount + importSelection.length > getWatchlistLimit() ? getWatchlistLimit() - unsyncedCount : importSelection.length;
                    Arrays.fill(importSelection, 0, selectCount, true);
                    importAdapter.setSelection(importSelection);
                }
            } else {
                showImportedMessage();
            }
            // The panel is hidden only when both lists are empty and nothing is left to import.
            if (!importAny && remoteItems.isEmpty() && existingItems.isEmpty()) {
                syncPanel.setVisibility(View.GONE);
            }
            bottomButtons.setVisibility(View.VISIBLE);
            // With nothing pending only the import button shows; otherwise append and overwrite
            // show and import is hidden.
            importButton.setVisibility(!importAny ? View.VISIBLE : View.GONE);
            appendButton.setVisibility(importAny ? View.VISIBLE : View.GONE);
            overwriteButton.setVisibility(!importAny ? View.GONE : View.VISIBLE);
            // Button enabling depends on the adapters, so it runs only when at least one list was
            // built.
            if (!existingItems.isEmpty() || !remoteItems.isEmpty()) {
                updateButtons();
            }
        }
    }

    /**
     * Returns true at the first item that is not complete, false for an empty list.
     */
    private boolean hasUnselectedItems(List<ProgressCheckItem> items) {
        for (ProgressCheckItem item : items) {
            if (!item.isComplete()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the import list with a message and nulls importAdapter so merges and saves skip it.
     */
    private void showImportedMessage() {
        importItemList.setVisibility(View.VISIBLE);
        importItemList.findViewById(ViewIds.imported_msg).setVisibility(View.VISIBLE);
        importItemList.findViewById(ViewIds.item_list).setVisibility(View.GONE);
        importAdapter = null;
    }

    /**
     * Nulling the adapter keeps later merges and selection saves from reading a hidden list.
     */
    private void hideSyncList() {
        findView(ViewIds.sync_item_list).setVisibility(View.GONE);
        syncAdapter = null;
    }

    /**
     * Makes the section visible and fills its item_list container with a row per item.
     */
    private SyncCheckList createAdapter(View parent, List<ProgressCheckItem> items) {
        parent.setVisibility(View.VISIBLE);
        SyncCheckList adapter = new SyncCheckList(host, items);
        adapter.populate((LinearLayout) parent.findViewById(ViewIds.item_list));
        return adapter;
    }

    /**
     * The mode buttons are enabled only if either list has a checked row that is not yet synced.
     */
    public void updateButtons() {
        boolean enabled = (syncAdapter != null && syncAdapter.hasUnsyncedSelection()) || (importAdapter != null && importAdapter.hasUnsyncedSelection());
        importButton.setEnabled(enabled);
        appendButton.setEnabled(enabled);
        overwriteButton.setEnabled(enabled);
    }

    /**
     * Returns true and shows a toast when unsynced local pages plus checked imports would pass the
     * page limit.
     */
    public boolean checkImportLimit() {
        int unsyncedCount = countUnsynced();
        // Without an import list only the local unsynced count is checked against the limit.
        int selectedCount = importAdapter != null ? unsyncedCount + importAdapter.countChecked() : unsyncedCount;
        boolean exceeded = selectedCount > getWatchlistLimit();
        if (exceeded) {
            Toast.makeText(host.getActivity(), ResourceLookup.getFormattedString(StringRes.WATCHLIST_IMPORT_LIMIT_EXCEEDED, Integer.toString(getWatchlistLimit())), Toast.LENGTH_SHORT).show();
        }
        return exceeded;
    }

    /**
     * Counts stored watchlists not marked as synced; a null item list counts as zero.
     */
    private int countUnsynced() {
        int localWatchlist = 0;
        List<WatchlistPersistentItem> items = userStorage.getItems();
        if (items != null) {
            for (WatchlistPersistentItem item : items) {
                if (!item.isSynced()) {
                    localWatchlist++;
                }
            }
        }
        return localWatchlist;
    }

    /**
     * Dialog factory for the host: 54 builds a new progress dialog whose cancel stops the
     * exporter, 53 returns the dialog built in initialize, and other ids give null.
     */
    public Dialog onCreateDialog(int id) {
        if (id == 54) {
            progressDialog = createProgressDialog();
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    WatchlistExporter.getInstance().cancel();
                }
            });
            // Starts the new dialog at the exporter's current progress so a recreated dialog does
            // not jump back to zero.
            progressDialog.setProgress(WatchlistExporter.getInstance().getProgress());
            return progressDialog;
        } else if (id == 53) {
            return truncateDialog;
        }
        return null;
    }

    /**
     * Reattaches the exporter only if a progress dialog was created, meaning a download may still
     * be reporting.
     */
    public void onStart(Bundle savedInstanceState) {
        if (progressDialog != null) {
            WatchlistExporter.getInstance().attach(host);
        }
    }

    /**
     * Create dialog for imported data downloading.
     */
    private ProgressDialog createProgressDialog() {
        // Cancelable by back but not by touching outside, so cancel goes through the listener that
        // stops the exporter.
        ProgressDialog dialog = new SafeProgressDialog(host.getActivity());
        dialog.setMessage(ResourceLookup.getString(StringRes.DOWNLOADING_CLOUD_CONFIGURATION));
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * Looks views up under the root passed to initialize; calling it before initialize fails.
     */
    protected View findView(int id) {
        return rootView.findViewById(id);
    }

    /**
     * Posts to the host activity's main thread, used for UI work from storage callbacks.
     */
    private void runOnUiThread(Runnable runnable) {
        host.getActivity().runOnUiThread(runnable);
    }

    /**
     * Device type used for auto-selection and for the default-device special cases in merge and
     * import.
     */
    private static int getDefaultDevice() {
        return WatchlistSyncHelper.getDefaultDeviceType();
    }

    /**
     * Called on the UI thread after a merge is saved and the lists and truncation info are
     * updated.
     */
    protected abstract void onSyncComplete();
}
