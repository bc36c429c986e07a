package atws.activity.base;

import android.support.v4.app.Fragment;

import atws.shared.activity.base.BaseSubscription;

import java.util.HashMap;
import java.util.Map;

/**
 * Activity whose content is made of fragments; keeps the hosted fragments by tag so they can be
 * found again, and is started and stopped as a fragment host. It can host a trade launchpad like
 * other launchpad screens.
 *
 * @param <T> - type of base subscription.
 */
public abstract class BaseFragmentActivity<T extends BaseSubscription<?>> extends TradeLaunchpadBaseActivity<T> implements FragmentHost
{
    private final Map<String, Fragment> fragments = new HashMap<String, Fragment>();

    /**
     * Applies the screen's theme before the activity is created; the default keeps the theme of
     * the manifest or BaseActivity.
     */
    protected void applyTheme( android.os.Bundle savedState )
    {
    }

    @Override
    protected void onPreCreate( android.os.Bundle savedInstanceState )
    {
        super.onPreCreate( savedInstanceState );
        applyTheme( savedInstanceState );
    }

    /**
     * Registers the fragment under the given tag, replacing any earlier one.
     */
    protected void addFragment( String tag, Fragment fragment )
    {
        fragments.put( tag, fragment );
    }

    public Fragment getFragment( String tag )
    {
        return fragments.get( tag );
    }

    @Override
    protected void removeFragments()
    {
        fragments.clear();
        super.removeFragments();
    }
}
