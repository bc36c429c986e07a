/*
 * Receives a news article's details and notice that they were dropped.
 */
package atws.shared.news;

import news.NewsFeed.NewsDetailsBuilder;

public interface NewsDetailsListener {
    public void onDetailsReceived(NewsDetailsBuilder details);
    public void onDetailsCleared();
}
