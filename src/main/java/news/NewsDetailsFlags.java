/*
 * Holds three groups of bit flags: attribute bits of a news item (1, 2, 4), one bulk attribute bit
 * (1) and a further group of powers of two from 1 to 64. Values repeat across groups, so a flag is
 * only meaningful against the field it belongs to.
 */
package news;

import marketdata.NewsFlag;

public class NewsDetailsFlags {
    public static final NewsFlag hot = new NewsFlag(1L, "news_details_hot");
    public static final NewsFlag pdf = new NewsFlag(2L, "news_details_pdf");
    public static final NewsFlag finalized = new NewsFlag(4L, "news_details_final");

    public static final NewsFlag bulkHasMore = new NewsFlag(1L, "news_bulk_has_more");

    public static final NewsFlag content = new NewsFlag(1L, "news_details_content");
    public static final NewsFlag headline = new NewsFlag(2L, "news_details_headline");
    public static final NewsFlag nextPrevious = new NewsFlag(4L, "news_details_next_previous");
    public static final NewsFlag topics = new NewsFlag(8L, "news_details_topics");
    public static final NewsFlag tickers = new NewsFlag(16L, "news_details_tickers");
    public static final NewsFlag provider = new NewsFlag(32L, "news_details_provider");
    public static final NewsFlag source = new NewsFlag(64L, "news_details_source");

    /**
     * ORs the values of all flags. For example, {content, tickers} gives 1 | 16 = 17, and an empty
     * array gives 0.
     */
    public static long combine(NewsFlag[] flags) {
        long res = 0;
        for (int i = 0; i < flags.length; i++) {
            res |= flags[i].getValue().longValue();
        }
        return res;
    }
}
