/*
 * Keeps a process-wide set of ids that any thread can register once and later look up, with empty
 * or null ids refused.
 */
package pricing;

import app.LogUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe registry of ids that have been seen.
 */
public class IdRegistry {

    /**
     * This set is static and shared by every caller. It is backed by ConcurrentHashMap, so
     * concurrent adds and lookups need no extra locking.
     */
    private static final Set<String> registeredIds = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public static boolean tryRegister(String type) {
        // Returns true only for the first registration of a non-empty id. A duplicate returns
        // false, and so does a null or empty id.
        return LogUtils.isNotEmpty((CharSequence) type) ? registeredIds.add(type) : false;
    }

    public static boolean isRegistered(String type) {
        return registeredIds.contains(type);
    }

    public static void registerAll(List<String> types) {
        // A null or empty list registers nothing, and the per-id results are dropped.
        if (!LogUtils.isEmptyList(types)) {
            for (String type : types) {
                tryRegister(type);
            }
        }
    }

}
