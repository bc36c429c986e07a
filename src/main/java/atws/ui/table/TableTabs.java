/*
 * Holds one LayoutType per grid-backed tab, each an anonymous subclass stored in a public static
 * field. Each getLayouts builds a fresh, ordered list of the columns the tab offers. For the
 * watchlist and both portfolio variants, that list depends on the read-only state from
 * TradingControl and the login monitor's advisor flag, both read at call time. Each findLayout
 * builds a ColumnLayout from a leading column or column list, a second column list and a row list.
 * It is keyed by an id from BaseLayoutManager built from the tab and either the passed sort code
 * or a fixed string.
 */
package atws.ui.table;

import app.LogUtils;

import atws.activity.combo.OptionChainBidColumn;
import atws.activity.combo.OptionChainGreekColumn;
import atws.activity.combo.OptionChainLastColumn;
import atws.activity.combo.TimeValueColumn;
import atws.activity.contractdetails2.RelatedPositionsSymbolColumn;
import atws.activity.exercise.OptionExerciseSymbolColumn;
import atws.activity.liveorders.TypeColumn;
import atws.activity.partitions.PortfolioModelsRowType;
import atws.activity.portfolio.LastPriceColumn;
import atws.activity.portfolio.UnrealizedPnlColumn;
import atws.activity.quotes.ContractColumn;
import atws.activity.quotes.QuoteNameViewFactory;
import atws.app.SessionClient;
import atws.shared.activity.liveorders.LiveOrderRowColumn;
import atws.shared.activity.liveorders.OrdersFillQtyColumn;
import atws.shared.ui.table.AskColumn;
import atws.shared.ui.table.AskNbboColumn;
import atws.shared.ui.table.AvgPriceColumn;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.BidColumn;
import atws.shared.ui.table.BidNbboExchangeColumn;
import atws.shared.ui.table.BidSizeColumn;
import atws.shared.ui.table.CalendarDaysColumn;
import atws.shared.ui.table.CashRowColumnTable;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.DividendAmountColumn;
import atws.shared.ui.table.DividendDateColumn;
import atws.shared.ui.table.DividendYieldColumn;
import atws.shared.ui.table.FakeRowColumn;
import atws.shared.ui.table.GreekColumn;
import atws.shared.ui.table.HighColumn;
import atws.shared.ui.table.LastColumn;
import atws.shared.ui.table.LastNbboExchangeColumn;
import atws.shared.ui.table.LayoutType;
import atws.shared.ui.table.PnlColumn;
import atws.shared.ui.table.PositionColumn;
import atws.shared.ui.table.RealizedPnlColumn;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.WatchlistIndexColumn;
import atws.shared.ui.table.WatchlistLastTradeColumn;
import atws.shared.ui.table.WatchlistOptionColumn;
import atws.shared.ui.table.WatchlistStatusColumn;
import atws.shared.ui.table.WatchlistVolumeSeries;
import atws.shared.ui.table.column.AskNbboExchangeColumn;
import atws.shared.ui.table.column.AskSizeColumn;
import atws.shared.ui.table.column.AverageVolumeColumn;
import atws.shared.ui.table.column.CalendarDaysToLtdColumn;
import atws.shared.ui.table.column.CostBasisColumn;
import atws.shared.ui.table.column.LastNbboColumn;
import atws.shared.ui.table.column.MarketValueColumn;
import atws.shared.ui.table.column.OptimalActionColumn;
import atws.shared.ui.table.column.TimeValuePctColumn;
import atws.shared.ui.table.column.TotalBenefitsColumn;
import atws.shared.ui.table.column.UnrealizedPnlPercentColumn;
import atws.shared.ui.table.column.VolumeColumn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pricing.TradingControl;

/**
 * List of tabs that use grids.
 */
public class TableTabs {
    /**
     * Watchlist tab.
     */
    public static LayoutType watchlist = new LayoutType("WATCHLIST") {
        // Builds the full watchlist column list in insertion order. The base list has 24 columns.
        // Read-only adds four (last size plus three exchange columns) for 28, an advisor account
        // adds two for 26, and both together give 30.
        @Override
        public List<TableColumn> getLayouts() {
            List<TableColumn> columns = new ArrayList<>();
            columns.add(atws.shared.ui.table.LastColumn.saveIndex());
            // Read once and reused for both read-only blocks below, so the last-size column and
            // the three exchange columns are always added or skipped together within one call.
            boolean readOnlyState = TradingControl.getInstance().getReadOnlyState().isReadOnly();
            if (readOnlyState)
                columns.add(atws.shared.ui.table.LastSizeColumn.saveIndex());
            columns.add(atws.shared.ui.table.ChangePriceColumn.saveIndex());
            columns.add(atws.shared.ui.table.ChangePercentColumn.saveIndex());
            columns.add(WatchlistStatusColumn.create());
            // The advisor flag comes from the login monitor on every call. When set, the realized
            // PnL and watchlist option columns go right after the status column, shifting
            // everything from bid onward by two.
            if (SessionClient.configureLoginMonitor().isAdvisorAccount()) {
                columns.add(RealizedPnlColumn.create());
                columns.add(WatchlistOptionColumn.create());
            }
            columns.add(atws.shared.ui.table.BidColumn.saveIndex());
            columns.add(atws.shared.ui.table.AskColumn.saveIndex());
            columns.add(atws.shared.ui.table.OpenColumn.saveIndex());
            columns.add(atws.shared.ui.table.CloseColumn.saveIndex());
            columns.add(HighColumn.create());
            columns.add(atws.shared.ui.table.LowColumn.saveIndex());
            columns.add(BidSizeColumn.saveIndex());
            columns.add(WatchlistVolumeSeries.create());
            columns.add(AvgPriceColumn.saveIndex());
            columns.add(WatchlistIndexColumn.create());
            columns.add(DividendYieldColumn.saveIndex());
            columns.add(DividendDateColumn.saveIndex());
            columns.add(DividendAmountColumn.saveIndex());
            columns.add(CalendarDaysColumn.create());
            // Each Greek is a separate column instance made from the same factory with a different
            // GreekType, in the fixed order delta, gamma, theta, vega.
            columns.add(GreekColumn.createGreekColumn(GreekColumn.GreekType.DELTA));
            columns.add(GreekColumn.createGreekColumn(GreekColumn.GreekType.GAMMA));
            columns.add(GreekColumn.createGreekColumn(GreekColumn.GreekType.THETA));
            columns.add(GreekColumn.createGreekColumn(GreekColumn.GreekType.VEGA));
            // The three exchange columns come after the Greeks, so in read-only state only the
            // last-trade and in-the-money columns move further back.
            if (readOnlyState) {
                columns.add(BidNbboExchangeColumn.saveIndex());
                columns.add(AskNbboColumn.create());
                columns.add(LastNbboExchangeColumn.saveIndex());
            }

            columns.add(WatchlistLastTradeColumn.create());
            columns.add(atws.shared.ui.table.InTheMoneyColumn.saveIndex());
            return columns;
        }

        @Override
        public ColumnLayout findLayout(String sortColumnCode) {
            // The ContractColumn goes in as the leading element, apart from the movable list. The
            // four movable columns match the first four that getLayouts returns when not in
            // read-only state.
            ContractColumn first = new ContractColumn();
            List<TableColumn> movableColumns = new ArrayList<>();
            movableColumns.add(atws.shared.ui.table.LastColumn.saveIndex());
            movableColumns.add(atws.shared.ui.table.ChangePriceColumn.saveIndex());
            movableColumns.add(atws.shared.ui.table.ChangePercentColumn.saveIndex());
            movableColumns.add(WatchlistStatusColumn.create());

            // Raw-typed list that mixes a view factory with row columns. QuoteNameViewFactory is
            // always first and FakeRowColumn always last.
            List rows = new ArrayList<>();
            rows.add(new QuoteNameViewFactory());
            // A restricted login gets only the name and fake rows (two entries). Otherwise
            // position, cash and PnL rows sit between them, for five entries.
            if (!SessionClient.configureLoginMonitor().isRestricted()) {
                rows.add(new PositionColumn());
                rows.add(new CashRowColumnTable());
                rows.add(new PnlColumn());
            }
            rows.add(new FakeRowColumn());

            // The passed sort code goes into the id request here, whereas both portfolio tabs pass
            // a fixed tab string.
            String layoutId = BaseLayoutManager.getInstance().uniqueLayoutId(this, sortColumnCode);
            return new ColumnLayout(layoutId, this, first, movableColumns, rows);
        }
    };

    /**
     * Portfolio tab.
     */
    public static LayoutType portfolio = new LayoutType("PORTFOLIO") {
        // Builds the full portfolio column list. Most entries come from the shared column package
        // through saveIndex, not from the watchlist's classes of the same simple names. The base
        // list has 28 columns. Read-only adds four for 32, an advisor account adds three (daily,
        // realized and percentage unrealized PnL) for 31, and both together give 35.
        @Override
        public List<TableColumn> getLayouts() {
            List<TableColumn> columns = new ArrayList<>();
            columns.add(LastPriceColumn.createPortfolioLastPriceColumn());
            // Read once so the last-size column and the closing exchange trio stay in step for
            // this call.
            boolean readOnlyState = TradingControl.getInstance().getReadOnlyState().isReadOnly();
            if (readOnlyState)
                columns.add(atws.activity.portfolio.LastSizeColumn.createPortfolioLastSizeColumn());
            columns.add(atws.shared.ui.table.column.ChangePriceColumn.saveIndex());
            columns.add(atws.shared.ui.table.column.PositionColumn.saveIndex());
            columns.add(UnrealizedPnlColumn.createPortfolioUnrealizedPnlColumn());
            if (SessionClient.configureLoginMonitor().isAdvisorAccount()) {
                columns.add(atws.shared.ui.table.column.DailyPnlColumn.saveIndex());
                columns.add(atws.shared.ui.table.column.RealizedPnlColumn.saveIndex());
                columns.add(UnrealizedPnlPercentColumn.saveIndex());
            }
            columns.add(atws.shared.ui.table.column.ChangePercentColumn.saveIndex());
            columns.add(MarketValueColumn.saveIndex());
            columns.add(atws.shared.ui.table.column.AvgPriceColumn.saveIndex());
            columns.add(VolumeColumn.saveIndex());
            columns.add(atws.shared.ui.table.column.BidColumn.saveIndex());
            columns.add(atws.shared.ui.table.column.AskColumn.saveIndex());
            columns.add(atws.shared.ui.table.column.OpenColumn.saveIndex());
            columns.add(atws.shared.ui.table.column.CloseColumn.saveIndex());
            columns.add(atws.shared.ui.table.column.HighColumn.saveIndex());
            columns.add(atws.shared.ui.table.column.LowColumn.saveIndex());
            columns.add(atws.shared.ui.table.column.BidSizeColumn.saveIndex());
            columns.add(AskSizeColumn.saveIndex());
            columns.add(AverageVolumeColumn.saveIndex());
            columns.add(CostBasisColumn.saveIndex());
            columns.add(atws.shared.ui.table.column.DividendYieldColumn.saveIndex());
            columns.add(atws.shared.ui.table.column.DividendDateColumn.saveIndex());
            columns.add(atws.shared.ui.table.column.DividendAmountColumn.saveIndex());
            columns.add(CalendarDaysToLtdColumn.saveIndex());
            // The portfolio Greek factory takes the GreekType enum nested in the watchlist's
            // GreekColumn class.
            columns.add(atws.shared.ui.table.column.GreekColumn.createPortfolioGreek(GreekColumn.GreekType.DELTA));
            columns.add(atws.shared.ui.table.column.GreekColumn.createPortfolioGreek(GreekColumn.GreekType.GAMMA));
            columns.add(atws.shared.ui.table.column.GreekColumn.createPortfolioGreek(GreekColumn.GreekType.THETA));
            columns.add(atws.shared.ui.table.column.GreekColumn.createPortfolioGreek(GreekColumn.GreekType.VEGA));
            if (readOnlyState) {
                columns.add(atws.shared.ui.table.column.BidNbboExchangeColumn.saveIndex());
                columns.add(AskNbboExchangeColumn.saveIndex());
                columns.add(LastNbboColumn.saveIndex());
            }
            columns.add(TimeValuePctColumn.saveIndex());
            columns.add(atws.shared.ui.table.column.InTheMoneyColumn.saveIndex());
            return columns;
        }

        @Override
        public ColumnLayout findLayout(String sortColumnCode) {
            List<TableColumn> movableColumns = new ArrayList<>();
            // The symbol column is the leading element. The movable list that follows always holds
            // exactly four columns.
            atws.activity.portfolio.SymbolColumn first = new atws.activity.portfolio.SymbolColumn();

            movableColumns.add(LastPriceColumn.createPortfolioLastPriceColumn());
            movableColumns.add(atws.shared.ui.table.column.ChangePriceColumn.saveIndex());
            movableColumns.add(atws.shared.ui.table.column.PositionColumn.saveIndex());
            // Picks the fourth movable column. An advisor account gets daily PnL, any other
            // account gets unrealized PnL, so only one of the two is ever in this list.
            if (SessionClient.configureLoginMonitor().isAdvisorAccount()) {
                movableColumns.add(atws.shared.ui.table.column.DailyPnlColumn.saveIndex());
            } else {
                movableColumns.add(UnrealizedPnlColumn.createPortfolioUnrealizedPnlColumn());
            }
            // The id request always uses the fixed string PORTFOLIO and ignores sortColumnCode.
            // The row list is passed as null, not as an empty list.
            String layoutId = BaseLayoutManager.getInstance().uniqueLayoutId(this, "PORTFOLIO");
            return new ColumnLayout(layoutId, this, first, movableColumns, null);
        }
    };

    /**
     * Trades Tab
     */
    public static LayoutType trades = new LayoutType("TRADES") {
        // Five trade columns, each a new instance on every call.
        @Override
        public List<TableColumn> getLayouts() {
            List<TableColumn> columns = new ArrayList<>();
            columns.add(new atws.activity.trades.ActionColumn());
            columns.add(new atws.activity.trades.QuantityColumn());
            columns.add(new atws.activity.trades.AvgPriceColumn());
            columns.add(new atws.activity.trades.ExchangeColumn());
            columns.add(new atws.activity.trades.CommissionColumn());
            return columns;
        }

        @Override
        public ColumnLayout findLayout(String sortColumnCode) {
            // For this tab the leading argument is a raw list of time and symbol columns, not a
            // single column.
            List first = new ArrayList<>();
            first.add(new atws.activity.trades.TimeColumn());
            first.add(new atws.activity.trades.SymbolColumn());

            // The same five columns as getLayouts, created again as separate instances.
            List<TableColumn> rows = new ArrayList<>();
            rows.add(new atws.activity.trades.ActionColumn());
            rows.add(new atws.activity.trades.QuantityColumn());
            rows.add(new atws.activity.trades.AvgPriceColumn());
            rows.add(new atws.activity.trades.ExchangeColumn());
            rows.add(new atws.activity.trades.CommissionColumn());
            List multiTouchRows = new ArrayList<>();
            // The only multi-touch row is a description column built with an empty String array.
            multiTouchRows.add(new atws.activity.trades.DescriptionColumn(new String[0]));

            String layoutId = BaseLayoutManager.getInstance().uniqueLayoutId(this, sortColumnCode);
            return new ColumnLayout(layoutId, this, first, rows, multiTouchRows);
        }
    };

    /**
     * Orders tab.
     */
    public static LayoutType orders = new LayoutType("ORDERS") {
        // Five order columns. findLayout's list uses the first four of them and leaves out the
        // last-price column.
        @Override
        public List<TableColumn> getLayouts() {
            List<TableColumn> columns = new ArrayList<>();
            columns.add(new atws.activity.liveorders.ActionColumn());
            columns.add(new TypeColumn());
            columns.add(new OrdersFillQtyColumn());
            columns.add(new atws.activity.liveorders.FillPriceColumn());
            columns.add(new atws.activity.liveorders.LastPriceColumn());
            return columns;
        }

        @Override
        public ColumnLayout findLayout(String sortColumnCode) {
            // The contract column from the live-orders package is the leading element for this
            // tab.
            atws.activity.liveorders.ContractColumn first = new atws.activity.liveorders.ContractColumn();

            List<TableColumn> change = new ArrayList<>();
            change.add(new atws.activity.liveorders.ActionColumn());
            change.add(new TypeColumn());
            change.add(new OrdersFillQtyColumn());
            change.add(new atws.activity.liveorders.FillPriceColumn());

            List rows = new ArrayList<>();
            // The single row is a LiveOrderRowColumn built with the configurable-columns style
            // constant from LayoutType.
            rows.add(new LiveOrderRowColumn(LayoutType.LayoutStyle.CONFIGURABLE_COLUMNS_STYLE));

            String layoutId = BaseLayoutManager.getInstance().uniqueLayoutId(this, sortColumnCode);
            return new ColumnLayout(layoutId, this, first, change, rows);
        }

    };

    /**
     * Matches the portfolio tab column for column, in the same order and under the same two flags,
     * but uses each factory's partition variant. The counts are therefore the same: 28 base, 32
     * read-only, 31 advisor, 35 with both.
     */
    public static LayoutType partitionedPortfolio = new LayoutType("PARTITIONED_PORTFOLIO") {
        @Override
        public List<TableColumn> getLayouts() {
            List<TableColumn> columns = new ArrayList<>();
            columns.add(LastPriceColumn.createPartitionLastPriceColumn());

            // Read once, so the conditional last-size column and the three exchange columns near
            // the end appear together or not at all.
            boolean readOnlyState = TradingControl.getInstance().getReadOnlyState().isReadOnly();
            if (readOnlyState)
                columns.add(atws.activity.portfolio.LastSizeColumn.createPartitionLastSizeColumn());
            columns.add(atws.shared.ui.table.column.ChangePriceColumn.createPartitionPortfolio());
            columns.add(atws.shared.ui.table.column.PositionColumn.createPartitionPortfolio());
            columns.add(UnrealizedPnlColumn.createPartitionUnrealizedPnlColumn());
            if (SessionClient.configureLoginMonitor().isAdvisorAccount()) {
                columns.add(atws.shared.ui.table.column.DailyPnlColumn.createPartitionPortfolio());
                columns.add(atws.shared.ui.table.column.RealizedPnlColumn.createPartitionColumn());
                columns.add(UnrealizedPnlPercentColumn.createPartitionColumn());
            }
            columns.add(atws.shared.ui.table.column.ChangePercentColumn.createPartitionPortfolio());
            columns.add(MarketValueColumn.createPartitionColumn());
            columns.add(atws.shared.ui.table.column.AvgPriceColumn.createPartitionPortfolio());
            columns.add(VolumeColumn.createPartitionPortfolio());
            columns.add(atws.shared.ui.table.column.BidColumn.createPartitionPortfolio());
            columns.add(atws.shared.ui.table.column.AskColumn.createPartitionPortfolio());
            columns.add(atws.shared.ui.table.column.OpenColumn.createPartition());
            columns.add(atws.shared.ui.table.column.CloseColumn.createPartitionPortfolio());
            columns.add(atws.shared.ui.table.column.HighColumn.createPartition());
            columns.add(atws.shared.ui.table.column.LowColumn.createPartition());
            columns.add(atws.shared.ui.table.column.BidSizeColumn.createPartitionPortfolio());
            columns.add(AskSizeColumn.createPartitionPortfolio());
            columns.add(AverageVolumeColumn.createPartitionPortfolio());
            columns.add(CostBasisColumn.createPartitionPortfolio());
            columns.add(atws.shared.ui.table.column.DividendYieldColumn.createPartition());
            columns.add(atws.shared.ui.table.column.DividendDateColumn.createPartitionPortfolio());
            columns.add(atws.shared.ui.table.column.DividendAmountColumn.createPartitionPortfolio());
            columns.add(CalendarDaysToLtdColumn.createPartitionPortfolio());
            // Partition Greeks use createPartitionGreek rather than the portfolio variant, with
            // the same four GreekType values in the same order.
            columns.add(atws.shared.ui.table.column.GreekColumn.createPartitionGreek(GreekColumn.GreekType.DELTA));
            columns.add(atws.shared.ui.table.column.GreekColumn.createPartitionGreek(GreekColumn.GreekType.GAMMA));
            columns.add(atws.shared.ui.table.column.GreekColumn.createPartitionGreek(GreekColumn.GreekType.THETA));
            columns.add(atws.shared.ui.table.column.GreekColumn.createPartitionGreek(GreekColumn.GreekType.VEGA));
            if (readOnlyState) {
                columns.add(atws.shared.ui.table.column.BidNbboExchangeColumn.createPartitionPortfolio());
                columns.add(AskNbboExchangeColumn.createPartitionPortfolio());
                columns.add(LastNbboColumn.createPartition());
            }
            columns.add(TimeValuePctColumn.createPartitionColumn());
            columns.add(atws.shared.ui.table.column.InTheMoneyColumn.createPartition());
            return columns;
        }

        @Override
        public ColumnLayout findLayout(String sortColumnCode) {
            List<TableColumn> first = new ArrayList<>();
            // Here changeView holds the partition symbol column, passed as the leading element,
            // and first holds the movable list. That is the reverse of what the names suggest
            // compared with the portfolio tab.
            atws.activity.portfolio.SymbolColumn changeView = atws.activity.portfolio.SymbolColumn.createPartitionSymbolColumn();
            first.add(LastPriceColumn.createPartitionLastPriceColumn());
            first.add(atws.shared.ui.table.column.ChangePriceColumn.createPartitionPortfolio());
            first.add(atws.shared.ui.table.column.PositionColumn.createPartitionPortfolio());
            // Same advisor switch as the portfolio tab: daily PnL for an advisor account,
            // unrealized PnL otherwise, so the list always ends with exactly one of the two.
            if (SessionClient.configureLoginMonitor().isAdvisorAccount()) {
                first.add(atws.shared.ui.table.column.DailyPnlColumn.createPartitionPortfolio());
            } else {
                first.add(UnrealizedPnlColumn.createPartitionUnrealizedPnlColumn());
            }
            String layoutId = BaseLayoutManager.getInstance().uniqueLayoutId(this, "PARTITIONED_PORTFOLIO");

            List rows = new ArrayList<>();
            // Unlike the portfolio tab's null rows, this layout carries a single
            // PortfolioModelsRowType row.
            rows.add(new PortfolioModelsRowType());
            return new ColumnLayout(layoutId, this, changeView, first, rows);
        }
    };

    /**
     * CASH_ROW layout for Portfolio and Partitioned Portfolio tabs
     */
    public static LayoutType cashRow = new LayoutType("CASH_ROW") {
        // Offers no configurable columns. The cash row's content comes only from the row list that
        // findLayout builds.
        @Override
        public List<TableColumn> getLayouts() {
            return Collections.emptyList();
        }

        @Override
        public ColumnLayout findLayout(String sortColumnCode) {
            List rows = new ArrayList<>();
            // Here sortColumnCode chooses the cash column variant. The partitioned key is tested
            // first, so when it matches, the plain portfolio key is never checked. If neither key
            // matches, the row list stays empty.
            if (LogUtils.matchesKey("PARTITIONED_PORTFOLIO_CASH_ROW", sortColumnCode)) {
                rows.add(atws.activity.portfolio.CashColumn.createPartitionCashColumn());
            } else if (LogUtils.matchesKey("PORTFOLIO_CASH_ROW", sortColumnCode)) {
                rows.add(new atws.activity.portfolio.CashColumn());
            }
            // Both cash variants use the same fixed CASH_ROW string in the id request. Both column
            // lists are empty, so only the row list differs between the two variants.
            String layoutId = BaseLayoutManager.getInstance().uniqueLayoutId(this, "CASH_ROW");
            return new ColumnLayout(layoutId, this, Collections.emptyList(), Collections.emptyList(), rows);
        }
    };

    /**
     * Eight columns: bid, ask, last, the four Greeks and time value, each made by its own static
     * factory.
     */
    public static LayoutType optionChain = new LayoutType("OPTION_CHAIN") {
        @Override
        public List<TableColumn> getLayouts() {
            List<TableColumn> columns = new ArrayList<>();
            columns.add(OptionChainBidColumn.createBidColumn());
            columns.add(atws.activity.combo.AskColumn.createAskColumn());
            columns.add(OptionChainLastColumn.createLastColumn());
            columns.add(OptionChainGreekColumn.createColumn(GreekColumn.GreekType.DELTA));
            columns.add(OptionChainGreekColumn.createColumn(GreekColumn.GreekType.GAMMA));
            columns.add(OptionChainGreekColumn.createColumn(GreekColumn.GreekType.THETA));
            columns.add(OptionChainGreekColumn.createColumn(GreekColumn.GreekType.VEGA));
            columns.add(TimeValueColumn.create());
            return columns;
        }

        @Override
        public ColumnLayout findLayout(String sortColumnCode) {
            // The leading list and the multi-touch list stay empty. Only bid, ask and last go into
            // the second list, the first three entries of getLayouts.
            List first = new ArrayList<>();

            List<TableColumn> rows = new ArrayList<>();
            rows.add(OptionChainBidColumn.createBidColumn());
            rows.add(atws.activity.combo.AskColumn.createAskColumn());
            rows.add(OptionChainLastColumn.createLastColumn());

            List multiTouchRows = new ArrayList<>();

            // Uses sortColumnCode for the id, as the watchlist, trades and orders tabs do.
            String layoutId = BaseLayoutManager.getInstance().uniqueLayoutId(this, sortColumnCode);
            return new ColumnLayout(layoutId, this, first, rows, multiTouchRows);
        }

    };

    public static LayoutType optionExercise = new LayoutType("OPTION_EXERCISE") {
        @Override
        public List<TableColumn> getLayouts() {
            // Six columns, starting with in-the-money and portfolio delta and ending with total
            // benefits and optimal action. The dividend columns are the shared saveIndex versions.
            List<TableColumn> columns = new ArrayList<>();
            columns.add(atws.shared.ui.table.column.InTheMoneyColumn.saveIndex());
            columns.add(atws.shared.ui.table.column.GreekColumn.createPortfolioGreek(GreekColumn.GreekType.DELTA));
            columns.add(atws.shared.ui.table.column.DividendDateColumn.saveIndex());
            columns.add(atws.shared.ui.table.column.DividendAmountColumn.saveIndex());
            columns.add(TotalBenefitsColumn.saveIndex());
            columns.add(OptimalActionColumn.saveIndex());
            return columns;
        }

        @Override
        public ColumnLayout findLayout(String sortColumnCode) {
            List<TableColumn> first = new ArrayList<>();
            // The movable list holds position and portfolio delta, so delta appears both here and
            // in the full list from getLayouts.
            first.add(atws.shared.ui.table.column.PositionColumn.saveIndex());
            first.add(atws.shared.ui.table.column.GreekColumn.createPortfolioGreek(GreekColumn.GreekType.DELTA));
            // The id request uses the fixed string OPTION_EXERCISE and ignores sortColumnCode.
            String layoutId = BaseLayoutManager.getInstance().uniqueLayoutId(this, "OPTION_EXERCISE");

            OptionExerciseSymbolColumn changeView = new OptionExerciseSymbolColumn();

            List rows = new ArrayList<>();
            // The single row is the exercise package's description column, built without
            // arguments, unlike the trades description column.
            rows.add(new atws.activity.exercise.DescriptionColumn());
            return new ColumnLayout(layoutId, this, changeView, first, rows);
        }
    };

    /*
         RELATED_POSITIONS layout
     */
    public static LayoutType relatedPositions = new LayoutType("RELATED_POSITIONS") {
        @Override
        public List<TableColumn> getLayouts() {
            // Four columns: the watchlist position column, then last, bid and ask in their
            // related-positions variants.
            List<TableColumn> columns = new ArrayList<>();
            columns.add(PositionColumn.saveIndex());
            columns.add(LastColumn.createRelatedPositions());
            columns.add(BidColumn.createRelatedPositions());
            columns.add(AskColumn.createRelatedPositions());
            return columns;
        }

        @Override
        public ColumnLayout findLayout(String sortColumnCode) {
            // findLayout reuses getLayouts, so its movable list always equals the full column
            // list, built as fresh instances on each call.
            List<TableColumn> getLayouts = getLayouts();
            String layoutId = BaseLayoutManager.getInstance().uniqueLayoutId(this, "RELATED_POSITIONS");
            // RelatedPositionsSymbolColumn is the leading element and the row list is null. The id
            // comes from the fixed string RELATED_POSITIONS.
            return new ColumnLayout(layoutId, this, new RelatedPositionsSymbolColumn(), getLayouts, null);
        }
    };
}
