package atws.shared.news;

import news.NewsFeed.NewsDetailsBuilder;

/**
 * The article shown by the news details screen: its id and details as the subscription holds
 * them, and a link the user followed inside it.
 */
public class NewsSelection {

    private final NewsDetailsView subscription;
    private String pendingUrl;

    public NewsSelection(NewsDetailsView subscription) {
        this.subscription = subscription;
    }

    /** Details of the current article; null until they arrive. */
    public NewsDetailsBuilder getCurrent() {
        return subscription.getSubscription();
    }

    public String getCurrentId() {
        return subscription.getArticleId();
    }

    /**
     * Selects another article: its details are requested again and any followed link is
     * forgotten.
     */
    public void setCurrentId(String id) {
        pendingUrl = null;
        subscription.setArticleId(id);
        subscription.setNewsId(id);
    }

    /** A link followed inside the article; it is shown instead of the article until cleared. */
    public String getUrl() {
        return pendingUrl;
    }

    public void setPendingUrl(String url) {
        pendingUrl = url;
    }
}
