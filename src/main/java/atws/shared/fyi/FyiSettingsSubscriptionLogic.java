/*
 * Loads, holds and saves the user's FYI notification settings for a settings activity reached
 * through a StatefulActivityBinder. subscribe() starts a subscribe state and watches the full
 * configuration list. When that list arrives, an observer for the user's active configurations is
 * added, and the first active list is merged with the full list in a task posted to the activity,
 * giving a FyiConfigurationData that is handed to the FyiListView host. Edits go into that model
 * through its sections, properties and change flags, and saveFyiConfig() writes changed sections
 * and the push registration through the configuration service before starting the finish action.
 */
package atws.shared.fyi;

import android.app.Activity;

import app.LogUtils;
import app.StringUtils;
import app.config.FyiConfiguration;
import app.config.ConfigurationObserver;
import app.config.ConfigurationWatcher;
import app.config.PropertyBounds;
import app.config.PropertyType;
import app.core.message.InternedKey;
import app.core.protocol.BaseListener;
import atws.shared.activity.base.StatefulActivityBinder;
import atws.shared.app.WorkerSubsystem;
import atws.shared.app2.ComponentLocator;
import atws.shared.gcm.GcmAvailability;
import atws.shared.gcm.GcmAvailabilityListener;
import atws.shared.gcm.GcmRegistrationService;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import notify.FyiManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FyiSettingsSubscriptionLogic {

    /**
     * Explicit host; while it is null, getSettingsHost falls back to the binder's activity.
     */
    private FyiListView m_settingsHost;
    private FyiConfigurationData m_configData;
    private final StatefulActivityBinder<? extends Activity> m_activityBase;
    /**
     * Each action is started when its work begins and later passed to registerActivityListener on
     * every completion path, success or failure.
     */
    private final StatefulActivityBinder<? extends Activity>.StateAction m_subscribeAction;
    private final StatefulActivityBinder<? extends Activity>.StateAction m_saveAction;
    private final StatefulActivityBinder<? extends Activity>.FinishAction m_finishAction;

    /**
     * The full list of available configurations comes from the watcher, and the user's active list
     * from the observer; FyiConfigurationData is built from both.
     */
    private List<FyiConfiguration> m_allConfigs;
    private List<FyiConfiguration> m_storedConfigs;

    public FyiSettingsSubscriptionLogic(StatefulActivityBinder<? extends Activity> activityBase) {
        m_activityBase = activityBase;
        m_subscribeAction = m_activityBase.new StateAction();
        m_saveAction = m_activityBase.new StateAction();
        m_finishAction = m_activityBase.new FinishAction();
    }

    public FyiConfigurationData getConfigData() {
        return m_configData;
    }

    public void subscribe() {
        LogUtils.logMessage("FyiSettingsSubscriptionLogic.subscribe()");
        // The state is started before listeners are added, so callbacks that arrive at once find
        // it running. The watcher for all configurations must fire before the observer for active
        // configurations is added.
        m_subscribeAction.start();
        GcmRegistrationService.addStatusListener(m_gcmListener);
        ComponentLocator.getAppHost().getConfigurationService().addConfigurationWatcher(m_allConfigCallback);
    }

    public void unsubscribe() {
        LogUtils.logMessage("FyiSettingsSubscriptionLogic.unsubscribe()");
        GcmRegistrationService.removeStatusListener(m_gcmListener);
        // Both actions are passed to registerActivityListener, as they are on their normal
        // completion paths.
        registerActivityListener(m_subscribeAction);
        registerActivityListener(m_saveAction);
    }

    protected void applyConfiguration(final List<FyiConfiguration> configs) {
        // Only the first active list is applied; m_storedConfigs is set inside the posted task,
        // and later deliveries only reach the registerActivityListener call.
        if (m_storedConfigs == null) {
            postToActivity(new Runnable() {
                @Override
                public void run() {
                    try {
                        m_storedConfigs = configs;
                        FyiListView settingsHost = getSettingsHost();
                        // The model is built only when a FyiListView host exists and the activity
                        // is active; an existing model is re-initialised in place rather than
                        // replaced.
                        if (settingsHost != null && m_activityBase.isActive()) {
                            if (m_configData == null) {
                                m_configData = new FyiConfigurationData(m_allConfigs, m_storedConfigs);
                            } else {
                                m_configData.init(m_allConfigs, m_storedConfigs);
                            }
                            settingsHost.onConfigReceived(m_configData);
                        }
                    } catch (Exception e) {
                        LogUtils.logException(e);
                    } finally {
                        registerActivityListener(m_subscribeAction);
                    }
                }
            });
        } else {
            registerActivityListener(m_subscribeAction);
        }
    }

    /**
     * Static, so callers can save a list without an instance; the listener receives the service's
     * int or string result.
     */
    public static void saveConfiguration(List<FyiConfiguration> configuration, BaseListener baseListener) {
        ComponentLocator.getAppHost().getConfigurationService().saveConfigurations(configuration, baseListener);
    }

    private final ConfigurationObserver m_activeConfigCallback = new ConfigurationObserver() {
        @Override
        public void onConfigurationsReceived(int id, List<FyiConfiguration> activeSettings) {
            LogUtils.logMessage("FyiSettingsSubscriptionLogic.gotActiveConfiguration()");
            // Discrepancies are checked both ways, the full list against the active list and the
            // active list against the full list, before the list is applied.
            FyiManager.checkDiscrepancy(m_allConfigs, activeSettings);
            FyiManager.checkDiscrepancy(activeSettings, m_allConfigs);
            applyConfiguration(activeSettings);
        }

        @Override
        public void onStringValue(final String str) {
            LogUtils.logFailure(str);
        }

        @Override
        public void onIntValue(int result) {}
    };

    private final ConfigurationWatcher m_allConfigCallback = new ConfigurationWatcher() {
        @Override
        public void onConfigurationsUpdated(int id, final List<FyiConfiguration> allSettings) {
            LogUtils.logMessage("FyiSettingsSubscriptionLogic.gotAllConfiguration()");
            // Must be stored before the observer is added, because applyConfiguration builds the
            // model from m_allConfigs.
            m_allConfigs = allSettings;
            ComponentLocator.getAppHost().getConfigurationService().addConfigurationObserver(m_activeConfigCallback);
        }

        @Override
        public void onStringValue(String str) {
            LogUtils.logFailure(str);
        }

        @Override
        public void onIntValue(int result) {}
    };

    /**
     * Runs the task through the binder's postTask; applyConfiguration and the GCM listener reach
     * the activity side this way.
     */
    public void postToActivity(final Runnable runnable) {
        m_activityBase.postTask(runnable);
    }

    protected void registerActivityListener(StatefulActivityBinder.BaseState state) {
        m_activityBase.setRow(state);
    }

    private final GcmAvailabilityListener m_gcmListener = new GcmAvailabilityListener() {
        @Override
        public void onAvailabilityChanged(final GcmAvailability availability) {
            final FyiListView settingsHost = getSettingsHost();
            // Host and activity state are checked when the event arrives, not when the posted task
            // runs.
            if (settingsHost != null && m_activityBase.isActive()) {
                postToActivity(new Runnable() {
                    @Override
                    public void run() {
                        settingsHost.onGcmAvailability(availability);
                    }
                });
            }
        }
    };

    public Activity getActivity() {
        return m_activityBase.getHost();
    }

    protected FyiListView getSettingsHost() {
        FyiListView fyiListView;
        // Returns the explicit host when set; otherwise the host activity if it implements
        // FyiListView, else null when there is no activity or it is of another type.
        if (m_settingsHost == null) {
            Activity activity = getActivity();
            fyiListView = activity != null && (activity instanceof FyiListView) ? (FyiListView) activity : null;
        } else {
            fyiListView = m_settingsHost;
        }
        return fyiListView;
    }

    public void saveFyiConfig() {
        LogUtils.logMessage("FYIConfigurationData.saveFyiConfig()");
        // With no model, or with neither flag set, the activity state finishes at once without any
        // save.
        if (m_configData == null || (!m_configData.isChanged() && !m_configData.isPushChanged())) {
            LogUtils.logMessage("finishActivityState.startAction()");
            m_finishAction.start();
            return;
        }
        if (m_configData.isChanged()) {
            LogUtils.logMessage(" data was changed by user. start save...");
            m_saveAction.start();
            // The save runs as a task posted to WorkerSubsystem, and the active list is built from
            // the model inside that task.
            WorkerSubsystem.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    LogUtils.logMessage("FYIConfigurationData.saveFyiConfig().run()");
                    saveConfiguration(m_configData.buildActiveList(), new BaseListener() {
                        // Success and failure both end here: the save action goes to
                        // registerActivityListener and the finish action is started, so a failed
                        // save still finishes.
                        private void finishSave() {
                            registerActivityListener(m_saveAction);
                            LogUtils.logMessage("FYIConfigurationData.saveFyiConfig().run() DONE; finishActivityState.startAction()");
                            m_finishAction.start();
                        }

                        @Override
                        public void onIntValue(int result) {
                            finishSave();
                        }

                        @Override
                        public void onStringValue(String str) {
                            LogUtils.logFailure(str);
                            finishSave();
                        }
                    });
                }
            });
        }
        // This runs independently of the branch above: when both flags are set, both saves run and
        // each one starts the finish action when it completes.
        if (m_configData.isPushChanged()) {
            LogUtils.logMessage(" push notifications status was changed by user. start save...");
            m_saveAction.start();
            final PersistentSettings persistentSettings = UserPersistentStorage.getUserSettings();
            // The push flag and service id are read from the user's persisted settings, not from
            // the model.
            final boolean pushEnabled = persistentSettings.isPushEnabled();
            ComponentLocator.getAppHost().getConfigurationService().updateRegistration(persistentSettings.getServiceId(), pushEnabled, new BaseListener() {
                @Override
                public void onStringValue(String str) {
                    LogUtils.logFailure(str);
                    registerActivityListener(m_saveAction);
                    m_finishAction.start();
                }

                @Override
                public void onIntValue(int result) {
                    registerActivityListener(m_saveAction);
                    LogUtils.logMessage("FYIConfigurationData.saveFyiConfig().resubscribe() DONE; finishActivityState.startAction()");
                    m_finishAction.start();
                }
            });
        }
    }

    /**
     * One numeric property of a section. Its absolute range, step and display decimals are fixed
     * from the full configuration; the user's selected min and max are the only values that
     * change.
     */
    public static class FyiPropertyData {

        private final PropertyType m_type;
        private final float m_absMin;
        private final float m_absMax;
        private final float m_step;
        private final int m_decimals;
        private float m_min;
        private float m_max;

        public FyiPropertyData(PropertyType propertyType, float minValue, float maxValue, float step, int decimals, float selectedMin, float selectedMax) {
            m_type = propertyType;
            m_absMin = minValue;
            m_absMax = maxValue;
            m_step = step;
            m_decimals = decimals;
            m_min = selectedMin;
            m_max = selectedMax;
        }

        public PropertyType getType() {
            return m_type;
        }

        public float getAbsMin() {
            return m_absMin;
        }

        public float getAbsMax() {
            return m_absMax;
        }

        public float getStep() {
            return m_step;
        }

        public int getDecimals() {
            return m_decimals;
        }

        public float getCurrentMin() {
            return m_min;
        }

        public float getCurrentMax() {
            return m_max;
        }

        public void setCurrentMin(float min) {
            this.m_min = min;
        }

        public void setCurrentMax(float max) {
            this.m_max = max;
        }

        /**
         * Only the selected min and max are sent; the absolute range and step are not part of the
         * result.
         */
        public PropertyBounds buildConfiguration() {
            LogUtils.logMessage("  FyiSettingsSubscriptionLogic.FYIPropertyData.buildActiveConfiguration(type.code=" + m_type.getCode() + ") min=" + m_min + "; max=" + m_max);
            return new PropertyBounds(m_min, m_max);
        }
    }

    /**
     * Editable state of one configuration section, combining its full definition (the property
     * ranges) with the user's saved values (the on flag, section value and selected bounds).
     */
    public static class FyiSectionData {

        private final InternedKey sectionType;
        private final Map<String, FyiPropertyData> propertyMap = new HashMap<>();
        private boolean isOn;
        private boolean hasValue;
        private String sectionValue;
        private boolean enabledByDefault;

        /**
         * savedData must be non-null, since every saved value is read from it without a check.
         */
        public FyiSectionData(FyiConfiguration allData, FyiConfiguration savedData) {
            sectionType = allData.getInternedKey();
            enabledByDefault = savedData.getMtaEnabled();
            sectionValue = savedData.getSso();
            // A section with an empty sso value takes getCanDisable as hasValue, and one with a
            // value always has a value. When hasValue is false, the section starts on whatever the
            // saved enabled flag is.
            hasValue = LogUtils.isEmptyText((CharSequence) sectionValue) ? savedData.getCanDisable() : true;
            isOn = hasValue ? savedData.getEnabled() : true;
            for (Map.Entry<PropertyType, PropertyBounds> pair : allData.getBounds().entrySet()) {
                PropertyType propertyType = pair.getKey();
                PropertyBounds propertyBounds = pair.getValue();
                String code = propertyType.getCode();
                // Properties are keyed by code, and a later entry with a code already seen is
                // skipped.
                if (!propertyMap.containsKey(code)) {
                    float currentMin = 0;
                    float currentMax = 0;
                    float minValue = 0;
                    float maxValue = 0;
                    String valueStr = propertyBounds.getEncoded();
                    // The full definition is encoded as min|max|step; for example, "1|100|0.5"
                    // gives the range 1 to 100 with step 0.5. Fewer than three parts logs a format
                    // failure and drops the property.
                    List<String> listValue = StringUtils.splitToList(valueStr, "|");
                    if (listValue.size() >= 3) {
                        String minStr = listValue.get(0);
                        String maxStr = listValue.get(1);
                        String stepStr = listValue.get(2);
                        float step = 0;
                        try {
                            minValue = Float.parseFloat(minStr);
                            maxValue = Float.parseFloat(maxStr);
                            step = Float.parseFloat(stepStr);
                        } catch (NumberFormatException e) {
                            LogUtils.logFailure("min|max|step parse error for input: " + valueStr);
                            // A non-numeric part drops the whole property.
                            continue;
                        }
                        int dotIndex = stepStr.indexOf('.');
                        // Decimals counts the digits after the dot in the step text. In "0.25" the
                        // dot is at index 1 and the length is 4, so 4 - 1 - 1 = 2; "5" has no dot
                        // and gives 0.
                        int decimals = dotIndex != -1 ? stepStr.length() - dotIndex - 1 : 0;
                        // Selected bounds come from the saved configuration's entry with the same
                        // code, encoded as min|max. With no entry or too few parts they stay 0 and
                        // 0; if min parses but max fails, min is kept and max stays 0.
                        PropertyBounds bounds = findConfigurationByCode(savedData, code);
                        if (bounds != null) {
                            valueStr = bounds.getEncoded();
                            listValue = StringUtils.splitToList(valueStr, "|");
                            if (listValue.size() >= 2) {
                                String minStr2 = listValue.get(0);
                                String maxStr2 = listValue.get(1);
                                try {
                                    currentMin = Float.parseFloat(minStr2);
                                    currentMax = Float.parseFloat(maxStr2);
                                } catch (NumberFormatException e) {
                                    LogUtils.logFailure("min|max parse error for input: " + valueStr);
                                }
                            }
                        }
                        propertyMap.put(code, new FyiPropertyData(propertyType, minValue, maxValue, step, decimals, currentMin, currentMax));
                        continue;
                    }
                    LogUtils.logFailure("invalid format of FYIPropertyBounds.encode(), expected min|max|step: " + valueStr);
                }
            }
        }

        public boolean isOn() {
            return isOn;
        }

        public boolean hasValue() {
            return hasValue;
        }

        public String getSectionValue() {
            return sectionValue;
        }

        public void setOn(boolean on) {
            isOn = on;
        }

        /**
         * Linear scan by code that returns the first match, or null when none matches.
         */
        private static PropertyBounds findConfigurationByCode(FyiConfiguration configuration, String code) {
            PropertyBounds found = null;
            for (Map.Entry<PropertyType, PropertyBounds> entry : configuration.getBounds().entrySet()) {
                if (entry.getKey().getCode().equals(code)) {
                    found = entry.getValue();
                    break;
                }
            }
            return found;
        }

        public FyiPropertyData getProperty(String code) {
            return propertyMap.get(code);
        }

        /**
         * Builds a new configuration from the section key and saved default flag, sets the current
         * on state, and puts one bounds entry for each property into the map returned by
         * getBounds.
         */
        public FyiConfiguration buildActiveSection() {
            LogUtils.logMessage(" FyiSettingsSubscriptionLogic.FYISectionData.buildActiveConfiguration(type.code=" + sectionType.getValue() + ") m_isOn=" + isOn);
            FyiConfiguration active = new FyiConfiguration(sectionType, enabledByDefault);
            active.setEnabled(isOn);
            Map<PropertyType, PropertyBounds> boundsMap = active.getBounds();
            for (FyiPropertyData propertyData : propertyMap.values()) {
                boundsMap.put(propertyData.getType(), propertyData.buildConfiguration());
            }
            return active;
        }
    }

    /**
     * Settings model for the whole screen: one FyiSectionData for each section code, plus flags
     * recording whether the user changed sections or push status, which saveFyiConfig reads.
     */
    public static class FyiConfigurationData {
        private boolean changed;
        private boolean pushChanged;
        private List<FyiConfiguration> sections;
        private final Map<String, FyiSectionData> sectionMap = new HashMap<>();

        public FyiConfigurationData(List<FyiConfiguration> allSections, List<FyiConfiguration> mySections) {
            init(allSections, mySections);
        }

        public List<FyiConfiguration> getSections() {
            return sections;
        }

        public boolean isChanged() {
            return changed;
        }

        public boolean isPushChanged() {
            return pushChanged;
        }

        public void markChanged() {
            changed = true;
        }

        public void markPushChanged() {
            pushChanged = true;
        }

        /**
         * Each call resets both change flags and the section list, but sectionMap is not cleared:
         * codes already present keep their existing section data, so a re-init only adds sections
         * for new codes.
         */
        public void init(List<FyiConfiguration> allSections, List<FyiConfiguration> mySections) {
            LogUtils.logMessage("FYIConfigurationData.init()");
            changed = false;
            pushChanged = false;
            sections = allSections;
            for (FyiConfiguration section : allSections) {
                String code = section.getInternedKey().getValue();
                if (!sectionMap.containsKey(code)) {
                    // Saved data is found by code in the user's list and passed straight to the
                    // FyiSectionData constructor, which reads it without a check.
                    FyiConfiguration savedData = FyiManager.findByType(mySections, code);
                    FyiSectionData sectionData = new FyiSectionData(section, savedData);
                    sectionMap.put(code, sectionData);
                }
            }
        }

        public FyiSectionData getSection(String code) {
            return sectionMap.get(code);
        }

        /**
         * Builds one active configuration for each entry in sectionMap, in HashMap iteration
         * order, including codes kept from an earlier init.
         */
        public List<FyiConfiguration> buildActiveList() {
            LogUtils.logMessage("FyiSettingsSubscriptionLogic.FYIConfigurationData.buildActiveList()");
            List<FyiConfiguration> result = new ArrayList<>();
            for (FyiSectionData sectionData : sectionMap.values()) {
                result.add(sectionData.buildActiveSection());
            }
            return result;
        }
    }
}
