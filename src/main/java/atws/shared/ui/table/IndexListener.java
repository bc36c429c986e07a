/*
 * Receives index changes; EMPTY ignores them and onRowIndexChanged forwards to onIndexChanged
 * unchanged.
 */
package atws.shared.ui.table;

public interface IndexListener {

    public final static IndexListener EMPTY = new IndexListener() {
        @Override public void onIndexChanged( int topIndex ) {}
    };

    void onIndexChanged( int index );

    default void onRowIndexChanged( int index ) {
        onIndexChanged( index );
    }
}
