/*
 * Listener told when a wheel's cell value changes, with the old and new values.
 */
package atws.shared.ui.component;

public interface WheelCallback {
    void onCellValueChanged(WheelView wheel, int oldValue, int newValue);
}
