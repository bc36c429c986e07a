package atws.shared.ui.table;

/**
 * Notified with the new start index.
 */
public interface IndexCallback {
    void onIndexChanged( int startIndex );
}
