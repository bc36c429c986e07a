package atws.activity.portfolio;

import app.rows.Row;

import atws.shared.ui.table.TableColumn;

/**
 * Factories of the last price columns of the portfolio ("p.lst") and the partitioned portfolio
 * ("pp.lst").
 */
public final class PortfolioLastPriceColumn {

    private PortfolioLastPriceColumn() {
    }

    public static TableColumn<? extends Row> createPortfolioLastPriceColumn() {
        return LastPriceColumn.createPortfolioLastPriceColumn();
    }

    public static TableColumn<? extends Row> createPartitionLastPriceColumn() {
        return LastPriceColumn.createPartitionLastPriceColumn();
    }
}
