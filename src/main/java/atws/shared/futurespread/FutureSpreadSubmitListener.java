/*
 * Receives which of the two halves was tapped in FutureSpreadSubmitDialog.
 */
package atws.shared.futurespread;

public interface FutureSpreadSubmitListener {
    void onRightSideSelected();

    void onLeftSideSelected();
}
