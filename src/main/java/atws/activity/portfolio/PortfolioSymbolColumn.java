package atws.activity.portfolio;

/**
 * The symbol column of the portfolio ("p.sy") and, through createPartitionSymbolColumn, of the
 * partitioned portfolio ("pp.sy").
 */
public class PortfolioSymbolColumn extends SymbolColumn {
}
