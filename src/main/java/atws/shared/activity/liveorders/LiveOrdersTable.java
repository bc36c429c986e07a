/*
 * Shows live orders in a table whose sort choice is saved and restored, with a column that can
 * cycle through several sort fields. The adapter creates a LiveOrdersSortModel as its header
 * adapter. Toggling a column's sort saves the column name and direction. Each full refresh
 * restores that saved sort and applies it before redrawing, and each paced notification resorts
 * the current rows first. The nested sort model lets a column that implements SelectionController
 * move through its own sort fields on repeated taps and choose its own header color.
 */
package atws.shared.activity.liveorders;

import android.app.Activity;
import android.content.Context;

import app.CounterSource;

import atws.shared.R;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.BaseTableAdapter;
import atws.shared.ui.table.BoundTableAdapter;
import atws.shared.ui.table.ProxyTableModel;
import atws.shared.ui.table.SelectionController;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.sorting.HierarchyComparator;
import atws.shared.ui.table.sorting.SortingModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LiveOrdersTable extends BoundTableAdapter<LiveOrder> {

    /**
     * The cast only works because the constructor accepts a LiveOrdersData model and hands it to
     * the superclass.
     */
    public LiveOrdersData getOrders() {
        return (LiveOrdersData) getModel();
    }

    @Override
    protected ProxyTableModel createModel(BoundTableAdapter adapter) {
        return null;
    }

    public LiveOrdersTable(final Activity activity, final LiveOrdersData model) {
        super(activity, model, R.layout.live_orders_row_adv_new, BaseLayoutManager.getOrdersLayout());
    }

    @Override
    protected SortingModel<LiveOrder> createHeaderAdapter(Context context) {
        return new LiveOrdersSortModel(context, this);
    }

    @Override
    public void refreshImmediately() {
        // The saved sort is restored before applySort, so the order chosen in onSortToggled
        // survives every full refresh; null is the same key that onSortToggled saves under.
        restoreSorting(null);
        applySort();
        super.refreshImmediately();
    }

    @Override
    public void notifyPaced() {
        prepareNotify();
        super.notifyPaced();
    }

    @Override
    public boolean onSortToggled(final TableColumn<LiveOrder> column, final Boolean positive) {
        super.onSortToggled(column, positive);
        // Saves the column and direction under the null key that refreshImmediately restores from;
        // returning true reports the toggle as handled.
        saveSorting(null, column.getColumnName(), positive);
        return true;
    }

    /** Sorts the current rows again, so a paced update does not show a stale sorted copy. */
    private void prepareNotify() {
        resortRows();
    }

    private static class LiveOrdersSortModel extends SortingModel<LiveOrder> {

        /**
         * When null, the base class decides whether the neutral (unsorted) state is allowed; FALSE
         * forbids it while a fill column has moved to a field other than NONE.
         */
        private Boolean neutralOverride;

        @Override
        protected boolean isNeutralAllowed() {
            return neutralOverride != null ? neutralOverride : super.isNeutralAllowed();
        }

        private LiveOrdersSortModel(Context context, BaseTableAdapter<LiveOrder> adapter) {
            super(context, adapter);
        }

        @Override
        public void sortBy(TableColumn<LiveOrder> column) {
            // When a fill-sortable column is tapped and it is not the current sort column, its
            // sort field advances before the base sort runs. When it is already the sort column,
            // the field advances only if no direction is applied (-1); neutral is then forbidden
            // unless the new field is NONE. When any other column is tapped, the override is
            // cleared and the previous fill column is reset to NONE, so it starts its cycle again
            // next time.
            TableColumn<LiveOrder> sortColumn = getSortColumn();
            if (column != null && column instanceof SelectionController && ((SelectionController) column).isFillSortable()) {
                final SelectionController fillColumn = (SelectionController) column;
                if (sortColumn == column) {
                    // -1: no sort direction currently applied
                    if (getSortDirection() == -1) {
                        fillColumn.nextSortField();
                        neutralOverride = fillColumn.saveIndex() ? null : Boolean.FALSE;
                    }
                } else {
                    fillColumn.nextSortField();
                }
            } else {
                neutralOverride = null;
                if (sortColumn != null && sortColumn instanceof SelectionController
                        && ((SelectionController) sortColumn).isFillSortable()) {
                    ((SelectionController) sortColumn).clearSort();
                }
            }
            super.sortBy(column);
        }

        @Override
        protected int getSortColor(TableColumn<LiveOrder> column, Boolean forSortDirection) {
            // A fill-sortable column supplies a header color that depends on its current sort
            // field; all other columns use the base color.
            if (column instanceof SelectionController && ((SelectionController) column).isFillSortable()) {
                return ((SelectionController) column).getSortColor(forSortDirection);
            }
            return super.getSortColor(column, forSortDirection);
        }

        @Override
        public List<LiveOrder> sortRows(final List<LiveOrder> list) {
            // The copy is the reference list for the HierarchyComparator; compareSortKeys uses the
            // column comparison with the current direction while a sort is active, and otherwise
            // the comparator's own key order.
            List<LiveOrder> orders = new ArrayList<LiveOrder>(list);
            Collections.sort(list, new HierarchyComparator(orders) {
                @Override
                protected int compareSortKeys(final CounterSource r1, final CounterSource r2) {
                    if (LiveOrdersSortModel.this.isSorted()) {
                        return LiveOrdersSortModel.this.compareRows(LiveOrdersSortModel.this.getSortDirection(), (LiveOrder) r1, (LiveOrder) r2);
                    } else {
                        return super.compareSortKeys(r1, r2);
                    }
                }
            });
            return orders;
        }
    }
}
