/*
 * Provides the Last price column of the portfolio tables. Position rows take the order's qualifier
 * text and quote rows take the market record's last price. Its cell holder sets the cell text as
 * the accessibility description and draws the value with price decorations fitted to the row type
 * and the order's count. It always renders the value bold. Two factories build the portfolio and
 * partition variants, which differ in sort key, width and the defaults applied.
 */
package atws.activity.portfolio;

import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.PriceDecorations;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.column.BaseColumn;
import atws.shared.util.ViewUtils;

import app.rows.Row;
import data.table.model.RowUtils;
import marketdata.ColumnIds;
import app.market.Order;
import pricing.MarketRecord;

public class LastPriceColumn extends BaseColumn {

    /**
     * Both widths are read from resources once, when the class is loaded.
     */
    protected static final int portfolioLastWidth = ResourceLookup.getInteger(R.integer.portfolio_last_width_port);
    protected static final int partitionPortfolioLastWidth = ResourceLookup.getInteger(R.integer.partition_portfolio_last_width_port);

    @Override public Integer[] getColumnIds() {
        return new Integer[]{ColumnIds.FIELD_0, ColumnIds.FIELD_59};
    }

    public LastPriceColumn(String key, int width) {
        super(key, width, R.id.column_1, ResourceLookup.getString(R.string.LAST));
    }

    @Override public String getPositionText(Order record) {
        return record.getQualifier();
    }

    @Override public String getQuoteText(MarketRecord record) {
        return record.getLastPrice();
    }

    @Override protected BaseColumn.TextCellHolder newCellHolder(View view) {
        return new BaseColumn.TextCellHolder(view, getValueColumn(), getCellStyle()) {

            @Override protected String getValueText(Order position) {
                // The content description is refreshed each time the value text is fetched, so it
                // follows rebinding of a recycled view.
                String cellText = LastPriceColumn.this.getCellText(position);
                ViewUtils.setContentDescription(view, cellText, "LAST_COLUMN");
                return cellText;
            }

            @Override protected void bindCell(Row position, int rowType) {
                TextView textView = getTextView();
                // Decorated text is set first, then the inset for the row type, then padding from
                // the order's count, before the base binding runs.
                PriceDecorations.setDecoratedText(getRawValue(position), textView, getRowText(position));
                PriceDecorations.setDecorationInset(textView, rowType);
                // The cast requires every row bound here to be a RowUtils; a row with no order
                // pads with 0.
                Order order = ((RowUtils) position).getPosition();
                PriceDecorations.setDecorationPadding(textView, order != null ? order.getCountValue() : 0);
                super.bindCell(position, rowType);
            }

            @Override protected boolean isBold() {
                return true;
            }

        };
    }

    /**
     * The portfolio variant uses key "p.lst" with the text defaults; the partition variant below
     * uses "pp.lst" with the header defaults.
     */
    public static TableColumn<? extends Row> createPortfolioLastPriceColumn() {
        return applyTextDefaults(new LastPriceColumn("p.lst", portfolioLastWidth));
    }

    public static TableColumn<? extends Row> createPartitionLastPriceColumn() {
        return applyHeaderDefaults(new LastPriceColumn("pp.lst", partitionPortfolioLastWidth));
    }
}
