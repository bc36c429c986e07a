/*
 * Attaches behaviour to entries of a settings screen reached through a PreferenceHost: resetting
 * suppressed messages, changing the language behind a restart dialog, and showing the app version.
 * The host calls each setup method separately, and those that look up a key do nothing when the
 * key is absent. The language listener and cancelLanguageTask share the languageTask field, so
 * cancelLanguageTask can dismiss a restart dialog that is still showing.
 */
package atws.shared.activity.config;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.Toast;

import app.LogUtils;

import atws.shared.AppResources.StringRes;
import atws.shared.activity.login.LocaleManager;
import atws.shared.persistent.AppPreferences;
import atws.shared.persistent.ClosePositionsStorage;
import atws.shared.lang.ResourceLookup;

import pricing.TradingControl;

public class SettingsPreferenceController {

    public static String AUTOLOGOUT_DELAY_KEY = "AUTOLOGOUT_DELAY";
    public static String EXPRESS_LOGIN_KEY = "EXPRESS_LOGIN";
    private final PreferenceHost preferences;
    /**
     * Restart dialog currently showing. It is set when a language is picked, cleared by onRestart
     * or cancelLanguageTask, and null otherwise.
     */
    private LocaleManager.RestartLanguageDialog languageTask;

    /**
     * Fetched on every call rather than cached, so the current TradingControl instance is used.
     */
    private static TradingControl getController() {
        return TradingControl.getInstance();
    }

    public SettingsPreferenceController(PreferenceHost preferences) {
        this.preferences = preferences;
    }

    public void setupSuppressedMessages() {
        Preference suppressedMessages = preferences.findPreference("SUPPRESSED_MESSAGES");

        if (suppressedMessages != null) {
            suppressedMessages.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    getController().clearErrorContracts();
                    ClosePositionsStorage.clearOnLogout();
                    Toast.makeText(preferences.getActivity(), ResourceLookup.getString(StringRes.MSG_RESET), Toast.LENGTH_SHORT).show();
                    // Returning false leaves the click to the default Preference handling after
                    // the reset and toast.
                    return false;
                }
            });
        }
    }

    public void setupLanguage(final ListPreference languagePref, final Context context) {
        LocaleManager.initLanguagePreference(languagePref);
        languagePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String newLang = (String) newValue;
                LogUtils.logRecord("LANG selected " + newLang);

                // The choice is stored first; initLanguagePreference then runs again and its
                // returned string goes to the restart dialog.
                AppPreferences.instance.setLanguage(newLang);

                final String nativeLang = LocaleManager.initLanguagePreference(languagePref);
                languageTask = new LocaleManager.RestartLanguageDialog(context, nativeLang) {
                    @Override
                    public void onRestart() {
                        // Dismissing and clearing the field here keeps a later cancelLanguageTask
                        // from acting on a finished dialog.
                        dismissDialog();
                        languageTask = null;
                    }
                };
                languageTask.showDialog();
                // Returning false stops the ListPreference from saving the value itself, because
                // it was already stored through AppPreferences.
                return false;
            }
        });
    }

    /**
     * Calling this again does nothing once the field is null.
     */
    public void cancelLanguageTask() {
        if (languageTask != null) {
            languageTask.dismissDialog();
            languageTask = null;
        }
    }

    /**
     * Fills the VERSION entry's summary from AppPreferences, or does nothing if the entry is
     * absent.
     */
    public void setupVersion() {
        Preference version = preferences.findPreference("VERSION");
        if (version != null) {
            version.setSummary(AppPreferences.instance.getVersion());
        }
    }
}
