package atws.shared.ui.table;

import app.rows.Row;
import pricing.CachedRecord;

/**
 * Column showing one text of a row's record in one cell view: the field id, width, gravity and cell
 * view id come from the constructor, the text from getText(CachedRecord) and the fields it needs
 * from getRequiredFields.
 */
public abstract class SimpleColumn extends BaseColumn {

    public SimpleColumn(String key, int width, int gravity, int cellViewId, String... items) {
        super(key, width, gravity, cellViewId, items);
    }

    public SimpleColumn(int width, int gravity, int cellViewId, String... items) {
        super(width, gravity, cellViewId, items);
    }

    /**
     * The record of a row, or null for a selected row or a row without one.
     */
    public static CachedRecord getRecord(Row row) {
        return getDetail(row);
    }

    /**
     * Header text: the selected title unless a column shows another.
     */
    public String getHeaderText() {
        return getTitle();
    }

    /**
     * Market data fields the column needs; none unless a column names them.
     */
    public Integer[] getRequiredFields() {
        return new Integer[0];
    }

    @Override
    public Integer[] getColumnIds() {
        return getRequiredFields();
    }
}
