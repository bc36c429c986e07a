package alerts;

import app.handlers.AbstractFixHandler;
import messages.MessageProxy;

/**
 * Handler the dispatcher keeps for the alert list subscription; every alert list message is
 * routed to it while it is registered.
 */
public abstract class AlertsHandler extends AbstractFixHandler {
    @Override
    public abstract void handleMessage(MessageProxy msg);
}
