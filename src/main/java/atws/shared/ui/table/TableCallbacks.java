package atws.shared.ui.table;

import app.rows.Row;

/**
 * Callbacks from a table to its owner about data changes, column selection and row expansion.
 */
public interface TableCallbacks<RowType extends Row> {
    void onDataChanged();

    boolean onColumnSelected( TableColumn<RowType> column, Boolean push );

    boolean canExpand( RowType data );
}
