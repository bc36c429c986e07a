/*
 * Maps string column ids to concrete table column objects for the trades, live orders, portfolio,
 * partitioned portfolio, option exercise, related positions, quote Greek and option chain tables,
 * and passes any other id to BaseLayoutManager. clearLayouts installs a fresh registry as the
 * shared BaseLayoutManager instance, and resolveLayout reads from that instance when the
 * sync-columns preference is on. getColumnById overrides the base lookup with one long equals
 * chain, building each column with a constructor or a static factory that picks the table variant.
 * The class keeps no fields of its own, so all shared state lives in the BaseLayoutManager
 * singleton.
 */
package atws.ui.table;

import atws.activity.combo.OptionChainAskColumn;
import atws.activity.combo.OptionChainBidColumn;
import atws.activity.combo.OptionChainGreekColumn;
import atws.activity.combo.OptionChainLastColumn;
import atws.activity.combo.TimeValueColumn;
import atws.activity.contractdetails2.RelatedPositionsSymbolColumn;
import atws.activity.exercise.OptionExerciseSymbolColumn;
import atws.activity.liveorders.ContractColumn;
import atws.activity.liveorders.FillPriceColumn;
import atws.activity.liveorders.LastPriceColumn;
import atws.activity.liveorders.OrderActionColumn;
import atws.activity.liveorders.TypeColumn;
import atws.activity.portfolio.LastSizeColumn;
import atws.activity.portfolio.PortfolioLastPriceColumn;
import atws.activity.portfolio.PortfolioSymbolColumn;
import atws.activity.portfolio.UnrealizedPnlColumn;
import atws.activity.trades.ActionColumn;
import atws.activity.trades.AvgPriceColumn;
import atws.activity.trades.CommissionColumn;
import atws.activity.trades.ExchangeColumn;
import atws.activity.trades.QuantityColumn;
import atws.activity.trades.SymbolColumn;
import atws.activity.trades.TimeColumn;
import atws.shared.activity.liveorders.OrdersFillQtyColumn;
import atws.shared.activity.quotes.QuotePage;
import atws.shared.persistent.AppPreferences;
import atws.shared.ui.table.AskColumn;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.BidColumn;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.GreekColumn;
import atws.shared.ui.table.LastColumn;
import atws.shared.ui.table.PositionColumn;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.column.AskNbboExchangeColumn;
import atws.shared.ui.table.column.AskSizeColumn;
import atws.shared.ui.table.column.AverageVolumeColumn;
import atws.shared.ui.table.column.BidNbboExchangeColumn;
import atws.shared.ui.table.column.BidSizeColumn;
import atws.shared.ui.table.column.CalendarDaysToLtdColumn;
import atws.shared.ui.table.column.ChangePercentColumn;
import atws.shared.ui.table.column.ChangePriceColumn;
import atws.shared.ui.table.column.CloseColumn;
import atws.shared.ui.table.column.CostBasisColumn;
import atws.shared.ui.table.column.DailyPnlColumn;
import atws.shared.ui.table.column.DividendAmountColumn;
import atws.shared.ui.table.column.DividendDateColumn;
import atws.shared.ui.table.column.DividendYieldColumn;
import atws.shared.ui.table.column.HighColumn;
import atws.shared.ui.table.column.InTheMoneyColumn;
import atws.shared.ui.table.column.LastNbboColumn;
import atws.shared.ui.table.column.LowColumn;
import atws.shared.ui.table.column.MarketValueColumn;
import atws.shared.ui.table.column.OpenColumn;
import atws.shared.ui.table.column.OptimalActionColumn;
import atws.shared.ui.table.column.RealizedPnlColumn;
import atws.shared.ui.table.column.TimeValuePctColumn;
import atws.shared.ui.table.column.TotalBenefitsColumn;
import atws.shared.ui.table.column.UnrealizedPnlPercentColumn;
import atws.shared.ui.table.column.VolumeColumn;

/**
 * Adds no state to BaseLayoutManager; it differs from the base only in the static helpers and the
 * column-id mapping below.
 */
public class TableItemRegistry extends BaseLayoutManager {

    /**
     * Replaces the instance that getInstance returns, so resolveLayout's shared-layout lookup
     * afterwards goes to the new, empty registry. The TableTabs object is not kept, so only its
     * constructor's side effects matter, and they run after the new instance is already in place.
     */
    public static void clearLayouts() {
        BaseLayoutManager.setInstance( new TableItemRegistry() );
        new TableTabs();
    }

    /**
     * The columns of the option chain table.
     */
    public static ColumnLayout optionChainLayout() {
        // Delegates to the inherited static getOptionChainLayout and adds nothing of its own.
        return getOptionChainLayout();
    }

    // With synced columns the shared watchlist layout replaces the page's own one
    public static ColumnLayout resolveLayout(QuotePage quotePage) {
        // The preference is read on every call, so turning sync on or off takes effect on the next
        // lookup with no cache to clear. When sync is on, quotePage is never touched, so a null
        // page only fails (with a NullPointerException at the return below) when sync is off.
        if( AppPreferences.instance.isSyncColumnsLayout() ) {
            // The lookup goes through getInstance, so after clearLayouts it reads from the
            // registry installed there, not from any earlier one.
            return getInstance().findLayout( "WATCHLIST", "SharedLayout" );
        }

        return quotePage.getLayout();
    }


    /**
     * Each id is tested with equals in order, and the first match wins. Because the match is exact
     * and case sensitive, "p.lst.sz" does not match "p.lst" and falls through to its own branch. A
     * null id throws NullPointerException at the first comparison, before super is reached. The
     * prefix groups follow the source packages: "t." trades, "o." live orders, "p." portfolio,
     * "pp." partition, "oe." exercise, "rp." related positions, "q." quote Greeks, "oc." option
     * chain.
     */
    @Override
    protected TableColumn getColumnById( String columnId ) {
        // The trade columns come from atws.activity.trades and are built with plain constructors,
        // with no factory choosing a variant.
        if( columnId.equals( "t.tm" ) ) {
            return new TimeColumn();
        } else if( columnId.equals( "t.sy" ) ) {
            return new SymbolColumn();
        } else if( columnId.equals( "t.ac" ) ) {
            return new ActionColumn();
        } else if( columnId.equals( "t.qt" ) ) {
            return new QuantityColumn();
        } else if( columnId.equals( "t.ap" ) ) {
            return new AvgPriceColumn();
        } else if( columnId.equals( "t.ex" ) ) {
            return new ExchangeColumn();
        } else if( columnId.equals( "t.co" ) ) {
            return new CommissionColumn();
        } else if( columnId.equals( "o.sy" ) ) {
            return new ContractColumn();
        } else if( columnId.equals( "o.ac" ) ) {
            return new OrderActionColumn();
        } else if( columnId.equals( "o.ty" ) ) {
            return new TypeColumn();
        } else if( columnId.equals( "o.qt" ) ) {
            return new OrdersFillQtyColumn();
        } else if( columnId.equals( "o.fp" ) ) {
            return new FillPriceColumn();
        } else if( columnId.equals( "o.lst" ) ) {
            return new LastPriceColumn();
        } else if( columnId.equals( "p.sy" ) ) {
            return new PortfolioSymbolColumn();
        } else if( columnId.equals( "p.lst" ) ) {
            return PortfolioLastPriceColumn.createPortfolioLastPriceColumn();
        } else if( columnId.equals( "p.lst.sz" ) ) {
            return LastSizeColumn.createPortfolioLastSizeColumn();
        } else if( columnId.equals( "p.ch" ) ) {
            return ChangePriceColumn.createPortfolioColumn();
        } else if( columnId.equals( "p.ch.pct" ) ) {
            return ChangePercentColumn.createPortfolioColumn();
        }else if( columnId.equals( "p.time.val.pct" ) ) {
            return TimeValuePctColumn.createPortfolioColumn();
        } else if( columnId.equals( "p.pos" ) ) {
            // The fully qualified name picks the column-package PositionColumn; the imported
            // atws.shared.ui.table.PositionColumn is the one used for "rp.pos".
            return atws.shared.ui.table.column.PositionColumn.createPortfolioColumn();
        } else if( columnId.equals( "p.unr.pnl" ) ) {
            return UnrealizedPnlColumn.createPortfolioUnrealizedPnlColumn();
        } else if( columnId.equals( "p.mkt.val" ) ) {
            return MarketValueColumn.createPortfolioColumn();
        } else if( columnId.equals( "p.volume" ) ) {
            return VolumeColumn.createPortfolioColumn();
        } else if( columnId.equals( "p.avg.price" ) ) {
            // Qualified so that it does not resolve to the imported trades AvgPriceColumn, which
            // serves "t.ap".
            return atws.shared.ui.table.column.AvgPriceColumn.createPortfolioColumn();
        } else if( columnId.equals( "p.bid" ) ) {
            // The column-package BidColumn and AskColumn are named in full here because the plain
            // names are imported from atws.shared.ui.table for the related-positions ids.
            return atws.shared.ui.table.column.BidColumn.createPortfolioColumn();
        } else if( columnId.equals( "p.ask" ) ) {
            return atws.shared.ui.table.column.AskColumn.createPortfolioColumn();
        } else if( columnId.equals( "p.open" ) ) {
            return OpenColumn.createPortfolioColumn();
        } else if( columnId.equals( "p.close" ) ) {
            return CloseColumn.createPortfolioColumn();
        } else if( columnId.equals( "p.high" ) ) {
            return HighColumn.createPortfolioColumn();
        } else if( columnId.equals( "p.low" ) ) {
            return LowColumn.createPortfolioColumn();
        } else if( columnId.equals( "p.bid.sz" ) ) {
            return BidSizeColumn.createPortfolioColumn();
        } else if( columnId.equals( "p.ask.sz" ) ) {
            return AskSizeColumn.createPortfolioColumn();
        } else if( columnId.equals( "p.avg.vol" ) ) {
            return AverageVolumeColumn.createPortfolioColumn();
        } else if( columnId.equals( "p.cost.basis" ) ) {
            return CostBasisColumn.createPortfolioColumn();
        } else if( columnId.equals( "p.daily.pnl" ) ) {
            return DailyPnlColumn.createPortfolioColumn();
        } else if( columnId.equals( "p.rlz.pnl" ) ) {
            return RealizedPnlColumn.createPortfolioColumn();
        } else if( columnId.equals( "p.urlzd.pnl.perc" ) ) {
            return UnrealizedPnlPercentColumn.createPortfolioColumn();
        } else if( columnId.equals( "p.dvdnd.yld" ) ) {
            return DividendYieldColumn.createPortfolioColumn();
        } else if( columnId.equals( "p.dvdnd.date" ) ) {
            return DividendDateColumn.createPortfolioColumn();
        } else if( columnId.equals( "p.dvdnd.amt" ) ) {
            return DividendAmountColumn.createPortfolioColumn();
        } else if( columnId.equals( "p.cldr.days" ) ) {
            return CalendarDaysToLtdColumn.createPortfolioColumn();
        } else if( columnId.equals( "pp.sy" ) ) {
            return PortfolioSymbolColumn.createPartitionSymbolColumn();
        } else if( columnId.equals( "pp.lst" ) ) {
            return PortfolioLastPriceColumn.createPartitionLastPriceColumn();
        } else if( columnId.equals( "pp.lst.sz" ) ) {
            return LastSizeColumn.createPartitionLastSizeColumn();
        } else if( columnId.equals( "pp.ch" ) ) {
            return ChangePriceColumn.createPartitionPortfolio();
        } else if( columnId.equals( "pp.ch.pct" ) ) {
            return ChangePercentColumn.createPartitionPortfolio();
        } else if( columnId.equals( "pp.time.val.pct" ) ) {
            return TimeValuePctColumn.createPartitionColumn();
        } else if( columnId.equals( "pp.pos" ) ) {
            return atws.shared.ui.table.column.PositionColumn.createPartitionColumn();
        } else if( columnId.equals( "pp.unr.pnl" ) ) {
            return UnrealizedPnlColumn.createPartitionUnrealizedPnlColumn();
        } else if( columnId.equals( "pp.mkt.val" ) ) {
            return MarketValueColumn.createPartitionColumn();
        } else if( columnId.equals( "pp.volume" ) ) {
            return VolumeColumn.createPartitionColumn();
        } else if( columnId.equals( "pp.bid" ) ) {
            return atws.shared.ui.table.column.BidColumn.createPartitionPortfolio();
        } else if( columnId.equals( "pp.bid.sz" ) ) {
            return BidSizeColumn.createPartitionPortfolio();
        } else if( columnId.equals( "pp.ask" ) ) {
            return atws.shared.ui.table.column.AskColumn.createPartitionColumn();
        } else if( columnId.equals( "pp.ask.sz" ) ) {
            return AskSizeColumn.createPartitionPortfolio();
        } else if( columnId.equals( "pp.open" ) ) {
            return OpenColumn.createPartition();
        } else if( columnId.equals( "pp.close" ) ) {
            return CloseColumn.createPartitionPortfolio();
        } else if( columnId.equals( "pp.high" ) ) {
            return HighColumn.createPartition();
        } else if( columnId.equals( "pp.low" ) ) {
            return LowColumn.createPartition();
        } else if( columnId.equals( "pp.avg.price" ) ) {
            return atws.shared.ui.table.column.AvgPriceColumn.createPartitionPortfolio();
        } else if( columnId.equals( "pp.avg.vol" ) ) {
            return AverageVolumeColumn.createPartitionPortfolio();
        } else if( columnId.equals( "pp.cost.basis" ) ) {
            return CostBasisColumn.createPartitionPortfolio();
        } else if( columnId.equals( "pp.daily.pnl" ) ) {
            return DailyPnlColumn.createPartitionPortfolio();
        } else if( columnId.equals( "pp.rlz.pnl" ) ) {
            return RealizedPnlColumn.createPartitionColumn();
        } else if( columnId.equals( "pp.urlzd.pnl.perc" ) ) {
            return UnrealizedPnlPercentColumn.createPartitionColumn();
        } else if( columnId.equals( "pp.dvdnd.yld" ) ) {
            return DividendYieldColumn.createPartition() ;
        } else if( columnId.equals( "pp.dvdnd.date" ) ) {
            return DividendDateColumn.createPartitionPortfolio();
        } else if( columnId.equals( "pp.dvdnd.amt" ) ) {
            return DividendAmountColumn.createPartitionPortfolio();
        } else if( columnId.equals( "pp.cldr.days" ) ) {
            return CalendarDaysToLtdColumn.createPartitionPortfolio();
        } else if( columnId.equals( "oe.sy" ) ) {
            return new OptionExerciseSymbolColumn();
        } else if( columnId.equals( "rp.sy" ) ) {
            return new RelatedPositionsSymbolColumn();
        } else if( columnId.equals( "rp.pos" ) ) {
            return PositionColumn.createRelatedPositions();
        } else if( columnId.equals( "rp.bid" ) ) {
            return BidColumn.createRelatedPositions();
        } else if( columnId.equals( "rp.ask" ) ) {
            return AskColumn.createRelatedPositions();
        } else if( columnId.equals( "rp.last" ) ) {
            return LastColumn.createRelatedPositions();
        } else if( columnId.equals( "q.delta" ) ) {
            return GreekColumn.createGreekColumn( GreekColumn.GreekType.DELTA );
        } else if( columnId.equals( "q.theta" ) ) {
            return GreekColumn.createGreekColumn( GreekColumn.GreekType.THETA );
        } else if( columnId.equals( "q.gamma" ) ) {
            return GreekColumn.createGreekColumn( GreekColumn.GreekType.GAMMA );
        } else if( columnId.equals( "q.vega" ) ) {
            return GreekColumn.createGreekColumn( GreekColumn.GreekType.VEGA );
        } else if( columnId.equals( "p.delta" ) ) {
            return atws.shared.ui.table.column.GreekColumn.createPortfolioGreek( GreekColumn.GreekType.DELTA );
        } else if( columnId.equals( "p.theta" ) ) {
            return atws.shared.ui.table.column.GreekColumn.createPortfolioGreek( GreekColumn.GreekType.THETA );
        } else if( columnId.equals( "p.gamma" ) ) {
            return atws.shared.ui.table.column.GreekColumn.createPortfolioGreek( GreekColumn.GreekType.GAMMA );
        } else if( columnId.equals( "p.vega" ) ) {
            return atws.shared.ui.table.column.GreekColumn.createPortfolioGreek( GreekColumn.GreekType.VEGA );
        } else if( columnId.equals( "p.bid.nbbo.ec" ) ) {
            return BidNbboExchangeColumn.createPortfolioColumn();
        } else if( columnId.equals( "p.ask.nbbo.ec" ) ) {
            return AskNbboExchangeColumn.createPortfolioColumn();
        } else if( columnId.equals( "p.lst.nbbo.ec" ) ) {
            return LastNbboColumn.createPortfolioColumn();
        } else if( columnId.equals( "p.in.the.money" ) ) {
            return InTheMoneyColumn.createPortfolioColumn();
        } else if( columnId.equals( "p.total.bfts" ) ) {
            return TotalBenefitsColumn.createPortfolioColumn();
        } else if( columnId.equals( "p.opt.act" ) ) {
            return OptimalActionColumn.createPortfolioColumn();
        } else if( columnId.equals( "pp.delta" ) ) {
            return atws.shared.ui.table.column.GreekColumn.createPartitionGreek( GreekColumn.GreekType.DELTA );
        } else if( columnId.equals( "pp.theta" ) ) {
            return atws.shared.ui.table.column.GreekColumn.createPartitionGreek( GreekColumn.GreekType.THETA );
        } else if( columnId.equals( "pp.gamma" ) ) {
            return atws.shared.ui.table.column.GreekColumn.createPartitionGreek( GreekColumn.GreekType.GAMMA );
        } else if( columnId.equals( "pp.vega" ) ) {
            return atws.shared.ui.table.column.GreekColumn.createPartitionGreek( GreekColumn.GreekType.VEGA );
        } else if( columnId.equals( "pp.bid.nbbo.ec" ) ) {
            return BidNbboExchangeColumn.createPartitionPortfolio();
        } else if( columnId.equals( "pp.ask.nbbo.ec" ) ) {
            return AskNbboExchangeColumn.createPartitionColumn();
        } else if( columnId.equals( "pp.lst.nbbo.ec" ) ) {
            return LastNbboColumn.createPartition();
        } else if( columnId.equals( "pp.in.the.money" ) ) {
            return InTheMoneyColumn.createPartition();
        } else if( columnId.equals( "pp.total.bfts" ) ) {
            return TotalBenefitsColumn.createPartitionColumn();
        } else if( columnId.equals( "pp.opt.act" ) ) {
            return OptimalActionColumn.createPartition();
        } else if( columnId.equals( "oc.b" ) )  {
            return OptionChainBidColumn.createBidColumn();
        } else if( columnId.equals( "oc.a" ) ) {
            return OptionChainAskColumn.createAskColumn();
        } else if( columnId.equals( "oc.l" ) ) {
            return OptionChainLastColumn.createLastColumn();
        } else if( columnId.equals( "oc.delta" ) ) {
            return OptionChainGreekColumn.createColumn( GreekColumn.GreekType.DELTA );
        } else if( columnId.equals( "oc.theta" ) ) {
            return OptionChainGreekColumn.createColumn( GreekColumn.GreekType.THETA );
        } else if( columnId.equals( "oc.gamma" ) ) {
            return OptionChainGreekColumn.createColumn( GreekColumn.GreekType.GAMMA );
        } else if( columnId.equals( "oc.vega" ) ) {
            return OptionChainGreekColumn.createColumn( GreekColumn.GreekType.VEGA );
        } else if( columnId.equals( "oc.time.val" ) ) {
            return TimeValueColumn.create();
        } else {
            // Any id not listed above, including an empty string, goes to the base implementation,
            // so ids defined there still resolve through this override.
            return super.getColumnById( columnId );
        }
    }
}
