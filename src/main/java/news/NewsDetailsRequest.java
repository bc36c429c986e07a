/*
 * Passes each parsed reply to the Listener as a NewsMessage.Bulk of headline records, and error
 * text to onError. The news id is taken from the listener. autoFinish is only stored and exposed,
 * and the one-argument constructor sets it to false.
 */
package news;

import app.handlers.AbstractFixHandler;
import app.handlers.StatusHandler;
import messages.MessageProxy;

public class NewsDetailsRequest extends AbstractFixHandler implements StatusHandler {

    private final Listener listener;
    private final boolean autoFinish;

    public String getNewsId() {
        return listener.getNewsId();
    }

    public boolean isAutoFinish() {
        return autoFinish;
    }

    public NewsDetailsRequest(Listener listener) {
        this(listener, false);
    }

    public NewsDetailsRequest(Listener listener, boolean autoFinish) {
        this.listener = listener;
        this.autoFinish = autoFinish;
    }

    @Override
    protected void handleMessage(MessageProxy fix) {
        listener.onNewsReceived(new NewsMessage.Bulk(fix));
    }

    @Override
    protected void handleText(String text) {
        listener.onError(text);
    }

    public interface Listener {
        void onError(String error);

        void onNewsReceived(NewsMessage.Bulk bulk);

        String getNewsId();
    }

}
