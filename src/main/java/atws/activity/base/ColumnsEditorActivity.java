/*
 * Lets the user reorder, show and hide the columns of one table layout, found through the layout
 * id and type id that startEditor puts in the intent. loadColumns builds the rows once, and
 * saveEditorState stores their check states by row index for the next load. applyChanges turns the
 * checked rows, in displayed order, into the layout's base columns and finishes with RESULT_OK.
 * hasUnsavedChanges compares the rows with the layout as it stands.
 */
package atws.activity.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.quotes.edit.BaseEditorActivity;
import atws.app.R;
import atws.shared.activity.watchlistsync.WatchlistSyncHelper;
import atws.shared.ui.table.ArrayRowTableAdapter;
import atws.shared.ui.table.CheckBoxColumn;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.LayoutType;
import atws.shared.ui.table.TableColumn;
import atws.ui.table.TableItemRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * Editor for the order and visibility of the columns of a table layout.
 */
public class ColumnsEditorActivity extends BaseEditorActivity<ColumnChooserTableRow> {

    /**
     * Created in loadColumns; getAdapter returns null until then.
     */
    private ColumnsAdapter adapter;

    @Override
    protected int getTitleResId() {
        return R.string.COLUMNS;
    }

    @Override
    protected ArrayRowTableAdapter<ColumnChooserTableRow> getAdapter() {
        return adapter;
    }

    @Override
    protected boolean allowsAdding() {
        return false;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.window_title_column_edit_tools;
    }

    @Override
    protected boolean showsCheckBoxes() {
        return true;
    }

    @Override
    public void onAddItem() {
    }

    @Override
    protected void loadColumns(Bundle savedInstanceState, String listName, String[] listColumns, boolean[] selectedColumns) {
        ArrayList<ColumnChooserTableRow> rows = new ArrayList<ColumnChooserTableRow>();
        // A null column list means no edited order exists yet, so rows come straight from the
        // layout: the enabled columns first, checked and in layout order, then every other column
        // of the layout type, unchecked. For a type with columns A, B, C and a layout showing C,
        // A, the rows are C on, A on, B off.
        if (listColumns == null) {
            // From the scratch
            List<TableColumn> disabled = new ArrayList<TableColumn>(getLayoutColumns());
            List<TableColumn> enabled = getLayoutConfig().getColumns();
            List<String> enabledKeys = new ArrayList<String>();
            for (TableColumn column: enabled) {
                rows.add(toColumnItem(column, true));
                enabledKeys.add(column.getKey());
                disabled.remove(column);
            }
            setInitialColumns(enabledKeys.toArray(new String[enabledKeys.size()]));

            for (TableColumn column: disabled) {
                rows.add(toColumnItem(column, false));
                enabledKeys.add(column.getKey());
            }
        } else {
            // After a recreation the check states come from the saved instance state, otherwise
            // from the launch intent; the flag at index i belongs to listColumns[i], and a missing
            // array leaves every row unchecked.
            Bundle extras = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
            boolean[] selectedItems = extras != null ? extras.getBooleanArray("atws.selected_items") : null;

            // Edit order
            List<TableColumn> layoutColumns = getLayoutColumns();
            for (int i = 0; i < listColumns.length; i++) {
                String col = listColumns[i];
                if (col == null) continue;
                boolean selected = selectedItems != null && selectedItems[i];
                // Null entries and keys that match no column of the layout type are dropped, so
                // there can be fewer rows than listColumns entries.
                for (TableColumn disabledItem: layoutColumns) {
                    if (col.equals(disabledItem.getKey())) {
                        rows.add(toColumnItem(disabledItem, selected));
                        break;
                    }
                }
            }
        }
        adapter = new ColumnsAdapter(this, rows);
    }

    @Override
    protected void saveEditorState(Bundle activeColumnsOnly) {
        super.saveEditorState(activeColumnsOnly);
        int count = getAdapter().getCount();
        // Holds one flag per row in current display order, which loadColumns reads back by index.
        boolean[] checks = new boolean[count];
        for (int i = 0; i < count; i++) {
            checks[i] = getAdapter().getRowAt(i).isChecked();
        }
        activeColumnsOnly.putBooleanArray("atws.selected_items", checks);
    }

    @Override
    protected void applyChanges(Intent data) {
        // reorder/recombine final layout
        List<TableColumn> newCols = new ArrayList<TableColumn>();
        // Unchecked rows are left out, so the new base columns are exactly the checked rows in
        // their displayed order.
        for (ColumnChooserTableRow item : adapter.getRows()) {
            if (item.isChecked())
                newCols.add(item.getTable());
        }
        getLayoutConfig().setBaseColumns(newCols);
        WatchlistSyncHelper.getWatchlistStorage().markChanged();

        // The caller always gets a non-null result intent.
        setResult(Activity.RESULT_OK, data != null ? data : new Intent());
        finish();
    }


    private static class ColumnsAdapter extends ArrayRowTableAdapter<ColumnChooserTableRow> {
        public ColumnsAdapter(Activity activity, ArrayList<ColumnChooserTableRow> quotes) {
            super(activity, R.layout.column_editor_row, new ColumnChooserRowFactory(), new CheckBoxColumn());
            getRowList().addAll(quotes);
        }
    }

    private static ColumnChooserTableRow toColumnItem(TableColumn col, boolean isOn) {
        // Sortable and hidden columns get an explicit on/off state; other enabled columns use the
        // one-argument constructor.
        return col.isSortable() || !isOn ? new ColumnChooserTableRow(col, isOn) : new ColumnChooserTableRow(col);
    }

    private List<TableColumn> getLayoutColumns() {
        // startEditor sets both extras; the type id selects every column the layout type offers.
        LayoutType type = LayoutType.forId(getIntent().getStringExtra("atws.layout_type"));
        return type.getLayouts();
    }

    private ColumnLayout getLayoutConfig() {
        final String layoutId = getIntent().getStringExtra("atws.layout_id");
        final String typeId = getIntent().getStringExtra("atws.layout_type");
        return TableItemRegistry.getInstance().getLayout(typeId, layoutId);
    }

    @Override
    protected boolean hasUnsavedChanges() {
        // Replays how loadColumns builds rows from the current layout and reports a change at the
        // first difference: the leading rows must be the enabled columns, in order and checked,
        // and every later row must be unchecked, in any order. With layout C, A over A, B, C, the
        // rows C on, A on, B off count as unchanged, while checking B returns true.
        List<TableColumn> disabled = new ArrayList<TableColumn>(getLayoutColumns());
        int i = 0;
        List<TableColumn> columns = getLayoutConfig().getColumns();
        for (TableColumn column : columns) {
            ColumnChooserTableRow item = getAdapter().getRowAt(i++);
            if (!item.getTable().equals(column) || !item.isChecked()) return true;
            disabled.remove(column);
        }
        for (TableColumn column : disabled) {
            ColumnChooserTableRow item = getAdapter().getRowAt(i++);
            if (item.isChecked()) return true;
        }
        return super.hasUnsavedChanges();
    }

    public static void start(Activity activity, ColumnLayout layout) {
        startEditor(activity, layout);
    }

    public static void startEditor(Activity activity, ColumnLayout layout) {
        Intent intent = new Intent(activity, ColumnsEditorActivity.class);
        intent.putExtra("atws.layout_id", layout.getId());
        intent.putExtra("atws.layout_type", layout.getType().getId());
        // The caller's onActivityResult receives the editor's result under request code 111.
        activity.startActivityForResult(intent, 111);
    }
}
