/*
 * Keeps option chain settings in four NamedStorage instances: defaults, current settings,
 * per-underlying settings and custom values. Each is persisted as one string under its own
 * preferences key. loadSettings reads them, but only when trading control reports isFopChainCombo.
 * On a load with no stored defaults, it first seeds current settings and defaults according to
 * whether the user is new. Each save method replaces one storage's contents and immediately writes
 * its serialized form back to preferences. getUnderlyingSettings falls back to the defaults when
 * an underlying has nothing saved.
 */
package atws.shared.persistent;

import app.LogUtils;
import atws.shared.app.BaseTwsPlatform.StartupMode;
import properties.AltPropertyMap;
import pricing.TradingControl;

import java.util.HashMap;
import java.util.Map;

/**
 * Storage for option chain quote settings(relevant only to FOPCOMBO) for defaults and each our underlying
 */
public class ChainSettingsStorage {
    private static final String CHAIN_SETTINGS_DEFAULTS = "chain_settings_defaults";
    private static final String CHAIN_SETTINGS_BY_UNDERLYING = "chain_settings_by_underlying";
    private static final String CHAIN_SETTINGS_CUSTOM_VALUES = "chain_settings_custom_values";
    private static final String CHAIN_SETTINGS_DATA = "chain_settings_data";

    /**
     * When seeded by fillDefaults, holds TIME_PERIOD and TRADING_CLASS. It is also the result of
     * getUnderlyingSettings for an underlying with no saved entry.
     */
    private final NamedStorage defaultSettings;
    private final NamedStorage settings;
    private final NamedStorage customValues;
    /**
     * Maps each underlying to the serialized form of that underlying's own NamedStorage, so its
     * values are nested serialized strings.
     */
    private final NamedStorage underlyingSettings;

    public ChainSettingsStorage() {
        defaultSettings = new NamedStorage();
        settings = new NamedStorage();
        customValues = new NamedStorage();
        underlyingSettings = new NamedStorage();
    }

    public void loadSettings(PreferencesWrapper prefs) {
        // When the flag is off, nothing is read and all four storages keep their current contents.
        if (TradingControl.getInstance().getReadOnlyState().isFopChainCombo()) {
            String defaultsData = prefs.getStringOrNull(CHAIN_SETTINGS_DEFAULTS);
            if (defaultsData == null) {
                // StartupMode.valueOf throws IllegalArgumentException for a non-empty string that
                // names no constant. An empty value becomes null, which takes the non-new-user
                // branch.
                String lastUpgradeStateStr = AppPreferences.instance.getLastUpgradeState();
                final StartupMode lastUpgradeState = LogUtils.isNotEmpty(lastUpgradeStateStr)
                        ? StartupMode.valueOf(lastUpgradeStateStr)
                        : null;

                Map<String, String> tempValues = new HashMap<>();
                // New users start with 8 strikes and a 3-month period. Everyone else starts with
                // all strikes and the maximum period.
                if (StartupMode.NEW_USER == lastUpgradeState) {
                    fillDefaults(prefs, tempValues, ChainFilterOption.STRIKES_8.getValue(), ChainFilterOption.MONTHS_3.getValue());
                } else {
                    fillDefaults(prefs, tempValues, ChainFilterOption.STRIKES_ALL.getValue(), ChainFilterOption.MAX.getValue());
                }

                // The defaults key is written here, so later loads find it and take the else
                // branch instead of reseeding.
                defaultSettings.replaceAll(tempValues);
                prefs.putString(CHAIN_SETTINGS_DEFAULTS, defaultSettings.serialize());
            } else {
                defaultSettings.put(defaultsData);
            }

            // Read after any seeding above, which has already written this key through
            // saveSettings.
            String settingsData = prefs.getStringWithDefault(CHAIN_SETTINGS_DATA, "");
            settings.put(settingsData);

            String underlyingData = prefs.getStringWithDefault(CHAIN_SETTINGS_BY_UNDERLYING, "");
            underlyingSettings.put(underlyingData);

            String customValuesData = prefs.getStringWithDefault(CHAIN_SETTINGS_CUSTOM_VALUES, "");
            customValues.put(customValuesData);
        }
    }

    /**
     * Saves strikes and display values as current settings, then leaves time period and trading class
     * values in tempValues.
     *
     * @param tempValues - temporary map reused for both groups of values
     */
    private void fillDefaults(PreferencesWrapper prefs, Map<String, String> tempValues, String strikes, String timePeriod) {
        // The first pair goes to current settings through saveSettings before the map is cleared
        // and refilled for the caller to store as defaults. Reordering these steps would mix the
        // two groups.
        tempValues.put("STRIKES", strikes);
        tempValues.put("DISPLAY", String.valueOf(true));
        saveSettings(prefs, tempValues);

        tempValues.clear();
        tempValues.put("TIME_PERIOD", timePeriod);
        tempValues.put("TRADING_CLASS", ChainFilterOption.ALL_CLASSES.getValue());
    }

    /**
     * Replaces every current setting with the given map and persists the result immediately.
     */
    public void saveSettings(PreferencesWrapper prefs, Map<String, String> values) {
        settings.replaceAll(values);
        prefs.putString(CHAIN_SETTINGS_DATA, settings.serialize());
    }

    public Map<String, String> getSettings() {
        return settings.copyToMap();
    }

    public void saveCustomValues(PreferencesWrapper prefs, Map<String, String> values) {
        customValues.replaceAll(values);
        prefs.putString(CHAIN_SETTINGS_CUSTOM_VALUES, customValues.serialize());
    }

    public Map<String, String> getCustomValues() {
        return customValues.copyToMap();
    }

    /**
     * Rebuilds the whole per-underlying map: it copies the map, replaces this underlying's entry
     * with a freshly serialized storage, and writes everything back. Entries for other underlyings
     * are kept.
     */
    public void saveUnderlyingSettings(PreferencesWrapper prefs, String underlying, Map<String, String> values) {
        Map<String, String> sourceUnderlyingSettings = underlyingSettings.copyToMap();
        // The nested storage is built with AltPropertyMap.altDefaultValue here and in
        // getUnderlyingSettings. Both must use the same argument, or the entry will not read back.
        NamedStorage currentUnderlyingSettings = new NamedStorage(AltPropertyMap.altDefaultValue);
        currentUnderlyingSettings.replaceAll(values);
        sourceUnderlyingSettings.put(underlying, currentUnderlyingSettings.serialize());
        underlyingSettings.replaceAll(sourceUnderlyingSettings);
        prefs.putString(CHAIN_SETTINGS_BY_UNDERLYING, underlyingSettings.serialize());
    }

    public Map<String, String> getUnderlyingSettings(String underlying) {
        Map<String, String> sourceUnderlyingSettings = underlyingSettings.copyToMap();
        NamedStorage currentUnderlyingSettings = new NamedStorage(AltPropertyMap.altDefaultValue);
        // A missing entry is passed through orEmpty rather than as null. If nothing is parsed, the
        // result is empty and the defaults are copied in below.
        currentUnderlyingSettings.put(LogUtils.orEmpty(sourceUnderlyingSettings.get(underlying)));
        Map<String, String> resultSettings = currentUnderlyingSettings.copyToMap();
        if (resultSettings.isEmpty()) {
            // if we do not have underlying related settings, then we return defaults
            resultSettings.putAll(defaultSettings.copyToMap());
        }
        return resultSettings;
    }
}
