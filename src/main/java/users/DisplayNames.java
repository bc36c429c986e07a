package users;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Display names for login names, for users whose login name is not what the app should show.
 */
public final class DisplayNames {
    private static final Map<String, String> names = new ConcurrentHashMap<>();

    private DisplayNames() {
    }

    public static void register(String loginName, String displayName) {
        names.put(loginName, displayName);
    }

    /**
     * Null for a null login name or one without a display name.
     */
    public static String resolve(String loginName) {
        return loginName != null ? names.get(loginName) : null;
    }
}
