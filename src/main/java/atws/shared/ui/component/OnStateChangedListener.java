/*
 * Callback told whether the new state is expanded (true) or not.
 */
package atws.shared.ui.component;

public interface OnStateChangedListener {
    void onStateChanged(boolean expanded);
}
