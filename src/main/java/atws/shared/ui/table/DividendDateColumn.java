/*
 * Provides the dividend-date column, which requests column id FIELD_36. Its cells are
 * AbstractTickerTextColumn holders sized by a width percentage read from resources when the class
 * loads. saveIndex gives an instance with text-cell defaults and a sort option.
 */
package atws.shared.ui.table;

import android.view.View;

import app.rows.Row;
import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.sorting.ValueComparator;
import atws.shared.util.ViewUtils;
import marketdata.ColumnIds;
import pricing.CachedRecord;
import pricing.MarketRecord;

/**
 * Dividend date column, sorted as doubles. Its text is taken from getDividendDate.
 */
public class DividendDateColumn extends SimpleColumn {
    private final static int widthPercent = ResourceLookup.getInteger(AppResources.ColumnDimens.dividend_data_width_percent);

    @Override
    public String getTitle() {
        // This is the short header label, which bindView uppercases for the header; the long label
        // goes to the constructor.
        return ResourceLookup.getString(AppResources.StringRes.DIVIDEND_DATE_SHORT);
    }

    public DividendDateColumn() {
        super("q.dvdnd.date",
                widthPercent,
                5,
                AppResources.ViewIds.div_date,
                ResourceLookup.getString(AppResources.StringRes.DIVIDEND_DATE));
    }

    @Override
    protected String getText(CachedRecord rec) {
        return ((MarketRecord) rec).getDividendDate();
    }

    public static TableColumn<? extends Row> saveIndex() {
        return applySortOption(new DividendDateColumn(), ValueComparator.doubleComparator);
    }

    @Override
    public Integer[] getColumnIds() {
        // A fresh array is made on each call, so a caller that changes it does not affect the
        // column.
        return new Integer[]{ColumnIds.FIELD_36};
    }

    @Override
    public CellHolder createHolder(View cellView) {
        return new AbstractTickerTextColumn(cellView, getValueColumn(), widthPercent) {
            @Override
            protected String getText(CachedRecord rec) {
                // The superclass text is tagged on the cell view as DIV_DATE_COLUMN and returned
                // unchanged.
                String txt = super.getText(rec);
                ViewUtils.tagView(cellView, txt, "DIV_DATE_COLUMN");

                return txt;
            }

            @Override
            protected String getTickerText(MarketRecord rec) {
                return DividendDateColumn.this.getText(rec);
            }
        };
    }
}
