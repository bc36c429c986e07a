/*
 * Builds outgoing FIX messages of type "Z" and wraps the replies. Each factory creates an
 * anonymous subclass whose appendBody writes the fields captured from the parameters, then assigns
 * the message id. ParsedNewsList holds parsed detail messages. Bulk holds headline records and
 * whether more are available.
 */
package news;

import app.LogUtils;
import app.ObjectVector;
import messages.Message2;
import messages.MessageProxy;
import messages.core.FixTags;
import app.order.OrdersResponse;

public class NewsMessage extends Message2 {

    public NewsMessage() {
        super("Z");
    }

    public static NewsMessage createRecord(
            final String newsId, final String moreFromDate, final String serverId) {
        // The subtype is "C" when a server id is given and "P" otherwise. For example, a null or
        // empty server id yields "P".
        return buildRecord(newsId, moreFromDate, serverId,
                LogUtils.isNotEmpty(serverId) ? "C" : "P");
    }

    public static NewsMessage createRecordWithRef(
            final String newsId, final String moreFromDate,
            final String serverId, final String widePriceAttributesStr) {
        // Uses subtype "R" and adds the parsed wide price attributes as an extra field on top of
        // the four body fields.
        final NewsMessage news = buildRecord(
                newsId, moreFromDate, serverId, "R");
        news.addField(FixTags.widePriceAttributesStr.parseWideValue(widePriceAttributesStr));
        return news;
    }

    private static NewsMessage buildRecord(
            final String newsId, final String moreFromDate, final String serverId, final String subType) {
        final NewsMessage msg = new NewsMessage() {
            @Override
            public void appendBody(StringBuffer buf) {
                FixTags.subType.appendTo(buf, subType);
                FixTags.newsId.appendTo(buf, newsId);
                FixTags.newsMoreFromDate.appendTo(buf, moreFromDate);
                FixTags.serverId.appendTo(buf, serverId);
            }
        };
        // The id is assigned only after the subclass exists, so each factory returns a message
        // that is ready to send.
        msg.assignId();
        return msg;
    }

    public static NewsMessage createBlank() {
        // Writes no body fields beyond what the base class writes.
        final NewsMessage msg = new NewsMessage();
        msg.assignId();
        return msg;
    }

    /**
     * Deletion request; the mask is only sent when it is set (Long.MAX_VALUE means unset).
     */
    public static NewsMessage createDeletion(final String newsId, final long requestMask) {
        final NewsMessage msg = new NewsMessage() {
            @Override
            public void appendBody(StringBuffer buf) {
                FixTags.subType.appendTo(buf, "D");
                FixTags.newsId.appendTo(buf, newsId);
                if (requestMask != Long.MAX_VALUE) {
                    FixTags.newsRequestMask.appendTo(buf, requestMask);
                }
            }
        };
        msg.assignId();
        return msg;
    }

    public static class ParsedNewsList {

        private final ObjectVector news;

        public ObjectVector getNews() {
            return news;
        }

        public ParsedNewsList(MessageProxy fix) {
            this.news = NewsField.parse(fix);
        }
    }

    /**
     * The records come from parseOrders, which fills the inherited orders list through
     * NewsHeadlineField.
     */
    public static class Bulk extends OrdersResponse {

        private final boolean bulkHasMore;

        public boolean hasMore() {
            return bulkHasMore;
        }

        /** The headline records of this bulk. */
        public ObjectVector getRecords() {
            return getOrders();
        }

        public Bulk(MessageProxy fix) {
            super(fix);
            Long attrib = FixTags.newsBulkAttrib.getValue(fix.getFields());

            // Checks bit 1 of the bulk attribute: a value of 3 means more records are available,
            // while 2 or an absent attribute means none.
            bulkHasMore = attrib != null && (attrib.longValue() & NewsDetailsFlags.bulkHasMore.getValue().longValue()) != 0L;
        }

        @Override
        protected void parseOrders(MessageProxy fix) {
            getOrders().addAll2(NewsHeadlineField.parse(fix));
        }
    }
}
