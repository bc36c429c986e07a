/*
 * Forwards responses to a data listener: text goes to onError, and full messages are parsed into
 * ResponseData and passed to onData.
 */
package app.store;

import app.handlers.AbstractFixHandler;
import messages.MessageProxy;

public class DataHandler extends AbstractFixHandler {
    private final DataListener listener;

    public DataHandler(DataListener listener) {
        this.listener = listener;
    }

    @Override
    protected void handleText(String text) {
        this.listener.onError(text);
    }

    @Override
    protected void handleMessage(MessageProxy data) {
        this.listener.onData(new ResponseData(data));
    }
}
