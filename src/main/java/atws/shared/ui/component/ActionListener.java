/*
 * Callback contract with one no-argument method, onAction, called to signal an action.
 */
package atws.shared.ui.component;

public interface ActionListener {
    void onAction();
}
