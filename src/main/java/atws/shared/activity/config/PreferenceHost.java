/*
 * A ConfigContext that can also look up Preference objects by key, as SettingsPreferenceController
 * does.
 */
package atws.shared.activity.config;

import android.preference.Preference;

public interface PreferenceHost extends ConfigContext {
    Preference findPreference(CharSequence key);
}
