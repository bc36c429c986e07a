/*
 * Supplies the notification center's pager with three pages, building each page's fragment through
 * the host and taking its title from string resources. The order of TABS fixes the positions, so
 * getItem, getPageTitle and indexOfType agree on them.
 */
package atws.shared.fyi;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;

/**
 * Pages of the notification center: FYIs, bulletins and push messages, in this order.
 */
public class FyiPagerAdapter extends FragmentPagerAdapter {

    /**
     * The array index is the page position, so reordering it moves fragments and titles together;
     * BULLETIN is page 1.
     */
    private static final FyiType[] TABS = {FyiType.FYI, FyiType.BULLETIN, FyiType.TWS_PUSH};

    private final FyiTabsHost host;

    public FyiPagerAdapter(FyiTabsHost host, FragmentManager fm) {
        super(fm);
        this.host = host;
    }

    @Override
    public Fragment getItem(int position) {
        switch (TABS[position]) {
            case BULLETIN:
                // The host returns a DialogFragmentHost, and the cast fails with
                // ClassCastException unless that object is also a Fragment.
                return (Fragment) host.createBulletinFragment();
            case TWS_PUSH:
                return (Fragment) host.createPushFragment();
            case FYI:
            default:
                return (Fragment) host.createFyiFragment();
        }
    }

    @Override
    public int getCount() {
        return TABS.length;
    }

    /** The page of the given list; -1 when there is none. */
    public int indexOfType(FyiType type) {
        for (int i = 0; i < TABS.length; i++) {
            // A linear scan over the three tabs; for example, TWS_PUSH gives 2.
            if (TABS[i] == type) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (TABS[position]) {
            case BULLETIN:
                return ResourceLookup.getString(AppResources.StringRes.BULLETINS);
            case TWS_PUSH:
                return ResourceLookup.getString(AppResources.StringRes.NOTIFICATIONS);
            case FYI:
            default:
                return ResourceLookup.getString(AppResources.StringRes.FYI_FULL);
        }
    }
}
