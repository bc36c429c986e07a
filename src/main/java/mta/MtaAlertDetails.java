/*
 * Sends an alert request keyed by the current tool id through the inherited send, with the
 * caller's callback; request and loadAlert behave the same, and getAlert reads the details the
 * base class keeps from the last response.
 */
package mta;

import alerts.AlertCallback;
import alerts.AlertDetails;
import alerts.AlertInfo;
import alerts.AlertMessage;
import marketdata.ToolIds;

public class MtaAlertDetails extends AlertDetails {
    public MtaAlertDetails() {
        super("MtaAlertDetails");
    }

    public void request(AlertCallback alertCallback, boolean isForServer) {
        loadAlert(alertCallback, isForServer);
    }

    /** The MTA alert of the last response. */
    public AlertInfo getAlert() {
        return getDetails();
    }

    public void loadAlert(AlertCallback alertCallback, boolean isForServer) {
        super.send(AlertMessage.byAlertId(ToolIds.getToolId(), isForServer), alertCallback);
    }
}
