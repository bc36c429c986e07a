/*
 * Attaches the subclass-built menu to a NavigationView and forwards item selections to it.
 * createMenu runs inside the constructor, so subclass field initialisers have not run yet when it
 * is called.
 */
package atws.activity.menu;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.view.MenuItem;

/**
 * holds navigation view, and performs translation of System navigation view events to a {@link NavMenuBuilder} implementation
 */
public abstract class NavigationHolder {

    private NavMenuBuilder menu;

    public NavMenuBuilder getMenu() {
        return menu;
    }

    public NavigationHolder(Activity activity, NavigationView navigationView) {
        menu = createMenu(activity, navigationView);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                menu.onNavItemSelected(menuItem);
                // Returning false leaves the item unmarked as selected in the NavigationView.
                return false;
            }
        });
    }

    protected abstract NavMenuBuilder createMenu(Activity activity, NavigationView navigationView);

    /**
     * Refreshes only the menu's action views; the items themselves are left unchanged.
     */
    public void refresh() {
        menu.refreshActionViews();
    }
}
