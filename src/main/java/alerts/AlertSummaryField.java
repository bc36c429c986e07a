/*
 * Declares the fields that an alert summary shows, each as a label paired with a FIX tag. Every
 * instance registers itself in ALL_KEYS, and summaryFor parses a message's normalized form against
 * that registry.
 */
package alerts;

import app.NamedSelector;
import app.ObjectVector;
import messages.MessageParser;
import messages.MessageProxy;
import messages.core.FixTags;
import messages.core.FixTags.FixTag;

public class AlertSummaryField extends NamedSelector {

    /**
     * This declaration must come before the constants, because each constructor adds to it while
     * the static fields initialize in textual order.
     */
    private static final ObjectVector ALL_KEYS = new ObjectVector();

    public static AlertSummaryField ACCOUNT = new AlertSummaryField("account", FixTags.account);
    public static AlertSummaryField ORDER_ID = new AlertSummaryField("order id", FixTags.orderId);
    public static AlertSummaryField ALERT_NAME = new AlertSummaryField("alert name", FixTags.alertName);
    public static AlertSummaryField ACTIVATED = new AlertSummaryField("activated", FixTags.alertActive);
    public static AlertSummaryField FG_COLOR = new AlertSummaryField("fg color", FixTags.fgColor);
    public static AlertSummaryField BG_COLOR = new AlertSummaryField("bg color", FixTags.bgColor);
    public static AlertSummaryField TIME = new AlertSummaryField("time", FixTags.orderTime);
    public static AlertSummaryField TRIGGERED = new AlertSummaryField("triggered", FixTags.alertTriggered);

    public AlertSummaryField(String label, FixTag tag) {
        super(label, tag);
        ALL_KEYS.add(this);
    }

    /**
     * Parses against the registered summary keys only, so tags found only in AlertAttribute, such
     * as tif or message, are not read here.
     */
    public static ObjectVector summaryFor(MessageProxy source) {
        return MessageParser.parseInto(source.getNormalized(), ALL_KEYS);
    }


}
