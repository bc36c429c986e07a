/*
 * Turns an alert on or off by id and declares the response fields it reads: alert id, success flag
 * and text.
 */
package alerts;

import messages.core.FixTags;

public class AlertActivate extends AlertRequest {
    public AlertActivate() {
        super("AlertActivate");
        m_fields.add(new FieldEntry("alert id", FixTags.orderId));
        m_fields.add(new FieldEntry("success", FixTags.isOk));
        m_fields.add(new FieldEntry("text", FixTags.text));
    }        

    public void activate(Long id, boolean enable, 
                         AlertCallback callback)  {
        super.send(AlertMessage.byStatus(id, enable, false), callback);
    }

}
