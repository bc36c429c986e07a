package atws.shared.news;

import android.app.Activity;

import atws.shared.activity.base.BaseSubscription;

/**
 * News of one contract, shown as a tab of a contract screen: the tab's table is shown while a
 * screen is bound and taken down when it goes.
 */
public abstract class NewsSubscription extends NewsActivityBase<Activity> {

    protected NewsSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    public abstract String getContractName();

    /** The bound screen shows the tab's table again. */
    protected abstract void resumeActivity(Activity activity);

    /** The screen going away takes the tab's table down. */
    protected abstract void stopActivity(Activity host);

    @Override
    public String getTitle() {
        return getContractName();
    }

    @Override
    protected void onBindActivity(Activity activity) {
        super.onBindActivity(activity);
        resumeActivity(activity);
    }

    @Override
    protected void onUnbindActivity(Activity activity) {
        stopActivity(activity);
        super.onUnbindActivity(activity);
    }
}
