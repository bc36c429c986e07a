/*
 * News list subscription whose attach and detach hooks refresh or reset the table of the hosting
 * NewsListFragment after the base handling. It supplies no title and loads no data itself.
 */
package atws.activity.news;

import atws.activity.base.DialogFragmentHost;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.news.NewsListSubscription;

public class NewsListController extends NewsListSubscription<NewsListActivity> {
    @Override
    public String getTitle() {
        return null;
    }

    NewsListController(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    @Override
    protected void onActivityAttached(DialogFragmentHost host) {
        // The host must be a NewsListFragment, or the cast on the next line throws
        // ClassCastException.
        super.onActivityAttached(host);
        ((NewsListFragment)host).refreshTable();
    }

    @Override
    protected void onActivityDetached(DialogFragmentHost host) {
        super.onActivityDetached(host);
        ((NewsListFragment)host).resetTable();
    }

    @Override
    protected void loadData() {
    }

}
