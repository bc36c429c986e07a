/*
 * Adapts a Callback to JsonMessageHandler: JSON messages go to handleResponse together with their
 * MessageProxy, and text messages go to handleError. DefaultCallbackHandler behaves the same way
 * and only adds the JsonResponseHandler type.
 */
package watchlist;

import app.handlers.JsonMessageHandler;
import app.handlers.JsonResponseHandler;

import messages.MessageProxy;

import org.json.JSONObject;

public class CallbackHandler extends JsonMessageHandler {
    private final Callback callback;

    public CallbackHandler(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void handleJson(JSONObject json, MessageProxy message) {
        callback.handleResponse(json, message);
    }

    @Override
    protected void handleText(String text) {
        callback.handleError(text);
    }

    public static class DefaultCallbackHandler extends CallbackHandler implements JsonResponseHandler {
        public DefaultCallbackHandler(CallbackHandler.Callback callback) {
            super(callback);
        }
    }

    /**
     * Receiver supplied by the caller; the handler keeps it for its whole life and forwards each
     * message to it unchanged.
     */
    public interface Callback {
        void handleResponse(JSONObject json, MessageProxy message);

        void handleError(String text);
    }
}
