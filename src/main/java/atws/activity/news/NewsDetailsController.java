package atws.activity.news;

import android.app.Activity;

import atws.app.AppRegistry;
import atws.shared.activity.base.BaseSubscription;

/**
 * Controller for a single news details screen (the shared news details subscription). It
 * registers itself in AppRegistry before each request.
 */
public class NewsDetailsController extends atws.shared.news.NewsDetailsActivity {
    public NewsDetailsController(String data, BaseSubscription.SubscriptionKey activityKey) {
        super(data, activityKey);
    }

    @Override
    protected void prepareRequest() {
        AppRegistry.addSubscription(this);
    }

    @Override
    protected void onBindActivity(Activity activity) {
        super.onBindActivity(activity);
        // Only NewsDetailsActivity can supply the menu helper; any other activity fails fast here.
        if (!(activity instanceof NewsDetailsActivity)) {
            throw new IllegalArgumentException(activity + " has wrong type. Is expected NewsDetailsActivity");
        }
        // The web content of the screen receives the article details.
        setDetailsListener(((NewsDetailsActivity) activity).getMenuHelper());
    }
}
