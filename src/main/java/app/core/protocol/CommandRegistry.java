/*
 * Maps wire codes to Command constants. Each constant records its message-type group, a text code
 * and one or two numeric codes, and registers itself in two static tables while the enum is
 * initialized. Text codes are unique only within a group, so they are looked up per group, while
 * numeric codes share one table across all groups. fromNumeric and fromGroupAndCode read those
 * tables and return null for unknown or unparsable codes.
 */
package app.core.protocol;

import java.util.HashMap;
import java.util.Map;

import app.core.model.TypedKey;

/**
 * Lookup of commands.
 */
public class CommandRegistry {
    /**
     * Enumeration of known commands.
     */
    public enum Command implements TypedKey {
        NONE(MessageTypeRegistry.MessageType.NONE, " ", 0, 0),

        // subscribe messages -----

        USER_CONFIGURATION_REQUEST(MessageTypeRegistry.MessageType.SUBSCRIBE, "R", 23, 24),
        USER_TYPE_CONFIGURATION_REQUEST(MessageTypeRegistry.MessageType.SUBSCRIBE, "RT", 29, 30),
        START_SUBSCRIPTION(MessageTypeRegistry.MessageType.SUBSCRIBE, "I", 1, 1),
        GET_MORE_NOTIFICATIONS(MessageTypeRegistry.MessageType.SUBSCRIBE, "M", 11, 11),
        STOP_SUBSCRIPTION(MessageTypeRegistry.MessageType.SUBSCRIBE, "D", 2, 2),
        META_CONFIGURATION(MessageTypeRegistry.MessageType.SUBSCRIBE, "L", 21, 22),
        SET_CONFIGURATION_LIST(MessageTypeRegistry.MessageType.SUBSCRIBE, "SL", 25, 25),
        SET_CONFIGURATION(MessageTypeRegistry.MessageType.SUBSCRIBE, "S", 26, 26),


        // disclaimer messages -----

        REQUEST_DISCLAIMER(MessageTypeRegistry.MessageType.DISCLAIMER, "R", 7, 7),
        RESPONSE_DISCLAIMER(MessageTypeRegistry.MessageType.DISCLAIMER, "D", 8, 8),
        MARK_DISCLAIMER_READ(MessageTypeRegistry.MessageType.DISCLAIMER, "M", 9, 9),

        // delivery prefs commands -----
        DELIVERY_PREFS_QUERY(MessageTypeRegistry.MessageType.DELIVERY_PREFS, "Q", 26, 26),
        DELIVERY_PREFS_RESPONSE(MessageTypeRegistry.MessageType.DELIVERY_PREFS, "R", 27, 27),
        DELIVERY_PREFS_UPDATE(MessageTypeRegistry.MessageType.DELIVERY_PREFS, "U", 28, 28),
        DELIVERY_PREFS_REMOVE(MessageTypeRegistry.MessageType.DELIVERY_PREFS, "D", 31, 31);


        private final String jsonCode;
        private final TypedKey group;
        private final int fixCode;

        @Override
        public String getName() {
            return jsonCode;
        }

        @Override
        public int getVersion() {
            return fixCode;
        }

        public TypedKey getGroup() {
            return group;
        }

        /**
         * fixCodeAlt is stored only as an extra key in the numeric table, and getVersion reports
         * fixCode. When two constants use the same numeric code, the later-declared one stays in
         * the table, since HashMap.put replaces the entry.
         */
        Command(TypedKey group, String jsonCode, int fixCode, int fixCodeAlt) {
            this.jsonCode = jsonCode;
            this.group = group;
            this.fixCode = fixCode;
            // The per-group map is created by the first constant of each group, so "R" finds
            // USER_CONFIGURATION_REQUEST under SUBSCRIBE and REQUEST_DISCLAIMER under DISCLAIMER.
            Map<String, Command> historyMap = commandsByGroup.get(group);
            if (historyMap == null) {
                historyMap = new HashMap<>();
                commandsByGroup.put(group, historyMap);
            }
            historyMap.put(jsonCode, this);
            commandsByFixCode.put(fixCode, this);
            if (fixCode != fixCodeAlt) {
                commandsByFixCode.put(fixCodeAlt, this);
            }
        }

        /**
         * Any parse failure, including null or non-numeric text, is reported through
         * AppContext.getInstance() and yields null, so setInstance must have run before a bad code
         * arrives. For example, "24" finds USER_CONFIGURATION_REQUEST by its alternate code.
         */
        public static Command fromNumeric(String text) {
            Command res = null;
            try {
                int prop = Integer.parseInt(text);
                res = (commandsByFixCode == null) ? null : commandsByFixCode.get(prop);
            } catch (Exception e) {
                app.core.AppContext.getInstance().getLogger().reportException(e);
            }
            return res;
        }

        public static Command fromGroupAndCode(TypedKey group, String code) {
            Command res = null;
            // An empty code returns null. The first character alone picks the path, so a numeric
            // code ignores the group, and "12x" fails to parse and is reported.
            if (!code.isEmpty()) {
                char c = code.charAt(0);
                if (c >= '0' && c <= '9') {
                    // fix
                    try {
                        int prop = Integer.parseInt(code);
                        res = (commandsByFixCode == null) ? null : commandsByFixCode.get(prop);
                    } catch (Exception e) {
                        app.core.AppContext.getInstance().getLogger().reportException(e);
                        res = null;
                    }
                } else {
                    // json
                    Map<String, Command> historyMap = commandsByGroup.get(group);
                    res = historyMap == null ? null : historyMap.get(code);
                }
            }
            return res;
        }

        @Override
        public String toString() {
            // Renders, for example, START_SUBSCRIPTION(JSON=I, FIX=1); the alternate numeric code
            // is not shown.
            return new StringBuilder().append(name())
                    .append("(JSON=").append(jsonCode)
                    .append(", FIX=").append(fixCode).append(")")
                    .toString();
        }
    }

    private static final Map<TypedKey, Map<String, Command>> commandsByGroup = new HashMap<>();
    private static final Map<Integer, Command> commandsByFixCode = new HashMap<>();
}
