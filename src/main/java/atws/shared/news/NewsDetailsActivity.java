/*
 * Subscription binder for one news article's details, asked for with a fixed set of fields and
 * passed on to a NewsDetailsListener. subscribe lets the subclass prepareRequest, cancels any
 * outstanding request, starts the delayed loading indicator when no details are cached, and sends
 * a new request keyed by newsId. onDetails caches the result under detailsLock and forwards it on
 * the UI thread; onError shows a warning. unsubscribe clears the listener's page and drops both
 * the request and the details.
 */
package atws.shared.news;

import android.app.Activity;

import atws.shared.AppResources.StringRes;
import atws.shared.activity.base.BaseSubscription.SubscriptionKey;
import atws.shared.lang.ResourceLookup;
import marketdata.NewsFlag;
import news.NewsDetailsFlags;
import news.NewsFeed;
import news.NewsFeed.DetailsListener;
import news.NewsFeed.NewsDetailsBuilder;
import pricing.TradingControl;
import app.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class NewsDetailsActivity extends NewsBaseActivity implements NewsDetailsView,  DetailsListener {
    private NewsDetailsBuilder details;
    private NewsDetailsListener detailsListener;
    private NewsFeed pendingRequest;

    private String articleId;
    private String newsId;

    private final Object detailsLock = new Object(); 

    private final WarningDialogState refreshState = new WarningDialogState(63, false);

    private static final List<NewsFlag> requestFields = new ArrayList<NewsFlag>(Arrays.asList(new NewsFlag[] {
        NewsDetailsFlags.content,
        NewsDetailsFlags.headline,
        NewsDetailsFlags.nextPrevious,
        NewsDetailsFlags.provider,
        NewsDetailsFlags.tickers
    }));
    /**
     * The five flags are combined once when the class loads, so every request asks for the same
     * fields.
     */
    private static final long requestFlags = NewsDetailsFlags.combine(requestFields.toArray(new NewsFlag[requestFields.size()]));

    public NewsDetailsActivity(String newsId, SubscriptionKey key) {
        super(key);
        this.newsId = newsId;  
    }

    @Override
    public NewsDetailsBuilder getSubscription() {
        return details;
    }

    @Override
    public String getArticleId() {
        return articleId;
    }
    
    @Override
    public String getNewsId() {
        return newsId;
    }
    
    @Override
    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    @Override
    public void setNewsId(String newsId) {
        this.newsId = newsId;
        super.resubscribe();
    }

    public void setDetailsListener(NewsDetailsListener listener) {
        detailsListener = listener;  
        
        if (detailsListener != null) {
            // A listener attached late gets the cached details at once, which may be null;
            // WebContent ignores a null.
            detailsListener.onDetailsReceived(details);
        }
    }

    @Override
    protected void unregisterActivity(Activity activity) {
        super.unregisterActivity(activity);
        synchronized (detailsLock) {
            // Dropping the cache on unbinding means the next subscribe starts with the loading
            // indicator.
            details = null;
        }
        articleId = null;
    }

    @Override
    protected void subscribe() {
        prepareRequest();
        unsubscribeRequest();
        synchronized (detailsLock) {
            // The loading indicator starts only when nothing is cached; a resubscribe that has
            // details keeps the old article on screen until the new one arrives.
            if (details == null) {
                onDisconnected();
            }
        }
        pendingRequest = new NewsFeed(this);
        TradingControl.getInstance().requestNewsDetails(newsId, requestFlags, pendingRequest);
        LogUtils.info("NewsDetailsSubscription: subscribing...");
    }

    /**
     * Unsubscribe
     */
    @Override
    protected void unsubscribe() {
        getPriceLadder();

        if (detailsListener != null) {
            detailsListener.onDetailsCleared();
        }
        unsubscribeRequest();
        details = null;
        LogUtils.info("NewsDetailsSubscription unsubscribed");
    }

    private void unsubscribeRequest() {
        final NewsFeed request = pendingRequest;
        if (request != null) {
            TradingControl.getInstance().cancelNewsDetails(request);
            pendingRequest = null;
        }
    }

    @Override
    public void onError(String msg) {
        // The request has answered, so there is nothing left to cancel.
        pendingRequest = null;
        getPriceLadder();
        refreshState.showWarning(ResourceLookup.getString(StringRes.NEWS_DETAILS_FAILED), msg);
    }

    @Override
    public void onDetails(NewsDetailsBuilder d) {
        pendingRequest = null;
        articleId = null;
        synchronized (detailsLock) {
            details = d;
        }
        getPriceLadder();
        
        final Activity activity = getHost();
        // Either one missing leaves the details cached only; a listener set later still receives
        // them through setDetailsListener.
        if (activity == null || detailsListener == null) {
            LogUtils.error("No Activity or callback");
            return;
        }
       
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again on the UI thread because the listener can be cleared between
                // posting and running; details is read at run time, so newer details may be
                // delivered.
                if (detailsListener != null) {
                    detailsListener.onDetailsReceived(details);
                }
            }
        });
    }

    protected abstract void prepareRequest();
}
