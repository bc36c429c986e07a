package atws.shared.ui.table;

import android.app.Activity;

import app.rows.Row;

/**
 * Interface Set for classes
 * which represent the whole data table
 */
public interface TableView<RowType extends Row> {
    /**
     * Operations a table owner exposes for managing rows, scrolling, selection and state.
     */
    Activity getActivity();

    void showMessage( String message, int msgType );

    void expandRow( ExpanderCell data );

    void restoreRowSelection( int[] rows );

    void hideKeyboard();

    void animateRows( boolean expand, int index, Runnable onAnimationEnd );

    void removeRow( RowType rowData );

    void removeRow( int row );

    void clearRows();

    void notifyDataSetChanged();

    void scrollToRow( int row );

    void scrollToTop();

    boolean isRowVisible( int row );

    void refreshTable();

    void restoreState();

    void saveState();

    void selectRow( int index );
}
