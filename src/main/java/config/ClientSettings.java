package config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Settings of the client that hold for the life of the controller, by name.
 */
public class ClientSettings {
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public String get(String name) {
        return values.get(name);
    }

    public void set(String name, String value) {
        if (value == null) {
            values.remove(name);
        } else {
            values.put(name, value);
        }
    }
}
