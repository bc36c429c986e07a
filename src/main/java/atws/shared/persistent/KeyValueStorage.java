/*
 * Keeps string-keyed values in one of two modes chosen at construction. With a non-null
 * preferences handle, the typed gets and puts, contains and remove go to the Android
 * SharedPreferences file; otherwise they go to an insertion-ordered map, locked by synchronizing
 * on that map. replaceAll, copyToMap, serialize and put(String) work on the map alone in either
 * mode, so the text round trip needs a storage built without a context.
 */
package atws.shared.persistent;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * String keyed values. Built with a name and a context, the values live in the named
 * SharedPreferences file; built without, they live in memory and travel as one text made by
 * serialize() and read back by put(String).
 */
public class KeyValueStorage {

    private static final char ENTRY_SEPARATOR = ';';
    private static final char VALUE_SEPARATOR = '=';
    private static final char ESCAPE = '\\';

    /**
     * Null selects the in-memory mode for the object's whole lifetime.
     */
    private final SharedPreferences preferences;
    /**
     * Insertion order here becomes the entry order of serialize().
     */
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public KeyValueStorage() {
        preferences = null;
    }

    public KeyValueStorage(String name, Context context) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getStringOrNull(String key) {
        if (preferences != null) {
            return preferences.getString(key, null);
        }
        synchronized (values) {
            return values.get(key);
        }
    }

    public String getStringWithDefault(String key, String defaultValue) {
        String value = getStringOrNull(key);
        return value == null ? defaultValue : value;
    }

    public void putString(String key, String value) {
        if (preferences != null) {
            // apply() writes asynchronously. Passing a null value to SharedPreferences removes the
            // key, matching the in-memory branch.
            preferences.edit().putString(key, value).apply();
        } else {
            synchronized (values) {
                if (value == null) {
                    values.remove(key);
                } else {
                    values.put(key, value);
                }
            }
        }
    }

    public boolean getBooleanWithDefault(String key, boolean defaultValue) {
        if (preferences != null) {
            return preferences.getBoolean(key, defaultValue);
        }
        // In memory the flag is stored as text, so any value other than "true" (ignoring case)
        // reads as false; "yes", for example, gives false.
        String value = getStringOrNull(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public void putBoolean(String key, boolean value) {
        if (preferences != null) {
            preferences.edit().putBoolean(key, value).apply();
        } else {
            putString(key, String.valueOf(value));
        }
    }

    public int getIntWithDefault(String key, int defaultValue) {
        if (preferences != null) {
            return preferences.getInt(key, defaultValue);
        }
        String value = getStringOrNull(key);
        if (value == null) {
            return defaultValue;
        }
        // Text that does not parse, such as "12a", yields the default instead of an exception.
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void putInt(String key, int value) {
        if (preferences != null) {
            preferences.edit().putInt(key, value).apply();
        } else {
            putString(key, String.valueOf(value));
        }
    }

    public boolean contains(String key) {
        if (preferences != null) {
            return preferences.contains(key);
        }
        synchronized (values) {
            return values.containsKey(key);
        }
    }

    public void remove(String key) {
        if (preferences != null) {
            preferences.edit().remove(key).apply();
        } else {
            synchronized (values) {
                values.remove(key);
            }
        }
    }

    /** Drops the in-memory values and takes the given ones. */
    public void replaceAll(Map<String, String> data) {
        // Entries with a null key or a null value are dropped, and null data leaves the map empty.
        // Preferences are not touched.
        synchronized (values) {
            values.clear();
            if (data != null) {
                for (Map.Entry<String, String> e : data.entrySet()) {
                    if (e.getKey() != null && e.getValue() != null) {
                        values.put(e.getKey(), e.getValue());
                    }
                }
            }
        }
    }

    /** A copy of the in-memory values. */
    public Map<String, String> copyToMap() {
        synchronized (values) {
            return new LinkedHashMap<String, String>(values);
        }
    }

    /**
     * The in-memory values as "key=value;" entries, with '\', '=' and ';' escaped by '\'.
     */
    public String serialize() {
        // Example: key "a=b" with value "c;" is written as a\=b, then '=', then c\;, then the
        // closing ';', giving a\=b=c\;;.
        StringBuilder sb = new StringBuilder();
        synchronized (values) {
            for (Map.Entry<String, String> e : values.entrySet()) {
                escape(e.getKey(), sb);
                sb.append(VALUE_SEPARATOR);
                escape(e.getValue(), sb);
                sb.append(ENTRY_SEPARATOR);
            }
        }
        return sb.toString();
    }

    /**
     * Reads a text made by serialize() and merges its entries into the in-memory values.
     */
    public void put(String serialized) {
        // Parsed entries are merged into the existing values without clearing them. Null or empty
        // text changes nothing.
        if (serialized == null || serialized.length() == 0) {
            return;
        }
        StringBuilder key = new StringBuilder();
        StringBuilder value = new StringBuilder();
        StringBuilder current = key;
        boolean escaped = false;
        synchronized (values) {
            for (int i = 0; i < serialized.length(); i++) {
                char c = serialized.charAt(i);
                if (escaped) {
                    current.append(c);
                    escaped = false;
                } else if (c == ESCAPE) {
                    escaped = true;
                } else if (c == VALUE_SEPARATOR && current == key) {
                    current = value;
                } else if (c == ENTRY_SEPARATOR) {
                    // An entry with an empty key, such as "=x;", is skipped, and the buffers are
                    // reset for the next entry.
                    if (key.length() > 0) {
                        values.put(key.toString(), value.toString());
                    }
                    key.setLength(0);
                    value.setLength(0);
                    current = key;
                } else {
                    current.append(c);
                }
            }
            // A last entry without a trailing ';' is kept only if its '=' was seen, and a dangling
            // '\' at the end is dropped. Example: "a=1;b\;c=2" gives a mapped to "1" and "b;c"
            // mapped to "2".
            if (key.length() > 0 && current == value) {
                values.put(key.toString(), value.toString());
            }
        }
    }

    /**
     * Puts '\' before each of the three special characters so put(String) reads them back as
     * literal text.
     */
    private static void escape(String text, StringBuilder sb) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == ESCAPE || c == VALUE_SEPARATOR || c == ENTRY_SEPARATOR) {
                sb.append(ESCAPE);
            }
            sb.append(c);
        }
    }
}
