/*
 * Keeps one shared, thread-safe map of session orders keyed by order id, reached through
 * instance().
 */
package pricing;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds orders looked up during the session, by order id; emptied at logout.
 */
public final class OrderCache {
    private static final OrderCache INSTANCE = new OrderCache();

    private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();

    private OrderCache() {
    }

    public static OrderCache instance() {
        return INSTANCE;
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        // ConcurrentHashMap rejects null values, so putting null removes the entry instead, and
        // get then returns null for that key.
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
