package data.orders.alerts;

import app.order.OrderReport;
import app.orders.AlertItem;
import app.orders.ListItem;

/**
 * A row of the alerts list. A row whose report carries no alert id is auxiliary: it only fills
 * the list and stands for no alert.
 */
public class AlertRow extends AlertItem {

    public AlertRow(OrderReport item, ListItem previous) {
        super(item, previous);
    }

    public boolean isAuxiliary() {
        return getAlertId() == null;
    }

    /**
     * The id of the alert's condition, which the alert is activated and deleted by.
     */
    public Long getValue5() {
        return getAlertId();
    }
}
