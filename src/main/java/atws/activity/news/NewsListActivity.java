/*
 * Hosts a NewsListFragment, built with the intent extras as its arguments, inside a
 * FragmentHostActivity. Its state is the subscription the hosted fragment exposes, registered
 * under AppRegistry.NewsListKey.
 */
package atws.activity.news;

import atws.activity.base.DataProvider;
import atws.activity.base.DialogFragmentHost;
import atws.activity.base.FragmentHostActivity;
import atws.activity.base.MarkerInterface;
import atws.app.AppRegistry;
import atws.app.R;
import atws.helper.RootActivityHolder;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.Marker;
import atws.shared.activity.pageconfig.PageConfigMenuItem;
import atws.shared.activity.pageconfig.MenuItemsProvider;

import java.util.ArrayList;
import java.util.List;

public class NewsListActivity extends FragmentHostActivity<NewsListController> implements MarkerInterface, DataProvider, Marker, MenuItemsProvider {

    @Override
    protected boolean usesCustomTheme() {
        return true;
    }

    @Override
    protected boolean allowsMaxWidth() {
        return false;
    }

    @Override
    protected BaseSubscription getDefaultState() {
        // Null until a fragment host exists; after that, the fragment's content serves as this
        // screen's state.
        return getFragmentHost() != null ? getFragmentHost().getContent() : null;
    }


    @Override
    protected boolean onAuthCancelled() {
        return true;
    }

    @Override
    protected int getTitleLayoutId() {
        return R.layout.window_title_default_3dot;
    }

    @Override
    public BaseSubscription.SubscriptionKey getActivityState() {
        return AppRegistry.NewsListKey;
    }

    @Override
    protected DialogFragmentHost createFragment() {
        NewsListFragment fragment = new NewsListFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public RootActivityHolder<NewsListActivity> getDataSource() {
        return new RootActivityHolder<NewsListActivity>(NewsListActivity.class);
    }

    @Override
    public List<PageConfigMenuItem<?>> getItems() {
        List<PageConfigMenuItem<?>> items = new ArrayList<PageConfigMenuItem<?>>();
        // The menu always holds just the default items, whereas the combined news and video screen
        // adds them only on its news tab.
        addDefaultMenuItems(items);
        return items;
    }
}
