/*
 * Shows a tabbed notification center: a ViewPager with a FyiPagerAdapter, kept in step with a
 * TabLayout. The adapter is given this fragment as its host. The create methods build the FYI,
 * bulletin and push pages from the launch extras and keep references to them, which are used to
 * pass new intents, loading state and content. On a page change the bulletin page is told whether
 * it is visible, and the toolbar configure button is shown only on the FYI tab. The first tab
 * comes from the "atws.fyi.notification_mode" argument and defaults to FYI. After recreation the
 * page references are rebuilt from the child fragment manager.
 */
package atws.activity.fyi;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.LogUtils;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragment;
import atws.activity.base.DialogFragmentHost;
import atws.activity.bulletin.BulletinDetailsFragment;
import atws.activity.raltara.TwsPushFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.bulletin.BulletinListener;
import atws.shared.fyi.FyiHost;
import atws.shared.fyi.FyiPagerAdapter;
import atws.shared.fyi.FyiTabsHost;
import atws.shared.fyi.FyiType;
import atws.shared.util.ViewUtils;
import pricing.TradingControl;

import java.util.List;

public class NotificationFragment extends BaseFragment implements FyiTabsHost {

    private FyiHost fyiFragment;
    private BulletinListener bulletinFragment;
    private TwsPushFragment pushFragment;
    private FyiPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Set in initFragment; the create methods read its extras, so they depend on initFragment
     * having run first.
     */
    private Intent launchIntent;
    private View configureButton;

    @Override
    public DialogFragmentHost createFyiFragment() {
        FyiFragment f = new FyiFragment();
        // Each call builds a new FYI page and replaces the stored reference.
        f.setArguments(launchIntent.getExtras());
        fyiFragment = f;
        return f;
    }

    @Override
    public DialogFragmentHost createBulletinFragment() {
        BulletinDetailsFragment f = new BulletinDetailsFragment();
        f.setArguments(launchIntent.getExtras());
        // The bulletin page starts loading only if its tab is selected now; for example, with the
        // bulletin tab at index 1 and tab 0 selected, it gets false.
        f.onLoadingChanged(tabLayout.getSelectedTabPosition() == pagerAdapter.indexOfType(FyiType.BULLETIN));
        bulletinFragment = f;
        return f;
    }

    @Override
    public DialogFragmentHost createPushFragment() {
        // The push page is built once and the same instance is returned on later calls.
        if (pushFragment == null) {
            TwsPushFragment f = new TwsPushFragment();
            f.setArguments(launchIntent.getExtras());
            pushFragment = f;
        }
        return pushFragment;
    }

    @Override protected void initFragment(Bundle savedInstanceState) {
        launchIntent = getActivity().getIntent();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.notification_center, container, false);
        viewPager = (ViewPager) v.findViewById(R.id.viewpager);
        tabLayout = (TabLayout) v.findViewById(R.id.tabs);
        pagerAdapter = new FyiPagerAdapter(this, getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        tabLayout.setupWithViewPager(viewPager);

        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            View toolbar = ((BaseActivity) getActivity()).getToolbar();
            if (toolbar != null) {
                configureButton = toolbar.findViewById(R.id.configure);
            }
        }

        // The TabLayout listener moves the tab indicator as the pages are swiped, and the second
        // listener reacts to page selection.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (bulletinFragment != null) {
                    // The tab index is looked up on each selection instead of being cached.
                    int bulletinTabIndex = pagerAdapter.indexOfType(FyiType.BULLETIN);
                    boolean isBulletinPage = position == bulletinTabIndex;
                    bulletinFragment.onLoadingChanged(isBulletinPage);
                }
                if (configureButton != null) {
                    int fyiTabIndex = pagerAdapter.indexOfType(FyiType.FYI);
                    // For example, with FYI at index 0, choosing page 1 hides the configure button
                    // and going back to page 0 shows it.
                    ViewUtils.setVisible(configureButton, position == fyiTabIndex);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        FyiType fragmentToOpen = getArguments() != null ? (FyiType) getArguments().getSerializable("atws.fyi.notification_mode") : null;
        // A missing argument, or a null value under that key, falls back to the FYI tab.
        FyiType fyiType = fragmentToOpen != null ? fragmentToOpen : FyiType.FYI;
        int tabPosition = pagerAdapter.indexOfType(fyiType);

        // indexOfType gives -1 when the type has no tab; the failure is logged and the pager keeps
        // its default page.
        if (tabPosition != -1) {
            viewPager.setCurrentItem(tabPosition);
        } else {
            String error = String.format("NotificationFragment: Failed to select %s", fragmentToOpen);
            LogUtils.logFailure(error);
        }

        // On recreation the child manager restores the pages itself without calling the create
        // methods, so the stored references are null until this loop sets them.
        if (savedInstanceState != null) {
            List<Fragment> fragments = getChildFragmentManager().getFragments();

            if (TradingControl.isLoginPending()) {
                LogUtils.logRecord(" fragments: " + fragments);
            }

            if(fragments != null) {
                for (Fragment f : fragments) {
                    // FyiHost is checked first, so a fragment that is both a FyiHost and a
                    // BulletinListener is kept as the FYI page.
                    if (f instanceof FyiHost) {
                        fyiFragment = (FyiHost) f;
                    } else if (f instanceof BulletinListener) {
                        bulletinFragment = (BulletinListener) f;
                    } else if (f instanceof TwsPushFragment) {
                        pushFragment = (TwsPushFragment) f;
                    } else {
                        LogUtils.logFailure("NotificationFragment: unknow fragment type" + f);
                    }
                }
            }
        }

        return v;
    }

    public void updateTabTitles() {
        if (tabLayout != null) {

            // Titles change only while resumed; runOnUiThread runs the update at once on the UI
            // thread, or posts it from any other thread.
            if (isResumed()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < tabLayout.getTabCount(); i++) {
                            // Each tab's title is read again from the adapter, so counts or labels
                            // that the adapter now reports appear in the tabs.
                            tabLayout.getTabAt(i).setText(pagerAdapter.getPageTitle(i));
                        }
                    }
                });

            } else {
                LogUtils.logVerbose("Update tabs ignored since fragment already detached from activity");
            }
        }
    }

    public void refreshFromExtras(Bundle extras) {
        // A new intent reaches only the FYI page, and only if it exists; the tab titles are
        // refreshed either way.
        if (fyiFragment != null) {
            fyiFragment.refreshFromExtras(extras);
        }
        updateTabTitles();
    }

    @Override public BaseSubscription<?> getContent() {
        // Uses the FYI page's presenter once that page exists, and the base fragment's content
        // before then.
        return fyiFragment != null ? fyiFragment.getContent() : super.getContent();
    }
}
