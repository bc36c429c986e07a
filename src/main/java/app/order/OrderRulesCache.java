/*
 * Keeps one static map from key to OrderRulesResponse shared by all callers. get and getCached do
 * the same lookup and return null for unknown keys.
 */
package app.order;

import java.util.Hashtable;

public class OrderRulesCache {

    private static final Hashtable cache = new Hashtable();

    public static OrderRulesResponse get(String key) { return (OrderRulesResponse) cache.get(key); }

    public static OrderRulesResponse getCached(String key) { return get(key); }

    public static void put(String key, OrderRulesResponse response) { cache.put(key, response); }

    public static void clear() { cache.clear(); }
}
