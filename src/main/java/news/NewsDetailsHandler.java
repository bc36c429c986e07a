/*
 * Routes replies to a news details command into a Callback. A parsed message becomes a
 * ParsedNewsList through NewsField and goes to onData, error text goes to onError, and a timeout
 * goes to onTimeout. The constructor is private, so only the two nested variants can be created.
 * Both report the capability name "news.details.all.fields"; the JSON variant also exposes the
 * callback's isFinished through Finishable.
 */
package news;

import app.handlers.AbstractFixHandler;
import app.handlers.JsonResponseHandler;
import app.handlers.NamedCapability;
import app.handlers.StatusHandler;
import messages.MessageProxy;

public class NewsDetailsHandler extends AbstractFixHandler {

    protected final Callback callback;

    private NewsDetailsHandler(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void handleMessage(MessageProxy fix) {
        final NewsMessage.ParsedNewsList parsedNewsList = new NewsMessage.ParsedNewsList(fix);

        callback.onData(parsedNewsList);
    }

    @Override
    protected void handleText(String text) {
        callback.onError(text);
    }

    /**
     * The command's timeout fires the callback's onTimeout.
     */
    @Override
    public void onTimeout() {
        callback.onTimeout();
    }

    /**
     * isFinished is consulted here only by AllFieldsJsonHandler.
     */
    public static interface Callback {


        void onTimeout();

        void onError(String error);

        void onData(NewsMessage.ParsedNewsList result);

        boolean isFinished();
    }

    public static class AllFieldsHandler extends NewsDetailsHandler implements StatusHandler, NamedCapability {

        public AllFieldsHandler(Callback callback) {
            super(callback);
        }

        @Override
        public String getCapabilityName() {
            return "news.details.all.fields";
        }
    }

    public static class AllFieldsJsonHandler extends NewsDetailsHandler implements JsonResponseHandler.Finishable, NamedCapability {

        public AllFieldsJsonHandler(NewsDetailsHandler.Callback callback) {
            super(callback);
        }



        @Override
        public boolean isFinished() {
            // With a NewsFeed as callback, this turns true once a message list ending in a
            // final-flagged message has been delivered.
            return callback.isFinished();
        }

        @Override
        public String getCapabilityName() {
            return "news.details.all.fields";
        }

    }
}
