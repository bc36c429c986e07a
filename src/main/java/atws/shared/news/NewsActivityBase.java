/*
 * Subscription base for news screens that owns one NewsTablePresenter, created in the constructor,
 * and starts or stops its updates when subscribe and unsubscribe run, logging each. The source
 * name stored by setNewsSource is also returned as the subtitle.
 */
package atws.shared.news;

import android.app.Activity;

import app.LogUtils;

import atws.shared.activity.base.BaseSubscription;

/**
 * Base subscription for news screens, feeding a {@link NewsTablePresenter}.
 */
public abstract class NewsActivityBase<T extends Activity> extends NewsBaseActivity<T> implements NewsHost {
    private final NewsTablePresenter newsPresenter;
    private String sourceName;

    protected NewsActivityBase(BaseSubscription.SubscriptionKey key) {
        super(key);
        newsPresenter = new NewsTablePresenter(this);
    }

    @Override
    public NewsTablePresenter getNewsPresenter() {
        return newsPresenter;
    }

    /**
     * The source last set through setNewsSource; subclasses with a fixed source override this.
     */
    @Override
    public String getSourceName() {
        return sourceName;
    }

    @Override
    public void setNewsSource(String sourceName) {
        this.sourceName = sourceName;
    }

    @Override
    public String getSubtitle() {
        // The subtitle follows getSourceName, so a subclass that overrides it to give a fixed
        // source changes the subtitle too.
        return getSourceName();
    }

    @Override
    public void showError(String message) {
        getErrorHandler().showError(message);
    }

    protected abstract void onSubscribed();

    @Override
    protected void subscribe() {
        newsPresenter.startUpdates();
        // Updates start before the subclass hook runs, so onSubscribed is called with the
        // presenter already updating.
        onSubscribed();
        LogUtils.logValue("News subscribed", true);
    }

    @Override
    protected void unsubscribe() {
        newsPresenter.stopUpdates();
        LogUtils.logValue("News unsubscribed", true);
    }

    @Override
    protected void onBindActivity(T activity) {
        super.onBindActivity(activity);
        // The presenter is released only after the base class has finished binding the new
        // activity.
        this.newsPresenter.release();
    }
}
