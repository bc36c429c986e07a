/*
 * Single-method callback asking the implementer to refresh.
 */
package atws.shared.util;

public interface Refreshable {
    void onRefresh();
}
