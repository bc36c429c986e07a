/*
 * Single-method contract for anything that can be asked to refresh.
 */
package atws.shared.activity.base;

public interface Refreshable {

    void refresh();
}
