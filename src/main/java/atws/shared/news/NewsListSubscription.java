package atws.shared.news;

import android.app.Activity;

import atws.activity.base.DialogFragmentHost;
import atws.shared.activity.base.BaseSubscription;

/**
 * News list shown in a fragment: the data is loaded once subscribed, and the fragment is told
 * when it is attached and detached.
 */
public abstract class NewsListSubscription<T extends Activity> extends NewsActivityBase<T> {

    protected NewsListSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    /** Loads the list once the news updates run. */
    protected abstract void loadData();

    protected void onActivityAttached(DialogFragmentHost host) {
    }

    protected void onActivityDetached(DialogFragmentHost host) {
    }

    @Override
    protected void onSubscribed() {
        loadData();
    }

    @Override
    protected void onBindFragment(DialogFragmentHost fragment) {
        super.onBindFragment(fragment);
        onActivityAttached(fragment);
    }

    @Override
    protected void onUnbindFragment(DialogFragmentHost fragment) {
        onActivityDetached(fragment);
        super.onUnbindFragment(fragment);
    }
}
