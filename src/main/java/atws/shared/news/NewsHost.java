package atws.shared.news;

import atws.shared.news.NewsBaseActivity.SubscriptionRunnable;

/**
 * Starts news detail requests for a news list and gives the list its presenter, titles and
 * source.
 */
public interface NewsHost {

    NewsTablePresenter getNewsPresenter();

    /** Same presenter as {@link #getNewsPresenter()}. */
    default NewsTablePresenter getPresenter() {
        return getNewsPresenter();
    }

    String getTitle();

    String getSubtitle();

    String getSourceName();

    void setNewsSource(String sourceName);

    void showError(String message);

    /**
     * The callBack is run with the received details.
     */
    void subscribeNews(String articleKey, SubscriptionRunnable callBack);

    void subscribeNewsRetry(String articleKey, SubscriptionRunnable callBack);
}
