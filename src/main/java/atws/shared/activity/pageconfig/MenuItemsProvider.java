/*
 * Source of page-config menu items, refreshed, then read as a list.
 */
package atws.shared.activity.pageconfig;

import java.util.List;

public interface MenuItemsProvider {

    void refreshItems();

    List<PageConfigMenuItem<? extends Object>> getItems();
}
