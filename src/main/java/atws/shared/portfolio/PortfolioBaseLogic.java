/*
 * Drives a portfolio table: it subscribes a Portfolio for the current account and filter, and
 * turns that portfolio's listener callbacks into row changes on the ProxyTableModel. Subscription
 * work and listener callbacks are posted through m_model.post, and most handlers drop events whose
 * source is not the current m_portfolio, so events from an earlier subscription do nothing after a
 * switch. Filter and column changes are done by a full unsubscribe then subscribe, while sort,
 * viewport and search changes are sent as requests to the existing portfolio. An account change
 * resubscribes through m_accountListener, and search text set before data arrives is kept and
 * replayed after the first load.
 */
package atws.shared.portfolio;

import android.widget.Toast;

import app.LogUtils;
import app.allocation.Account;
import app.allocation.AccountAllocationUpdater.AccountUpdateListener;
import app.allocation.AccountChangeListener;
import app.market.Order;
import app.market.Position;
import app.portfolio.ColumnSet;
import app.portfolio.Portfolio;
import app.portfolio.PortfolioListener;
import app.portfolio.PortfolioType;
import app.portfolio.SortOrder;
import app.rows.RowList;
import data.table.model.ColumnModel;
import data.table.model.PortfolioModel;
import atws.shared.persistent.AppPreferences;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.ProxyTableModel;
import atws.shared.ui.table.TableView;
import marketdata.Flags;
import pricing.TradingControl;

import java.util.Collection;

public class PortfolioBaseLogic extends ColumnSetBase {

    public PortfolioType getFilter() {
        return m_filter;
    }

    public Account getAccount() {
        return m_account;
    }

    public SortOrder getSortOrder() {
        return m_sortOrder;
    }

    public int getRowLimit() {
        return m_rowLimit;
    }

    @Override
    protected boolean hasAccount() {
        return m_account != null;
    }

    public boolean isDataLoaded() {
        return m_isDataLoaded;
    }

    public void setSymbolSearch(String text) {
        symbolSearch = text;
    }

    /**
     * Only stores state; nothing is subscribed until subscribeData or subscribeAll is called.
     */
    public PortfolioBaseLogic(
            PortfolioModel portfolioModel,
            PortfolioType type,
            SortOrder sortOrder,
            boolean isGrouped,
            int rowLimit,
            int selectedIndex,
            Integer portfolioRangeStart,
            Integer portfolioRangeEnd,
            AccountUpdateListener accountDataListener,
            String[] accountFields) {
        m_model = portfolioModel;
        m_table = (ProxyTableModel) m_model.getTable();
        m_isDataLoaded = false;
        m_filter = type;
        m_sortOrder = sortOrder;
        m_isGrouped = isGrouped;
        m_rowLimit = rowLimit;
        m_selectedIndex = selectedIndex;
        m_rangeStart = portfolioRangeStart;
        m_rangeEnd = portfolioRangeEnd;
        m_accountDataListener = accountDataListener;
        m_accountFields = accountFields;
    }

    protected TradingControl getModel() {
        return TradingControl.getInstance();
    }

    @Override
    protected Collection<Integer> getVisibleColumnIds() {
        return BaseLayoutManager.getPortfolioLayout().getColumnIds();
    }

    /**
     * The listener and fields are stored so that every later subscribeInternal passes them on;
     * with an account already present the partitions are also subscribed at once.
     */
    public void subscribeAccountData(final String[] fields, final AccountUpdateListener listener) {
        m_model.post(new Runnable() {
            public void run() {
                m_accountDataListener = listener;
                m_accountFields = fields;
                if (hasAccount()) {
                    getModel().getOrCreatePortfolio(m_account, m_filter).subscribePartitions(fields, listener);
                }
            }

            public String toString() {
                return "UPortfolioBaseLogic.subscribeAccountData";
            }
        });
    }

    /**
     * Pass true to also register for account changes; the account-change path passes false so the
     * same listener is not added again.
     */
    public void subscribeData(final boolean subscribeAccountChangeEvent) {
        m_model.post(new Runnable() {
            public void run() {
                subscribeInternal(subscribeAccountChangeEvent);
            }

            public String toString() {
                return "UPortfolioBaseLogic.subscribeData";
            }
        });
    }

    /**
     * On a new account the portfolio listener is dropped and a fresh subscription is built, while
     * the account-change registration itself is kept by passing false both ways.
     */
    private final AccountChangeListener m_accountListener = new AccountChangeListener() {
        public void onAccountChanged(Account account) {
            if (LogUtils.isVerbose()) {
                LogUtils.logRecord("Portfolio: accountChangeEvent. New account is: " + account);
            }
            m_model.post(new Runnable() {
                public void run() {
                    // subscribeData posts again, so the resubscribe runs one posted task after the
                    // unsubscribe.
                    unsubscribeData(false);
                    subscribeData(false);
                }

                public String toString() {
                    return "UPortfolioBaseLogic.accountSelected";
                }
            });
        }
    };

    private void subscribeInternal(boolean subscribeAccountChangeEvent) {
        // The view is cleared first so stale rows of the previous account or filter are not shown
        // while waiting for setItems.
        resetView();

        m_isDataLoaded = false;
        m_account = getModel().getAccount();
        // With no account the method returns before the account-change listener is added, even
        // when asked to add it.
        if (m_account == null) {
            LogUtils.logValue("subscribeDataUI ignored - no account (unsubscribed).", true);
            return;
        }
        if (subscribeAccountChangeEvent) {
            getModel().addAccountChangeListener(m_accountListener);
        }
        m_portfolio = getModel().getOrCreatePortfolio(m_account, m_filter);
        m_portfolio.addListener(m_portfolioListener);

        // The flag key is read at subscribe time, so changes to the C or zero-position settings
        // take effect on the next subscription.
        String flags = buildKey();
        Boolean comboPositionEnabled = isComboPositionsEnabled();
        // The four nulls fill portfolioIds, categoryIds, partitionIds and partitionType.
        subscribePortfolio(m_portfolio, getColumns(), m_rowLimit, m_selectedIndex, m_sortOrder, m_isGrouped,
                m_rangeStart, m_rangeEnd, m_accountFields, null, null, null, null, flags, comboPositionEnabled,
                m_accountDataListener);
        if (LogUtils.isVerbose()) {
            LogUtils.logRecord("UPortfolio: Subscribed for portfolio. Account is " + m_account);
        }
    }

    protected Boolean isComboPositionsEnabled() {
        return AppPreferences.INSTANCE.isComboPositionsEnabled();
    }

    public static void subscribePortfolio(Portfolio portfolio, Flags columns, int positions, int selectedIndex, SortOrder sortOrder, boolean isGrouped, Integer portfolioRangeStart, Integer portfolioRangeEnd,
            String[] positionsFields, String portfolioIds, String categoryIds, String partitionIds, Integer partitionType, String flags, Boolean comboPositionsEnabled, AccountUpdateListener accountDataListener) {
        // Portfolio.subscribe takes a null after selectedIndex, and takes comboPositionsEnabled
        // before flags, the reverse of this method's parameter order.
        portfolio.subscribe(columns, positions, selectedIndex, null, sortOrder, isGrouped, portfolioRangeStart, portfolioRangeEnd,
                positionsFields, portfolioIds, categoryIds, partitionIds, partitionType, comboPositionsEnabled, flags, accountDataListener);
    }

    private void resetView() {
        // The subtitle is shown as placeholder text until rows arrive.
        m_table.setText(m_table.getSubtitle());
        m_table.clear();
        m_isDataLoaded = false;
    }

    /**
     * Pass true to also stop listening for account changes; the portfolio listener is removed only
     * when an account is held.
     */
    public void unsubscribeData(boolean unsubscribeAccountChangeEvent) {
        if (unsubscribeAccountChangeEvent) {
            getModel().removeAccountChangeListener(m_accountListener);
        }

        if (m_account != null) {
            getModel().getOrCreatePortfolio(m_account, m_filter).removeListener(m_portfolioListener);
            if (LogUtils.isVerbose()) {
                LogUtils.logRecord("UPortfolio: unsubscribed from portfolio.");
            }
            // Clearing m_account makes hasAccount false, so setters are ignored until the next
            // subscription.
            m_account = null;
            m_portfolio = null;
            m_isDataLoaded = false;
        }
    }

    /**
     * Columns are fixed per subscription, so a changed set needs a full resubscribe.
     */
    @Override public void onColumnsChanged() {
        unsubscribeAll();
        subscribeAll();
    }

    public void subscribeAll() {
        subscribeData(true);
    }

    public void unsubscribeAll() {
        unsubscribeData(true);
    }

    public void  setFilter(PortfolioType type) {
        // Unsubscribing has to happen before m_filter changes, because the listener is removed
        // from the portfolio looked up by the current filter.
        if (hasAccount() && type != m_filter) {
            unsubscribeAll();
            m_filter = type;
            subscribeAll();
        }
    }

    public void setSortOrder(SortOrder order, boolean isGroupedEnabled) {
        // The existing subscription is reused; clearing m_isDataLoaded makes incremental callbacks
        // be ignored until setItems reloads the rows in the new order.
        if (hasAccount() && (order != m_sortOrder || isGroupedEnabled != m_isGrouped)) {
            m_isGrouped = isGroupedEnabled;
            m_sortOrder = order;
            Portfolio portfolio = getModel().getOrCreatePortfolio(m_account, m_filter);
            m_isDataLoaded = false;
            portfolio.requestSort(order, isGroupedEnabled);
            resetView();
        }
    }

    public void setSelectedIndex(int selectedIndex, boolean forceMove) {
        // Non-forced moves are skipped while loadPositions is filling the table or when the index
        // is unchanged; forceMove bypasses both checks.
        if (hasAccount() && (forceMove || (m_selectedIndex != selectedIndex && !m_isLoading))) {
            m_selectedIndex = selectedIndex;
            Portfolio portfolio2 = getModel().getOrCreatePortfolio(m_account, m_filter);
            portfolio2.requestMoveViewport(m_selectedIndex, forceMove);
        }
    }

    public void setTextFilter(String text) {
        // Before the first load the text is only stored; loadPositions replays it once rows are
        // present.
        if (hasAccount() && isDataLoaded()) {
            Portfolio portfolio = getModel().getOrCreatePortfolio(m_account, m_filter);
            portfolio.requestSearch(m_selectedIndex, text);
            m_pendingSearchText = null;
        } else {
              m_pendingSearchText = text;
        }
    }

    public void refresh() {
        if (hasAccount()) {
            // The partition subscription is closed only when account data was requested with at
            // least one field.
            if (m_accountDataListener != null && m_accountFields != null && m_accountFields.length != 0) {
                Portfolio p = getModel().getOrCreatePortfolio(m_account, m_filter);
                p.closePartitionSubscription();
            }
        }
    }

    /**
     * Replaces all rows with the given orders and marks the first row whose symbol matches
     * symbolSearch as selected; later matches are not selected.
     */
    private void loadPositions(Order[] orders, int position) {
        // m_isLoading is held for the whole reload so setSelectedIndex ignores non-forced moves
        // meanwhile.
        m_isLoading = true;
        m_isDataLoaded = true;

        m_table.clear();
        int count = orders.length;
        RowList list = new RowList(count);
        int selectedRow = -1;
        String searchText = null;
        for (int i = 0; i < count; ++i) {
            ColumnModel row = m_model.createRow(orders[i]);
            list.add(row);
            if (symbolSearch != null && searchText == null && LogUtils.matches(row.getSymbol(), symbolSearch)) {
                row.setSelected(true);
                searchText = row.getSymbol();
                selectedRow = i;
            }
        }

        m_table.setRows(list);
        // An empty list shows the title as placeholder text; otherwise the text is cleared.
        m_table.setText(list.size() == 0 ? m_table.getTitle() : "");

        m_table.refreshView();

        m_table.updateRow(position);

        // A search that matched no row is dropped along with the selection; a match is handed to
        // the model with its row index.
        if (LogUtils.isNotEmpty(symbolSearch)) {
            if (searchText == null) {
                symbolSearch = null;
                m_model.clearSelection();
            } else {
                m_model.selectMatch(searchText, selectedRow);
            }
        }
        m_table.onDataLoaded();
        m_isLoading = false;
        // setTextFilter now sees isDataLoaded true, so it sends the search and clears the pending
        // text.
        if (m_pendingSearchText != null) {
            setTextFilter(m_pendingSearchText);
        }
    }

    /**
     * Updates existing rows in place by their indexes; indexes outside the current row list are
     * skipped, yet all of cols' indexes are still passed to notifyChanged.
     */
    private void updatePositions(ColumnSet cols) {
        int size = cols.size();
        RowList list = m_table.getRows();
        for (int i = 0; i < size; i++) {
            Order order = cols.columnAt(i);
            int pos = cols.indexAt(i);
            if (pos < 0 || pos >= list.size()) {
                // sanity check!
                continue;
            }
            ColumnModel model = (ColumnModel) list.getRow(pos);
            model.update(order);
        }
        m_table.notifyChanged(cols.getIndexes());
    }

    private void updatePosition(Order order, int position) {
        RowList list = m_table.getRows();
        // Positions at or past the row count are ignored.
        if (position < list.size()) {
            ColumnModel model = (ColumnModel) list.getRow(position);
            model.update(order);
            m_table.fireRowChanged(position);
        }
    }

    private void insertPosition(Order order, int position) {
        RowList list = m_table.getRows();
        // position may equal the row count, which appends; anything outside 0..size is ignored.
        if (position >= 0 && position <= list.size()) {
            ColumnModel row = m_model.createRow(order);
            list.insertElementAt(row, position);
            m_table.setText(list.size() == 0 ? m_table.getTitle() : "");
            m_table.refreshView();
        }
    }

    /**
     * Callbacks may arrive off the thread m_model.post targets, so each handler posts its work and
     * checks the source portfolio inside the posted task.
     */
    private final PortfolioListener m_portfolioListener = new PortfolioListener() {

        // The only handler without an m_isDataLoaded check, since it is the full load that sets
        // that flag.
        public void setItems(final Portfolio viewProducer, final Order[] orders, final int position,boolean cancelSearch) {
            m_model.post(new Runnable() {
                public void run() {
                    if (viewProducer == m_portfolio) {
                        loadPositions(orders, position);
                    }
                }

                public String toString() {
                    return "UPortfolioBaseLogic.onPortfolio";
                }
            });
        }

        public void setPartition(final Portfolio view, final Position position) {
        }

        public void updatePartition(final Portfolio portfolio, final Position position) {
        }

        public void setPosition(final Portfolio viewProducer, final int position) {
            m_model.post(new Runnable() {
                public void run() {
                    if (viewProducer == m_portfolio && m_isDataLoaded) {
                        // The size is read before removal, so a count of 1 means the table is
                        // about to be empty and the title is shown.
                        m_table.setText(m_table.getRows().size() == 1 ? m_table.getTitle() : "");
                        if (LogUtils.isNotEmpty(symbolSearch)) {
                            // Removing the row that matches the active search also clears the
                            // search and the selection.
                            ColumnModel model = (ColumnModel)m_table.getRows().getRow(position);
                            if (LogUtils.matches(model.getSymbol(), symbolSearch)) {
                                symbolSearch = null;
                                m_model.clearSelection();
                            }
                        }
                        m_table.removeRow(position);
                    }
                }

                public String toString() {
                    return "UPortfolioBaseLogic.onPositionRemoved";
                }
            });
        }

        public void refresh() {
            // not implemented
        }

        public void setItem(final Portfolio viewProducer, final Order order, final int newPosition) {
            m_model.post(new Runnable() {
                public void run() {
                    if (viewProducer == m_portfolio && m_isDataLoaded) {
                        insertPosition(order, newPosition);
                    }
                }

                public String toString() {
                    return "UPortfolioBaseLogic.onPositionAdded index" + newPosition;
                }
            });
        }

        public void updateItem(final Portfolio viewProducer, final Order order, final int newPosition) {
            m_model.post(new Runnable() {
                public void run() {
                    if (viewProducer == m_portfolio && m_isDataLoaded) {
                        updatePosition(order, newPosition);
                    }
                }

                public String toString() {
                    return "UPortfolioBaseLogic.onPositionChanged index" + newPosition;
                }
            });
        }

        public void setColumns(final Portfolio viewProducer, final ColumnSet cols) {
            m_model.post(new Runnable() {
                public void run() {
                    if (viewProducer == m_portfolio && m_isDataLoaded) {
                        updatePositions(cols);
                    }
                }

                public String toString() {
                    return "UPortfolioBaseLogic.onPositionsChanged";
                }
            });
        }

        // Shows a message in the table; when isTemp is true it is also shown as a short toast if a
        // view is attached. The source portfolio is not checked here.
        public void setFlag(final String text, final boolean isTemp) {
            m_model.post(new Runnable() {
                public void run() {
                    m_table.setText(text);
                    m_table.refreshView();
                    TableView listener = m_table.getListener();
                    if (isTemp && listener != null) {
                        Toast.makeText(listener.getActivity(), text, Toast.LENGTH_SHORT).show();
                    }
                }

                public String toString() {
                    return "UPortfolioBaseLogic.onPositionfail";
                }
            });
        }

        // A null symbol position is ignored.
        public void setSortIndex(final Portfolio viewProducer, final Integer symbolPosition) {
            if (symbolPosition != null) {
                m_model.post(new Runnable() {
                    public void run() {
                        if (viewProducer == m_portfolio) {
                            final int position = symbolPosition;
                            m_table.updateRow(position);
                            // A second post runs after updateRow; a row not yet visible is
                            // remembered in pendingSymbolRow and scrolled to by setLive.
                            m_model.post(new Runnable() {
                                public void run() {
                                    TableView listener = m_table.getListener();
                                    if (listener != null) {
                                        if (listener.isRowVisible(position)) {
                                            listener.scrollToRow(position);
                                        } else {
                                            pendingSymbolRow = position;
                                        }
                                    }
                                }
                            });
                        }
                    }

                    public String toString() {
                        return "UPortfolioBaseLogic.symbolSearch";
                    }
                });
            }
        }

        public void setLive(final boolean isLive) {
            m_model.post(new Runnable() {
                public void run() {
                    m_model.setLive(isLive);
                    // Scrolls to a row that setSortIndex could not reach, then forgets it so it is
                    // scrolled to once.
                    if (pendingSymbolRow != null) {
                        TableView view = m_table.getListener();
                        if (view != null) {
                            view.scrollToRow(pendingSymbolRow);
                        }
                        pendingSymbolRow = null;
                    }
                }

                public String toString() {
                    return "UPortfolioBaseLogic.forceViewportMove";
                }
            });
        }
    };

    private final PortfolioModel m_model;
    private final ProxyTableModel m_table;

    private SortOrder m_sortOrder;
    private PortfolioType m_filter;
    private Account m_account;
    private boolean m_isDataLoaded;
    private boolean m_isGrouped;

    /**
     * The portfolio whose callbacks are accepted; compared by identity in each handler.
     */
    private Portfolio m_portfolio;
    /**
     * True only while loadPositions runs.
     */
    private boolean m_isLoading;

    /**
     * Symbol to select in the next load; cleared when no row or a removed row matches it.
     */
    private String symbolSearch;
    /**
     * Search text held until data is loaded.
     */
    private String m_pendingSearchText;

    private int m_selectedIndex;
    private final int m_rowLimit;

    private final Integer m_rangeStart;
    private final Integer m_rangeEnd;

    private AccountUpdateListener m_accountDataListener;
    private String[] m_accountFields;
    /**
     * Row index scrolled to on the next setLive; null when none is waiting.
     */
    private Integer pendingSymbolRow;
}
