package alerts;

import app.LogUtils;
import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import messages.core.FixTags;

/**
 * Sends a new or changed alert and reads back its id, success flag, text and status from the
 * reply.
 */
public class SendAlertRequest extends AlertRequest {
	public SendAlertRequest() {
		super("SendAlert");
		m_fields.add(new FieldEntry("alert id", FixTags.orderId));
		m_fields.add(new FieldEntry("success", FixTags.isOk));
		m_fields.add(new FieldEntry("text", FixTags.text));
		m_fields.add(new FieldEntry("status", FixTags.orderStatus));
	}
	
	/**
	 * Reads the alert id from the order-id tag of m_message.
	 */
	public Long getAlertId() {return FixTags.orderId.getLong(m_message);}
		
	public void send(boolean truncate, AlertInfo alert, AlertCallback callback) {
		alert.setExcludeId(truncate);
		String name = alert.getAlertName();
	
		int maxLength = ResourceLookup.getInteger(AppResources.ColumnDimens.alert_name_max_char);

		// Only when truncating, a name over the limit is cut to one below it: a limit of 40 and a
		// 45-character name give 39 characters.
		if (truncate && name.length() > maxLength) {
			maxLength--;
			alert.setAlertName(name.substring(0, maxLength));
			LogUtils.logVerbose("Alert name is too long - cutting off the end");
		}
		
		super.send(AlertMessage.forAlert(alert), callback);
	}
}
