package alerts;

import messages.core.FixTags;

public class AlertDeleteRequest extends AlertRequest {
	public AlertDeleteRequest() {
		super("AlertDelete");
		fields.add(new FieldEntry("alert id", FixTags.orderId));
		fields.add(new FieldEntry("success", FixTags.isOk));
		fields.add(new FieldEntry("text", FixTags.text));
	}
	
	public void send(Long alertId, AlertCallback callback) {
		super.send(AlertMessage.byIdOrNew(alertId, false), callback);
	}
}
