package mta;

import alerts.AlertCallback;
import alerts.AlertDetails;
import alerts.AlertMessage;
import marketdata.ToolRegistry;

public class MtaAlertDetails extends AlertDetails {
    public MtaAlertDetails() {
        super("MtaAlertDetails");
    }

    /**
     * Sends one alert request tagged with the current tool id; the callback receives the response
     * through the base class.
     */
    public void loadAlert(AlertCallback alertCallback, boolean isForServer) {
        super.sendRequest(AlertMessage.create(ToolRegistry.getToolId(), isForServer), alertCallback);
    }
}
