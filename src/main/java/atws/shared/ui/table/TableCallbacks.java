package atws.shared.ui.table;

import app.rows.Row;

/**
 * Callbacks from a table to its owner about data changes, column selection and row expansion.
 */
public interface TableCallbacks<RowType extends Row> {
    void onDataChanged();

    /**
     * A column header was picked; true when the table sorts by it.
     */
    default boolean onColumnSelected( TableColumn<RowType> column, Boolean push ) {
        return column != null && column.isSortable();
    }

    /**
     * Whether the row opens an expanded view; rows do not unless the table says so.
     */
    default boolean canExpand( RowType data ) {
        return false;
    }

    /**
     * A fixed row (a total, a header) keeps its place when the rows are sorted.
     */
    default boolean isFixedRow( RowType row ) {
        return false;
    }

    default void refresh() {
        onDataChanged();
    }

    default boolean isSelectedRow( RowType row ) {
        return row != null && row.isSelected();
    }

    /**
     * The sort direction of the column was switched; true when the table sorts by it.
     */
    default boolean onSortToggled( TableColumn<RowType> column, Boolean newOrder ) {
        return onColumnSelected( column, newOrder );
    }
}
