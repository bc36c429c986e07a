package signing;

import app.handlers.AbstractFixHandler;
import messages.MessageProxy;

/**
 * Bridges the message handler to a SignCallback: a received message is parsed into SignResponse
 * objects and passed on, while a text reply is forwarded as an error.
 */
public class SignCallbackAdapter extends AbstractFixHandler {
    private final SignCallback callback;

    public SignCallbackAdapter(SignCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void handleMessage(MessageProxy msg) {
        callback.onResponses(SignMessage.parseResponses(msg));
    }

    @Override
    protected void handleText(String text) {
        callback.onError(text);
    }
}
