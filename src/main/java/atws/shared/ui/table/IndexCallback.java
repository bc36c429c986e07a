package atws.shared.ui.table;

/**
 * Notified with the new start index.
 */
public interface IndexCallback {
    /**
     * A text view keeps no index of its own and ignores it.
     */
    default void onIndexChanged( int startIndex ) {
    }

    void setTextGravity( int gravity );

    /**
     * Width kept free at the end of the text for the price decorations.
     */
    void setDecorationWidth( int width );
}
