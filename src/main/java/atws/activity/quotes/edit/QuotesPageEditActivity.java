/*
 * Lets the user check symbols of a watchlist page and delete the checked ones, on top of the
 * generic list editor. The base class reads the symbol ids and calls onSetItems, which builds the
 * adapter. setUpActivity then wires the toolbar's delete tool. Every change of checks goes through
 * onSelectionChanged, which sets the title, the delete tool and the selection mode that Back
 * consults.
 */
package atws.activity.quotes.edit;

import android.os.Bundle;
import android.view.View;

import app.rows.BaseRow;

import atws.app.R;
import atws.shared.activity.scanner.api.ScannerListItem;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.table.ArrayRowTableAdapter;
import atws.shared.ui.table.DeleteColumn;

import java.util.ArrayList;

/**
 * Editor of the symbols of one watchlist page: symbols can be reordered and deleted. The page's
 * symbol ids come in the intent; the remaining ids go back in their new order.
 */
public class QuotesPageEditActivity extends QuotesEditActivity<QuotesPageEditActivity.SymbolRow> {

    /**
     * Created in onSetItems, which the base setUpActivity calls before it binds the list, so it is
     * null until then.
     */
    private SymbolAdapter adapter;
    /**
     * Null when the toolbar or its delete view is missing; every use checks for that.
     */
    private View deleteTool;

    /**
     * One symbol of the page and whether it is checked for deletion.
     */
    public static class SymbolRow extends BaseRow implements ScannerListItem {
        /**
         * The symbol id as given in the intent; getName returns it, so it is the key the base
         * editor compares and hands back on save.
         */
        private final String id;
        private boolean deleteChecked;

        SymbolRow(String id, boolean deleteChecked) {
            this.id = id;
            this.deleteChecked = deleteChecked;
        }

        @Override
        public String getName() {
            return id;
        }

        @Override
        public boolean isDeleteChecked() {
            return deleteChecked;
        }

        @Override
        public boolean isDeleteAllowed() {
            return true;
        }

        @Override
        public void setDeleteChecked(boolean val) {
            deleteChecked = val;
        }
    }

    private static class SymbolAdapter extends ArrayRowTableAdapter<SymbolRow> {
        SymbolAdapter(QuotesPageEditActivity activity, ArrayList<SymbolRow> rows) {
            // Each row shows its name through TabCallbacks; the given rows are copied into the
            // adapter's own row list.
            super(activity, R.layout.quote_tab_edit_row_layout, new TabCallbacks(), new DeleteColumn());
            getRowList().addAll(rows);
        }
    }

    @Override
    protected int getTitleLayoutId() {
        return R.layout.window_title_scanner_edit_tools;
    }

    @Override
    protected ArrayRowTableAdapter<SymbolRow> getTableModel() {
        return adapter;
    }

    @Override
    protected void onSetItems(Bundle bundle, String key, String[] itemsArray, boolean[] selection) {
        ArrayList<SymbolRow> rows = new ArrayList<SymbolRow>();
        if (itemsArray != null) {
            for (int i = 0; i < itemsArray.length; i++) {
                if (itemsArray[i] != null) {
                    // Null ids are skipped, but each check is read at the id's own index, so
                    // checks stay with their ids: ids {A, null, B} with checks {false, true, true}
                    // give A unchecked and B checked. A missing or shorter check array leaves the
                    // remaining rows unchecked.
                    rows.add(new SymbolRow(itemsArray[i], selection != null && i < selection.length && selection[i]));
                }
            }
        }
        adapter = new SymbolAdapter(this, rows);
    }

    @Override
    protected void setUpActivity(Bundle savedInstanceState) {
        super.setUpActivity(savedInstanceState);
        TwsToolbar toolbar = getToolbar();
        if (toolbar != null) {
            deleteTool = toolbar.findViewById(R.id.deleteTool);
            if (deleteTool != null) {
                deleteTool.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteSelected();
                    }
                });
            }
        }
        // Brings the title, the delete tool and the selection mode in line with any checks
        // restored into the rows.
        onSelectionChanged();
    }

    private int countSelected() {
        int count = 0;
        for (SymbolRow row : adapter.getRows()) {
            if (row.isDeleteChecked()) {
                count++;
            }
        }
        return count;
    }

    private void deleteSelected() {
        ArrayList<SymbolRow> kept = new ArrayList<SymbolRow>();
        for (SymbolRow row : adapter.getRowList()) {
            if (!row.isDeleteChecked()) {
                kept.add(row);
            }
        }
        // The row list is cleared and refilled in place, since the adapter shows that same list;
        // afterwards no row is checked, so onSelectionChanged shows the edit title, hides the
        // delete tool and leaves selection mode.
        adapter.getRowList().clear();
        adapter.getRowList().addAll(kept);
        adapter.refresh();
        onSelectionChanged();
    }

    @Override
    public void onSelectionChanged() {
        int selected = countSelected();
        TwsToolbar toolbar = getToolbar();
        if (toolbar != null) {
            // With two rows checked the title reads 2 followed by the SELECTED text; with none it
            // is the EDIT text.
            toolbar.setTitleText(selected > 0 ? selected + " " + ResourceLookup.getString(R.string.SELECTED) : ResourceLookup.getString(R.string.EDIT));
        }
        if (deleteTool != null) {
            deleteTool.setVisibility(selected > 0 ? View.VISIBLE : View.GONE);
        }
        // While this is set, the base editor's Back handling clears the checks instead of leaving.
        setSelectionMode(selected > 0);
    }

    @Override
    protected void resetSelection(android.content.Intent data) {
        // Checks are cleared before super, whose onSelectionChanged call then counts zero.
        for (SymbolRow row : adapter.getRows()) {
            row.setDeleteChecked(false);
        }
        super.resetSelection(data);
    }
}
