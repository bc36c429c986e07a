/*
 * Builds an alert's details from a response. Alert-level values are copied from the first parsed
 * attribute message into this message, and the parsed condition groups are kept in a separate
 * list.
 */
package alerts;

import app.ObjectVector;
import messages.Message2;
import messages.MessageProxy;

public class AlertDetailsModel extends Message2 {
    private final ObjectVector fields3 = new ObjectVector();
   
    public AlertDetailsModel(MessageProxy source) {
        super("?");
        ObjectVector attributes = AlertAttribute.attributesFor(source);
        // When nothing is parsed, neither the values nor the condition groups are taken, and
        // fields3 stays empty.
        if (attributes != null && attributes.size()>0) {
            AlertAttribute.copyValues((Message2)attributes.get(0), this);
            fields3.addAll2(AlertFieldKey.fieldsFor(source));
        }
    }

    public ObjectVector getFields3() {
        return fields3;
    }

    /** The condition groups of the alert, one message each. */
    public ObjectVector getConditionMessages() {
        return fields3;
    }

}
