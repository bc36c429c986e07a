package atws.shared.news;

import android.app.Activity;

import app.LogUtils;

import atws.shared.activity.base.BaseSubscription;

/**
 * Base subscription for news screens, feeding a {@link NewsTablePresenter}.
 */
public abstract class NewsActivityBase<T extends Activity> extends NewsBaseSubscription<T> implements NewsHost {
    private final NewsTablePresenter newsPresenter;

    protected NewsActivityBase(BaseSubscription.SubscriptionKey key) {
        super(key);
        newsPresenter = new NewsTablePresenter(this);
    }

    @Override
    public NewsTablePresenter getNewsPresenter() {
        return newsPresenter;
    }

    @Override
    public String getSourceName() {
        // Returns null, leaving the source name to subclasses.
        return null;
    }

    @Override
    public void setNewsSource(String sourceName) {
        getNewsFeed().setSourceName(sourceName);
    }

    protected abstract void onSubscribed();

    @Override
    protected void subscribe() {
        // Updates start before onSubscribed so subclass subscription work finds the presenter
        // already running.
        newsPresenter.startUpdates();
        onSubscribed();
        LogUtils.logValue("News subscribed", true);
    }

    @Override
    protected void unsubscribe() {
        // Only presenter updates are stopped here; the presenter itself is kept for the next
        // subscribe.
        newsPresenter.stopUpdates();
        LogUtils.logValue("News unsubscribed", true);
    }

    @Override
    protected void onActivityAttached(T activity) {
        super.onActivityAttached(activity);
        // The presenter is released each time a new activity attaches, dropping state held for the
        // previous one.
        this.newsPresenter.release();
    }
}
