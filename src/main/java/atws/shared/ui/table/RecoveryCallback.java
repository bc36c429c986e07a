package atws.shared.ui.table;

import app.rows.Row;

/**
 * What a table adapter answers to the code that rebuilds its rows and header: placeholder rows,
 * header refresh and sort changes.
 */
public interface RecoveryCallback<RowType extends Row> {
    /**
     * True for a placeholder row that shows no data of its own.
     */
    boolean isFakeRow(RowType row);

    void refreshHeader();

    /**
     * The sort column or direction changed; true when the rows were sorted again.
     */
    boolean onSortChanged(TableColumn<RowType> column, Boolean isSortAsc);
}
