/*
 * Table adapter that keeps its rows in its own list, which callers fill and reorder directly and
 * then redraw through refresh. The convenience constructors wrap an activity or dialog host into
 * an ActivityHost and turn loose columns into a ColumnLayout; all of them end in the ActivityHost
 * constructor, which passes false for headers.
 */
package atws.shared.ui.table;

import android.app.Activity;

import app.rows.Row;
import atws.activity.base.DialogFragmentHost;
import atws.shared.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class ArrayRowTableAdapter<RowType extends Row> extends BaseTableAdapter<RowType> {
    /**
     * The backing list itself is returned by getRowList and getRows, so edits made by callers
     * change what the table shows after the next refresh.
     */
    private final ArrayList<RowType> rows;
    private boolean autoRefresh = true;

    public ArrayRowTableAdapter(Activity activity, int layout, TableColumn... columns) {
        this(activity, layout, new ColumnLayout(ColumnLayout.toList(columns)));
    }

    public ArrayRowTableAdapter(Activity activity, int layout, ColumnLayout columnLayout) {
        this (new ActivityHost.DirectActivityHost(activity), layout, columnLayout);
    }

    public ArrayRowTableAdapter(DialogFragmentHost activity, int layout, ColumnLayout columnLayout) {
        this (new ActivityHost.FragmentActivityHost(activity), layout, columnLayout);
    }

    public ArrayRowTableAdapter(ActivityHost ctx, int layout, ColumnLayout columnLayout) {
        super(ctx, layout, false, columnLayout);
        rows = new ArrayList<>(12);
    }

    public ArrayList<RowType> getRowList() {
        return rows;
    }

    @Override
    protected TableAdapterBase<RowType, ?, ?> getSortHelper() {
        return expandLogic;
    }

    public RowType isInViewPort(int i) {
        return rows.get(i);
    }

    /**
     * Plain ArrayList access, so an index outside 0 to size-1 throws IndexOutOfBoundsException.
     */
    public RowType getRow(int i) {
        return rows.get(i);
    }

    public RowType getRowAt(int i) {
        return rows.get(i);
    }

    /**
     * Shows the rows again after they were changed in place.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public List<RowType> getRows() {
        return rows;
    }

    @Override
    public void notifyDataSetInvalidated() {
        ViewUtils.beforeInvalidate();
        super.notifyDataSetInvalidated();
    }

    public static void moveRow(ArrayList list, int fromPosition, int toPosition) {
        if (fromPosition != toPosition) {
            // Removing the source first shifts later items left by one, so a forward move targets
            // toPosition-1; e.g. moving 1 to 4 in [a,b,c,d,e] removes b and inserts it at 3,
            // giving [a,c,d,b,e], so b lands just before the item that was at 4.
            int toPos = (fromPosition < toPosition) ? toPosition - 1 : toPosition;
            list.add(toPos, list.remove(fromPosition));
        }
    }

    /**
     * Collects the field ids of all columns providing them, skipping Integer.MAX_VALUE.
     */
    public List<Integer> getHiddenRowIds() {
        final List<Integer> hiddenRows = new ArrayList<>();
        for (TableColumn<RowType> tc : getColumns()) {
            if (tc instanceof ColumnIdsProvider) {
                for (Integer ids : ((ColumnIdsProvider) tc).getFieldIds()) {
                    // Duplicate ids from different columns are all kept.
                    if (ids.intValue() != Integer.MAX_VALUE) {
                        hiddenRows.add(ids);
                    }
                }
            }
        }
        return hiddenRows;
    }

    @Override
    public void onRefresh() {
        autoRefresh = true;
        super.onRefresh();
    }

    @Override
    public void onDataSetChanged() {
        autoRefresh = true;
        super.onDataSetChanged();
    }
}
