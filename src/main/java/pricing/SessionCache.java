package pricing;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds values kept for the login session (settings read once per login); emptied at logout.
 */
public final class SessionCache {
    private static final SessionCache INSTANCE = new SessionCache();

    private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();

    private SessionCache() {
    }

    public static SessionCache instance() {
        return INSTANCE;
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public void clear() {
        values.clear();
    }
}
