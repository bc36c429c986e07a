package requests;

import app.handlers.AbstractFixHandler;
import commands.Command;
import messages.MessageProxy;

/**
 * Hands the fields of the record found to the callback, keyed by tag.
 */
public class LookupHandler extends AbstractFixHandler implements Command {
    private final LookupCallback callback;

    public LookupHandler(LookupCallback callback) {
        this.callback = callback;
    }

    @Override
    public void handleMessage(MessageProxy msg) {
        callback.onFound(FieldsHandler.toMap(msg.getFields()));
    }

    @Override
    public void handleText(String errorMsg) {
        callback.onError(errorMsg);
    }
}
