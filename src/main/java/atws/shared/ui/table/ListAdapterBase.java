/*
 * Adapts a live row list to a list view: each row layout is inflated once, given one cell holder
 * per column plus an optional expander cell, and rebound on reuse. The cell list is kept in the
 * view's tag, so getView rebinds a recycled view without looking its cells up again. Header widths
 * come from the screen width and each column's share. Every expansion call goes to one controller,
 * made during construction, that works on this same row list.
 */
package atws.shared.ui.table;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import app.LogUtils;
import app.rows.Row;
import app.session.Selectable;
import atws.shared.AppResources;
import atws.shared.util.ViewUtils;

public abstract class ListAdapterBase<RowType extends Row> extends BaseAdapter {

    private final ActivityHost host;
    /**
     * getRows returns this list itself, and the expansion controller reads and flags its rows
     * directly, so both see the same rows getView shows.
     */
    private ArrayList<RowType> rows;
    private final LayoutInflater inflater;
    private final int layoutId;
    private ArrayList<TableColumn> columns;
    private final TableAdapterBase<RowType, ?, ?> expandController;

    private Runnable refreshRunnable = new Runnable() {
        public void run() {
            notifyDataSetChanged();
        }
    };

    private Runnable invalidateRunnable = new Runnable() {
        public void run() {
            notifyDataSetInvalidated();
        }
    };

    public ListAdapterBase(Activity activity, int layoutId, int rowsCapacity, TableColumn... columns) {
        this(new ActivityHost.DirectActivityHost(activity), layoutId, rowsCapacity, columns);
    }

    public ListAdapterBase(ActivityHost activity, int layoutId, int capacity, TableColumn... columns) {
        host = activity;

        // Zero or negative capacity falls back to 12; this only sizes the list initially, it does
        // not limit it.
        if (capacity <= 0) {
            capacity = 12;
        }
        rows = new ArrayList<RowType>(capacity);
        this.layoutId = layoutId;
        inflater = (LayoutInflater) host.getActivity().getSystemService(
                Activity.LAYOUT_INFLATER_SERVICE);
        // This runs inside the constructor, so an override sees its own subclass fields not yet
        // initialised; the default gives TableAdapterBase.EMPTY.
        expandController = createExpandController();
        setColumns(columns);
    }

    public Activity getActivity() {
        return host.getActivity();
    }

    public ArrayList<RowType> getRows() {
        return rows;
    }

    public int getCount() {
        return rows.size();
    }

    public Object getItem(int position) {
        return rows.get(position);
    }

    public RowType getRow(int position) {
        return rows.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public void notifyDataSetInvalidated() {
        ViewUtils.checkThread();
        super.notifyDataSetInvalidated();
    }

    /**
     * Creates one cell holder per column, plus the expander cell when the controller provides one.
     */
    protected ArrayList<CellHolder> createCells(View convertView, RowType rowData) {
        ArrayList<CellHolder> cells = new ArrayList<>(columns.size());
        for (TableColumn tableColumn : columns) {
            cells.add(tableColumn.createHolder(convertView));
        }

        // The expander cell goes last and is made from the row this view was first inflated for;
        // when the view is reused, the same holder is bound to other rows.
        if (expandController != null) {
            CellHolder extraHolder = expandController.createRowCell(convertView, rowData);
            if (extraHolder != null) {
                cells.add(extraHolder);
            }
        }

        return cells;
    }

    protected void setColumns(TableColumn... columns) {
        this.columns = new ArrayList<TableColumn>(columns.length);
        Collections.addAll(this.columns, columns);
    }

    protected void bindCells(RowType rowData, ArrayList<CellHolder> cells) {
        for (CellHolder cell : cells) {
            cell.bindRow(rowData);
        }
    }

    public View getView(int index, View convertView, ViewGroup parent) {
        ArrayList<CellHolder> cells;
        RowType rowData = rows.get(index);
        if (convertView == null) {
            convertView =
                    inflater.inflate(layoutId, parent, false);

            cells = createCells(convertView, rowData);

            // Because the cells live in the tag, a recycled convertView must come from this
            // adapter's layout; only its cells are rebound below.
            convertView.setTag(cells);
        } else {
            cells = (ArrayList<CellHolder>) convertView.getTag();
        }

        // A selected row hides CONTENT and shows FAKE_ROW instead; either view may be missing from
        // the layout.
        boolean selected = rowData.isSelected();
        View content = convertView.findViewById(AppResources.ViewIds.CONTENT);
        if (content != null) {
            ViewUtils.setVisible(content, !selected);
        }

        View fakeRow = convertView.findViewById(AppResources.ViewIds.FAKE_ROW);
        if (fakeRow != null) {
            ViewUtils.setVisible(fakeRow, selected);
        }

        if (TableAdapterBase.isCustomController(expandController)) {
            View expander = convertView.findViewById(AppResources.ViewIds.EXPANDER);
            if (expander != null) {
                ViewUtils.setExpanded(expander, rowData.isExpanded());
            }
        }

        bindCells(rowData, cells);

        return convertView;
    }

    public void refreshOnUiThread() {
        getActivity().runOnUiThread(refreshRunnable);
    }

    protected void invalidateOnUiThread() {
        getActivity().runOnUiThread(invalidateRunnable);
    }

    public void updateColumnWidths() {
        int screenWidth = ViewUtils.getScreenWidth(host.getActivity());

        applyColumnWidths(screenWidth);
    }

    public void applyColumnWidths(int availableWidth) {
        // Zero or negative width leaves the headers untouched.
        if (availableWidth <= 0) {
            return;
        }

        ViewGroup.LayoutParams widthGuinnea = null;
        int itemsToAdjust = 0;

        for (TableColumn column : columns) {
            // The value from getWidthPercent serves as the header view's id, and -1 skips the
            // column; getCellStyle is the percent share, with integer division, so 25 of 1080
            // gives 270.
            int headerId = column.getWidthPercent();

            if (headerId == -1) {
                continue;
            }

            String header = column.getSelectedText();
            TextView headerView = (TextView) host.findViewById(headerId);
            if (headerView == null) {
                LogUtils.logMessage("unable to find header for " + header);
                continue;
            }
            headerView.setText(header);

            if (!column.hasMultipleItems()) {
                ViewGroup.LayoutParams layoutParams = headerView.getLayoutParams();
                int style = column.getCellStyle() * availableWidth / 100;

                // An Indexable column of index n starts a group. It keeps its width, and the next
                // n-1 single-item columns are set to 0 and add their width to it. With index 3 and
                // shares giving 270, 216 and 108, the first header ends at 594 and the others at
                // 0. Skipped or multi-item columns do not count, and an Indexable column met
                // inside a group is absorbed.
                if (widthGuinnea == null || itemsToAdjust <= 0) {
                    layoutParams.width = style;

                    if (column instanceof TableColumn.Indexable) {
                        itemsToAdjust = ((TableColumn.Indexable) column).getIndex() - 1;
                        widthGuinnea = layoutParams;
                    }
                } else {
                    layoutParams.width = 0;
                    widthGuinnea.width += style;

                    itemsToAdjust--;
                    if (itemsToAdjust < 1) {
                        widthGuinnea = null;
                    }
                }
                headerView.setGravity(column.getGravity());
            } else if (column.isResizable()) {
                headerView.setMinimumWidth(column.getCellStyle() * availableWidth / 100);
            }
        }
    }

    protected TableAdapterBase<RowType, ?, ?> createExpandController() {
        return TableAdapterBase.EMPTY;
    }

    public void refreshExpansion() {
        // reapplyExpansion collapses the currently expanded row, so this clears expansion rather
        // than restoring it.
        expandController.reapplyExpansion(rows);
    }

    // expand preferred index of the row.
    public void expandRow(int preferredRowIdx) {
        expandController.expandRow(preferredRowIdx, rows);
    }

    public void applyExpanderData(Selectable data) {
        expandController.applyExpanderUpdate(data, rows, host);
    }

    public RowType getExpandedRow() {
        return expandController.getExpandedRowFor(rows);
    }

}
