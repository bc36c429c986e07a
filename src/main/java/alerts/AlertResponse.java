package alerts;

import messages.MessageProxy;
import app.order.OrderFields2;
import app.order.OrdersResponse;

public class AlertResponse extends OrdersResponse {
    public AlertResponse(MessageProxy msgProxy) {
        super(msgProxy);
    }

    protected void parseOrders(MessageProxy msgProxy) {
        getOrders().addAll2(OrderFields2.buildOrderValues(msgProxy));
    }
}
