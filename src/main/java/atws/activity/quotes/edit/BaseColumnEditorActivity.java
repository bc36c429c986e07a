/*
 * Narrows the general list editor to a fixed set: each base hook is final and forwards to a
 * subclass method, adding is switched off, and a title click can toggle every check. Check changes
 * flow through onRowSelectionChanged, which marks the editor modified in the base and then calls
 * onDataChanged.
 */
package atws.activity.quotes.edit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.rows.Row;

import atws.shared.ui.TwsToolbar;
import atws.shared.ui.table.ArrayRowTableAdapter;
import atws.shared.ui.table.DeleteColumn;

/**
 * Editor of a fixed set of items that can only be reordered and switched on or off; nothing can
 * be added. When select-all is enabled a click on the title checks all rows, or unchecks them
 * when all are checked.
 *
 * @param <RowType> - type of the edited rows.
 */
public abstract class BaseColumnEditorActivity<RowType extends Row> extends BaseEditorActivity<RowType> {

    protected abstract int getTitleResource();

    protected abstract boolean isSelectAllEnabled();

    protected abstract int getLayoutResource();

    protected abstract boolean showsTools();

    protected abstract void loadSelection(Bundle bundle, String listName, String[] restoredItems, boolean[] restoredSelectedItems);

    protected abstract void saveAndFinish(Intent intent);

    /**
     * Called after the user changed the rows.
     */
    public abstract void onDataChanged();

    @Override
    protected final int getTitleResId() {
        return getTitleResource();
    }

    @Override
    protected final int getLayoutResId() {
        return getLayoutResource();
    }

    @Override
    protected final boolean showsCheckBoxes() {
        return showsTools();
    }

    @Override
    protected final boolean allowsAdding() {
        return false;
    }

    @Override
    public final void onAddItem() {
        // Nothing can be added to a fixed set.
    }

    @Override
    protected final void loadColumns(Bundle savedInstanceState, String listName, String[] listColumns, boolean[] selectedColumns) {
        loadSelection(savedInstanceState, listName, listColumns, selectedColumns);
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        // The base builds the adapter and the toolbar first, so the title listener below finds
        // both in place.
        super.onCreateGuarded(savedInstanceState);
        TwsToolbar toolbar = getToolbar();
        if (toolbar != null && isSelectAllEnabled()) {
            toolbar.getTitleView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleAll();
                }
            });
        }
    }

    private void toggleAll() {
        ArrayRowTableAdapter<RowType> adapter = getAdapter();
        // Only rows that implement Deletable count; others are neither tested nor changed. With
        // three such rows and two checked, allChecked ends false and all three get checked; with
        // all three checked, all three get unchecked. With no such rows the second loop changes
        // nothing.
        boolean allChecked = true;
        for (RowType row : adapter.getRows()) {
            if (row instanceof DeleteColumn.Deletable && !((DeleteColumn.Deletable) row).isDeleteChecked()) {
                allChecked = false;
                break;
            }
        }
        for (RowType row : adapter.getRows()) {
            if (row instanceof DeleteColumn.Deletable) {
                ((DeleteColumn.Deletable) row).setDeleteChecked(!allChecked);
            }
        }
        adapter.notifyDataSetChanged();
        // Marks the editor modified and notifies the subclass, just as a single row change would.
        onRowSelectionChanged();
    }

    @Override
    public void onRowSelectionChanged() {
        super.onRowSelectionChanged();
        onDataChanged();
    }

    @Override
    protected final void saveEditorState(Bundle outState) {
        // The final base hook calls the overridable saveState, whose default runs the base save; a
        // subclass extends saveState and calls super to keep the base keys.
        saveState(outState);
    }

    protected void saveState(Bundle bundle) {
        super.saveEditorState(bundle);
    }

    @Override
    protected final void applyChanges(Intent data) {
        saveAndFinish(data);
    }

    @Override
    protected final boolean hasUnsavedChanges() {
        // Same pattern as saving: hasChanges defaults to the base modified flag, and a subclass
        // can add its own tests.
        return hasChanges();
    }

    protected boolean hasChanges() {
        return super.hasUnsavedChanges();
    }
}
