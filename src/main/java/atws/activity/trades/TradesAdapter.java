/*
 * Lists the executions of a TradesDataModel as table rows in model order, with one disabled header
 * row holding a loading or no-items text when there are none. applyUpdate stores the model and
 * sortAndNotify rebuilds the rows from it. On the first rebuild after the model reports loaded,
 * the column and direction remembered in static fields are applied, and later rebuilds re-sort
 * only when the header already holds a sort. Column sorting uses a plain SortingModel over the
 * whole list.
 */
package atws.activity.trades;

import android.app.Activity;
import android.content.Context;
import android.widget.ListView;

import atws.app.R;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.ArrayRowTableAdapter;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.sorting.SortingModel;

import data.feed.trades.TradesDataModel;

import java.util.ArrayList;
import java.util.List;

import app.execution.Execution;

public class TradesAdapter extends ArrayRowTableAdapter<TradesTableRow> {

    private final ListView listView;
    private TradesDataModel tradesModel;
    /**
     * Set on the first loaded rebuild so the remembered sort is restored just once per adapter.
     */
    private boolean initialRequestSent;

    TradesAdapter(Activity activity) {
        super(activity, R.layout.trade_row_layout_new, BaseLayoutManager.getTradesLayout());
        listView = (ListView) findHeaderView(R.id.trades_list);
        listView.setAdapter(this);
        refreshHeader();
    }

    /**
     * Shared by all instances of this class; here only onSortToggled sets them, so both stay null
     * until a column is toggled.
     */
    private static String sortField; // remember sorting settings for trades subscription
    private static Boolean sortAscending;

    public void applyUpdate(TradesDataModel tradesModel) {
        this.tradesModel = tradesModel;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only trade rows can be clicked; the placeholder header row returns false.
        return getRowList().get(position).isTradeRow();
    }

    @Override
    protected int getRowViewType(TradesTableRow tableRow) {
        return tableRow.isPlain() ? 0 : 1;
    }

    void sortAndNotify() {
        if (tradesModel == null) {
            return;
        }

        List<TradesTableRow> rows = getRowList();
        rows.clear();
        List<Execution> executions = tradesModel.getExecutions();
        // The copy is added in model order; nothing here reorders it.
        List<Execution> sorted = new ArrayList<>(executions);

        for (Execution sortedExecution : sorted) {
            rows.add(new TradesTableRow(sortedExecution));
        }

        if (sorted.isEmpty()) {
            String text = ResourceLookup.getString(tradesModel.isLoaded() ? R.string.NO_ITEMS_TO_DISPLAY : R.string.LOADING);
            rows.add(new TradesTableRow.DayHeaderRow(text));
        }
        // Focus is only allowed while there is at least one trade row.
        listView.setFocusable(!sorted.isEmpty());

        clearSortedRows();

        // The first loaded pass restores the remembered sort; afterwards the rows are re-sorted
        // only if a sort is already active.
        if (!initialRequestSent && tradesModel.isLoaded()) {
            initialRequestSent = true;
            sendRequest();
        } else if (headerSorter.isSorted()) {
            applySort();
        }
    }


    void sendRequest() {
        setSortColumn(sortField, sortAscending);
        applySort();
    }


    @Override
    public boolean onSortToggled(TableColumn<TradesTableRow> col, Boolean ascending) {
        // Recorded before the base class applies the toggle so later adapters reuse it.
        sortField = col.getColumnName();
        sortAscending = ascending;
        return super.onSortToggled(col, ascending);
    }

    @Override
    protected SortingModel<TradesTableRow> createHeaderAdapter(Context context) {
        return new SortingModel<>(context, this, false);
    }

    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
