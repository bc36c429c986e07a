/*
 * Holds the indicator and right-drawer widths and layouts that DoubleNavMenuDrawer applies.
 */
package atws.activity.navmenu;

public class NavMenuDrawerConfig {
    public int indicatorWidth;
    public int indicatorLayoutId;
    public int rightWidth;
    public int rightLayoutId;
}
