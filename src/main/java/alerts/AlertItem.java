/*
 * Exposes an order report as an alert record. The name and the active, triggered and repeatable
 * flags are read from the report's session tags on each call, and the alert id is the report's
 * record id.
 */
package alerts;

import messages.Message2;
import messages.core.FixTags;
import app.order.OrderReport;

public class AlertItem extends OrderReport {

	public String getAlertName() {
		return FixTags.alertName.read(getSession());
	}

	public Boolean getActive() {
		return  FixTags.alertActive.read(getSession());
	}

	public Boolean getTriggered() {
		return  FixTags.alertTriggered.read(getSession());
	}

    public Boolean getRepeatable() {
        return FixTags.alertRepeatable.read(getSession());
    }

    public Long getAlertId() {
        return getRecordId();
    }

	public AlertItem(Message2 msg) {
		super(msg);
	}

}
