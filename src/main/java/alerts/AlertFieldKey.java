/*
 * Declares the fields that make up one alert condition, each as a label paired with a FIX tag.
 * Every instance is registered in ALL_KEYS, and fieldsFor parses a message's normalized form
 * against that registry. AlertDetailsModel keeps the parsed result as its condition groups.
 */
package alerts;

import app.NamedSelector;
import app.ObjectVector;
import messages.MessageParser;
import messages.MessageProxy;
import messages.core.FixTags;
import messages.core.FixTags.FixTag;

public class AlertFieldKey extends NamedSelector {

    /**
     * This declaration must stay above the constants, because static fields initialize in textual
     * order and each constructor adds to this vector.
     */
    private static final ObjectVector ALL_KEYS = new ObjectVector();

    public static AlertFieldKey ALERT_TYPE = new AlertFieldKey("type", FixTags.conditionType);
    public static AlertFieldKey CONID_EX = new AlertFieldKey("conid Ex", FixTags.conidex);
    public static AlertFieldKey CONTRACT_DESCRIPTION = new AlertFieldKey("contract description", FixTags.contractDescription1);
    public static AlertFieldKey OPERATOR = new AlertFieldKey("operator", FixTags.conditionOperator);
    public static AlertFieldKey TRIGGER_METHOD = new AlertFieldKey("trigger method", FixTags.conditionTriggerMethod);
    public static AlertFieldKey VALUE = new AlertFieldKey("value", FixTags.conditionValue);
    public static AlertFieldKey LOGIC_BIND = new AlertFieldKey("logic bind", FixTags.conditionLogicBind);
    public static AlertFieldKey TIME_ZONE = new AlertFieldKey("time zone", FixTags.conditionTimeZone);
    

    /**
     * The constructor is public, so any key created later is also used by every later fieldsFor
     * call.
     */
    public AlertFieldKey(String label, FixTag tag) {
        super(label, tag);
        ALL_KEYS.add(this);
    }

    public static ObjectVector fieldsFor(MessageProxy source) {
        return MessageParser.parseInto(source.getNormalized(), ALL_KEYS);
    }
    

}
