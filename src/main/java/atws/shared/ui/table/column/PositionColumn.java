/*
 * Defines the position column. It uses view id COLUMN_5 and reports a dedicated cell layout
 * through getSavedIndex. It is not sortable. Its cell holder sizes from measured text and, after
 * each bind, shows or hides a zigzag icon. The icon view is looked up once per cell view and
 * reused for every row bound to that holder. The requested fields depend on the read-only trading
 * state at the moment getFieldIds is called.
 */
package atws.shared.ui.table.column;

import android.view.View;

import app.market.Order;
import app.rows.Row;
import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.OptionExerciseHelper;
import atws.shared.util.ViewUtils;
import marketdata.ColumnIds;
import pricing.MarketRecord;
import pricing.TradingControl;

public class PositionColumn extends BaseColumn {

    /**
     * Protected, unlike the private widths in the other columns, so subclasses in this package or
     * outside it can reuse them.
     */
    protected static final int portfolioWidth = ResourceLookup.getInteger(AppResources.ColumnDimens.portfolio_position_width_port);
    protected static final int partitionWidth = ResourceLookup.getInteger(AppResources.ColumnDimens.partition_portfolio_position_width_port);

    @Override
    public String getTitle() {
        return ResourceLookup.getString(AppResources.StringRes.POS);
    }

    public PositionColumn(String name, int pixelsWidth) {
        super(name, pixelsWidth, AppResources.ViewIds.COLUMN_5, ResourceLookup.getString(AppResources.StringRes.POSITION));
    }

    @Override
    public int getSavedIndex() {
        // Returns a layout resource id rather than a position in a list: the position cell layout.
        return AppResources.LayoutIds.portfolio_position_cell;
    }

    @Override
    public String getPositionText(Order pos) {
        return pos.getNote();
    }

    @Override
    public boolean isSortable() {
        return false;
    }

    @Override
    public String getQuoteText(MarketRecord rec) {
        return rec.positionText();
    }

    @Override
    public CellHolder newCellHolder(View view) {
        // Found once when the holder is created and captured by the anonymous holder, so each
        // bound row updates the same icon view.
        final View zigzagView = view.findViewById(AppResources.ViewIds.zigzagIcon);

        return new CellHolder(view, cellViewId(), cellStyle()) {
            @Override
            protected String getText3(Order position) {
                String text = PositionColumn.this.getCellText(position);
                ViewUtils.labelCell(view, text, "POSITION_COLUMN");
                return text;
            }

            @Override
            protected boolean usesDefaultWidth() {
                return false;
            }

            @Override
            protected boolean usesContentWidth() {
                return true;
            }

            @Override
            protected int contentWidth(Row row) {
                // Always measures the row's text with the cell's text paint. There is no
                // preferred-width shortcut here, unlike the price and P&L columns.
                return ViewUtils.measureText(rowText(row), textPaint());
            }

            @Override
            public void bindRow(int rowNum, Row rawRow) {
                // The base bind runs first, and then the icon visibility is set from this row's
                // order, so the icon reflects the row just bound.
                super.bindRow(rowNum, rawRow);
                String text = zigzagTextOf(BaseColumn.positionOf(rawRow));
                OptionExerciseHelper.setVisibleIfEligible(zigzagView, text);
            }

            private String zigzagTextOf(Order pos) {
                // For an order where isCopy() is true, the text is the contract's display tooltip,
                // or an empty string when getContract() returns null. For any other order it is
                // the account label.
                if (pos.isCopy()) {
                    MarketRecord r = pos.getContract();
                    return r != null ? r.getDisplayTooltip() : "";
                } else {
                    return pos.getAccountLabel();
                }
            }
        };
    }

    public static TableColumn<? extends Row> saveIndex() {
        return forPortfolio(new PositionColumn("p.pos", portfolioWidth));
    }

    public static TableColumn<? extends Row> createPartitionColumn() {
        return forPartition(new PositionColumn("pp.pos", partitionWidth));
    }

    @Override
    public Integer[] getFieldIds() {
        // Evaluated on each call. When getCompanyCode() is true, the array holds POSITION followed
        // by POSITION_DETAIL; otherwise it holds POSITION alone.
        return TradingControl.getInstance().getReadOnlyState().getCompanyCode() ?
                new Integer[]{ColumnIds.POSITION, ColumnIds.POSITION_DETAIL} : new Integer[]{ColumnIds.POSITION};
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
