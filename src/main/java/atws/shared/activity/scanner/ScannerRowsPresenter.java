/*
 * Builds the scanner list rows from a RecordStore for a ScannerSource. load clears the loaded flag
 * and asks the store to refresh. The callback sets the flag and then either reports the error to
 * the source or posts a refresh through it. Adding, inserting and removing change the store and
 * then post a refresh, so the rows are always rebuilt through the source's post rather than in the
 * caller.
 */
package atws.shared.activity.scanner;

import app.i18n.AppStrings;
import app.rows.RowList;
import app.rows.RowModel;
import app.scanner.ScannerSource;
import app.store.LabeledBase;
import app.store.LabeledPair;
import app.store.NamedItem;
import app.store.RecordStore;

import java.util.List;

public class ScannerRowsPresenter {
    private final ScannerSource source;
    private final RecordStore store;
    private final RowModel model;
    private boolean loaded;

    public ScannerRowsPresenter(ScannerSource source) {
        this.source = source;
        model = source.getModel();
        // The model shows a loading text until the first rebuild replaces or hides it.
        model.setText(AppStrings.translate(AppStrings.LOADING_DOTTED));
        store = source.getScanSubscription();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void load() {
        loaded = false;
        store.requestRefresh(callback);
    }

    public void subscribe() {
        source.post(refreshRunnable);
    }

    public void addScanner(LabeledPair pair) {
        // Appends after the last visible scanner; with 3 visible, the new one goes in at index 3.
        insertScanner(pair, store.getVisible().size());
    }

    public void insertScanner(LabeledPair pair, int index) {
        store.insertRow(pair, index);
        subscribe();
    }

    public void removeScanner(LabeledPair pair) {
        store.removeRow(pair);
        subscribe();
    }

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    private RecordStore.Callback callback = new RecordStore.Callback() {
        @Override
        public void onFailure(String error) {
            loaded = true;
            source.showError(error);
        }

        @Override
        public void onComplete() {
            loaded = true;
            source.post(refreshRunnable);
        }
    };

    // row types: 0 scanner, 1 device header, 2 cloud header, 3 loading, 4 no data
    private void refresh() {
        RowList rows = model.getRowList();
        // Each rebuild clears the list first, so repeated refreshes never add duplicate rows.
        rows.removeAllElements();
        List<LabeledBase> scanners = store.getVisible();
        int size = scanners.size();
        // The device header always comes first, followed by one entry per visible scanner.
        rows.add(new ScannerRowItem(null, 1));
        for (int n = 0; n < size; n++) {
            rows.add(new ScannerRowItem(scanners.get(n), 0));
        }

        // The cloud section is added only once ScannerSettings reports completion. Options present
        // give a header plus one row per option. With no options, a store that is not ready gives
        // a header plus a loading row. For example, 2 visible scanners, no options and a store
        // that is not ready give 5 rows: device header, 2 entries, cloud header and loading.
        if (ScannerSettings.onComplete()) {
            List<NamedItem> scanners2 = store.getOptions();
            if (scanners2 != null) {
                addOptions(scanners2);
            } else {
                if (!store.isReady()) {
                    rows.add(new ScannerRowItem(null, 2));
                    rows.add(new ScannerRowItem(null, 3));
                } else {
                    if (!rows.isEmpty()) {
                        rows.add(new ScannerRowItem(null, 2));
                        rows.add(new ScannerRowItem(null, 4));
                    } else {
                        model.setText(model.getTitle());
                    }
                }
            }
        }
        model.notifyAdded();
    }

    private void addOptions(List<NamedItem> scanners) {
        RowList rows = model.getRowList();
        rows.add(new ScannerRowItem(null, 2));
        for (NamedItem item : scanners) {
            rows.add(new ScannerRowItem(item, 0));
        }
    }
}
