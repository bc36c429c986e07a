package atws.shared.ui.table;

import atws.shared.AppResources.ColumnDimens;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.sorting.ValueComparator;
import app.NumberUtils;
import pricing.CachedRecord;
import app.rows.Row;
import app.rows.RowInfo;

public abstract class BaseColumn extends TableColumn<Row> implements ColumnIdsProvider {

    protected static final int columnWidthPercent = ResourceLookup.getInteger(ColumnDimens.simple_column_width_percent);
    protected static final int defaultWidth = columnWidthPercent;

    /**
     * Text of the record; a column gives it through getText or formatValue, none by default.
     */
    protected String getText(CachedRecord detail) {
        return formatValue(detail);
    }

    protected String formatValue(CachedRecord detail) {
        return null;
    }

    /**
     * The record of a row, or null for a selected row or a row without one.
     */
    protected static CachedRecord getRecord(Row row) {
        return getDetail(row);
    }

    /**
     * Id of the view showing the cell's text: the value column when the layout defaults set one.
     */
    protected int getTextViewId() {
        return getValueColumn() > 0 ? getValueColumn() : getCellViewId();
    }

    /**
     * Width the cells fit their text to.
     */
    protected int getListIndex() {
        return getCellStyle();
    }

    /**
     * Selected rows return null, which is why the columns reset their color or show blank for
     * them.
     */
    static CachedRecord getDetail(Row row) {
        return row instanceof RowInfo && !row.isSelected() ? ((RowInfo) row).getContract() : null;
    }

    static CachedRecord getSummary(Row row) {
        return row instanceof RowInfo && !row.isSelected() ? ((RowInfo) row).getSecondaryContract() : null;
    }

    public BaseColumn(int width, int alignment, int cellStyle, String... blocks) {
        this("no", width, alignment, cellStyle, blocks);
    }

    private final int cellViewId;

    /**
     * The width is the column's share of the table and the width its cells fit their text to;
     * cellViewId is the id of the view showing the text.
     */
    public BaseColumn(String id, int width, int alignment, int cellViewId, String... blocks) {
        super(id, width, alignment, width, blocks);
        this.cellViewId = cellViewId;
    }

    /**
     * Id of the view that shows the cell's text.
     */
    public int getCellViewId() {
        return cellViewId;
    }

    /**
     * Sets the sort option of the column and returns it, for the create() factories.
     */
    protected static TableColumn<? extends Row> withComparator(TableColumn<? extends Row> col, ValueComparator comparator) {
        col.setSortOption(comparator);
        return col;
    }

    /**
     * The sort value uses the primary contract, as the cell color does.
     */
    @Override
    public final Object getCellValue(Row row) {
        final CachedRecord detail = getDetail(row);
        if (detail == null) {
            return "";
        }
        final String text = getText(detail);
        // Numeric columns parse suffixed text, for example "1.2K". Text that cannot be parsed,
        // including null, sorts as null, while a missing record gives "".
        if (getSortOption() == ValueComparator.doubleComparator) {
            try {
                return NumberUtils.parseSuffixed(text);
            } catch (Exception ignored) {
                return null;
            }
        } else {
            return text;
        }
    }
}
