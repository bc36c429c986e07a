/*
 * Maps message-type codes to MessageType constants. Each constant registers its text and numeric
 * code in two static tables as the enum is initialized, and fromCode reads whichever table the
 * code's first character selects.
 */
package app.core.protocol;

import java.util.HashMap;
import java.util.Map;

import app.core.model.TypedKey;

/**
 * Lookup of message types.
 */
public class MessageTypeRegistry {
    public enum MessageType implements TypedKey {
        NONE(" ", 0),
        SUBSCRIBE("S", 1),
        NOTIFICATION("N", 3),
        MARK_READ("M", 4),
        UPDATE("U", 5),
        BADGE_NUMBER("BN", 6),
        DISCLAIMER("D", 7),
        GENERIC_ACK("A", 10),
        DELIVERY_PREFS("P", 26),
        HTML("H", 12),
        HTMLR("HR", 13);

        private final String jsonCode;
        private final int fixCode;

        @Override
        public String getName() {
            return jsonCode;
        }

        @Override
        public int getVersion() {
            return fixCode;
        }

        MessageType(String jsonCode, int fixCode) {
            this.jsonCode = jsonCode;
            this.fixCode = fixCode;
            byJsonCode.put(jsonCode, this);
            byFixCode.put(fixCode, this);
        }

        public static MessageType fromCode(String code) {
            // The code must be non-empty, since charAt(0) throws on an empty string. A leading
            // digit picks the numeric table, so "26" gives DELIVERY_PREFS and "BN" gives
            // BADGE_NUMBER, while unknown codes give null.
            char c = code.charAt(0);
            MessageType res;
            if (c >= '0' && c <= '9') {
                try {
                    int prop = Integer.parseInt(code);
                    res = byFixCode.get(prop);
                } catch (Exception e) {
                    app.core.AppContext.getInstance().getLogger().reportException(e);
                    res = null;
                }
            } else {
                res = byJsonCode.get(code);
            }
            return res;
        }

        @Override
        public String toString() {
            return new StringBuilder().append(name())
                    .append("(JSON=").append(jsonCode)
                    .append(", FIX=").append(fixCode).append(")")
                    .toString();
        }
    }

    private static final Map<String, MessageType> byJsonCode = new HashMap<>();
    private static final Map<Integer, MessageType> byFixCode = new HashMap<>();
}
