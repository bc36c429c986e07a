/*
 * Handler for position data. It passes the position field of each message to a MessageListener's
 * onInfo and any text to onError. Receiving text also marks the handler finished.
 */
package app.order;

import app.handlers.AbstractFixHandler;
import app.handlers.JsonResponseHandler;
import app.handlers.NamedCapability;
import messages.MessageProxy;
import messages.core.FixTags;

public class PositionsCommand extends AbstractFixHandler implements JsonResponseHandler.Completable, NamedCapability {
    private boolean positionsReady = false;
    private final MessageListener callback;



    public PositionsCommand(final MessageListener callback) {
        this.callback = callback;
    }

    @Override
    protected void handleMessage(final MessageProxy messageProxy) {

        final String request = FixTags.position.readFrom(messageProxy.getFields());
        if (callback != null) {
            callback.onInfo(request);
        }
    }

    @Override
    protected void handleText(final String text) {
        if (callback != null) {
            callback.onError(text);
        }
        // Set even when there is no callback, so the first text ends the command.
        positionsReady = true;
    }


    @Override
    public boolean isDone() {
        // True once text has arrived; a command created without a callback reports done from the
        // start.
        return positionsReady || callback == null;
    }


    @Override
    public String getCapabilityName() {
        return "POSITION_FOR_ACCOUNT";
    }


}
