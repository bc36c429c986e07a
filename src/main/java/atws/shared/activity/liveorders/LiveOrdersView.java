/*
 * Shows LiveOrdersData rows in a table with a sortable header. The chosen sort is saved by column
 * name when toggled and restored on every immediate refresh. Paced updates either reapply the sort
 * or drop the sorted copy, so the rows keep the user's order. In SortableOrdersTable, columns with
 * selection enabled take part in a selection cycle as the header is toggled. Rows are sorted with
 * HierarchyComparator, which receives the rows in their incoming order.
 */
package atws.shared.activity.liveorders;

import android.content.Context;

import app.CounterSource;

import atws.activity.base.DialogFragmentHost;
import atws.shared.AppResources;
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

public class LiveOrdersView extends BoundTableAdapter<LiveOrder> {

    public LiveOrdersData getOrdersData() {
        return (LiveOrdersData) getModel();
    }

    public LiveOrdersView(DialogFragmentHost parent, LiveOrdersData model) {
        super(parent, model, AppResources.LayoutIds.live_orders_row_adv_new, false, BaseLayoutManager.getOrdersLayout());
    }

    @Override
    protected SortingModel<LiveOrder> createHeaderAdapter(final Context context) {
        return new SortableOrdersTable(context, this);
    }

    @Override
    public void refreshImmediately() {
        // The null key matches the null key used by saveSorting in onSortToggled.
        restoreSorting((String) null);
        applySort();
        super.refreshImmediately();
    }

    @Override
    public void notifyPaced() {
        // Sort state is cleared on paced updates, so an update (which puts the model's rows back in
        // the model's order) does not reorder the rows the user sorted.
        clearSortState();
        super.notifyPaced();
    }

    @Override
    public boolean onSortToggled(TableColumn<LiveOrder> newSort, Boolean asc) {
        super.onSortToggled(newSort, asc);
        // The column name and direction are saved under the null key. Returning true marks the
        // toggle as handled.
        saveSorting(null, newSort.getColumnName(), asc);
        return true;
    }

    /**
     * SortableOrdersTable.sortRows sorts the model's rows in place and leaves only their unsorted
     * copy as the sorted rows: a set sort is applied to the model's rows again and that copy dropped,
     * so the rows are shown as the model holds them, in the user's order.
     */
    private void clearSortState() {
        if (headerSorter.isSorted()) {
            resortRows();
        }
        clearSortedRows();
    }

    @Override
    protected ProxyTableModel createModel(BoundTableAdapter parent) {
        // No proxy model is built here. The LiveOrdersData passed to the constructor serves as the
        // model.
        return null;
    }

    private static class SortableOrdersTable extends SortingModel<LiveOrder> {

        @Override
        protected boolean isNeutralAllowed() {
            // When set, userSortFlag overrides whether a neutral sort state is allowed. Null
            // defers to the base rule.
            return userSortFlag != null ? userSortFlag : super.isNeutralAllowed();
        }


        private SortableOrdersTable(Context context, BaseTableAdapter<LiveOrder> proxy) {
            super(context, proxy);
        }


        private Boolean userSortFlag;

        @Override
        public void sortBy(TableColumn<LiveOrder> column) {
            TableColumn<LiveOrder> oldSort = getSortColumn();
            // Three cases. If the column is null or has no selection enabled, the flag is cleared
            // and a selection-enabled previous column is deselected. If the same selection column
            // is chosen again while the direction is -1, its selection is reset and the flag is
            // set from isNeutralPreferred. If a different selection column is chosen, its
            // selection is reset. The base sortBy runs in every case.
            if (column == null || !(column instanceof SelectionController) || !((SelectionController) column).isSelectionEnabled()) {
                userSortFlag = null;
                if (oldSort != null && oldSort instanceof SelectionController && ((SelectionController) oldSort).isSelectionEnabled()) {
                    ((SelectionController) oldSort).deselectAll();
                }
            } else if (oldSort == column) {
                if (getSortDirection() == -1) {
                    ((SelectionController) column).resetSelection();
                    userSortFlag = ((SelectionController) column).isNeutralPreferred() ? null : Boolean.FALSE;
                }
            } else {
                ((SelectionController) column).resetSelection();
            }
            super.sortBy(column);
        }

        @Override
        protected int getSortColor(TableColumn<LiveOrder> column, Boolean sortState) {
            // Columns with selection enabled take their header colour from their selection state;
            // the rest use the base sort colour.
            return column instanceof SelectionController && ((SelectionController) column).isSelectionEnabled() ? ((SelectionController) column).getSelectionColor(sortState) : super.getSortColor(column, sortState);
        }

        @Override
        public List<LiveOrder> sortRows(List<LiveOrder> data) {
            // The copy keeps the incoming order. The comparator receives that copy while the list
            // passed in is sorted in place, and the copy is what this method returns.
            List<LiveOrder> result = new ArrayList<LiveOrder>(data);
            Collections.sort(data, new HierarchyComparator(result) {
                @Override
                protected int compareSortKeys(CounterSource a, CounterSource b) {
                    // When no sort is set, the comparator falls back to the hierarchy's own key
                    // order.
                    return SortableOrdersTable.this.isSorted() ? SortableOrdersTable.this.compareRows(SortableOrdersTable.this.getSortDirection(), (LiveOrder) a, (LiveOrder) b) : super.compareSortKeys(a, b);
                }
            });
            return result;
        }

    }
}
