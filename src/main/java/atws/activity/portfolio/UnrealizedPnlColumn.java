/*
 * Defines the unrealized P&L column, which sorts with a double comparator in both the portfolio
 * and partition variants. Its cell holder takes the text from the position's code, or from the
 * contract's exchange code when the position is a copy. It sizes the cell to its preferred width
 * when one is set and colours the text by value. The column reports a single column id,
 * UNREALIZED_PNL.
 */
package atws.activity.portfolio;

import android.view.View;

import atws.app.R;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.ColumnIdsProvider;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.column.BaseColumn;
import atws.shared.ui.table.sorting.ValueComparator;
import atws.shared.util.ViewUtils;

import app.rows.Row;
import marketdata.ColumnIds;
import app.market.Order;
import pricing.MarketRecord;

public class UnrealizedPnlColumn extends TableColumn implements ColumnIdsProvider {

    protected static final int portfolioUpnlWidth = ResourceLookup.getInteger(R.integer.portfolio_upnl_width_port);
    protected static final int partitionPortfolioUpnlWidth = ResourceLookup.getInteger(R.integer.partition_portfolio_upnl_width_port);

    /**
     * The short UNRLZ string is the title, while the display text and the header use the full
     * unrealized P&L label.
     */
    @Override public String getTitle() {
        return ResourceLookup.getString(R.string.UNRLZ);
    }

    public UnrealizedPnlColumn(String key, int width) {
        super(key, width, 5, R.id.COLUMN_6, new String[]{ResourceLookup.getString(R.string.UNRLEALIZED_P_L)});
    }

    @Override public String getDisplayText() {
        return ResourceLookup.getString(R.string.UNRLEALIZED_P_L);
    }

    @Override public CellHolder createHolder(View view) {
        return new BaseColumn.TextCellHolder(view, getValueColumn(), getCellStyle()) {

            @Override protected String getValueText(Order position) {
                String exchangeCode;
                // Non-copy positions use their own code. Copies read the contract's exchange code,
                // and a copy without a contract shows an empty string.
                if (!position.isCopy()) {
                    exchangeCode = position.getCode();
                } else {
                    final MarketRecord contract = position.getContract();
                    exchangeCode = contract != null ? contract.getExchangeCode() : "";
                }
                return exchangeCode;
            }

            @Override
            protected int getWidth(Row position, int rowType) {
                // Integer.MAX_VALUE from getPreferredWidth means no preferred width, so the base
                // width is used; any other value, such as 120, is used as it is.
                int width = getPreferredWidth(position);
                return width == Integer.MAX_VALUE ? super.getWidth(position, rowType) : width;
            }

            @Override
            protected int getColor(Row position) {
                // The color is value-based whatever the preferred width is.
                return ViewUtils.getValueColor(getRowText(position), getTextStyle());
            }
        };
    }

    public static TableColumn<? extends Row> createPortfolioUnrealizedPnlColumn() {
        // The double comparator orders rows numerically, so -5 sorts before 10 even though "-5"
        // and "10" would compare differently as text.
        return applySortOption(new UnrealizedPnlColumn("p.unr.pnl", portfolioUpnlWidth), ValueComparator.doubleComparator);
    }

    public static TableColumn<? extends Row> createPartitionUnrealizedPnlColumn() {
        // The partition variant applies the same comparator through the header form, with key
        // "pp.unr.pnl" and its own width.
        return applySortOptionHeader(new UnrealizedPnlColumn("pp.unr.pnl", partitionPortfolioUpnlWidth), ValueComparator.doubleComparator);
    }

    @Override public Integer[] getColumnIds() {
        return new Integer[]{ColumnIds.UNREALIZED_PNL};
    }
}
