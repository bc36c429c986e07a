package atws.shared.ui.table;

import android.app.Activity;
import android.widget.Toast;

import app.rows.Row;
import atws.shared.activity.callback.Callback;
import atws.shared.util.ViewUtils;

/**
 * Interface Set for classes
 * which represent the whole data table
 */
public interface TableView<RowType extends Row> {
    /**
     * Operations a table owner exposes for managing rows, scrolling, selection and state. The table
     * model (ProxyTableModel) reports its changes through the on* methods; a table that shows rows
     * row by row overrides them, the others refresh the whole table.
     */
    Activity getActivity();

    void notifyDataSetChanged();

    /** Starts listening to the table model. */
    void bind();

    /** Stops listening to the table model. */
    void unbind();

    /** The table's view was attached: it starts showing the model. */
    default void onAttached() {
        bind();
    }

    default void onDetached() {
        unbind();
    }

    /** Shows the model's rows for the first time. */
    default void setup() {
        refreshTable();
    }

    default void showMessage( String message, int msgType ) {
        Activity activity = getActivity();
        if (activity != null && message != null) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }

    default void showStatus( String message, int msgType ) {
        showMessage( message, msgType );
    }

    default void expandRow( ExpanderCell data ) {
        notifyDataSetChanged();
    }

    default void restoreRowSelection( int[] rows ) {
        for (int row : rows) {
            selectRow( row );
        }
    }

    default void hideKeyboard() {
        ViewUtils.hideSoftKeyboard( getActivity() );
    }

    /**
     * Shows the rows expanded or collapsed; a table without row animation shows them at once and
     * then runs onAnimationEnd.
     */
    default void animateRows( boolean expand, int index, Runnable onAnimationEnd ) {
        notifyDataSetChanged();
        if (onAnimationEnd != null) {
            onAnimationEnd.run();
        }
    }

    default void removeRow( RowType rowData ) {
        notifyDataSetChanged();
    }

    default void removeRow( int row ) {
        notifyDataSetChanged();
    }

    default void clearRows() {
        notifyDataSetChanged();
    }

    /** Scrolls to the row; a table that does not scroll ignores it. */
    default void scrollToRow( int row ) {
    }

    default void scrollToTop() {
        scrollToRow( 0 );
    }

    default void scrollToRows() {
        notifyDataSetChanged();
    }

    default boolean isRowVisible( int row ) {
        return row >= 0;
    }

    default void refreshTable() {
        notifyDataSetChanged();
    }

    default void refresh() {
        refreshTable();
    }

    default void notifyChanged() {
        notifyDataSetChanged();
    }

    /** Keeps the scroll and selection state; a table without one has nothing to keep. */
    default void restoreState() {
    }

    default void saveState() {
    }

    default void selectRow( int index ) {
        onRowChanged( index );
    }

    default void notifyRowChanged( Row row ) {
        notifyDataSetChanged();
    }

    default void refreshRow( Row row ) {
        notifyRowChanged( row );
    }

    default void onRowsChanged( int[] rows ) {
        notifyRowsChanged( rows );
    }

    default void notifyRowsChanged( int[] rows ) {
        for (int row : rows) {
            onRowChanged( row );
        }
    }

    default void onRowChangedAt( int row ) {
        onRowChanged( row );
    }

    default void onRowChanged( int row ) {
        notifyRowChangedAt( row );
    }

    default void notifyRowChangedAt( int row ) {
        notifyDataSetChanged();
    }

    default void onRefresh() {
        refreshView();
    }

    default void refreshView() {
        notifyDataSetChanged();
    }

    default void onDataSetChanged() {
        notifyDataSetChanged();
    }

    /**
     * Shows the change of the row on the UI thread; checkForValidity, when given, runs after it.
     */
    default void updateOnUi( boolean paced, int index, Runnable checkForValidity ) {
        onRowChanged( index );
        if (checkForValidity != null) {
            checkForValidity.run();
        }
    }

    default void postRowsChanged( boolean canExpand, int lastVisibleIndex, Runnable endListening ) {
        updateOnUi( false, lastVisibleIndex, endListening );
    }

    default void onLastVisibleRowChanged( int lastVisibleRowIndex ) {
    }

    /** The model finished a batch of updates. */
    default void onUpdateDone() {
        notifyDataSetChanged();
    }

    /** Expands the rows that were expanded, then calls back. */
    default void expandRows( Callback callback ) {
        notifyDataSetChanged();
        if (callback != null) {
            callback.onAction();
        }
    }

    default void updateExpandLogic() {
        notifyDataSetChanged();
    }

    default void onColumnsChanged( Callback callback ) {
        notifyDataSetChanged();
        if (callback != null) {
            callback.onAction();
        }
    }

    default void updateTitleColor() {
    }
}
