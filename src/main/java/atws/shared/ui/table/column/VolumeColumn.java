/*
 * Defines the volume column. Order rows show the order's owner name and market-record rows show
 * the record's bond issuer. The cell holder labels each cell "VOLUME_COLUMN" and keeps the base
 * sizing and update. Factory methods build the portfolio and partitioned variants, and the two
 * documented creators delegate to them.
 */
package atws.shared.ui.table.column;

import android.view.View;

import app.market.Order;
import app.rows.Row;
import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.ViewUtils;
import marketdata.ColumnIds;
import pricing.MarketRecord;

public class VolumeColumn extends BaseColumn {

    /**
     * Read once, at class load, from the volume dimension resources.
     */
    private static final int portfolioWidth = ResourceLookup.getInteger(AppResources.ColumnDimens.portfolio_volume_width);
    private static final int partitionWidth = ResourceLookup.getInteger(AppResources.ColumnDimens.partition_portfolio_volume_width);

    @Override
    public String getTitle() {
        return ResourceLookup.getString(AppResources.StringRes.VOL);
    }

    public VolumeColumn(String name, int pixelsWidth) {
        super(name, pixelsWidth, AppResources.ViewIds.COLUMN_6, ResourceLookup.getString(AppResources.StringRes.VOLUME));
    }

    @Override
    public String getPositionText(Order pos) {
        return pos.getOwnerName();
    }

    @Override
    public String getQuoteText(MarketRecord rec) {
        return rec.getBondIssuer();
    }

    @Override
    protected CellHolder newCellHolder(View view) {
        return new CellHolder(view, cellViewId(), cellStyle()) {
            @Override
            protected String getText3(Order position) {
                // The column's text for the order is passed to ViewUtils.labelCell and returned
                // unchanged for display.
                String text = VolumeColumn.this.getCellText(position);
                ViewUtils.labelCell(view, text, "VOLUME_COLUMN");
                return text;
            }
        };
    }

    public static TableColumn<? extends Row> saveIndex() {
        return forPortfolio(new VolumeColumn("p.volume", portfolioWidth));
    }

    public static TableColumn<? extends Row> createPartitionColumn() {
        return forPartition(new VolumeColumn("pp.volume", partitionWidth));
    }

    @Override
    public Integer[] getFieldIds() {
        // Requests only VOLUME. A new array is built on each call.
        return new Integer[]{ColumnIds.VOLUME};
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
        // Delegates to createPartitionColumn, so each call yields a new "pp.volume" instance
        // wrapped by forPartition.
        return createPartitionColumn();
    }
}
