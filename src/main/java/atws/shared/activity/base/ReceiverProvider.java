/*
 * Supplies an ActivityStateMask receiver through its single getter.
 */
package atws.shared.activity.base;

public interface ReceiverProvider {
    ActivityStateMask getReceiver();
}
