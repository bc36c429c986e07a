package app.order;

import messages.MessageProxy;
import messages.core.FixTags;
import app.ObjectVector;

/**
 * The wrapper class for the requestLiveOrders service response.
 */
public class OrdersResponse {

    private final ObjectVector orders = new ObjectVector();

    private final boolean accountPresent;

    /**
     * Create a wrapper for service response.
     *
     * @param messageProxy the received message
     */
    public OrdersResponse(final MessageProxy messageProxy) {
        // This flag is set from the presence of a request-id field, not the account tag.
        accountPresent = FixTags.requestId.findIn(messageProxy.getFields()) != null;

        parseOrders(messageProxy);
    }

    public boolean isAccountPresent() {
        return accountPresent;
    }

    /**
     * Get collected orders.
     */
    public ObjectVector getOrders() {
        return orders;
    }

    /**
     * Parse the reply to collect the order records.
     */
    protected void parseOrders(final MessageProxy tReceivedMessage) {
        orders.append(OrderListFields.buildOrderValues(tReceivedMessage));
    }

}
