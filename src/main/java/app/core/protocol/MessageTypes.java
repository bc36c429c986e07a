/*
 * Holds shared JSON property keys as static constants, each a typed property object (string,
 * integer, boolean, array or object) bound to a short key, plus a StatusCode enumeration whose
 * text form is its lowercase name. The constants carry nothing beyond their key and are created
 * once, when the class loads.
 */
package app.core.protocol;

import app.core.model.JsonProperty.ArrayProperty;
import app.core.model.JsonProperty.BooleanProperty;
import app.core.model.JsonProperty.IntegerProperty;
import app.core.model.JsonProperty.ObjectProperty;
import app.core.model.JsonProperty.StringProperty;

/**
 * JSON property keys used in messages.
 */
public class MessageTypes {
    /**
     * The key "A" is also declared as the boolean ALT_ACK_TYPE, making it the only key string used
     * twice in this class.
     */
    public static final StringProperty ACK_TYPE = new StringProperty("A");
    /**
     * Integer-valued keys are BATCH_NOTIFICATION_TYPE, NOTIFY_TYPE, DATA_TYPE, VERSION_TYPE,
     * TF_TYPE and TT_TYPE.
     */
    public static final IntegerProperty BATCH_NOTIFICATION_TYPE = new IntegerProperty("BN");
    public static final StringProperty CHAT_TYPE = new StringProperty("C");
    public static final StringProperty INFO_TYPE = new StringProperty("I");
    public static final StringProperty NAME_TYPE = new StringProperty("NM");
    /**
     * Boolean-valued keys are HEADER_TYPE, MESSAGE_TYPE, ALT_ACK_TYPE, OK_TYPE, MO_TYPE, MT_TYPE,
     * REQUEST_TYPE and HT_TYPE. Every key not named as integer, boolean, array or object holds a
     * string.
     */
    public static final BooleanProperty HEADER_TYPE = new BooleanProperty("H");
    public static final StringProperty DATE_TYPE = new StringProperty("DT");
    /**
     * ERROR_TYPE and TI_TYPE are the only array-valued keys, and PARAM_TYPE is the only
     * object-valued one.
     */
    public static final ArrayProperty ERROR_TYPE = new ArrayProperty("E");
    public static final BooleanProperty MESSAGE_TYPE = new BooleanProperty("M");
    public static final BooleanProperty ALT_ACK_TYPE = new BooleanProperty("A");
    public static final StringProperty FILE_CONTENT_TYPE = new StringProperty("FC");
    public static final StringProperty FILE_DATA_TYPE = new StringProperty("FD");
    public static final StringProperty FILE_NAME_TYPE = new StringProperty("FN");
    public static final StringProperty ERROR_RESPONSE_TYPE = new StringProperty("ER");
    public static final BooleanProperty OK_TYPE = new BooleanProperty("OK");
    public static final StringProperty SESSION_TYPE = new StringProperty("S");
    public static final StringProperty TEXT_TYPE = new StringProperty("T");
    public static final IntegerProperty NOTIFY_TYPE = new IntegerProperty("N");
    public static final StringProperty MD_TYPE = new StringProperty("MD");
    public static final StringProperty MS_TYPE = new StringProperty("MS");
    public static final BooleanProperty MO_TYPE = new BooleanProperty("MO");
    public static final BooleanProperty MT_TYPE = new BooleanProperty("MT");
    public static final IntegerProperty DATA_TYPE = new IntegerProperty("D");
    public static final StringProperty ID_TYPE = new StringProperty("ID");
    public static final IntegerProperty VERSION_TYPE = new IntegerProperty("V");
    public static final StringProperty PB_TYPE = new StringProperty("PB");
    public static final StringProperty PC_TYPE = new StringProperty("PC");
    public static final StringProperty PN_TYPE = new StringProperty("PN");
    public static final ObjectProperty PARAM_TYPE = new ObjectProperty("P");
    public static final BooleanProperty REQUEST_TYPE = new BooleanProperty("R");
    public static final StringProperty SS_TYPE = new StringProperty("SS");
    public static final ArrayProperty TI_TYPE = new ArrayProperty("TI");
    public static final IntegerProperty TF_TYPE = new IntegerProperty("TF");
    public static final IntegerProperty TT_TYPE = new IntegerProperty("TT");
    public static final StringProperty UI_TYPE = new StringProperty("UI");
    public static final StringProperty HD_TYPE = new StringProperty("HD");
    public static final BooleanProperty HT_TYPE = new BooleanProperty("HT");

    /**
     * Enumeration of accepted status codes.
     */
    public enum StatusCode {
        OET,
        DS,
        REP,
        ORT,
        PBI,
        MTA,
        RSK,
        PRL,
        STL,
        INVALID;

        @Override
        public String toString() {
            // Lowercases the constant name, so OET prints as "oet" and INVALID as "invalid".
            // name() still returns the uppercase form, which is the form valueOf expects.
            return name().toLowerCase();
        }
    }
}
