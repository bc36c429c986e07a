/*
 * Parent subscription of the news screen that holds two optional children: a news list controller
 * and a video subscription. Each child is registered with the base class addChild when it is set.
 * Video queries and video state go to the video subscription only when one has been set. Without
 * one, hasVideo gives false, getVideoTitle gives an empty string and applyVideoState does nothing.
 * The lifecycle hooks are empty, so this node does no subscribing of its own.
 */
package atws.activity.news;

import android.app.Activity;

import atws.activity.video.VideoSubscription;
import atws.shared.activity.base.BaseSubscription;

/**
 * See {@link NewsActivityWrapper}.
 *
 * Keeps the news list controller and the video subscription as children
 * and forwards video queries to the video subscription.
 */
public class NewsActivityCore extends BaseSubscription {

    NewsListController getListController() {
        return listController;
    }

    VideoSubscription getVideoActivity() {
        return videoActivity;
    }

    NewsActivityCore(SubscriptionKey subscriptionKey) {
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

    private NewsListController listController;

    void setListController(NewsListController listController) {
        this.listController = listController;
        // The cast picks the inherited addChild, which takes a BaseSubscription, since no overload
        // here takes a NewsListController.
        addChild((BaseSubscription) listController);
    }

    private VideoSubscription videoActivity;
    void addChild(VideoSubscription videoActivity) {
        this.videoActivity = videoActivity;
        // Without the cast, this call would resolve to this same overload and call itself
        // endlessly. The cast routes it to the inherited addChild instead.
        addChild((BaseSubscription) videoActivity);
    }

    public boolean hasVideo() {
        return videoActivity != null && videoActivity.isWebAppFullScreen();
    }

    public String getVideoTitle() {
        return (videoActivity != null)? videoActivity.getWebAppTitle() : "";
    }

    public void applyVideoState(boolean isLandscape,  String title) {
        if(videoActivity != null) {
            videoActivity.setWebAppState(isLandscape, title);
        }
    }
}
