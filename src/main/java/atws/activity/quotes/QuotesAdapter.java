/*
 * Table adapter for one quote page that keeps the page's rows in step with the shared
 * QuotesSubscription model. The constructor adopts the rows and row helper the model already holds
 * when it is the first page and the model has a helper; otherwise it loads the page itself with a
 * new helper. It then restores the page's saved sort. Subscribing and unsubscribing hand the
 * helper and current rows to the model before changing its subscribed state, and the subscribed
 * field mirrors that state. Sort changes write each quote item's row index and save the sort under
 * the page name, and a nested factory builds row cells and forwards row changes back to the
 * adapter.
 */
package atws.activity.quotes;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import app.LogUtils;
import app.quote.QuotePersistentItem;
import app.rows.Row;
import app.session.ServerRecord;

import atws.activity.base.BaseActivity;
import atws.activity.base.DialogFragmentHost;
import atws.app.R;
import atws.app.SessionClient;
import atws.shared.activity.base.ExpandableSubscriptionHost;
import atws.shared.activity.quotes.AbstractQuoteTable;
import atws.shared.activity.quotes.QuotePage;
import atws.shared.activity.quotes.QuotesTableRow;
import atws.shared.activity.quotes.RowListener;
import atws.shared.columns.WebAppColumn;
import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.ExtendedChartRowHolder;
import atws.shared.ui.table.Predicate;
import atws.shared.ui.table.QuoteEventCallback;
import atws.shared.ui.table.TableAdapterBase;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.ViewUtils;
import atws.ui.table.TableItemRegistry;

import com.connection.util.StatusCode;

import contract.ComboContract;

import marketdata.ColumnIds;

import java.util.List;

public class QuotesAdapter extends AbstractQuoteTable {

    /**
     * Accepts items that have a persist type and are not persisted
     */
    public static final Predicate<QuotePersistentItem> quoteFilter = new Predicate<QuotePersistentItem>() {
        @Override
        public boolean test(QuotePersistentItem quote) {
            return quote != null && quote.getPersistType() != null && !quote.getPersistType().isPersisted();
        }
    };

    /**
     * Shared model for the quote pages; it receives this adapter's rows and helper whenever the
     * subscription state changes.
     */
    private final QuotesSubscription quotesModel;
    /**
     * Row helper, either taken over from the model or made for this adapter in the constructor; it
     * is not replaced afterwards.
     */
    private final QuotesRowHelper subscription;
    /**
     * Mirrors whether this adapter last set the model subscribed; subscribeData and
     * unsubscribeIfSubscribed act only when it differs from the request.
     */
    protected boolean subscribed;
    private QuotesTableRow selectedRow;

    /**
     * Plain rows map to 4 and all others to 3; getRowViewType compares this value with the
     * expanded view type.
     */
    protected int getRowType(QuotesTableRow row) {
        return row.isPlain() ? 4 : 3;
    }

    /** Only an expanded plain row (row type 4) is drawn with the expanded view type. */
    @Override
    protected int getRowViewType(QuotesTableRow row) {
        return getRowType(row) == ROW_EXPANDED_VIEW_TYPE && row.isExpanded() ? ROW_EXPANDED_VIEW_TYPE : ROW_VIEW_TYPE;
    }

    @Override
    protected boolean isDeferredSort() {
        return true;
    }

    public QuotesAdapter(DialogFragmentHost fragment, QuotePage quotesGroup, boolean isFirstRow, RowListener listener, QuotesSubscription groupChildren) {
        super(fragment, quotesGroup, listener, R.layout.quote_row, R.layout.quote_row_fake, R.layout.table_header_row, TableItemRegistry.resolveLayout(quotesGroup));
        // Adopting the model's state needs both conditions. A page that is not first, or a model
        // without a helper, makes the adapter load the page itself below.
        subscribed = isFirstRow && groupChildren.onDisconnected() != null;
        QuotesTableRow.logMessage(String.format("new QuotesAdapter: %s, subscribed=%s(isCurrent=%s, recListenerIsNull=%s)",
                quotesGroup, subscribed, isFirstRow, groupChildren.onDisconnected() == null));
        quotesModel = groupChildren;
        if(subscribed) {
            subscription = quotesModel.onDisconnected();
            subscription.setSubscriber(this);
            // The model's rows replace whatever the superclass set up, so this page shows the rows
            // the model already holds.
            getRows().clear();
            getRows().addAll(quotesModel.getRows());
        } else {
            subscription = new QuotesRowHelper(this);
            QuotesTableRow.logMessage("new QuotesAdapter.loadPage:" + quotesGroup);
            setQuotes(quotesGroup);

        }
        applyPageRows(quotesGroup);
        // Only the first page hands its rows and helper to the model and seeds the expand logic; a
        // saved filter is then applied again to these rows.
        if(isFirstRow) {
            quotesModel.setQuotesHelper(subscription);
            quotesModel.setRows(getRows());

            getExpandLogic().setItems(getSortedRows());
            String filter = getExpandLogic().getSavedFilter();
            if (LogUtils.isNotEmpty(filter)) {
                getExpandLogic().applyFilter(filter, getRows());
            }
        }
    }

    /**
     * True when the selected sort column is the instrument column. A WebAppColumn is matched by
     * its custom label and any other column by its key; with no sort model or no selected column
     * the result is false.
     */
    boolean getRowLayoutId() {
        TableColumn<QuotesTableRow> column = sortModel != null ? sortModel.getSelectedColumn() : null;
        boolean result = false;
        if(column != null) {
            result = column instanceof WebAppColumn
                    ? LogUtils.equalsIgnoreEmpty(column.getCustomLabel(), "INSTRUMENT")
                    : LogUtils.equalsIgnoreEmpty("q.sy", column.getKey());
        }
        return result;
    }

    /** Sorts the rows again and renumbers them. */
    void relayout() {
        // Row indexes are rewritten only while a sort is active; a sort direction of 1 counts as
        // ascending and any other value as descending.
        super.refreshSort();
        if(hasAuxRow()) {
            updateRowStates(sortModel.getSelectedColumn(), sortModel.getSortDirection() == 1);
        }
    }

    boolean hasAuxRow() {
        return sortModel != null && sortModel.hasSort();
    }

    /** The page's saved sort is kept under its name. */
    private void applyPageRows(QuotePage quotesGroup) {
        restoreSortState(quotesGroup.getName());
    }

    @Override
    public String toString() {
        return "QuotesAdapter [page=" + quotePage + "]";
    }

    void expandSingleRowIfNecessary() {
        // Acts only when exactly one real row exists, and expands it at index 0 when it is a plain
        // row that is not expanded yet.
        if (countRealRows() == 1) {
            Row quotesTableRow = (Row) getRows().get(0);
            // A selected row here is logged as an error with a stack trace and left as it is.
            if (quotesTableRow.isSelected()) {
                LogUtils.logError("expandSingleRowIfNecessary of aux row!", new Exception());
            } else if (!quotesTableRow.isExpanded() && quotesTableRow.isPlain()) {
                expandRow(0);
            }
        }
    }

    @Override
    protected TableAdapterBase<QuotesTableRow, ComboContract, ServerRecord> createExpandLogic() {
        return new QuotesRowFactory();
    }

    /** Sorts the rows the table has again and shows them; their market data stays with them. */
    @Override
    public void refresh() {
        refreshSort();
    }

    @Override
    public void reloadCurrentPage() {
        // The order matters. First unsubscribe without force, which marks the model suspended
        // around the change. Then reload the quotes, give the new rows to the model, sort again
        // and expand again. Subscribe last.
        unsubscribeData(false);
        setQuotes(getQuotePage());
        quotesModel.setRows(getRows());
        relayout();
        // the expanded row is a new row object now: expand it there, or the kept location blocks it
        getExpandLogic().onRowsUpdated(getSortedRows());
        onSubscribe();
    }

    public void removeRow(final QuotesTableRow row) {
        // Runs on the UI thread, so the model change, the removal from the sorted list and the
        // redraw all happen there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                quotesModel.removeQuoteFromPage(quotePage, row, false);
                getSortedRows().remove(row);
                requestUpdate();
            }
        });
    }

    public void addQuote(QuotePersistentItem qi) {
        addQuote(qi, false);
    }

    public void addQuote(QuotePersistentItem quotePersistentItem, boolean firstAdd) {
        final int existingRecordIndex = indexOfQuote(quotePersistentItem);
        // A quote already on the page is ignored, so adding the same item twice leaves one row.
        if (existingRecordIndex == -1) {
            quotesModel.addQuoteToPage(quotePage, quotePersistentItem, firstAdd);
            requestUpdate();
        }
    }

    /** Hands the helper and the rows to the model and sets its subscribed state to this page's. */
    void updateSubscription() {
        quotesModel.setQuotesHelper(subscription);
        quotesModel.setRows(getRows());
        quotesModel.setChildrenSubscribed(subscribed);
    }

    @Override
    protected void clearSort() {
        super.clearSort();
        clearSavedSortState(getQuotePage().getName());
    }

    @Override
    public void setQuotes(QuotePage quotesGroup) {
        super.setQuotes(quotesGroup);
        requestUpdate();
        QuotesTableRow.logMessage(String.format("QtAdptr.loadPage %s, subscribed=%s, qty=%s", quotesGroup, subscribed, getRows().size()));
    }

    @Override
    public boolean onSortToggled(TableColumn<QuotesTableRow> column, Boolean isAscending) {
        super.onSortToggled(column, isAscending);
        updateRowStates(column, isAscending);
        clickHandled = true;
        return true;
    }

    @Override
    protected List<QuotePersistentItem> getQuotes(QuotePage quotesGroup) {
        return ViewUtils.filter(super.getQuotes(quotesGroup), quoteFilter);
    }

    private void updateRowStates(TableColumn<QuotesTableRow> column, Boolean isAscending) {
        int i = 0;
        // Example: with a non-null direction, sorted rows [A, placeholder, B] give A index 0 and B
        // index 1. Placeholders keep their index and do not advance the counter.
        for (QuotesTableRow row : getSortedRows()) {
            if (!row.isPlaceholder()) {
                QuotePersistentItem item = row.getQuoteItem();
                // without a sort direction every row index is reset
                if (isAscending == null) {
                    item.setRowIndex(-1);
                } else {
                    item.setRowIndex(i);
                    i++;
                }
            }
        }
        // Saved under the page name, where applyPageRows finds it when an adapter for the page is
        // built; column must not be null here.
        saveSortState(getQuotePage().getName(), column.getColumnName(), isAscending);
    }

    public void unsubscribeAndRefresh() {
        unsubscribeData(true);
        requestUpdate();
    }

    /**
     * With isForceUnsubscribe false, the model is suspended around the state change; see
     * unsubscribeIfSubscribed.
     */
    protected void unsubscribeData(boolean isForceUnsubscribe) {
        if (subscribed) {
            unsubscribeIfSubscribed(isForceUnsubscribe);
        } else {
            QuotesTableRow.logMessage("QuotesAdapter.unsubscribeData IGNORED since not subscribed on " + getQuotePage());
        }
    }

    /**
     * Returns true only when the state actually changed. The helper and rows are handed over first
     * so the model unsubscribes this page's rows. When isActive is false, markSuspended and
     * clearSuspended bracket setSubscribed(false).
     */
    boolean unsubscribeIfSubscribed(boolean isActive) {
        if (subscribed) {
            quotesModel.setQuotesHelper(subscription);
            List<QuotesTableRow> rowList = getRows();
            quotesModel.setRows(rowList);
            if (!isActive){
                quotesModel.markSuspended();
            }
            quotesModel.setSubscribed(false);
            subscribed = false;
            if (!isActive){
                quotesModel.clearSuspended();
            }
            QuotesTableRow.logMessage("QuotesAdapter.unsubscribeData unsubscribed rowsNum=" + rowList.size() + " on " + getQuotePage());
            return true;
        }
        return false;
    }

    /**
     * Mirrors unsubscribeIfSubscribed, but with isActive false it only marks the model suspended
     * before subscribing; onSubscribe always passes true.
     */
    private void subscribeData(boolean isActive) {
        if (!subscribed) {
            quotesModel.setQuotesHelper(subscription);
            List<QuotesTableRow> rowList = getRows();
            quotesModel.setRows(rowList);
            if (!isActive) {
                quotesModel.markSuspended();
            }
            quotesModel.setSubscribed(true);
            subscribed = true;
            QuotesTableRow.logMessage("QuotesAdapter.subscribeData subscribed rowsNum=" + rowList.size() + " on " + getQuotePage());
        } else {
            QuotesTableRow.logMessage("QuotesAdapter.subscribeData IGNORED since subscribed on " + getQuotePage());
        }
    }

    public void onSubscribe() {
        subscribeData(true);
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    /** True when the page holds quotes, not only the placeholder. */
    public boolean hasRows() {
        return countRealRows() > 0;
    }

    public boolean hasSubscribedRows() {
        return subscribed && hasRows();
    }

    /** The row shown at the index, in display order. */
    public QuotesTableRow getRowAt(int index) {
        return getSortedRow(index);
    }

    public List<QuotesTableRow> getDisplayedRows() {
        return getSortedRows();
    }

    /**
     * The row last selected by its symbol. It is kept here, not in the row's selected flag: the
     * table draws rows with that flag as the add-instrument placeholder.
     */
    public QuotesTableRow getSelectedRow() {
        return selectedRow;
    }

    public void clearSelection() {
        selectedRow = null;
        requestUpdate();
    }

    /**
     * Selects the row whose caption is the symbol. The column, as in the expand logic, does not
     * change which row matches.
     */
    public void selectSymbol(String symbol, int column) {
        // Every row is checked, so the last row with a matching caption wins; when no row matches,
        // the previous selection is kept.
        for (QuotesTableRow row : getRows()) {
            if (!row.isPlaceholder() && LogUtils.areEqual(row.getCaption(), symbol)) {
                selectedRow = row;
            }
        }
        requestUpdate();
    }

    /** Hands every quote row of the page to the callback. */
    public void onQuoteEvent(QuoteEventCallback callback) {
        for (QuotesTableRow row : getRows()) {
            if (!row.isPlaceholder()) {
                callback.onQuoteEvent(row);
            }
        }
    }

    @Override
    protected void updateRows(boolean immediate) {
        requestUpdate(immediate);
    }

    public void resetSelectedInstrument() {
        // A pending update is requested only when an activity listener exists, this page is
        // subscribed and the model reports a pending subscription.
        if(BaseActivity.getListener() != null && subscribed && quotesModel.hasPendingSubscription()) {
            BaseActivity.requestPendingUpdate();
        }
    }

    public void saveScrollState(RecyclerView recycler) {
        QuotePage quotePage = getQuotePage();
        // The layout manager's state and the expand logic's expanded location are stored on the
        // page for restoreScrollState.
        quotePage.setScrollState(recycler.getLayoutManager().onSaveInstanceState());
        quotePage.setDataSource(getExpandLogic().getExpandedLocation());
    }

    public void restoreScrollState(RecyclerView recycler) {
        QuotePage quotePage = getQuotePage();
        restoreRows(recycler);
        recycler.getLayoutManager().onRestoreInstanceState(quotePage.getScrollState());
    }

    private void restoreRows(RecyclerView recycler) {
        StatusCode status = getQuotePage().getStatus();
        // A page without a status falls back to expanding a lone row; with a status, its message
        // and code are passed to the expand logic.
        if(status == null) {
            expandSingleRowIfNecessary();
        } else {
            getExpandLogic().updateExpansion(getSortedRows(), status.getMessage(), status.getCode());
        }
        recycler.requestLayout();
    }

    @Override
    public List<Integer> getHiddenColumnIds() {
        List<Integer> hiddenColumns = super.getHiddenColumnIds();
        // Integer.valueOf makes these calls use remove(Object), so the ids are removed by value
        // and not as list positions.
        if (!SessionClient.configureLoginMonitor().supportsExtendedColumns()) {
            hiddenColumns.remove(Integer.valueOf(ColumnIds.FIELD_55.intValue()));
            hiddenColumns.remove(Integer.valueOf(ColumnIds.FIELD_54.intValue()));
            hiddenColumns.remove(Integer.valueOf(ColumnIds.FIELD_57.intValue()));
        }
        // These two ids are appended whatever the login monitor reports.
        hiddenColumns.add(ColumnIds.FIELD_4);
        hiddenColumns.add(ColumnIds.FIELD_6);

        return hiddenColumns;
    }

    public List<Integer> getDefaultColumns() {
        return super.getHiddenColumnIds();
    }

    /**
     * Expand logic for this adapter. Every row, whatever its type, uses an ExtendedChartRowHolder;
     * the subscription host is the model's base activity; and row changes go back to the enclosing
     * adapter.
     */
    private class QuotesRowFactory extends TableAdapterBase<QuotesTableRow, ComboContract, ServerRecord> {

        @Override
        protected CellHolder createRowCell(View view, QuotesTableRow row) {
            return new ExtendedChartRowHolder(view);
        }

        @Override
        protected CellHolder createCell(View view, int rowType) {
            return new ExtendedChartRowHolder(view);
        }

        @Override
        protected ExpandableSubscriptionHost<ComboContract, ServerRecord> createSubscription() {
            return quotesModel.getBaseActivity();
        }

        @Override
        public void onRowsChanged() {
            // Requests an immediate update of the whole table.
            QuotesAdapter.this.requestUpdate(true);
        }

        @Override
        public void onRowChanged(QuotesTableRow quotesTableRow) {
            QuotesAdapter.this.notifyRowChanged(quotesTableRow);
        }
    }
}
