/*
 * Declares one no-argument action method for code run on a signal.
 */
package atws.shared.activity.callback;

public interface Callback {
    void onAction();
}
