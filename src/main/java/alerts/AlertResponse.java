/*
 * Orders response for alerts: parseOrders appends the order values that OrderListFields builds
 * from the reply to the order list.
 */
package alerts;

import messages.MessageProxy;
import app.order.OrderListFields;
import app.order.OrdersResponse;

public class AlertResponse extends OrdersResponse {
    public AlertResponse(MessageProxy msgProxy) {
        super(msgProxy);
    }

    protected void parseOrders(MessageProxy msgProxy) {
        getOrders().addAll2(OrderListFields.buildOrderValues(msgProxy));
    }
}
