package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;

import app.LogUtils;
import app.rows.Row;
import atws.shared.AppResources.Attrs;
import atws.shared.AppResources.ColumnDimens;
import atws.shared.AppResources.Ids;
import atws.shared.AppResources.Layouts;
import atws.shared.AppResources.StringRes;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.sorting.ValueComparator;
import atws.shared.util.ViewUtils;
import contract.ComboContract;
import marketdata.ColumnIds;
import pricing.CachedRecord;
import pricing.MarketRecord;

public class BidColumn extends BaseColumn {
    /**
     * True for the related positions column.
     */
    private boolean relatedPositions = false;

    private BidColumn(String fieldName, int width, boolean relatedPositions) {
        // Bid column for quote tables: its text is the market record's getRegion value, its cells
        // are tagged for lookup and decorated by PriceDecorations, and it sorts as doubles.
        // saveIndex builds the default quote column, while createRelatedPositions builds a variant
        // with its own field name, width, value column and row layout, whose cells always use the
        // theme's buy colour.
        super(fieldName, width, Gravity.RIGHT, Ids.COLUMN_5, new String[] { ResourceLookup.getString(StringRes.BID) });
        this.relatedPositions = relatedPositions;
    }

    private BidColumn(int width) {
        this("q.bid", width);
    }

    private BidColumn(String fieldName, int width) {
        this(fieldName, width, false);
    }

    public static TableColumn<? extends Row> saveIndex() {
        return applySortOption(new BidColumn(columnWidthPercent), ValueComparator.doubleComparator);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[] { ColumnIds.FIELD_4 };
    }

    @Override
    protected String getText(CachedRecord cr) {
        // Casts without a check, so this column expects rows backed by a MarketRecord.
        MarketRecord mc = (MarketRecord) cr;
        return mc.getRegion();
    }

    @Override
    public CellHolder createHolder(View parent) {
        int valueColumn = getValueColumn();
        // A positive value column id is used as the cell's coordinator id; zero or a negative one
        // falls back to Ids.bid_price.
        final int coordinatorId = valueColumn > 0 ? valueColumn : Ids.bid_price;
        return new ValueCell(parent, coordinatorId, getCellStyle()) {
            @Override
            protected String onFlagChanged(CachedRecord record) {
                final String regionText = BidColumn.this.getText(record);
                ViewUtils.tagCell(parent, regionText, "BID_COLUMN");
                final ComboContract coid = record.getContract();
                // Shows " - " only when the text is empty, the device is a tablet and the contract has
                // legs; otherwise the text itself, even if empty.
                return !LogUtils.isEmpty((CharSequence) regionText) || !ComponentLocator.getDeviceInfo()
                        .isTablet(parent.getContext()) || coid == null ||
                        !coid.hasLegs() ? regionText : " - ";
            }

            @Override
            protected void updateCell(Row row, int color) {
                PriceDecorations.decorate(getCellData(row), getTextView(), getRowText(row));
                super.updateCell(row, color);
            }

            @Override
            protected int getBaseColor(Row row) {
                return relatedPositions
                        ? ViewUtils.getThemeColor(getTextView(), Attrs.buy_blue_100)
                        : super.getBaseColor(row);
            }
        };
    }

    public static TableColumn createRelatedPositions() {
        BidColumn tc = new BidColumn("rp.bid",
                ResourceLookup.getInteger(ColumnDimens.related_positions_bid_column_width), true);
        // The related-positions cell writes into Ids.TEXT and uses the related_pos_text_cell
        // layout in place of the defaults used by saveIndex.
        tc.setValueColumn(Ids.TEXT);
        tc.setSavedIndex(Layouts.related_pos_text_cell);
        tc.setSortOption(ValueComparator.doubleComparator);
        return tc;
    }
}
