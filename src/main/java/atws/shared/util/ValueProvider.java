/*
 * Supplies integer values by index and is told when the item count changes.
 */
package atws.shared.util;

public interface ValueProvider {
    void onCountChanged(int oldCount, int newCount);
    Integer getValueAt(int index);
}
