/*
 * Receives an int; onValue forwards to onValueChanged unchanged.
 */
package atws.shared.ui.table;

public interface IntListener {
    void onValueChanged( int pushCount );

    default void onValue( int value ) {
        onValueChanged( value );
    }
}
