package news;

import messages.Message2;

/**
 * Builds the news item request: the items of one news id up to a time, or, with no id and
 * Long.MAX_VALUE as the time, the latest items.
 */
public final class NewsRequest {
    private NewsRequest() {
    }

    public static Message2 create(String newsId, long time) {
        String moreFromDate = time == Long.MAX_VALUE ? null : Long.toString(time);
        return NewsMessage.createRecord(newsId, moreFromDate, null);
    }
}
