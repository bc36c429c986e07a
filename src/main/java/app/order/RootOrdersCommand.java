/*
 * An OrdersCommand with no account, labelled with the capability name "orders".
 * LiveOrdersProcessor creates it instead of a plain OrdersCommand when its own account is empty.
 */
package app.order;

import app.handlers.JsonResponseHandler;
import app.handlers.NamedCapability;

public class RootOrdersCommand extends OrdersCommand implements JsonResponseHandler, NamedCapability {

    public RootOrdersCommand(final ResponseListener processor) {
        super(processor, null);
    }

    @Override
    public String toString() {
        return "OrdersCommand" + "[" + this.hashCode() + ", processor=" + getProcessor() + "]";
    }

    @Override
    public String getCapabilityName() {
        return "orders";
    }
}
