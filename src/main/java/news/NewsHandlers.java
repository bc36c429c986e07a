package news;

import app.ObjectVector;
import app.handlers.AbstractFixHandler;
import commands.Command;
import messages.Message2;
import messages.MessageProxy;

/**
 * Reply handlers of the news item requests; each parses the reply as a headline bulk.
 */
public final class NewsHandlers {
    private NewsHandlers() {
    }

    public interface Callback {
        /** The headline records of the reply and whether the server holds more of them. */
        void onNews(ObjectVector records, boolean hasMore);

        void onError(String error);
    }

    /**
     * Passes every record of the reply on.
     */
    public static class ItemHandler extends AbstractFixHandler implements Command {
        protected final Callback callback;

        public ItemHandler(Callback callback) {
            this.callback = callback;
        }

        @Override
        protected void handleMessage(MessageProxy msg) {
            NewsMessage.Bulk bulk = new NewsMessage.Bulk(msg);
            callback.onNews(select(bulk.getRecords()), bulk.hasMore());
        }

        @Override
        protected void handleText(String errorMsg) {
            callback.onError(errorMsg);
        }

        protected ObjectVector select(ObjectVector records) {
            return records;
        }
    }

    /**
     * Passes on only the record with the newest display time (the first one on a tie).
     */
    public static class LatestHandler extends ItemHandler {
        public LatestHandler(Callback callback) {
            super(callback);
        }

        @Override
        protected ObjectVector select(ObjectVector records) {
            NewsDataRecord latest = null;
            Message2 latestMessage = null;
            for (int i = 0; i < records.size(); i++) {
                Message2 message = (Message2) records.get(i);
                NewsDataRecord record = new NewsDataRecord(message);
                if (latest == null || compareTimes(record.getDisplayTime(), latest.getDisplayTime()) > 0) {
                    latest = record;
                    latestMessage = message;
                }
            }
            ObjectVector result = new ObjectVector();
            if (latestMessage != null) {
                result.add(latestMessage);
            }
            return result;
        }

        /** Display times are numeric stamps; they compare by length first, then by digits. */
        private static int compareTimes(String a, String b) {
            String x = a != null ? a : "";
            String y = b != null ? b : "";
            return x.length() != y.length() ? x.length() - y.length() : x.compareTo(y);
        }
    }
}
