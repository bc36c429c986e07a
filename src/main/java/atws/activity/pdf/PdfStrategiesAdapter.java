/*
 * Turns the request manager's latest strategies reply into list rows and binds them to the
 * strategies ListView. updateRows rebuilds the whole list, carrying expanded state and chart data
 * over from the old rows, and then expands one row. The inner data source makes the detail cells
 * and takes its subscription from the presenter's price ladder. collapseAll is the way back to
 * having no expanded row.
 */
package atws.activity.pdf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import app.LogUtils;

import atws.app.R;
import atws.shared.activity.base.ExpandableSubscriptionHost;
import atws.shared.ui.table.BitmapHolder;
import atws.shared.ui.table.ListAdapterBase;
import atws.shared.ui.table.TableAdapterBase;
import atws.shared.ui.table.CellHolder;

import app.pdf.PdfColumnId;
import app.pdf.PdfStrategiesReply;
import app.pdf.PdfStrategyRow;

import app.session.ConnectionHolder;

import java.util.ArrayList;
import java.util.List;

public class PdfStrategiesAdapter extends ListAdapterBase<PdfStrategiesTableRow> {

    private ListView listView;

    /**
     * The constructor binds itself to the list and calls refreshExpansion, so the activity's
     * layout must already be inflated.
     */
    @SuppressWarnings({"unchecked"})
    public PdfStrategiesAdapter(Activity activity, PdfStrategiesPresenter presenter) {
        super(activity, R.layout.pdf_strategies_row_layout, 0, new PdfStrategiesTableModel());
        this.presenter = presenter;
        listView = (ListView) activity.findViewById(R.id.pdf_strategies_list);
        listView.setAdapter(this);
        refreshExpansion();
    }

    /**
     * Each non-header row of the reply is paired with the old row at the same position or, when
     * there is none, with selectedRow if the strategy names match; the new row takes the old one's
     * state only if their keys match. With no reply the list becomes empty.
     */
    public void updateRows(PdfStrategiesTableRow selectedRow) {
        List<PdfStrategiesTableRow> rows = getRows();
        int oldRowsCount = rows.size();
        List<PdfStrategiesTableRow> newRows = new ArrayList<PdfStrategiesTableRow>();

        int toSelect = -1;

        PdfStrategiesReply update = PdfRequestManager.getInstance().getUpdate();
        if (update != null) {
            List<PdfStrategyRow> updateRows = update.getRows();
            for (int i = 0; i < updateRows.size(); i++) {
                PdfStrategyRow updateRow = updateRows.get(i);

                PdfStrategiesTableRow oldRow = null;
                if (rows.size() > newRows.size()) {
                    oldRow = rows.get(newRows.size());
                }
                if (oldRow == null && selectedRow != null && LogUtils.isSameText(selectedRow.getName(), updateRow.getCellValue(PdfColumnId.strategy))) {
                    oldRow = selectedRow;
                }
                // Header rows are skipped; old rows are looked up by the count of rows added so
                // far, which excludes headers just as the old rows do.
                if (updateRow.isHeader()) {
                    continue;
                }
                PdfStrategiesTableRow rowToAdd = new PdfStrategiesTableRow(updateRow, oldRow);
                newRows.add(rowToAdd);

                // A later expanded row overwrites an earlier one, so toSelect ends on the last
                // expanded row.
                if (rowToAdd.isExpanded()) {
                    toSelect = newRows.size() - 1;
                }
            }
        }

        rows.clear();
        rows.addAll(newRows);
        notifyDataSetChanged();

        // With no expanded row, the first row is expanded only when the list goes from empty to
        // filled: a first reply of three rows expands row 0, while a refresh of an existing list
        // leaves all rows collapsed.
        if (toSelect == -1) {
            if (newRows.size() > 0 && oldRowsCount == 0) {
                expandRow(0);
            }
        } else {
            expandRow(toSelect);
        }
    }

    @Override
    protected TableAdapterBase<PdfStrategiesTableRow, ?, ?> createExpandController() {
        // Called from the base constructor: the field has no initializer, so it keeps this value.
        dataSource = new PdfStrategiesDataSource();
        return dataSource;
    }

    /**
     * Both cell factories return the detail holder, so the expanded content always shows the
     * strategy details and the chart.
     */
    private class PdfStrategiesDataSource extends TableAdapterBase<PdfStrategiesTableRow, String, ConnectionHolder> {

        @Override
        protected CellHolder createRowCell(View view, PdfStrategiesTableRow forValue) {
            return new PdfStrategiesTableModel.PdfStrategyDetailsHolder(view);
        }

        @Override
        protected CellHolder createCell(View view, int position) {
            return new PdfStrategiesTableModel.PdfStrategyDetailsHolder(view);
        }

        @Override
        protected ExpandableSubscriptionHost<String, ConnectionHolder> createSubscription() {
            // The subscription is the presenter's state holder, cast to the expandable host type.
            return presenter.getPriceLadder();
        }

        @Override
        public void onRowsChanged() {
            // Row changes are redrawn through refreshOnUiThread rather than by calling
            // notifyDataSetChanged directly.
            PdfStrategiesAdapter.this.refreshOnUiThread();
        }
    }

    /**
     * Collapses the rows and clears the stored expanded state, so a later updateRows does not
     * expand a row again.
     */
    public void collapseAll() {
        dataSource.resetExpansion(getRows());
        notifyDataSetChanged();
    }

    private PdfStrategiesPresenter presenter;
    private PdfStrategiesDataSource dataSource;
}
