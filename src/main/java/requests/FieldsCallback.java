package requests;

import java.util.Map;

/**
 * Receives the field values of a fields request, keyed by tag, or the error text.
 */
public interface FieldsCallback {
    void onFields(Map<Integer, String> fields);

    void onError(String error);
}
