/*
 * Builds two lookup maps once, during class initialization, and exposes them through static
 * getters. tableNames maps a table identifier to a table name. columnWeights maps the same
 * identifiers to a per-table map from column identifier to an integer read with
 * ResourceLookup.getInteger. The static field initializers call the two private factory methods,
 * so every resource lookup runs at first use of the class, and the stored numbers do not follow
 * later resource changes. A caller indexes by table, then by column, as in
 * getColumnWeights().get("WATCHLIST").get("BID").
 */
package atws.shared.columns;

import atws.shared.lang.ResourceLookup;

import java.util.HashMap;
import java.util.Map;

import static atws.shared.AppResources.IntegerRes.*;

/**
 * Holds only static state; nothing in this class creates an instance or changes either map after
 * it is built.
 */
public class ColumnWidths {

    /**
     * Keys are the seven table identifiers that columnWeights also uses. Two keys can share a
     * value: PARTITIONED_PORTFOLIO and PORTFOLIO both give "PORTFOLIO".
     */
    private static final Map<String, String> tableNames = createTableNames();
    /**
     * If any ResourceLookup.getInteger call in createColumnWeights throws, class initialization
     * fails, and every later use of ColumnWidths fails with it.
     */
    private static final Map<String, Map<String, Integer>> columnWeights = createColumnWeights();

    /**
     * Returns the shared HashMap itself, so every caller works on the same instance and sees any
     * change another caller makes.
     */
    public static Map<String, String> getTableNames() {
        return tableNames;
    }

    /**
     * Returns the shared outer map, whose inner maps are the instances built at initialization. A
     * table or column that was never put gives null, and unboxing that null into an int throws
     * NullPointerException.
     */
    public static Map<String, Map<String, Integer>> getColumnWeights() {
        return columnWeights;
    }

    private static Map<String, String> createTableNames() {
        Map<String, String> tn = new HashMap<String, String>();
        tn.put("WATCHLIST", "WATCHLIST");
        tn.put("TRADES", "TRADES");
        tn.put("ORDERS", "ORDERS");
        tn.put("PORTFOLIO", "PORTFOLIO");
        tn.put("PARTITIONED_PORTFOLIO", "PORTFOLIO");
        // The key is OPTION_CHAIN while the value is OPTION_CHAINS; columnWeights is keyed by the
        // left-hand identifier, not by this value.
        tn.put("OPTION_CHAIN", "OPTION_CHAINS");
        tn.put("OPTION_EXERCISE", "OPTION_EXERCISE");
        return tn;
    }

    /**
     * Builds one HashMap per table and registers it under its table identifier, so a column absent
     * from a table's map has no entry for that table. Where several columns read the same
     * resource, changing that resource changes all of them together, across tables as well.
     */
    private static Map<String, Map<String, Integer>> createColumnWeights() {
        Map<String, Map<String, Integer>> cw = new HashMap<String, Map<String, Integer>>();
        // Order columns reuse keys such as INSTRUMENT, LAST and AVG_PRICE from the market data and
        // portfolio tables, but read order-specific resources for them.
        Map<String, Integer> orderColumns = new HashMap<String, Integer>();
        orderColumns.put("ACTION", ResourceLookup.getInteger(orders_action_column_weight));
        orderColumns.put("ORDER_TYPE", ResourceLookup.getInteger(orders_type_column_weight));
        orderColumns.put("LAST", ResourceLookup.getInteger(orders_last_column_weight));
        orderColumns.put("AVG_PRICE", ResourceLookup.getInteger(orders_fill_price_column_weight));
        orderColumns.put("FILL_QTY", ResourceLookup.getInteger(orders_fill_column_weight));
        orderColumns.put("AVG_PRICE", ResourceLookup.getInteger(orders_fill_price_column_weight));
        orderColumns.put("INSTRUMENT", ResourceLookup.getInteger(orders_contracct_det_column_weight));
        cw.put("ORDERS", orderColumns);

        // Trade columns use keys with a _T suffix (ACTION_T, AVG_PRICE_T, INSTRUMENT_T), so a
        // lookup in this table with ACTION, AVG_PRICE or INSTRUMENT gives null.
        Map<String, Integer> tradeColumns = new HashMap<String, Integer>();
        tradeColumns.put("ACTION_T", ResourceLookup.getInteger(trade_action_column_weight));
        tradeColumns.put("AVG_PRICE_T", ResourceLookup.getInteger(trade_avg_price_column_weight));
        tradeColumns.put("COMMISSION", ResourceLookup.getInteger(trade_comission_column_weight));
        tradeColumns.put("EXCHANGE", ResourceLookup.getInteger(trade_exchange_column_weight));
        tradeColumns.put("QTY", ResourceLookup.getInteger(trade_qty_column_weight));
        tradeColumns.put("INSTRUMENT_T", ResourceLookup.getInteger(trade_symbol_column_weight));
        tradeColumns.put("TRADE_TIME", ResourceLookup.getInteger(trade_time_column_weight));
        cw.put("TRADES", tradeColumns);

        // Read once and reused for fourteen market data columns: LAST_SIZE, BID, BID_SIZE, ASK,
        // ASK_SIZE, OPEN, CLOSE, HIGH, LOW, AVG_PRICE, AVG_DAILY_VOLUME and the three EXCH_CODES
        // columns. One resource value therefore sets all fourteen, and OPTION_EXERCISE reads the
        // same resource again for IN_THE_MONEY.
        int pct = ResourceLookup.getInteger(simple_column_width_percent);
        Map<String, Integer> marketDataColumns = new HashMap<String, Integer>();
        marketDataColumns.put("INSTRUMENT", ResourceLookup.getInteger(contract_column_width_percent));
        marketDataColumns.put("LAST", ResourceLookup.getInteger(last_column_width_percent));
        marketDataColumns.put("LAST_SIZE", pct);
        marketDataColumns.put("BID", pct);
        marketDataColumns.put("BID_SIZE", pct);
        marketDataColumns.put("ASK", pct);
        marketDataColumns.put("ASK_SIZE", pct);
        marketDataColumns.put("OPEN", pct);
        marketDataColumns.put("CLOSE", pct);
        marketDataColumns.put("HIGH", pct);
        marketDataColumns.put("LOW", pct);
        marketDataColumns.put("CHANGE", ResourceLookup.getInteger(change_price_column_width_percent));
        marketDataColumns.put("PCT_CHANGE", ResourceLookup.getInteger(change_percent_column_width_percent));
        marketDataColumns.put("VOLUME", ResourceLookup.getInteger(volume_column_width_percent));
        marketDataColumns.put("AVG_PRICE", pct);
        marketDataColumns.put("AVG_DAILY_VOLUME", pct);
        marketDataColumns.put("DIV_YIELD", ResourceLookup.getInteger(dividend_yield_width_percent));
        marketDataColumns.put("DIV_DATE", ResourceLookup.getInteger(dividend_data_width_percent));
        marketDataColumns.put("DIV_AMT", ResourceLookup.getInteger(dividend_amount_width_percent));
        marketDataColumns.put("DAYS_TO_LTD", ResourceLookup.getInteger(quotes_calendar_day_to_ltd_weight));
        // Read once so the four greek columns of this table always get the same value.
        int greekColumnWidth = ResourceLookup.getInteger(greek_col_width_percent);
        marketDataColumns.put("DELTA", greekColumnWidth);
        marketDataColumns.put("GAMMA", greekColumnWidth);
        marketDataColumns.put("THETA", greekColumnWidth);
        marketDataColumns.put("VEGA", greekColumnWidth);
        marketDataColumns.put("BID_EXCH_CODES", pct);
        marketDataColumns.put("ASK_EXCH_CODES", pct);
        marketDataColumns.put("LAST_EXCH_CODES", pct);
        // time_value_column_weight is also read for TIME_VALUE_PCT in the portfolio, partitioned
        // portfolio and option chain tables, so this one resource sets that column in four tables.
        marketDataColumns.put("TIME_VALUE_PCT", ResourceLookup.getInteger(time_value_column_weight));
        marketDataColumns.put("REALIZED_PL", ResourceLookup.getInteger(realized_pnl_column_width_percent));
        marketDataColumns.put("UNREALIZED_PL_PCT", ResourceLookup.getInteger(unrealized_pnl_perc_column_width_percent));
        // This map is registered only under WATCHLIST; no other table key receives it.
        cw.put("WATCHLIST", marketDataColumns);

        // Portfolio columns mostly read portfolio_ resources, but some share one. The three
        // EXCH_CODES columns reuse portfolio_last_size_width with LAST_SIZE, and the four greeks
        // share portfolio_greek_col_width.
        Map<String, Integer> portfolioColumns = new HashMap<String, Integer>();
        portfolioColumns.put("INSTRUMENT", ResourceLookup.getInteger(portfolio_symbol_width_port));
        portfolioColumns.put("LAST", ResourceLookup.getInteger(portfolio_last_width_port));
        portfolioColumns.put("LAST_SIZE", ResourceLookup.getInteger(portfolio_last_size_width));
        portfolioColumns.put("BID", ResourceLookup.getInteger(portfolio_bid_width));
        portfolioColumns.put("BID_SIZE", ResourceLookup.getInteger(portfolio_bid_size_width));
        portfolioColumns.put("ASK", ResourceLookup.getInteger(portfolio_ask_width));
        portfolioColumns.put("ASK_SIZE", ResourceLookup.getInteger(portfolio_ask_size_width));
        portfolioColumns.put("OPEN", ResourceLookup.getInteger(portfolio_open_width));
        portfolioColumns.put("CLOSE", ResourceLookup.getInteger(portfolio_close_width));
        portfolioColumns.put("HIGH", ResourceLookup.getInteger(portfolio_high_width));
        portfolioColumns.put("LOW", ResourceLookup.getInteger(portfolio_low_width));
        portfolioColumns.put("CHANGE", ResourceLookup.getInteger(portfolio_change_price_width_port));
        portfolioColumns.put("PCT_CHANGE", ResourceLookup.getInteger(portfolio_change_percent_width));
        portfolioColumns.put("AVG_DAILY_VOLUME", ResourceLookup.getInteger(portfolio_avg_daily_volume_width));
        portfolioColumns.put("DIV_YIELD", ResourceLookup.getInteger(portfolio_dividend_yield_width));
        portfolioColumns.put("DIV_DATE", ResourceLookup.getInteger(portfolio_dividend_date_width));
        portfolioColumns.put("DIV_AMT", ResourceLookup.getInteger(portfolio_dividend_amount_width));
        portfolioColumns.put("DAYS_TO_LTD", ResourceLookup.getInteger(portfolio_calendar_day_to_ltd_weight));
        portfolioColumns.put("DELTA", ResourceLookup.getInteger(portfolio_greek_col_width));
        portfolioColumns.put("GAMMA", ResourceLookup.getInteger(portfolio_greek_col_width));
        portfolioColumns.put("THETA", ResourceLookup.getInteger(portfolio_greek_col_width));
        portfolioColumns.put("VEGA", ResourceLookup.getInteger(portfolio_greek_col_width));
        portfolioColumns.put("BID_EXCH_CODES", ResourceLookup.getInteger(portfolio_last_size_width));
        portfolioColumns.put("ASK_EXCH_CODES", ResourceLookup.getInteger(portfolio_last_size_width));
        portfolioColumns.put("LAST_EXCH_CODES", ResourceLookup.getInteger(portfolio_last_size_width));
        portfolioColumns.put("TIME_VALUE_PCT", ResourceLookup.getInteger(time_value_column_weight));
        portfolioColumns.put("REALIZED_PL", ResourceLookup.getInteger(portfolio_rpnl_width_port));
        portfolioColumns.put("UNREALIZED_PL", ResourceLookup.getInteger(portfolio_upnl_width_port));
        portfolioColumns.put("UNREALIZED_PL_PCT", ResourceLookup.getInteger(portfolio_upnl_perc_width_port));
        // DAILY_PL reads the same resource as UNREALIZED_PL_PCT, so in this table the two columns
        // always get equal values.
        portfolioColumns.put("DAILY_PL", ResourceLookup.getInteger(portfolio_upnl_perc_width_port));
        portfolioColumns.put("MARKET_VALUE", ResourceLookup.getInteger(portfolio_market_value_width));
        portfolioColumns.put("AVG_PRICE", ResourceLookup.getInteger(portfolio_avg_price_width));
        portfolioColumns.put("VOLUME", ResourceLookup.getInteger(portfolio_volume_width));
        portfolioColumns.put("COST_BASIS", ResourceLookup.getInteger(portfolio_cost_basis_width));
        portfolioColumns.put("POSITION", ResourceLookup.getInteger(portfolio_position_width));
        cw.put("PORTFOLIO", portfolioColumns);

        // Partitioned portfolio columns mostly read partition_portfolio_ resources, so this table
        // can be sized apart from PORTFOLIO. The exceptions read shared resources: DAYS_TO_LTD,
        // the four greeks, UNREALIZED_PL_PCT and POSITION use the portfolio ones, and
        // TIME_VALUE_PCT uses time_value_column_weight.
        Map<String, Integer> partitionedPortfolioColumns = new HashMap<String, Integer>();
        partitionedPortfolioColumns.put("INSTRUMENT", ResourceLookup.getInteger(partition_portfolio_symbol_width_port));
        partitionedPortfolioColumns.put("LAST", ResourceLookup.getInteger(partition_portfolio_last_width_port));
        partitionedPortfolioColumns.put("LAST_SIZE", ResourceLookup.getInteger(partition_portfolio_last_size_width_port));
        partitionedPortfolioColumns.put("BID", ResourceLookup.getInteger(partition_portfolio_bid_width));
        partitionedPortfolioColumns.put("BID_SIZE", ResourceLookup.getInteger(partition_portfolio_bid_size_width));
        partitionedPortfolioColumns.put("ASK", ResourceLookup.getInteger(partition_portfolio_ask_width));
        partitionedPortfolioColumns.put("ASK_SIZE", ResourceLookup.getInteger(partition_portfolio_ask_size_width));
        partitionedPortfolioColumns.put("OPEN", ResourceLookup.getInteger(partition_portfolio_open_width));
        partitionedPortfolioColumns.put("CLOSE", ResourceLookup.getInteger(partition_portfolio_close_width));
        partitionedPortfolioColumns.put("HIGH", ResourceLookup.getInteger(partition_portfolio_high_width));
        partitionedPortfolioColumns.put("LOW", ResourceLookup.getInteger(partition_portfolio_low_width));
        partitionedPortfolioColumns.put("CHANGE", ResourceLookup.getInteger(partition_portfolio_change_price_width_port));
        partitionedPortfolioColumns.put("PCT_CHANGE", ResourceLookup.getInteger(partition_portfolio_change_percent_width));
        partitionedPortfolioColumns.put("AVG_DAILY_VOLUME", ResourceLookup.getInteger(partition_portfolio_avg_daily_volume_width));
        partitionedPortfolioColumns.put("DIV_YIELD", ResourceLookup.getInteger(partition_portfolio_dividend_yield_width));
        partitionedPortfolioColumns.put("DIV_DATE", ResourceLookup.getInteger(partition_portfolio_dividend_date_width));
        partitionedPortfolioColumns.put("DIV_AMT", ResourceLookup.getInteger(partition_portfolio_dividend_amount_width));
        partitionedPortfolioColumns.put("DAYS_TO_LTD", ResourceLookup.getInteger(portfolio_calendar_day_to_ltd_weight));
        partitionedPortfolioColumns.put("DELTA", ResourceLookup.getInteger(portfolio_greek_col_width));
        partitionedPortfolioColumns.put("GAMMA", ResourceLookup.getInteger(portfolio_greek_col_width));
        partitionedPortfolioColumns.put("THETA", ResourceLookup.getInteger(portfolio_greek_col_width));
        partitionedPortfolioColumns.put("VEGA", ResourceLookup.getInteger(portfolio_greek_col_width));
        partitionedPortfolioColumns.put("BID_EXCH_CODES", ResourceLookup.getInteger(partition_portfolio_last_size_width_port));
        partitionedPortfolioColumns.put("ASK_EXCH_CODES", ResourceLookup.getInteger(partition_portfolio_last_size_width_port));
        partitionedPortfolioColumns.put("LAST_EXCH_CODES", ResourceLookup.getInteger(partition_portfolio_last_size_width_port));
        partitionedPortfolioColumns.put("TIME_VALUE_PCT", ResourceLookup.getInteger(time_value_column_weight));
        partitionedPortfolioColumns.put("REALIZED_PL", ResourceLookup.getInteger(partition_portfolio_rpnl_width_port));
        partitionedPortfolioColumns.put("UNREALIZED_PL", ResourceLookup.getInteger(partition_portfolio_upnl_width_port));
        partitionedPortfolioColumns.put("UNREALIZED_PL_PCT", ResourceLookup.getInteger(portfolio_upnl_perc_width_port));
        // Unlike PORTFOLIO, here DAILY_PL and UNREALIZED_PL_PCT read different resources:
        // partition_portfolio_upnl_perc_width_port and portfolio_upnl_perc_width_port.
        partitionedPortfolioColumns.put("DAILY_PL", ResourceLookup.getInteger(partition_portfolio_upnl_perc_width_port));
        partitionedPortfolioColumns.put("MARKET_VALUE", ResourceLookup.getInteger(partition_portfolio_market_value_width));
        partitionedPortfolioColumns.put("AVG_PRICE", ResourceLookup.getInteger(partition_portfolio_avg_price_width));
        partitionedPortfolioColumns.put("VOLUME", ResourceLookup.getInteger(partition_portfolio_volume_width));
        partitionedPortfolioColumns.put("COST_BASIS", ResourceLookup.getInteger(partition_portfolio_cost_basis_width));
        partitionedPortfolioColumns.put("POSITION", ResourceLookup.getInteger(portfolio_position_width));
        cw.put("PARTITIONED_PORTFOLIO", partitionedPortfolioColumns);

        // Of the eight option exercise columns, only INSTRUMENT reads a resource of its own. The
        // other seven borrow resources of other tables; for example, OPTIMAL_ACTION takes
        // portfolio_ask_width and TOTAL_BENEFITS takes partition_portfolio_ask_width, so resizing
        // those tables also moves these columns.
        Map<String, Integer> optionExercise = new HashMap<String, Integer>();
        optionExercise.put("INSTRUMENT", ResourceLookup.getInteger(option_exercise_symbol_width_port));
        optionExercise.put("POSITION", ResourceLookup.getInteger(portfolio_position_width));
        optionExercise.put("DELTA", ResourceLookup.getInteger(portfolio_greek_col_width));
        optionExercise.put("DIV_AMT", ResourceLookup.getInteger(partition_portfolio_dividend_amount_width));
        optionExercise.put("DIV_DATE", ResourceLookup.getInteger(partition_portfolio_dividend_date_width));
        optionExercise.put("IN_THE_MONEY", ResourceLookup.getInteger(simple_column_width_percent));
        optionExercise.put("OPTIMAL_ACTION", ResourceLookup.getInteger(portfolio_ask_width));
        optionExercise.put("TOTAL_BENEFITS", ResourceLookup.getInteger(partition_portfolio_ask_width));
        cw.put("OPTION_EXERCISE", optionExercise);

        // Eight of the ten option chain columns share side_column_weight, which is read once; only
        // POSITION and TIME_VALUE_PCT read other resources.
        Map<String, Integer> ocColumns = new HashMap<String, Integer>();
        int sideColumnWeight = ResourceLookup.getInteger(side_column_weight);
        ocColumns.put("POSITION", ResourceLookup.getInteger(portfolio_position_width));
        ocColumns.put("TIME_VALUE_PCT", ResourceLookup.getInteger(time_value_column_weight));
        ocColumns.put("LAST_CHANGE_PRICE", sideColumnWeight);
        ocColumns.put("ASK_PRICE_SIZE", sideColumnWeight);
        ocColumns.put("BID_PRICE_SIZE", sideColumnWeight);
        ocColumns.put("OPTION_OPEN_INTEREST", sideColumnWeight);
        ocColumns.put("DELTA", sideColumnWeight);
        ocColumns.put("GAMMA", sideColumnWeight);
        ocColumns.put("THETA", sideColumnWeight);
        ocColumns.put("VEGA", sideColumnWeight);
        cw.put("OPTION_CHAIN", ocColumns);

        // The returned outer map holds seven tables: ORDERS, TRADES, WATCHLIST, PORTFOLIO,
        // PARTITIONED_PORTFOLIO, OPTION_EXERCISE and OPTION_CHAIN.
        return cw;
    }
}
