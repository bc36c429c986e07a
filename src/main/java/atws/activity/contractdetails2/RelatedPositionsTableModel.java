/*
 * Data provider behind the related positions table: it turns a separated symbol list into one row
 * per symbol. Rows are subscribed to market data while the model is active and released on reset.
 * The active and loading flags decide whether setFilter and refreshIfActive load rows, and loading
 * stays true from a load until clearRows. Row loads, resets and row refreshes are posted to the UI
 * thread of the current activity when there is one.
 */
package atws.activity.contractdetails2;

import android.app.Activity;

import app.LogUtils;
import app.StringUtils;

import atws.shared.app2.ComponentLocator;
import atws.shared.ui.table.ProxyTableModel;
import atws.shared.ui.table.TableView;

import app.rows.RowList;

import marketdata.ColumnIds;

import messages.Strings;

import pricing.MarketRecord;
import pricing.TradingControl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class RelatedPositionsTableModel extends ProxyTableModel {

    /**
     * Appended to the adapter's column ids, so every row requests this field too.
     */
    public static final int DEFAULT_FIELD = ColumnIds.COL_TICKER_ID;

    private List<Integer> columnIds;
    /**
     * Set by loadRows and cleared by clearRows. It keeps refreshIfActive from loading again and
     * lets a filter change clean up rows subscribed earlier.
     */
    private boolean loading;
    private boolean active;
    private String filter;

    RelatedPositionsTableModel(RelatedPositionsAdapter adapter) {
        super(adapter);
        columnIds = buildColumnIds(adapter);
    }

    @Override
    public void setListener(final TableView listener) {
        super.setListener(listener);
        if (listener != null) {
            // Rebuilt for each new listener, so rows request the columns of the table now showing
            // them.
            columnIds = buildColumnIds((RelatedPositionsAdapter) listener);
        }
    }

    private List<Integer> buildColumnIds(final RelatedPositionsAdapter tableAdapter) {
        List<Integer> ids = tableAdapter.getTableModel().getColumnIds();
        ids.add(DEFAULT_FIELD);
        return ids;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void refreshIfActive() {
        if (active && !loading) {
            onShow();
        }
    }

    public void setFilter(final String newFilter, final boolean subscribed) {
        // cleanup old filter subscriptions
        final String oldFilter = filter;
        // With the same filter, or both empty, rows and subscriptions stay as they are.
        if (!LogUtils.equalsOrBothEmpty(newFilter, filter)) {
            filter = newFilter;

            // when filter changed cleanup
            if (subscribed && (active || loading) && LogUtils.isNotEmpty(oldFilter)) {
                clearRows(false);
            }

            RowList rows = getRowList();
            // The list is rebuilt from scratch, one row per split symbol, in list order.
            rows.clear();

            // build rows from filter
            List<String> symbols = splitSymbols(newFilter);
            for (String symbol : symbols) {
                rows.add(new RelatedPositionsTableRow(this, symbol));
            }
            refreshView();

            // An inactive model keeps the new rows unsubscribed until onShow loads them.
            if (subscribed && active) {
                loadRows();
            }
        }
    }

    @Override
    public void onShow() {
        post(new Runnable() {
            @Override
            public void run() {
                loadRows();
            }
        });
    }

    private void loadRows() {
        RowList rowList = getRowList();
        // An empty row list returns before loading is set.
        if (rowList.isEmpty()) {
            return;
        }
        loading = true;

        List<MarketRecord> records = new ArrayList<>();
        // subscribe in reverse row order
        for (int i = rowList.size() - 1; i >= 0; i--) {
            // force row to load these columns
            RelatedPositionsTableRow row = (RelatedPositionsTableRow) rowList.getRow(i);
            // Columns are set before subscribing, so the record sees the wanted fields in the
            // row's state.
            row.setColumns(columnIds);
            row.subscribe();
            records.add(row.getRecord());
        }
        // All the records are then passed to the trading control in one batch.
        TradingControl.getInstance().updateRecords(records);
    }

    public void resetAndRefresh(final boolean subscribed) {
        post(new Runnable() {
            @Override
            public void run() {
                filter = null;
                // Clearing the filter makes the next setFilter with any non-empty list rebuild the
                // rows.
                clearRows(subscribed);
            }
        });
    }

    private void clearRows(final boolean subscribed) {
        loading = false;
        List<MarketRecord> records = new ArrayList<>();

        RowList rowList = getRowList();
        for (int i = rowList.size() - 1; i >= 0; i--) {
            RelatedPositionsTableRow row = (RelatedPositionsTableRow) rowList.getRow(i);
            row.unsubscribe();
            records.add(row.getRecord());
        }
        if (!subscribed) {
            TradingControl.getInstance().updateRecords(records);
        }
        rowList.clear();
        TableView view = getListener();
        if (view != null) {
            view.notifyDataSetChanged();
        }
    }

    private List<String> splitSymbols(final String symbols) {
        // Null or empty text gives an empty list, so setFilter then leaves no rows.
        return LogUtils.isNotEmpty(symbols) ? StringUtils.splitToList(symbols, Strings.LIST_SEPARATOR) : Collections.EMPTY_LIST;
    }

    /**
     * Called from a row's market data event; the refresh is posted to the UI thread.
     */
    void notifyRowChanged(final RelatedPositionsTableRow row) {
        post(new Runnable() {
            @Override
            public void run() {
                TableView view = getListener();
                if (view != null) {
                    view.refreshRow(row);
                }
            }
        });
    }

    // transparently swap post runnable to current activity
    @Override
    public void post(final Runnable runnable) {
        // With no current activity, the base class's post is used instead.
        Activity c = ComponentLocator.getCurrentActivityInstance();
        if (c != null) {
            c.runOnUiThread(runnable);
        } else {
            super.post(runnable);
        }
    }
}
