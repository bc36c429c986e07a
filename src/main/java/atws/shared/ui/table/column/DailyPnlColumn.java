/*
 * Defines a table column whose quote text is MarketRecord.getDailyPnl and whose position text is
 * Order.getCurrencyPair. The AppPreferences flag isPnlIncludeOpenPosition drives both the title
 * and the requested field. With the flag set, the column asks for DAILY_PNL_INCL_OPEN and shows
 * the plain header. Otherwise it asks for DAILY_PNL_EXCL_OPEN and appends a suffix to the header.
 * Its cell holder sizes cells from getPreferredWidth when one is set, and otherwise falls back to
 * measuring or to the base logic. The factories build a portfolio instance "p.daily.pnl" or a
 * partition instance "pp.daily.pnl".
 */
package atws.shared.ui.table.column;

import android.view.View;

import app.rows.Row;
import atws.shared.AppResources.ColumnDimens;
import atws.shared.AppResources.StringRes;
import atws.shared.AppResources.ViewIds;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;
import atws.shared.ui.table.ColumnIdsProvider;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.ViewUtils;
import app.market.Order;
import marketdata.ColumnIds;
import pricing.MarketRecord;

public class DailyPnlColumn extends BaseColumn implements ColumnIdsProvider {

    /**
     * Protected, so subclasses can read the widths, which are resolved from resources once at
     * class load.
     */
    protected static final int width = ResourceLookup.getInteger(ColumnDimens.portfolio_dpnl_width_port);
    protected static final int partitionWidth = ResourceLookup.getInteger(ColumnDimens.partition_portfolio_dpnl_width_port);

    public DailyPnlColumn(String columnId, int _dpi_width) {
        super(columnId, _dpi_width, ViewIds.COLUMN_6, ResourceLookup.getString(StringRes.DAILY_P_L));
    }

    @Override
    public String getPositionText(Order position) {
        return position.getCurrencyPair();
    }

    /** {@inheritDoc} */
    @Override
    public String getQuoteText(MarketRecord mdr) {
        return mdr.getDailyPnl();
    }

    /** {@inheritDoc} */
    @Override
    public String getTitle() {
        // With open positions included, the title is the plain header; otherwise the suffix string
        // is appended. The preference is read on every call, so a changed setting shows the next
        // time the title is requested.
        return AppPreferences.INSTANCE.isPnlIncludeOpenPosition() ? ResourceLookup.getString(StringRes.DAILY_P_L_HEADER) : ResourceLookup.getString(StringRes.DAILY_P_L_HEADER)
                + ResourceLookup.getString(StringRes.DAILY_PNL_SUFFIX);
    }

    /** {@inheritDoc} */
    @Override
    public String getDisplayText() {
        // Unlike getTitle, the display text is fixed and ignores the open-position preference.
        return ResourceLookup.getString(StringRes.DAILY_P_L);
    }

    /** {@inheritDoc} */
    @Override
    public CellHolder newCellHolder(final View row) {
        // Public here, while the sibling columns keep newCellHolder protected; the holder tags the
        // parent view under "DAILY_PNL_COLUMN".
        return new CellHolder(row, getViewId(), getWidth()) {
            @Override
            protected String textFor(Order position) {
                final String text = DailyPnlColumn.this.getPositionCellText(position);
                ViewUtils.tagView(parent, text, "DAILY_PNL_COLUMN");
                return text;
            }

            @Override
            protected int resolveWidth(Row row, int color) {
                // Integer.MAX_VALUE means no preferred width, so the base resolveWidth decides.
                // Any other value, such as 100, is returned directly.
                final int preferredWidth = getPreferredWidth(row);
                if (preferredWidth != Integer.MAX_VALUE) {
                    return preferredWidth;
                }
                return super.resolveWidth(row, color);
            }

            @Override
            protected int measureWidth(Row row) {
                // Same sentinel as resolveWidth, but with no preferred width the cell text is
                // measured with textPaint instead.
                final int preferredWidth = getPreferredWidth(row);
                if (preferredWidth != Integer.MAX_VALUE) {
                    return preferredWidth;
                }
                return ViewUtils.measureText(getCellText(row), textPaint());
            }
        };
    }

    public static TableColumn<? extends Row> saveIndex() {
        return asPortfolioColumn(new DailyPnlColumn("p.daily.pnl", width));
    }

    public static TableColumn<? extends Row> createPartitionPortfolio() {
        // Concatenates to "pp.daily.pnl" and uses the partition width.
        return asPartitionColumn(new DailyPnlColumn("pp." + "daily" + ".pnl", partitionWidth));
    }

    /** {@inheritDoc} */
    @Override
    public Integer[] getFieldIds() {
        // Picks exactly one id per call from the same preference that getTitle reads. If the flag
        // is true the result is {DAILY_PNL_INCL_OPEN}, and if false it is {DAILY_PNL_EXCL_OPEN},
        // so callers must ask again after the setting changes.
        return new Integer[] {
                AppPreferences.INSTANCE.isPnlIncludeOpenPosition() ? ColumnIds.DAILY_PNL_INCL_OPEN : ColumnIds.DAILY_PNL_EXCL_OPEN
        };
    }

    /**
     * The column of the portfolio table.
     */
    public static TableColumn<? extends Row> createPortfolioColumn() {
        return saveIndex();
    }
}
