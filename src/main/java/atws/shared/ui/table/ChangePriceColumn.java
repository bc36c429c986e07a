/*
 * Price change column: the cell shows the record's change price, while price decorations and
 * getText use the record's getSourceName value. It reports a fixed index of 2 as an Indexable
 * column, takes its width from the orientation and sorts by doubles.
 */
package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;

import app.rows.Row;
import atws.shared.AppResources.ColumnDimens;
import atws.shared.AppResources.Ids;
import atws.shared.AppResources.StringRes;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.sorting.ValueComparator;
import atws.shared.util.ViewUtils;
import marketdata.ColumnIds;
import pricing.CachedRecord;
import pricing.MarketRecord;

public class ChangePriceColumn extends BaseColumn implements TableColumn.Indexable {

    private static final int WIDTH_PORTRAIT = ResourceLookup.getInteger(ColumnDimens.change_price_column_width_percent);
    private static final int WIDTH_LANDSCAPE = ResourceLookup.getInteger(ColumnDimens.change_price_column_width_percent_landscape);

    /**
     * Per-instance array holding the single change-price field id.
     */
    public final Integer[] fieldIds = new Integer[]{ColumnIds.FIELD_1};

    @Override
    public String getTitle() {
        return ResourceLookup.getString(StringRes.CHG);
    }

    public static TableColumn<? extends Row> saveIndex() {
        // The default column built here uses the portrait width.
        return applySortOption(new ChangePriceColumn(true), ValueComparator.doubleComparator);
    }

    public ChangePriceColumn(boolean portrait) {
        super("q.ch", portrait ? WIDTH_PORTRAIT : WIDTH_LANDSCAPE, Gravity.RIGHT, Ids.COLUMN_2, new String[]{ResourceLookup.getString(StringRes.CHANGE_PRICE)});
    }

    @Override
    public Integer[] getFieldIds() {
        return fieldIds;
    }

    @Override
    protected String getText(CachedRecord cr) {
        MarketRecord mc = (MarketRecord) cr;
        return mc.getSourceName();
    }

    @Override
    public CellHolder createHolder(View parent) {
        int valueColumn = getValueColumn();
        // Zero or negative value column ids fall back to Ids.change_price.
        final int coordinatorId = valueColumn > 0 ? valueColumn : Ids.change_price;
        return new AbstractTickerTextColumn(parent, coordinatorId, getCellStyle()) {
            @Override
            protected String onFlagChanged(CachedRecord record) {
                String cachedText = super.onFlagChanged(record);
                ViewUtils.tagCell(parent, cachedText, "CHANGE_PRICE_COLUMN");
                return cachedText;
            }

            @Override
            protected String getTickerText(MarketRecord record) {
                // The cell text is the change price, while decorations use getSourceName() from
                // getChangeText().
                return record.getChangePrice();
            }

            @Override
            protected void updateCell(Row row, int paceCount) {
                // Decoration runs first on every cell update, then the base update with the same
                // pace count.
                PriceDecorations.decorate(getCellData(row), getTextView(), getChangeText(row));
                super.updateCell(row, paceCount);
            }

            private String getChangeText(Row row) {
                CachedRecord cr = BaseColumn.getRecord(row);
                // Rows without a MarketRecord are decorated with an empty string rather than null.
                return cr instanceof MarketRecord ? ((MarketRecord) cr).getSourceName() : "";
            }
        };
    }

    @Override
    public int getIndex() {
        // A constant, so the reported index does not follow where the column sits in the layout.
        return 2;
    }
}
