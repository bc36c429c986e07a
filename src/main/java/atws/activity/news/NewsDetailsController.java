package atws.activity.news;

import android.app.Activity;

import atws.app.AppRegistry;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.news.NewsDetailsSubscription;

/**
 * Controller for a single news details screen. It registers itself in AppRegistry.
 */
public class NewsDetailsController extends NewsDetailsSubscription {
    public NewsDetailsController(String data, BaseSubscription.SubscriptionKey activityKey) {
        super(data, activityKey);
    }

    @Override
    protected void register() {
        AppRegistry.addSubscription(this);
    }

    @Override
    protected void onActivityBound(Activity activity) {
        super.onActivityBound(activity);
        // Only NewsDetailsActivity can supply the menu helper; any other activity fails fast here.
        if (!(activity instanceof NewsDetailsActivity)) {
            throw new IllegalArgumentException(activity + " has wrong type. Is expected NewsDetailsActivity");
        }
        setMenuHelper(((NewsDetailsActivity) activity).getMenuHelper());
    }
}
