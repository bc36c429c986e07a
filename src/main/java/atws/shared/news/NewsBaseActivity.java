/*
 * Stateful binder base for news screens that fetches one article's details on request and reports
 * progress, errors and waiting through state objects. subscribe stores the article key, flags and
 * callback, posts the request to WorkerSubsystem after cancelling any earlier one, and arms a
 * progress indicator that appears only after a two-second delay. onDetails hands the details to
 * the callback and runs it on the host's UI thread; onError shows the message through
 * errorHandler. The subscription and the loading state both keep their delay timer in the one
 * refreshTimer field.
 */
package atws.shared.news;

import android.app.Activity;

import atws.shared.activity.base.BaseSubscription.SubscriptionKey;
import atws.shared.activity.base.StatefulActivityBinder;
import atws.shared.app.WorkerSubsystem;
import news.NewsDetailsFlags;
import news.NewsFeed;
import news.NewsFeed.DetailsListener;
import news.NewsFeed.NewsDetailsBuilder;
import pricing.TradingControl;
import app.LogUtils;
import app.TimerThread;

public abstract class NewsBaseActivity<T extends Activity> extends StatefulActivityBinder<T> {

    /**
     * Callback that receives the fetched details through setSubscription just before it runs on
     * the UI thread; getSubscription is null until then.
     */
    public static abstract class SubscriptionRunnable implements Runnable {
        private NewsFeed.NewsDetailsBuilder subscription;
        
        void setSubscription(NewsDetailsBuilder details) {
            subscription = details;
        }
        
        protected NewsFeed.NewsDetailsBuilder getSubscription() {
            return subscription;
        }
    }

    private class NewsSubscription extends ProgressState implements DetailsListener {

        private String newsKey;

        /**
         * Holds the flags given to subscribe (content or tickers) and passes them on to
         * requestNewsDetails.
         */
        private long timeout; 

        private NewsFeed newsDetailsBuilder;

        private SubscriptionRunnable callBack;

        public NewsSubscription(final Runnable onFinish) {
            super(true, onFinish);
        }

        @Override
        public void startProgress() {
            cancelDelayTimer();
            // The indicator appears only if no answer arrives within 2000 ms; onDetails and
            // onError cancel the timer first, so a fast answer shows no hourglass.
            refreshTimer = TimerThread.startTimer("News_Det_Req_Via_State_Hour_Glass_Delay", 2000L, new Runnable() {
                @Override
                public void run() {
                    // The qualified super call runs ProgressState's own startProgress, which this
                    // override delays.
                    NewsSubscription.super.startProgress();
                }
            });
        }

        void subscribe(String articleKey, long flags, SubscriptionRunnable callback) {
            newsKey = articleKey;
            callBack = callback;
            timeout = flags;
            // The request only posts work to the worker and returns, then the delayed indicator is
            // armed.
            requestOnUiThread();
            startProgress();
        }

        /**
         * Posted through WorkerSubsystem.post. Any earlier request is cancelled first, so at most
         * one is outstanding.
         */
        private void requestOnUiThread() {
            WorkerSubsystem.getInstance().post(new Runnable () {
                @Override
                public void run() {
                    // Cancelling first means a quick second subscribe replaces the earlier request
                    // rather than getting two answers back.
                    cancelPendingRequest();
                    newsDetailsBuilder = new NewsFeed(NewsSubscription.this);
                    TradingControl.getInstance().requestNewsDetails(newsKey, timeout, newsDetailsBuilder);
                    LogUtils.log("NewsListDetails Requested", true);
                }
            });
        }

        @Override
        public void onDetails(NewsDetailsBuilder details) {
            cancelDelayTimer();
            newsDetailsBuilder = null;
            LogUtils.log("NewsListDetailsRequest OK", true);
            setState(this);

            final T activity = getHost();
            // With no host bound, the details are dropped and the callback does not run.
            if (activity == null) {
                LogUtils.error("NewsBaseSubscription Callback failed: activity is null");
            } else {
                // Set before posting, so the callback reads these details when it runs on the UI
                // thread.
                callBack.setSubscription(details);
                activity.runOnUiThread(callBack);
            }
        }

        @Override
        public void onError(String msg) {
            cancelDelayTimer();
            newsDetailsBuilder = null;
            LogUtils.log("NewsListDetailsRequest Fail", true);
            errorHandler.showError(msg);
        }

        private void cancelPendingRequest() {
            final NewsFeed request = newsDetailsBuilder;
            if (request != null) {
                TradingControl.getInstance().cancelNewsDetails(request);
                newsDetailsBuilder = null;
            }
        }
    }

    /**
     * Passed to ProgressState as its finish action: it makes the subscription the current state
     * again and cancels any outstanding request.
     */
    private final NewsSubscription subscription = new NewsSubscription(new Runnable() {
        @Override
        public void run() {
            setState(subscription);
            subscription.cancelPendingRequest();
        }
    });
    
    private final MessageState errorHandler = new MessageState();
    /**
     * The wait state delays its indicator the same way. startWaiting exists because the anonymous
     * timer Runnable cannot name this anonymous class to call its super.startProgress.
     */
    private final WaitState loadingState = new WaitState() {
        void startWaiting() {
            super.startProgress();
        }

        @Override
        public void startProgress() {
            cancelDelayTimer();
            refreshTimer = TimerThread.startTimer("News_Det_Req_Via_State_Hour_Glass_Delay", 2000L, new Runnable() {
                @Override
                public void run() {
                    startWaiting();
                }
            });
        }
    };

    /**
     * News requests follow the screen, so the registry's global pause and resubscribe leave them
     * alone.
     */
    @Override
    public boolean isSubscribable() {
        return false;
    }

    public MessageState getErrorHandler() {
        return errorHandler;
    }
    
    public ProgressState getLoadingState() {
        return loadingState;
    }
    
    /**
     * Single timer slot that both delayed starts write and cancelDelayTimer reads and clears.
     */
    TimerThread refreshTimer;

    protected NewsBaseActivity(SubscriptionKey id) {
        super(id);
    }

    public void subscribeNewsRetry(String articleKey, SubscriptionRunnable callBack) {
        // The retry path asks for the content flag, while subscribeNews asks for the tickers flag.
        subscription.subscribe(articleKey, NewsDetailsFlags.content.getFlag(), callBack);
    }

    public void subscribeNews(String articleKey, SubscriptionRunnable callBack) {
        subscription.subscribe(articleKey, NewsDetailsFlags.tickers.getFlag(), callBack); 
    }

    protected void onDisconnected() {
        // Arms the delayed loading indicator rather than showing it at once.
        getLoadingState().startProgress();
    }

    protected void getPriceLadder() {
        // Cancels any pending delay and makes the loading state current.
        cancelDelayTimer();
        setState(getLoadingState());
    }

    protected void cancelDelayTimer() {
        // Copied to a local and cleared before cancelling, so a second call finds nothing; a timer
        // that has already finished (not alive) is left alone.
        TimerThread t = refreshTimer;
        refreshTimer = null;
        if (t != null && t.isAlive()) {
            t.cancel();
        }
    }
}
