/*
 * Backs a screen where the user ticks scanners for deletion and then rewrites the store with the
 * rest. Each entry is a string of group and symbol joined by SEPARATOR. saveState builds these
 * strings from the visible scanners, and setItems turns them into SelectableScanner rows for a new
 * SelectionAdapter. applyChanges reads each page's delete flag from the host, keeps the unticked
 * scanners in page order, clears the store, inserts them again, saves, and finishes the activity
 * with RESULT_OK. setHost must be called before setItems or applyChanges.
 */
package atws.shared.activity.scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import app.rows.BaseRow;
import app.rows.Row;
import app.store.LabeledBase;
import app.store.LabeledPair;
import app.store.ParamUtils;
import app.store.RecordStore;
import app.store.SymbolFilter;
import atws.shared.AppResources.LayoutIds;
import atws.shared.AppResources.ViewIds;
import atws.shared.activity.scanner.api.ScannerListItem;
import atws.shared.ui.table.ArrayRowTableAdapter;
import atws.shared.ui.table.CustomColumn;
import atws.shared.ui.table.DeleteColumn;
import atws.shared.ui.table.TextProvider;
import com.connection.util.FieldTokenizer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScannerSelectionController {
    private ActivityPageHost host;
    private SelectionAdapter adapter;
    // separates the group and the symbol of a saved page entry
    public static String SEPARATOR = "\ufffc";

    private static List<LabeledBase> getVisibleScanners() {
        return getStore().getVisible();
    }

    private static RecordStore getStore() {
        return ScannerSettings.getInstance();
    }

    public ArrayRowTableAdapter<SelectableScanner> getAdapter() {
        return adapter;
    }

    public void setHost(ActivityPageHost localHost) {
        host = localHost;
    }

    public Bundle saveState(Bundle outState) {
        // The entry strings are built only when no bundle is passed in; a bundle that is passed in
        // is returned unchanged. Every visible scanner is treated as a LabeledPair. For example,
        // two visible scanners give a two-element array of "group", SEPARATOR, "symbol" strings.
        if (outState == null) {
            int size = getVisibleScanners().size();
            String[] arr = new String[size];

            for (int i = 0; i < size; i++) {
                SymbolFilter filter = ((LabeledPair) getVisibleScanners().get(i)).getFirst();
                arr[i] = filter.getGroup() + SEPARATOR + filter.getSymbol();
            }

            outState = new Bundle();
            outState.putStringArray("atws.form.quotes.quotesPageContent", arr);
        }
        return outState;
    }

    public void setItems(String[] items, boolean[] isChecked) {
        List<SelectableScanner> rows = new ArrayList<>();
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                // Null entries are skipped, but isChecked is read at the same index. For example,
                // items [a, null, b] give two rows, and b takes isChecked[2].
                if (items[i] != null) {
                    rows.add(new SelectableScanner(items[i], isChecked == null ? false : isChecked[i]));
                }
            }
        }
        adapter = new SelectionAdapter(host.getActivity(), rows);
    }

    public void applyChanges() {
        int size = getAdapter().getCount();
        // The kept scanners are collected before clearAll, because the indices found here point
        // into the visible list that clearing empties.
        List<LabeledBase> ref = new CopyOnWriteArrayList<>();
        for (int i = 0; i < size; i++) {
            ScannerListItem e = host.getPage(i);
            if (!e.isDeleteChecked()) {
                // An entry that no longer matches any visible scanner is dropped.
                int index = indexOfScanner(e.getName());
                if (index >= 0) {
                    ref.add(getVisibleScanners().get(index));
                }
            }
        }

        getStore().clearAll();

        for (int i = 0; i < ref.size(); i++) {
            // Each kept scanner is inserted at its position in the kept list, so the store's new
            // order follows the page order.
            getStore().insertRow((LabeledPair) ref.get(i), i);
        }

        getStore().save();
        host.getActivity().setResult(Activity.RESULT_OK, new Intent());
        close();
    }

    /** The rows were unchecked: the list shows them so. */
    public void clearSelection() {
        adapter.notifyDataSetChanged();
    }

    protected void close() {
        host.getActivity().finish();
    }

    private static int indexOfScanner(String s) {
        // Splits the entry into group and symbol and finds the visible scanner that has both.
        FieldTokenizer splitter = new FieldTokenizer(s, SEPARATOR);
        String first = splitter.nextToken();
        String second = splitter.nextToken();
        return ParamUtils.indexOfEntry(getVisibleScanners(), first, second);
    }

    public static class SelectableScanner extends BaseRow implements ScannerListItem {

        private final String name;
        private final String label;
        private boolean checked;

        @Override
        public void setDeleteChecked(boolean checked) {
            this.checked = checked;
        }

        @Override
        public boolean isDeleteChecked() {
            return checked;
        }

        @Override
        public boolean isDeleteAllowed() {
            return true;
        }

        @Override
        public String getName() {
            return name;
        }

        String getLabel() {
            return label;
        }

        public SelectableScanner(String toString, boolean checked) {
            this.checked = checked;
            name = toString;
            // The label is looked up once, when the row is built; without a matching visible
            // scanner it stays empty.
            int index = indexOfScanner(toString);
            label = index >= 0 ? getVisibleScanners().get(index).getLabel() : "";
        }
    }

    private static class SelectionAdapter extends ArrayRowTableAdapter<SelectableScanner> {
        public SelectionAdapter(Activity activity, List<SelectableScanner> addables) {
            super(activity, LayoutIds.scanner_edit_row_layout, new CustomColumn("", new TextProvider() {
                @Override
                public String getText(Row row) {
                    return ((SelectableScanner) row).getLabel();
                }
            }), new DeleteColumn());
            getRowList().addAll(addables);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            if (v != null) {
                CheckBox cb = (CheckBox) v.findViewById(ViewIds.check_id);
                DeleteColumn.Deletable row = getRowAt(position);
                if (cb != null) {
                    // The check box is set every time a view is produced, because a reused view
                    // would otherwise keep the previous row's state.
                    cb.setChecked(row.isDeleteChecked());
                }
            }
            return v;
        }
    }
}
