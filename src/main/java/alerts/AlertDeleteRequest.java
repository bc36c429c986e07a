package alerts;

import messages.core.FixTags;

/**
 * Deletes an alert by its id: the constructor lists the reply fields to read back, and send wraps
 * the id into an alert message.
 */
public class AlertDeleteRequest extends AlertRequest {
	public AlertDeleteRequest() {
		super("AlertDelete");
		m_fields.add(new FieldEntry("alert id", FixTags.orderId));
		m_fields.add(new FieldEntry("success", FixTags.isOk));
		m_fields.add(new FieldEntry("text", FixTags.text));
	}
	
	public void send(Long alertId, AlertCallback callback) {
		super.send(AlertMessage.byIdOrNew(alertId, false), callback);
	}
}
