/*
 * Wraps a key-value PropertyMap so text can be parsed into it, serialized back out, replaced
 * wholesale or copied into a plain map. The optional storage name overrides the map's separator,
 * so the name decides how serialized entries are split. put and load both parse text into the same
 * map.
 */
package atws.shared.persistent;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import properties.Loadable;
import properties.PropertyMap;
import properties.TextSerializable;

/**
 * Textually serializable wrapper around a key-value storage which exposes only a limited set of methods.
 */
public class NamedStorage implements Loadable, TextSerializable {

    /**
     * Reads entries with the key-value parser, and uses the storage name as the separator when one
     * was given.
     */
    private final PropertyMap storeView = new PropertyMap() {
        @Override
        protected PropertyMap.Parser getParser() {
            return PropertyMap.keyValueParser;
        }

        @Override
        protected String getSeparator() {
            // A null name, as set by the no-argument constructor, falls back to PropertyMap's own
            // separator.
            return storageName != null ? storageName : super.getSeparator();
        }
    };

    private final String storageName;

    public NamedStorage(String storageName) {
        this.storageName = storageName;
    }

    public NamedStorage() {
        this(null);
    }

    public void put(String values) {
        storeView.load(values);
    }

    @Override
    public void load(String values) {
        put(values);
    }

    @Override
    public String serialize() {
        return storeView.serialize();
    }

    public void replaceAll(Map<String, String> values) {
        // Clearing first means keys missing from values are dropped instead of kept.
        storeView.clear();
        storeView.putAll(values);
    }

    public Map<String, String> copyToMap() {
        // The result is a new HashMap, so callers can change it without touching the stored
        // entries.
        Map<String, String> ret = new HashMap<>();
        for (Map.Entry e : (Set<Map.Entry>) storeView.entrySet()) {
            ret.put((String) e.getKey(), (String) e.getValue());
        }
        return ret;
    }
}
