/*
 * Defines the alert-level fields, each as a label paired with a FIX tag, and gathers every
 * instance into one registry. That registry drives both parsing a message into field values and
 * copying those values from one message into another. AlertDetailsModel uses both: it parses a
 * response, then copies the first parsed message into itself.
 */
package alerts;

import app.NamedSelector;
import app.ObjectVector;
import messages.Message2;
import messages.MessageParser;
import messages.MessageProxy;
import messages.core.FixTags;
import messages.core.FixTags.FixTag;

public class AlertAttribute extends NamedSelector {

    /**
     * This declaration must stay above the constants. Static initializers run in textual order and
     * each constructor adds to this vector, so declaring it later would leave it null when the
     * first constant is built.
     */
    private static final ObjectVector ALL_ATTRIBUTES = new ObjectVector();

    public static AlertAttribute ACCOUNT = new AlertAttribute("account", FixTags.account);
    public static AlertAttribute ORDER_ID = new AlertAttribute("order id", FixTags.orderId);
    public static AlertAttribute ALERT_NAME = new AlertAttribute("alert name", FixTags.alertName);
    public static AlertAttribute ACTIVATED = new AlertAttribute("activated", FixTags.alertActive);
    public static AlertAttribute FG_COLOR = new AlertAttribute("fg color", FixTags.fgColor);
    public static AlertAttribute BG_COLOR = new AlertAttribute("bg color", FixTags.bgColor);
    public static AlertAttribute TIME = new AlertAttribute("time", FixTags.orderTime);
    public static AlertAttribute TRIGGERED = new AlertAttribute("triggered", FixTags.alertTriggered);
    public static AlertAttribute TIF = new AlertAttribute("tif", FixTags.tif);
    public static AlertAttribute EXPIRE_TIME = new AlertAttribute("expire time", FixTags.expireTime);
    public static AlertAttribute REPEATABLE = new AlertAttribute("repeatable", FixTags.alertRepeatable);
    public static AlertAttribute OUTSIDE_RTH = new AlertAttribute("otside rth", FixTags.conditionOutsideRth);
    public static AlertAttribute SEND_MESSAGE = new AlertAttribute("send message", FixTags.alertEmail);
    /**
     * Shares the label "send message" with SEND_MESSAGE but uses a different tag, so both tags are
     * parsed and copied.
     */
    public static AlertAttribute SEND_MESSAGE_ALT = new AlertAttribute("send message", FixTags.alertSendMessage);
    public static AlertAttribute MESSAGE = new AlertAttribute("message", FixTags.alertMessage);
    public static AlertAttribute SHOW_POPUP = new AlertAttribute("show popup", FixTags.alertShowPopup);
    public static AlertAttribute PLAY_AUDIO = new AlertAttribute("play audio", FixTags.alertPlayAudio);
    public static AlertAttribute ALERT_STATUS = new AlertAttribute("alert status", FixTags.orderStatus);
    public static AlertAttribute NOT_EDITABLE = new AlertAttribute("not editable", FixTags.orderNotEditable);
    public static AlertAttribute CONDITION_SIZE = new AlertAttribute("condition size", FixTags.conditionSize);
    public static AlertAttribute MTA_DEFAULTS = new AlertAttribute("mta defaults", FixTags.alertMtaDefaults);
    public static AlertAttribute MTA_BASE_CURRENCY_VALUE = new AlertAttribute("mta base currency value", FixTags.alertMtaCurrency);
    public static AlertAttribute TOLL_ID = new AlertAttribute("toll id", FixTags.toolId);
    public static AlertAttribute MTA_TIMEZONES = new AlertAttribute("mta timezones", FixTags.timeZones);
    public static AlertAttribute NOTIFY_TYPE = new AlertAttribute("notify type", FixTags.alertDefaultType);
    public static AlertAttribute NOTIFY_DESTINATION = new AlertAttribute("notify destination", FixTags.alertDefaultDestination);
    


    /**
     * The constructor is public, so any instance created later also joins the registry and takes
     * part in every later parse and copy.
     */
    public AlertAttribute(String label, FixTag tag) {
        super(label, tag);
        ALL_ATTRIBUTES.add(this);
    }

    /**
     * Parses the normalized form of the source against every registered attribute.
     * AlertDetailsModel treats the first element of the result as a Message2.
     */
    public static ObjectVector attributesFor(MessageProxy source) {
        return MessageParser.parseInto(source.getNormalized(), ALL_ATTRIBUTES);
    }

    /**
     * Walks the registry in registration order. For each attribute it finds the tag through
     * FixTags.findTagById using getCount(), reads that tag's value from the source, and hands the
     * value to applyTo with the target.
     */
    public static void copyValues(Message2 source, Message2 target) {
        for (int i=0; i < ALL_ATTRIBUTES.size(); i++) {
            AlertAttribute attribute = (AlertAttribute)ALL_ATTRIBUTES.get(i);
            FixTag tag = FixTags.findTagById(attribute.getCount());
            messages.core.FixTag value = source.getValue(tag);
            attribute.applyTo(target, value);
        }
        
    }
    

}
