/*
 * Provides the Last size column. Position rows show the order's category text and quote rows show
 * the market record's symbol. The cell holder sets the cell text as its accessibility description
 * before returning it. The short LAST_SZ string is the title, while LAST_SIZE is the label passed
 * to the base class. Factories build the portfolio and partition variants with their own sort keys
 * and resource widths.
 */
package atws.activity.portfolio;

import android.view.View;

import atws.app.R;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.column.BaseColumn;
import atws.shared.util.ViewUtils;

import app.rows.Row;
import marketdata.ColumnIds;
import app.market.Order;
import pricing.MarketRecord;

public class LastSizeColumn extends BaseColumn {

    /**
     * Both widths are read once from resources when the class loads.
     */
    private static final int portfolioLastSizeWidth = ResourceLookup.getInteger(R.integer.portfolio_last_size_width);
    private static final int partitionPortfolioLastSizeWidth = ResourceLookup.getInteger(R.integer.partition_portfolio_last_size_width_port);


    @Override public String getTitle() {
        return ResourceLookup.getString(R.string.LAST_SZ);
    }

    public LastSizeColumn(String key, int width) {
        super(key, width, R.id.COLUMN_6, ResourceLookup.getString(R.string.LAST_SIZE));
    }

    @Override public String getPositionText(Order record) {
        return record.getOrderCategory();
    }

    @Override public String getQuoteText(MarketRecord record) {
        return record.getSymbol();
    }

    @Override protected BaseColumn.TextCellHolder newCellHolder(View view) {
        return new BaseColumn.TextCellHolder(view, getValueColumn(), getCellStyle()) {
            @Override protected String getValueText(Order position) {
                // Setting the description on every fetch keeps it in step with the text of a
                // recycled view.
                String cellText = LastSizeColumn.this.getCellText(position);
                ViewUtils.setContentDescription(view, cellText, "LAST_SIZE_COLUMN");
                return cellText;
            }
        };
    }

    public static TableColumn<? extends Row> createPortfolioLastSizeColumn() {
        // Key "p.lst.sz" with text defaults here; the partition variant uses "pp.lst.sz" with
        // header defaults.
        return applyTextDefaults(new LastSizeColumn("p.lst.sz", portfolioLastSizeWidth));
    }

    public static TableColumn<? extends Row> createPartitionLastSizeColumn() {
        return applyHeaderDefaults(new LastSizeColumn("pp.lst.sz", partitionPortfolioLastSizeWidth));
    }

    @Override public Integer[] getColumnIds() {
        // Exactly one column id is reported for this column, in a new array on each call.
        return new Integer[]{ColumnIds.FIELD_72};
    }
}
