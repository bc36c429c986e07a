/*
 * Adapts the shared RecordStore to scanner definitions. Its persistence hooks read and write the
 * scanner string and the reset flag in app preferences, and its options come from ScannerCache
 * when scanning is on. It also builds the intent that opens a scanner screen, and turns an edit
 * result's filter bundle into list items.
 */
package atws.shared.activity.scanner;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.store.LabeledPair;
import app.store.ListItem;
import app.store.NamedItem;
import app.store.RecordStore;

import atws.shared.app2.ComponentLocator;
import atws.shared.persistent.AppPreferences;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pricing.TradingControl;

public class ScannerSettings extends RecordStore {

    private static AppPreferences getStorage() {
        return AppPreferences.instance;
    }

    /**
     * True only when trading reports scanners enabled and the app host makes the scanner
     * available.
     */
    public static boolean onComplete() {
        return TradingControl.getInstance().getReadOnlyState().isScannerEnabled() &&
                ComponentLocator.getAppHost().isScannerAvailable();
    }

    private ScannerSettings() {}

    // The shared instance field is declared in RecordStore.
    public static RecordStore getInstance() {
        // Not synchronized; the first caller creates the instance.
        if (instance == null) {
            instance = new ScannerSettings();
        }
        return instance;
    }

    @Override
    protected boolean isLocal() {
        // The reset-scanners preference serves both as the local flag here and as the flag written
        // by setSaving.
        return getStorage().isResetScanners();
    }

    @Override
    protected void setSaving(boolean saving) {
        getStorage().setResetScanners(saving);
    }

    @Override
    protected void notifyChanged() {
    }

    @Override
    protected String readStorage() {
        return getStorage().getScanners();
    }

    @Override
    protected void onFailure(String value) {
        getStorage().setScanners(value);
    }

    @Override
    public List<NamedItem> getOptions() {
        // Null when scanning is off; otherwise the cached cloud list, itself null until a download
        // completes.
        return onComplete() ? ScannerCache.getInstance().getScanners() : null;
    }

    @Override
    public boolean isReady() {
        // Ready when scanning is off or the cloud download has failed.
        return !onComplete()|| ScannerCache.getInstance().getLoadFailed();
    }

    /**
     * The instrument id comes from the pair's second item and the scanner name from the group of
     * its first filter. The controller reads these extras back to find the scanner.
     */
    public static Intent createIntent(Context context, LabeledPair scanner) {
        Intent result = new Intent(context, ComponentLocator.getScannerHost().getScannerActivityClass());
        result.putExtra("INSTRUMENT_CODE", scanner.getSecond().getId());
        result.putExtra("SCANNER_NAME", scanner.getFirst().getGroup());
        return result;
    }

    /**
     * Each bundle key becomes one item with its string value, in the bundle's key iteration order.
     */
    public static List<ListItem> extractScanners(Intent data) {
        ScannerEditPresenter.FilterState payload =
                (ScannerEditPresenter.FilterState) data.getParcelableExtra(ScannerEditPresenter.FilterState.FILTER_EXTRA);
        Bundle bundle = payload.getFilters();
        List<ListItem> scanners = new CopyOnWriteArrayList<ListItem>();
        for (String key : bundle.keySet()) {
            scanners.add(new ListItem(key, bundle.getString(key)));
        }
        return scanners;
    }
}
