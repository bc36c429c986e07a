package atws.shared.fyi;

import atws.activity.base.DialogFragmentHost;

/**
 * The notification center: makes the fragment of each tab.
 */
public interface FyiTabsHost {

    DialogFragmentHost createFyiFragment();

    DialogFragmentHost createBulletinFragment();

    DialogFragmentHost createPushFragment();
}
