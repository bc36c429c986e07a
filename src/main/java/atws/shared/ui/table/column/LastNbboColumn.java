/*
 * Builds the last/NBBO exchange codes column of the portfolio tables. Its cell holder is a
 * LinkColumn, and the link text is BaseColumn's cell text for the position. Each time that text is
 * asked for, it is tagged on the cell view under a fixed key. The column requests two market data
 * fields. The factories build portfolio and partition variants, and the constructor applies no
 * defaults itself.
 */
package atws.shared.ui.table.column;

import android.view.View;

import app.rows.Row;
import atws.shared.R;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.LinkColumn;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.ViewUtils;
import app.market.Order;
import marketdata.ColumnIds;
import pricing.MarketRecord;

/**
 * Last NBBO exchange codes column (full and abbreviated header).
 */
public class LastNbboColumn extends BaseColumn {

    /**
     * Both widths come from the last-size dimension resources and are read once, at class
     * initialisation.
     */
    private final static int WIDTH           = ResourceLookup.getInteger(R.dimen.portfolio_last_size_width);
    private final static int PARTITION_WIDTH = ResourceLookup.getInteger(R.dimen.partition_portfolio_last_size_width_port);

    @Override
    public String getTitle() {
        return ResourceLookup.getString(R.string.LST_EX);
    }

    public LastNbboColumn(final String iconSmart, int width) {
        super(iconSmart, width, R.id.COLUMN_6, ResourceLookup.getString(R.string.LAST_NBBO_EXCHANGE_CODES));
    }

    @Override
    public String getPositionText(Order position) {
        return position.getLastExchangeCodes();
    }

    @Override
    public String getQuoteText(MarketRecord contract) {
        return contract.getSummary();
    }

    @Override
    protected CellHolder newCellHolder(final View convert) {
        // Unlike its siblings, this column uses a link holder and does no PriceDecorations step.
        // Only getLinkText is overridden, so binding and display are left to LinkColumn.
        return new LinkColumn(convert, getValueColumn(), getCellStyle()) {

            @Override
            protected String getLinkText(Order position) {
                // A copied position gives its contract's quote text, or "" when the contract is
                // null; otherwise the position text.
                String text = LastNbboColumn.this.getCellText(position);
                ViewUtils.setViewTag(convert, text, "LAST_NBBO_COLUMN");
                return text;
            }
        };
    }

    public static TableColumn<? extends Row> saveIndex() {
        return applyTextDefaults(new LastNbboColumn("p.lst.nbbo.ec", WIDTH));
    }

    public static TableColumn<? extends Row> createPartition() {
        return applyHeaderDefaults(new LastNbboColumn("pp.lst.nbbo.ec", PARTITION_WIDTH));
    }

    @Override
    public Integer[] getDataKeys() {
        // The array holds two keys; the trailing comma adds no element.
        return new Integer[]{ColumnIds.LAST_EXCHANGE_CODE, ColumnIds.NBBO_EXCHANGE_CODE,};
    }

    /**
     * The column of the portfolio table.
     */
    public static TableColumn<? extends Row> createPortfolioColumn() {
        return saveIndex();
    }
}
