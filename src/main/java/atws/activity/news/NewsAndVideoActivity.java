/*
 * Shows a combined news and video screen whose two tabs live in a single NewsAndVideoFragment.
 * Screen state is kept in a NewsActivityWrapper, which is taken from the window component when one
 * exists and created otherwise. When the fragment attaches it is bound to that wrapper: on the
 * first attach its NewsActivityCore becomes a child of the wrapper, and on later attaches the
 * stored core is handed back. Back presses and nav menu clicks go through handleBackPress, which
 * lets the fragment's video page take the press and then leaves web-app full-screen through
 * toggleWebAppSize. toggleWebAppSize changes the title, toolbar, tabs and stored video state
 * together, and resumeDelegate replays that stored state.
 */
package atws.activity.news;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;

import app.LogUtils;

import atws.activity.base.BaseActivity;
import atws.activity.base.DataProvider;
import atws.activity.base.DialogFragmentHost;
import atws.activity.base.FragmentHostActivity;
import atws.activity.base.MarkerInterface;
import atws.activity.menu.NavMenu;
import atws.activity.video.VideoHost;
import atws.app.AppRegistry;
import atws.app.R;
import atws.helper.RootActivityHolder;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.Marker;
import atws.shared.activity.pageconfig.PageConfigMenuItem;
import atws.shared.activity.pageconfig.MenuItemsProvider;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class NewsAndVideoActivity extends FragmentHostActivity implements MarkerInterface, DataProvider, VideoHost, Marker, MenuItemsProvider {

    /**
     * Key for a NewsActivityWrapper that getNewsModel creates when no window component is
     * available.
     */
    private final BaseSubscription.SubscriptionKey m_logTag = new BaseSubscription.SubscriptionKey(NewsAndVideoActivity.class.getName());
    private NewsAndVideoFragment m_fragment;
    private NewsActivityWrapper m_newsModel;

    @Override
    protected BaseSubscription getDefaultState() {
        // Goes through getNewsModel, so asking for the default state creates the wrapper if it
        // does not exist yet.
        return getNewsModel();
    }

    public NewsAndVideoFragment getNewsFragment() {
        return m_fragment;
    }

    @Override
    protected boolean usesCustomTheme() {
        return true;
    }

    @Override
    protected int getTitleLayoutId() {
        return R.layout.window_title_default_3dot;
    }

    @Override
    protected boolean onAuthCancelled() {
        return true;
    }

    @Override
    protected void onDestroyLogic2() {
        // The base destroy logic runs only while the news tab is current; with the video tab
        // selected it is skipped.
        if (m_fragment.isNewsTabSelected()) {
            super.onDestroyLogic2();
        }
    }

    @Override
    protected boolean allowsMaxWidth() {
        return false;
    }

    @Override
    public boolean isConfigured() {
        boolean videoTabSelected = m_fragment.isVideoTabSelected();
        // Returns false only when the video tab is selected and the wrapper reports video, for
        // example video tab plus hasVideo() gives false; on the news tab it is always true.
        return !videoTabSelected || !m_newsModel.hasVideo();
    }

    @Override
    protected DialogFragmentHost createFragment() {
        m_fragment = new NewsAndVideoFragment();
        // The intent extras become the fragment's arguments, and the fragment passes them on to
        // both of its pages.
        m_fragment.setArguments(getIntent().getExtras());
        return m_fragment;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // The wrapper is fetched or created before the type check, so it exists for any attached
        // fragment.
        NewsActivityWrapper subscription = getNewsModel();
        if (fragment instanceof NewsAndVideoFragment) {
            m_fragment = (NewsAndVideoFragment) fragment;
            NewsActivityCore core = subscription.getCore();
            // No stored core means this is the first attach, so the fragment's own view model is
            // registered as a child; otherwise the fragment adopts the stored core and keeps the
            // earlier state.
            if (core == null) {
                subscription.addChild(m_fragment.getNewsViewModel());
            } else {
                m_fragment.setNewsViewModel(core);
            }
        }
    }

    @Override
    protected void resumeDelegate() {
        super.resumeDelegate();
        updateEllipsis();
        // Reapplies the full-screen state and title that toggleWebAppSize saved in the wrapper
        // through applyVideoState.
        toggleWebAppSize(m_newsModel.hasVideo(), m_newsModel.getVideoTitle());
    }

    @Override
    public BaseSubscription.SubscriptionKey getActivityState() {
        return AppRegistry.NewsAndVideoKey;
    }

    protected NewsActivityWrapper getNewsModel() {
        // Prefers the window component so existing state is reused, and falls back to a new
        // wrapper keyed by m_logTag.
        if (m_newsModel == null) {
            m_newsModel = (NewsActivityWrapper) getWindowComponent();
        }
        if (m_newsModel == null) {
            m_newsModel = new NewsActivityWrapper(m_logTag);
        }
        return m_newsModel;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtils.logMessage("NewsAndVideoActivity.onKeyDown() keyCode=" + keyCode);
        // The short-circuit calls handleBackPress only for the back key; if it returns false, the
        // default key handling runs.
        return (keyCode == KeyEvent.KEYCODE_BACK && handleBackPress()) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNavMenuClick(View v) {
        // While the wrapper reports video, toggleWebAppSize has switched the navigation icon to
        // BACK, so a click acts as a back press instead of opening the menu.
        final boolean webAppFullScreen = m_newsModel.hasVideo();
        LogUtils.logMessage("NewsAndVideoActivity.onNavMenuClick() webAppFullScreen=" + webAppFullScreen);
        if (webAppFullScreen) {
            handleBackPress();
        } else {
            super.onNavMenuClick(v);
        }
    }

    /**
     * Returns true only when the fragment consumed the press. The full-screen flag is read before
     * the fragment handles it, so the decision uses the state as it was before the press.
     */
    private boolean handleBackPress() {
        boolean handled = false;
        if (m_fragment != null) {
            final boolean videoFullScreen = m_fragment.isVideoFullScreen();
            LogUtils.logMessage("NewsAndVideoActivity.backPressed() isVideoFullScreen=" + videoFullScreen);
            if (m_fragment.handleBackPressed()) {
                LogUtils.logMessage(" handled by fragment, was Video FullScreen=" + videoFullScreen);
                // If the video was not in full-screen, this press also leaves web-app size mode;
                // if it was, only the fragment's own handling runs.
                if (!videoFullScreen) {
                    LogUtils.logMessage("  toggleWebAppSize");
                    toggleWebAppSize(false, null);
                }
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public void toggleWebAppSize(boolean on, String title) {
        if (m_fragment != null) {
            m_fragment.toggleWebAppSize(on, title);
        }
        LogUtils.logMessage("NewsAndVideoActivity.toggleWebAppSize() webAppFullScreen=" + on + "; title=" + title);

        // A null or empty title falls back to the generic NEWS_AND_VIDEO string.
        setTitle(LogUtils.isEmpty(title) ? ResourceLookup.getString(R.string.NEWS_AND_VIDEO) : title);

        TwsToolbar toolbar = getToolbar();
        // on gives a BACK icon and hides search; off restores the hamburger icon and shows search.
        toolbar.setNavigationIcon(on ? TwsToolbar.NavigationIcon.BACK : TwsToolbar.NavigationIcon.HAMBURGER);
        ViewUtils.setVisible(toolbar.getSearchView(), !on);

        // Saved in the wrapper so that resumeDelegate and onNavMenuClick can read the current mode
        // later.
        m_newsModel.applyVideoState(on, title);

        // The toolbar icons are refreshed after the changes above so they match the new mode.
        BaseActivity.updateToolbarIcons(this);
    }

    @Override
    public void enterPictureInPicture() {
        LogUtils.logFailure("PIP is not supported on NewsAndVideo screen!");
    }

    @Override
    public RootActivityHolder<NewsAndVideoActivity> getDataSource() {
        return new RootActivityHolder<NewsAndVideoActivity>(NewsAndVideoActivity.class);
    }

    @Override
    public List<PageConfigMenuItem<?>> getItems() {
        List<PageConfigMenuItem<?>> menuItems = new ArrayList<PageConfigMenuItem<?>>();
        if (m_fragment.isNewsTabSelected()) {
            addDefaultMenuItems(menuItems);
        }
        return menuItems;
    }

    @Override
    public void resumeActivity() {
        // Passes a back key code and the current nav menu state to NavMenu.
        NavMenu.onBackPressed(KeyEvent.KEYCODE_BACK, this, getNavMenuState());
    }
}
