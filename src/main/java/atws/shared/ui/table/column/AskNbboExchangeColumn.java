/*
 * Defines a column that shows ask exchange and NBBO data, so it asks for two market-data fields.
 * Its cell holder is a LinkColumn: the link text is the column's cell text, and the displayed text
 * comes from LinkColumn's own getText3 and is then labelled. The header title (ASK_EX) differs
 * from the longer name given to the constructor. Factory methods build the portfolio and
 * partitioned variants.
 */
package atws.shared.ui.table.column;

import android.view.View;

import app.market.Order;
import app.rows.Row;
import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.LinkColumn;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.ViewUtils;
import marketdata.ColumnIds;
import pricing.MarketRecord;

public class AskNbboExchangeColumn extends BaseColumn {

    /**
     * Widths come from the last-size dimension resources and are read once, at class load.
     */
    private static final int portfolioWidth = ResourceLookup.getInteger(AppResources.ColumnDimens.portfolio_last_size_width);
    private static final int partitionWidth = ResourceLookup.getInteger(AppResources.ColumnDimens.partition_portfolio_last_size_width_port);

    @Override
    public String getTitle() {
        return ResourceLookup.getString(AppResources.StringRes.ASK_EX);
    }

    public AskNbboExchangeColumn(String name, int pixelsWidth) {
        super(name, pixelsWidth, AppResources.ViewIds.COLUMN_6, ResourceLookup.getString(AppResources.StringRes.ASK_NBBO_EXCHANGE_CODES));
    }

    @Override
    public String getPositionText(Order pos) {
        return pos.getVersion();
    }

    @Override
    public String getQuoteText(MarketRecord rec) {
        return rec.getStrategy();
    }

    @Override
    protected CellHolder newCellHolder(View view) {
        // LinkColumn is returned where a CellHolder is expected, so it is a CellHolder subtype.
        return new LinkColumn(view, cellViewId(), cellStyle()) {

            @Override
            protected String getText3(Order position) {
                // Unlike most columns here, the text is taken from the LinkColumn superclass
                // rather than from getCellText, and is then labelled "ASK_NBBO_COLUMN".
                String text = super.getText3(position);
                ViewUtils.labelCell(view, text, "ASK_NBBO_COLUMN");
                return text;
            }

            @Override
            protected String getLinkText(Order position) {
                // Supplies the link text from this column's getCellText for the given order.
                return AskNbboExchangeColumn.this.getCellText(position);
            }
        };
    }

    public static TableColumn<? extends Row> saveIndex() {
        return forPortfolio(new AskNbboExchangeColumn("p.ask.nbbo.ec", portfolioWidth));
    }

    public static TableColumn<? extends Row> createPartitionColumn() {
        return forPartition(new AskNbboExchangeColumn("pp.ask.nbbo.ec", partitionWidth));
    }

    @Override
    public Integer[] getFieldIds() {
        // Returns both ids in a new array on each call, ASK_EXCHANGE first and then ASK_NBBO.
        return new Integer[]{ColumnIds.ASK_EXCHANGE, ColumnIds.ASK_NBBO};
    }

    /**
     * The column of the portfolio table.
     */
    public static TableColumn<? extends Row> createPortfolioColumn() {
        return saveIndex();
    }

    /**
     * The column of the partitioned portfolio table.
     */
    public static TableColumn<? extends Row> createPartitionPortfolio() {
        return createPartitionColumn();
    }
}
