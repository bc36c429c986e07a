package requests;

import java.util.Map;

/**
 * Receives the fields of the record a lookup found, keyed by tag, or the error text.
 */
public interface LookupCallback {
    void onFound(Map<Integer, String> fields);

    void onError(String error);
}
