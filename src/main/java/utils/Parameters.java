package utils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Named request parameters, kept in the order they were put, sent as one JSON object.
 */
public class Parameters {
    private final Map<String, String> values = new LinkedHashMap<>();

    /**
     * A null value removes the name, so it is not sent at all.
     */
    public Parameters put(String name, String value) {
        if (value == null) {
            values.remove(name);
        } else {
            values.put(name, value);
        }
        return this;
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        Iterator<Map.Entry<String, String>> iterator = values.entrySet().iterator();
        try {
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                json.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid parameter name", e);
        }
        return json.toString();
    }

    @Override
    public String toString() {
        return "Parameters" + values;
    }
}
