/*
 * Callbacks a subscription uses to notify its bound swift order view.
 */
package atws.activity.swiftorder;

public interface SwiftOrderCallbacks {
    void updateBboHeader();

    void onConsolidated();

    void setWorkingQty(String string);
}
