package atws.shared.ui.table;

import app.rows.Row;

/**
 * What a table adapter answers to the code that rebuilds its rows and header: placeholder rows and
 * header refresh. Sort changes reach it as TableCallbacks.onSortToggled.
 */
public interface RecoveryCallback<RowType extends Row> {
    /**
     * True for a placeholder row that shows no data of its own.
     */
    boolean isFakeRow(RowType row);

    void refreshHeader();
}
