/*
 * Static lookup from action words to short codes; an unknown action returns null, so callers must
 * handle a missing mapping.
 */
package app.report;

import java.util.HashMap;
import java.util.Map;

public class ActionNames {

    private static final Map<String, String> actionNames = new HashMap<>();

    static {
        actionNames.put("open", "open");
        actionNames.put("close", "close");
        actionNames.put("click", "c");
        actionNames.put("type", "k");
    }

    public static String lookupAction(String action) {
        return actionNames.get(action);
    }

}
