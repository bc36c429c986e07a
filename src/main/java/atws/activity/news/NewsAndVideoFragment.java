/*
 * Shows a tabbed ViewPager whose page 0 is a VideoFragment and page 1 is a NewsListFragment; both
 * are created lazily and get this fragment's arguments. The selected tab index is kept in
 * AppPreferences: it is restored when the view is built, and getCurrentTab reads it before the
 * pager exists. As each child attaches it is bound to a NewsActivityCore view model, storing its
 * list controller or video subscription there the first time and taking the stored one back after
 * that. Selecting a tab sets the video page's full-screen flag, saves the index and asks the host
 * activity to update. Dialogs go to the news list while the news tab is current, and
 * toggleWebAppSize hides the tabs and cuts the pager down to the video page.
 */
package atws.activity.news;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.LogUtils;

import atws.activity.base.BaseFragment;
import atws.activity.video.VideoFragment;
import atws.activity.video.VideoSubscription;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;
import atws.shared.util.ViewUtils;

import java.util.List;

import pricing.TradingControl;

public class NewsAndVideoFragment extends BaseFragment {

    /**
     * Key for a NewsActivityCore that getNewsViewModel creates when getModel returns none.
     */
    private final BaseSubscription.SubscriptionKey m_logTag = new BaseSubscription.SubscriptionKey(NewsAndVideoFragment.class.getName());

    private NewsActivityCore m_newsViewModel;
    private NewsListFragment m_newsFragment;

    private ViewPager m_viewPager;
    private TabLayout m_tabLayout;
    private NewsPagerAdapter m_pagerAdapter;
    private VideoFragment m_videoFragment;

    /**
     * Only the number of constants is used, as the normal page count of 2; positions are mapped by
     * isVideoTab and isNewsTab, not by this order.
     */
    protected enum NewsAndVideoTab {
        NEWS,
        VIDEO
    }

    @Override
    public BaseSubscription getContent() {
        return getNewsViewModel();
    }

    public NewsListFragment getNewsListFragment() {
        // The instance is created only once and shares this fragment's arguments with the video
        // page.
        if (m_newsFragment == null) {
            m_newsFragment = new NewsListFragment();
            m_newsFragment.setArguments(getArguments());
        }
        return m_newsFragment;
    }

    public VideoFragment getVideoFragment() {
        if (m_videoFragment == null) {
            m_videoFragment = new VideoFragment();
            m_videoFragment.setArguments(getArguments());
        }
        return m_videoFragment;
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
    }

    @Override
    protected View createView(LayoutInflater inflate, ViewGroup container, Bundle savedInstanceState) {
        View view = inflate.inflate(R.layout.news_and_video, container, false);

        m_viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        m_tabLayout = (TabLayout) view.findViewById(R.id.tabs);

        m_pagerAdapter = new NewsPagerAdapter(getChildFragmentManager());
        m_viewPager.setAdapter(m_pagerAdapter);
        // The saved page is set before setupWithViewPager, so the tabs start on the restored page.
        int index = AppPreferences.INSTANCE.getNewsAndVideoTabIndex();
        m_viewPager.setCurrentItem(index);
        m_tabLayout.setupWithViewPager(m_viewPager);

        // Keeps the tab indicator in step when the user swipes between pages.
        m_viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(m_tabLayout));
        m_viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                onTabSelected(position);
            }
        });

        // After recreation the child FragmentManager brings back the pages it had. The fields are
        // pointed at those instances so the lazy getters do not build new ones.
        if (savedInstanceState != null) {
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            // The restored fragment list is logged only while a login is pending.
            if (TradingControl.isLoginPending()) {
                LogUtils.logRecord(" fragments: " + fragments);
            }
            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    if (fragment instanceof NewsListFragment) {
                        m_newsFragment = (NewsListFragment) fragment;
                    } else if (fragment instanceof VideoFragment) {
                        m_videoFragment = (VideoFragment) fragment;
                    } else {
                        LogUtils.logFailure("NewsAndVideoFragment: unknown fragment type" + fragment);
                    }
                }
            }
        }

        return view;
    }

    private void onTabSelected(int position) {
        // Order matters: the video page's full-screen flag is set first, then the index is saved,
        // then the activity and its ellipsis menu are refreshed.
        boolean isVideoTabSelected = isVideoTab(position);
        LogUtils.logValue("NewsAndVideoFragment.onPageSelected position=" + position + "; isVideoTabSelected=" + isVideoTabSelected, true);
        onVideoTabSelected(isVideoTabSelected);
        AppPreferences.INSTANCE.setNewsAndVideoTabIndex(position);
        updateActivity(isVideoTabSelected);
        ((NewsAndVideoActivity) getActivity()).updateEllipsis();
    }

    private void onVideoTabSelected(boolean isVideoTabSelected) {
        // The video page is full-screen exactly while it is the selected tab; applyFullScreen runs
        // only when it becomes selected.
        m_videoFragment.setFullScreen(isVideoTabSelected);
        if (isVideoTabSelected) {
            m_videoFragment.applyFullScreen();
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        NewsActivityCore subscription = getNewsViewModel();
        if (fragment instanceof NewsListFragment) {
            m_newsFragment = (NewsListFragment) fragment;
            NewsListController controller = subscription.getListController();
            // With no stored controller, the list fragment builds one and it is kept in the core
            // when it is not null; otherwise the stored controller is reused by the new fragment.
            if (controller == null) {
                NewsListController listController = m_newsFragment.initListView();
                if (listController != null) {
                    subscription.setListController(listController);
                }
            } else {
                m_newsFragment.setListController(controller);
            }
        } else if (fragment instanceof VideoFragment) {
            m_videoFragment = (VideoFragment) fragment;
            VideoSubscription videoCore = subscription.getVideoActivity();
            // The same pattern applies to video: the fragment's own subscription becomes a child
            // of the core the first time, and after that the stored one is handed back.
            if (videoCore == null) {
                VideoSubscription videoSubscription = (VideoSubscription) m_videoFragment.getContent();
                if (videoSubscription != null) {
                    subscription.addChild(videoSubscription);
                }
            } else {
                m_videoFragment.setSubscription(videoCore);
            }
            // Syncs the full-screen flag with whichever tab is current when the page attaches.
            m_videoFragment.setFullScreen(isVideoTabSelected());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Once the activity exists, it is told whether the video tab is current.
        updateActivity(isVideoTabSelected());
    }

    private void updateActivity(boolean isVideoTabSelected) {
        ((NewsAndVideoActivity) getActivity()).updateWhenAllowed(isVideoTabSelected);
    }

    public NewsActivityCore getNewsViewModel() {
        // Prefers the model from getModel so retained state is reused, and creates a new core only
        // when there is none.
        if (m_newsViewModel == null) {
            m_newsViewModel = (NewsActivityCore) getModel();
        }
        if (m_newsViewModel == null) {
            m_newsViewModel = new NewsActivityCore(m_logTag);
        }

        return m_newsViewModel;
    }

    public void setNewsViewModel(NewsActivityCore model) {
        // Called by the host activity when its wrapper already holds a core, replacing the model
        // before getNewsViewModel would create one.
        m_newsViewModel = model;

    }

    public boolean handleBackPressed() {
        int currentItem = m_viewPager.getCurrentItem();
        LogUtils.logMessage("NewsAndVideoFragment.onBackPressed() currentItem=" + currentItem + "; m_videoFragment=" + m_videoFragment);
        // Only the video tab with a video page present forwards the press; for example,
        // currentItem 1 (news) returns false and the activity falls back to default handling.
        return isVideoTab(currentItem) && m_videoFragment != null ? m_videoFragment.handleBackPressed() : false;
    }

    private int getCurrentTab() {
        // Before createView sets up the pager, the saved preference stands in, so tab queries give
        // an answer from the start.
        return m_viewPager != null
                ? m_viewPager.getCurrentItem()
                : AppPreferences.INSTANCE.getNewsAndVideoTabIndex();
    }

    public boolean isNewsTabSelected() {
        return isNewsTab(getCurrentTab());
    }

    public boolean isVideoTabSelected() {
        return isVideoTab(getCurrentTab());
    }

    private class NewsPagerAdapter extends FragmentPagerAdapter {

        boolean fullScreen;

        NewsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // 1 page in full-screen, otherwise 2.
            return fullScreen ? 1 : NewsAndVideoTab.values().length;
        }

        @Override
        public int getItemPosition(Object object) {
            // In full-screen, non-video pages report POSITION_NONE so the pager drops them, while
            // the video page at position 0 stays as the only page.
            return fullScreen && !(object instanceof VideoFragment) ? FragmentPagerAdapter.POSITION_NONE : FragmentPagerAdapter.POSITION_UNCHANGED;
        }

        @Override
        public Fragment getItem(int position) {
            if (isNewsTab(position)) {
                // Pages come from the lazy getters, so the pager and the fields refer to the same
                // fragment objects.
                return getNewsListFragment().getFragment();
            } else if (isVideoTab(position)) {
                return getVideoFragment().getFragment();
            }
            // Positions other than 0 and 1 have no page.
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (isNewsTab(position)) {
                return ResourceLookup.getString(R.string.PORTFOLIO_NEWS);
            } else if (isVideoTab(position)) {
                return ResourceLookup.getString(R.string.MEDIA);
            }
            return null;
        }

        void setFullScreen(boolean on) {
            fullScreen = on;
            // notifyDataSetChanged makes the pager query getCount and getItemPosition again, which
            // applies the new mode.
            notifyDataSetChanged();
        }
    }

    // the video tab is the first page of the pager
    private boolean isVideoTab(int position) {
        return position == 0;
    }

    private static boolean isNewsTab(int position) {
        // The news list is the second page, position 1.
        return position == 1;
    }

    @Override
    public Dialog createDialog(int dialogId, Bundle data) {
        boolean isNewsTabSelected = isNewsTabSelected();
        LogUtils.logValue("NewsAndVideoFragment.onCreateDialog(dialogId=" + dialogId + ") isNewsTabSelected=" + isNewsTabSelected, true);
        // On the video tab, or when the news list returns null for this id, the base
        // implementation creates the dialog.
        Dialog result = isNewsTabSelected ? getNewsListFragment().createDialog(dialogId, data) : null;
        return result != null ? result : super.createDialog(dialogId, data);
    }

    @Override
    public boolean prepareDialog(int dialogId, Dialog dialog, Bundle data) {
        boolean isNewsTabSelected = isNewsTabSelected();
        LogUtils.logValue("NewsAndVideoFragment.onPrepareDialog(dialogId=" + dialogId + ") isNewsTabSelected=" + isNewsTabSelected, true);
        // Unlike createDialog, the news list's answer is returned as is on the news tab, with no
        // fallback to the base.
        return isNewsTabSelected ? getNewsListFragment().prepareDialog(dialogId, dialog, data) : super.prepareDialog(dialogId, dialog, data);
    }

    public void toggleWebAppSize(boolean on, String title) {
        LogUtils.logMessage("NewsAndVideoFragment.toggleWebAppSize() webAppFullScreen=" + on + "; title=" + title);
        // Hides the tabs and shrinks the pager together so the lone video page fills the screen.
        ViewUtils.setVisible(m_tabLayout, !on);
        m_pagerAdapter.setFullScreen(on);
    }

    public boolean isVideoFullScreen() {
        // Returns false when the video page has not been created or attached.
        return m_videoFragment != null && m_videoFragment.isWebChromeFullScreen();
    }
}
