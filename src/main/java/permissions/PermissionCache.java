package permissions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Trading permissions the server granted during the session, keyed by permission name. They
 * belong to one login and are dropped on logout.
 */
public final class PermissionCache {
    private static final Map<String, Boolean> permissions = new ConcurrentHashMap<>();

    private PermissionCache() {
    }

    public static void put(String name, boolean granted) {
        permissions.put(name, granted);
    }

    /**
     * Null when the server has not said.
     */
    public static Boolean get(String name) {
        return permissions.get(name);
    }

    public static void reset() {
        permissions.clear();
    }
}
