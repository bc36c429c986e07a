/*
 * Adapts the portfolio table to a PortfolioBaseLogic. The constructor builds that logic from the
 * filter, sort, row limit, snapshot age and paging settings. Sorting, filtering, searching,
 * reloading and column subscription all call through to it. Account-value updates arrive through
 * an ActivityNotifier, which reposts them to its Handler and passes them to the current account
 * panel only when they belong to the selected account or name no account. Rows are PortfolioRow
 * objects: top-level rows build child leg rows from the order's children when partition details
 * are available.
 */
package atws.activity.portfolio;

import android.os.Handler;

import app.allocation.Account;
import app.allocation.AccountAllocationUpdater;

import app.LogUtils;

import atws.shared.activity.account.PortfolioAccountDataPanel;
import atws.shared.activity.partitions.PartitionDetailsTable;
import atws.shared.persistent.AppPreferences;
import atws.shared.portfolio.PortfolioBaseLogic;
import atws.shared.ui.table.TextColorProvider;

import data.table.model.ColumnModel;
import app.portfolio.PortfolioType;
import app.portfolio.SortOrder;
import app.market.Order;
import pricing.MarketRecord;
import app.market.PositionData;
import pricing.TradingControl;
import app.session.ServerRecord;

import java.util.ArrayList;
import java.util.List;

public class PortfolioPresenter extends PortfolioTableBase {

    private final ActivityNotifier activityNotifier;

    ActivityNotifier getActivityNotifier() {
        return activityNotifier;
    }

    PortfolioPresenter(PortfolioTable table, PortfolioType portfolioType, SortOrder sortOrder, boolean isAscending, int rowLimit, int snapshotAge, Integer pageIndex, Integer rowIndex, PortfolioAccountDataPanel activity) {
        super(table);
        // The notifier must exist before the logic is built, because the logic receives it as a
        // constructor argument.
        activityNotifier = new ActivityNotifier(activity);
        setPresenter(new PortfolioBaseLogic(this, portfolioType, sortOrder, isAscending, rowLimit, snapshotAge, pageIndex, rowIndex, activityNotifier,
                PortfolioAccountDataPanel.getConids()));
    }

    public PortfolioType getTableMode() {
        return getPresenter().getFilter();
    }

    public Account getSnapshot() {
        return getPresenter().getAccount();
    }

    public SortOrder getSortColumn() {
        return getPresenter().getSortOrder();
    }

    public void sortByColumn(SortOrder sortOrder) {
        // Sorting requested this way always asks for descending order, since ascending is fixed to
        // false.
        applySort(sortOrder, false);
    }

    /**
     * The sort is saved to preferences and applied only once the logic reports its data as loaded.
     * Earlier calls are logged and return false, which tells the caller that nothing changed.
     */
    boolean applySort(SortOrder tableColumnType, boolean ascending) {
        boolean sortingMode = false;
        if (getPresenter().isDataLoaded()) {
            AppPreferences.instance.setPortfolioSorting(tableColumnType, ascending);
            getPresenter().setSortOrder(tableColumnType, ascending);
            sortingMode = true;
        } else {
            LogUtils.logVerbose("sortingTypeChanged ignored - snapshot not yet received");
        }
        return sortingMode;
    }

    public void setTableMode(PortfolioType portfolioType) {
        getPresenter().setFilter(portfolioType);
    }

    @Override
    public ColumnModel createRow(Order position) {
        return new PortfolioRow(position);
    }

    public int getColumnCount() {
        // Returns the logic's row limit, which is the rowLimit given at construction unless the
        // logic changed it.
        return getPresenter().getRowLimit();
    }

    public void setSearchText(String text) {
        getPresenter().setTextFilter(text);
    }

    public void reload() {
        getPresenter().refresh();
    }

    public void setColumns(String[] columns) {
        getPresenter().subscribeAccountData(columns, activityNotifier);
    }

    public void setSortName(String sortText) {
        getPresenter().setSymbolSearch(sortText);
    }

    /**
     * Relays account updates to the account panel. The no-argument Handler is bound to the looper
     * of the thread that creates the notifier, so updates reach the panel on that thread. The
     * panel reference can be cleared or replaced while posts are pending.
     */
    static class ActivityNotifier implements AccountAllocationUpdater.AccountUpdateListener {

        private final Handler handler;
        private PortfolioAccountDataPanel activity;

        ActivityNotifier(PortfolioAccountDataPanel activity) {
            this.activity = activity;
            this.handler = new Handler();
        }

        public void clearActivity() {
            activity = null;
        }

        public void setActivity(PortfolioAccountDataPanel activity) {
            this.activity = activity;
        }

        @Override
        public void onUpdate(final String key, final String value, final String currency, final String accountDisplayKey) {
            // The panel is read when the Runnable runs, not when the update arrives. After
            // clearActivity, pending updates are dropped; after setActivity, they go to the new
            // panel.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Account currentAccount = TradingControl.getInstance().getAccount();
                    if (activity != null) {
                        // A null display key means the value is not tied to an account, and it is
                        // always shown. Otherwise the key must equal the current account's display
                        // key. Example: an update for "U1" while the current account is "U2" is
                        // ignored.
                        if (accountDisplayKey == null || (currentAccount != null && accountDisplayKey.equals(currentAccount.getDisplayKey()))) {
                            activity.updateValue(key, value, currency);
                        }
                    }
                }
            });
        }
    }

    /**
     * Table row for one position. legRow is false for rows made from an Order and true for child
     * rows made from PositionData.
     */
    static class PortfolioRow extends ColumnModel implements TextColorProvider {

        private final boolean legRow;
        private List<PortfolioRow> childRows;

        @Override
        public Object getPayload() {
            return createCellData();
        }

        @Override
        public String toString() {
            return "PortfolioRow[position=" + getRecord() + "]";
        }

        @Override
        public List<PortfolioRow> getChildren() {
            // The list is created lazily and kept, so repeated calls return the same list
            // instance.
            if (childRows == null) {
                childRows = new ArrayList<PortfolioRow>();
            }
            Order order = getRecord().getOrder();
            // Example: with 2 cached rows and 3 child orders, the list is cleared and all 3 rows
            // are rebuilt. With 3 and 3, nothing is rebuilt.
            if (PartitionDetailsTable.isAvailable() && order != null && childRows.size() != order.getChildren().size()) { /* prevent re-adding created children */
                childRows.clear();
                for (Order child : order.getChildren().values()) {
                    // Each child order is wrapped in a new PositionData so that the leg-row
                    // constructor can be used.
                    PositionData childPositionData = new PositionData();
                    childPositionData.setPosition(child);
                    childRows.add(new PortfolioRow(childPositionData));
                }
            }
            return childRows;
        }

        @Override
        public boolean isLeg() {
            return legRow;
        }

        PortfolioRow(Order position) {
            super(position);
            legRow = false;
            // Children are built at construction, when partition details are available, so leg
            // rows exist before the row is first shown.
            getChildren();
        }

        PortfolioRow(PositionData position) {
            super(position);
            legRow = true;
        }

        public ServerRecord createCellData() {
            Order position = getPosition();
            // A position with an empty id yields null instead of a ServerRecord.
            return position.isIdEmpty() ? null : new ServerRecord(position);
        }

        @Override public int getPositionCount() {
            return getPosition().getCount();
        }

        /** The colour code of the position's market data provider; 0 without market data. */
        @Override public int getTextColor() {
            Order order = getOrder();
            MarketRecord record = order != null ? order.getContract() : null;
            return record != null ? record.getProviderCode() : 0;
        }
    }
}
