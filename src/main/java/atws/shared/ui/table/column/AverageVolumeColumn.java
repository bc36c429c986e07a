/*
 * Defines a table column whose cells show the text that Order.getAverageVolume gives for a
 * position and that MarketRecord.getAvgDailyVolume gives for a quote, and it requests the single
 * AVG_VOLUME field. The static factories build either a portfolio instance keyed "p.avg.vol" or a
 * partition instance keyed "pp.avg.vol", each with its own resource width, and wrap it through
 * asPortfolioColumn or asPartitionColumn. Each row gets an anonymous CellHolder whose textFor
 * fetches the column's position cell text and tags the parent view with it.
 */
package atws.shared.ui.table.column;

import android.view.View;

import app.rows.Row;
import atws.shared.AppResources.ColumnDimens;
import atws.shared.AppResources.StringRes;
import atws.shared.AppResources.ViewIds;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.ViewUtils;
import app.market.Order;
import marketdata.ColumnIds;
import pricing.MarketRecord;

/**
 * Avg Vol column
 */
public class AverageVolumeColumn extends BaseColumn {

    /**
     * Both widths are static finals, so they are read from resources once when the class is
     * initialised and are shared by every instance the factories create.
     */
    private static final int width = ResourceLookup.getInteger(ColumnDimens.portfolio_avg_daily_volume_width);
    private static final int partitionWidth = ResourceLookup.getInteger(ColumnDimens.partition_portfolio_avg_daily_volume_width);

    @Override
    public String getTitle() {
        return ResourceLookup.getString(StringRes.AVG_VOL);
    }

    public AverageVolumeColumn(String columnId, int _dpi_width) {
        super(columnId, _dpi_width, ViewIds.COLUMN_6, ResourceLookup.getString(StringRes.AVG_DAILY_VOLUME));
    }

    @Override
    public String getPositionText(Order position) {
        return position.getAverageVolume();
    }

    /** {@inheritDoc} */
    @Override
    public String getQuoteText(MarketRecord mdr) {
        return mdr.getAvgDailyVolume();
    }

    /** {@inheritDoc} */
    @Override
    protected CellHolder newCellHolder(final View row) {
        return new CellHolder(row, getViewId(), getWidth()) {
            @Override
            protected String textFor(Order position) {
                // Goes through the enclosing column's getPositionCellText rather than calling
                // getPositionText directly, so any handling BaseColumn wraps around the raw value
                // also applies here.
                final String text = AverageVolumeColumn.this.getPositionCellText(position);
                // Tags the parent view with the cell text under this column's own key before the
                // text is returned for display.
                ViewUtils.tagView(parent, text, "AVG_DLY_VOLUME_COLUMN");
                return text;
            }
        };
    }

    public static TableColumn<? extends Row> saveIndex() {
        return asPortfolioColumn(new AverageVolumeColumn("p.avg.vol", width));
    }

    public static TableColumn<? extends Row> createPartitionPortfolio() {
        // The pieces join at compile time into "pp.avg.vol", the partition counterpart of the
        // portfolio id "p.avg.vol".
        return asPartitionColumn(new AverageVolumeColumn("pp." + "avg." + "vol", partitionWidth));
    }

    /** {@inheritDoc} */
    @Override
    public Integer[] getFieldIds() {
        return new Integer[] {ColumnIds.AVG_VOLUME};
    }

    /**
     * The column of the portfolio table.
     */
    public static TableColumn<? extends Row> createPortfolioColumn() {
        // Delegates to saveIndex, so each call builds a new portfolio-wrapped instance rather than
        // returning a shared one.
        return saveIndex();
    }
}
