/*
 * Outer subscription of the news screen that holds a NewsActivityCore child and forwards video
 * queries and video state to it. With no core set, hasVideo gives false, getVideoTitle gives an
 * empty string and applyVideoState does nothing. The lifecycle hooks are empty.
 */
package atws.activity.news;

import android.app.Activity;

import atws.shared.activity.base.BaseSubscription;

/**
 * Holds the {@link NewsActivityCore} child and forwards video queries to it.
 */
public class NewsActivityWrapper extends BaseSubscription {

    NewsActivityCore getCore() {
        return core;
    }

    public boolean hasVideo() {
        return (core != null)? core.hasVideo() : false;
    }

    public String getVideoTitle() {
        return (core != null)? core.getVideoTitle() : "";
    }

    NewsActivityWrapper(SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
    }

    @Override
    protected void onActivityUnbound(Activity activity) {
    }

    @Override
    protected void onActivityBound(Activity activity) {
    }

    @Override
    protected void unsubscribe() {
    }

    @Override
    protected void subscribe() {
    }

    private NewsActivityCore core;

    void addChild(NewsActivityCore core) {
        this.core = core;
        // The cast sends the call to the inherited addChild. Without it, the call resolves to this
        // overload and recurses.
        addChild((BaseSubscription) core);
    }

    public void applyVideoState(boolean isLandscape,  String title) {
        if(core != null) {
            core.applyVideoState(isLandscape, title);
        }
    }
}
