package atws.shared.news;

import news.NewsFeed.NewsDetailsBuilder;

/**
 * State of the news article view: its subscription, contract id and article id.
 */
public interface NewsDetailsView {
    public NewsDetailsBuilder getSubscription();
    public String getConid();
    /**
     * In NewsDetailsActivity, setting the conid also resubscribes.
     */
    public void setConid(String newConid);
    public String getArticleId();
    public void setArticleId(String articleId);
}
