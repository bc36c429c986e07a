package atws.shared.news;

import atws.shared.news.NewsBaseActivity.SubscriptionRunnable;

/**
 * Starts and cancels news detail requests for a news list.
 */
public interface NewsHost {

    NewsTablePresenter getNewsSubscriber();
    
    void cancelNews(String providerCodes);

    /**
     * The callBack is run with the received details.
     */
    void subscribeNews(String articleKey, SubscriptionRunnable callBack);

    void subscribeNewsRetry(String articleKey, SubscriptionRunnable callBack);

    String getNewsKey();

    String getNewsId();
}
