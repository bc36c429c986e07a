/*
 * Row for an alert; the report passed in is cast to an alert, so it must be one or null.
 */
package app.orders;

import app.order.OrderReport;

public class AlertItem extends ListItem {
  private final alerts.AlertItem alert;

  public alerts.AlertItem getAlert() {
    return alert;
  }

  public String getMessage() {
    return alert.getAlertName();
  }

  public Long getAlertId() {
    return alert.getAlertId();
  }

  public AlertItem(OrderReport item, ListItem siblingItem) {
    super(item, siblingItem);
    alert = (alerts.AlertItem) item;
  }

  public String getMarker() {
    // "!" shows only for a triggered value of true; null or false gives an empty marker.
    Boolean allowed = alert.getTriggered();
    return allowed != null && allowed ? "!" : "";
  }
}
