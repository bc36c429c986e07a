/*
 * Reads and writes typed values in one Android SharedPreferences file, chosen at construction: the
 * app default file when no name is given, otherwise a named file. Each getter forwards to
 * SharedPreferences with either a caller default or a fixed false, zero or null. Each setter opens
 * a fresh Editor, applies one change and calls commit, so the value is on disk before the method
 * returns. copyPreferences reads another wrapper's underlying map and replays its entries here
 * according to each value's runtime type.
 */
package atws.shared.persistent;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import app.LogUtils;

import java.util.Map;
import java.util.Set;

/**
 * Wrapper over the Android shared preferences; every write is committed immediately.
 */
public class PreferencesWrapper {
    private final Context context;
    private final SharedPreferences preferences;

    public PreferencesWrapper(Context context) {
        this(null, context);
    }

    /**
     * @param name            Saves/reads using the given preferences name or the default name
     *                        if {@code name} is {@code null}
     */
    public PreferencesWrapper(String name, Context context) {
        this.context = context;
        // A null name selects the default file, so the one-argument constructor and passing null
        // here see the same data.
        preferences = (name == null) ?
                PreferenceManager.getDefaultSharedPreferences(this.context) :
                this.context.getSharedPreferences(name, Context.MODE_APPEND);
    }

    /**
     * Returns null when the key is absent; a key stored with another type makes SharedPreferences
     * throw ClassCastException rather than return the default.
     */
    public String getStringOrNull(String option) {
        return preferences.getString(option, null);
    }

    public String getStringWithDefault(String option, String defaultValue) {
        return preferences.getString(option, defaultValue);
    }

    public boolean getBoolean(String option) {
        // An absent key reads as false, so callers need contains to tell "unset" from "false".
        return getBooleanWithDefault(option, false);
    }

    public boolean contains(String option) {
        return preferences.contains(option);
    }

    public boolean getBooleanWithDefault(String option, boolean defaultValue) {
        return preferences.getBoolean(option, defaultValue);
    }

    public long getLongOrZero(String option) {
        return getLongWithDefault(option, 0L);
    }

    public long getLongWithDefault(String option, long defaultValue) {
        return preferences.getLong(option, defaultValue);
    }


    public int getIntOrZero(String option) {
        return getIntWithDefault(option, 0);
    }

    public int getIntWithDefault(String option, int defaultValue) {
        return preferences.getInt(option, defaultValue);
    }

    public float getFloatWithDefault(String option, float defaultValue) {
        return preferences.getFloat(option, defaultValue);
    }

    public boolean isEmpty() {
        // Builds the full map of entries only to test emptiness, so the cost grows with the number
        // of stored keys.
        return preferences.getAll().isEmpty();
    }

    private Editor getEditor() {
        Editor editor;
        editor = preferences.edit();
        return editor;
    }

    public void putString(String option, String value) {
        Editor editor = getEditor();
        editor.putString(option, value);
        // commit writes synchronously on the calling thread; its boolean result is not passed back
        // to the caller.
        editor.commit();

    }

    public void remove(String option) {
        Editor editor = getEditor();
        editor.remove(option);
        // Removing a key that is not present still commits and leaves the file unchanged.
        editor.commit();
    }

    public void putBoolean(String option, boolean value) {
        Editor editor = getEditor();
        editor.putBoolean(option, value);
        editor.commit();
    }

    public void putLong(String option, long value) {
        Editor editor = getEditor();
        editor.putLong(option, value);
        editor.commit();
    }

    public void putInt(String option, int value) {
        Editor editor = getEditor();
        editor.putInt(option, value);
        editor.commit();
    }

    public void putFloat(String option, float value) {
        Editor editor = getEditor();
        editor.putFloat(option, value);
        editor.commit();
    }

    /**
     * keys acts as a filter: null copies every source entry, otherwise only source entries whose
     * key is in the set. Keys in the set but absent from the source are ignored, and entries
     * already here that the source lacks are left untouched.
     */
    public void copyPreferences(PreferencesWrapper sourcePrefs, Set<String> keys) {
        Editor editor = preferences.edit();
        Map<String, ?> all = sourcePrefs.preferences.getAll();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            String key = entry.getKey();
            if (keys != null && !keys.contains(key)) {
                continue;
            } else {
                Object value = entry.getValue();
                if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                } else if (value instanceof Float) {
                    editor.putFloat(key, (Float) value);
                } else if (value instanceof Integer) {
                    editor.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    editor.putLong(key, (Long) value);
                } else if (value instanceof String) {
                    editor.putString(key, (String) value);
                } else {
                    // Any other stored type, for example a Set<String> written with putStringSet,
                    // is logged and not copied.
                    LogUtils.logFailure(String.format("PreferencesWrapper copy: failed to copy key=%s with value=%s", key, value));
                }
                // Commits once per key, so each copied entry is on disk before the next is
                // handled; an entry that was only logged still triggers a commit with nothing
                // pending.
                editor.commit();
            }
        }

    }

}
