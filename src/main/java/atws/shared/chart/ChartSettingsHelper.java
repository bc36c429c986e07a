package atws.shared.chart;

import atws.shared.persistent.AppPreferences;
import chart.StudyManager;

public class ChartSettingsHelper {
    static interface Listener {
        void onChanged();
    }

    /**
     * Applies the persisted study configuration and study selection.
     */
    public static void applySavedSettings() {
        StudyManager.loadConfig(AppPreferences.instance.getChartStudyGroupConfig(),
                                AppPreferences.instance.getChartStudyConfig());

        StudyManager.restoreSelection(AppPreferences.instance.getChartUserStudiesConfig());
        ensureDefaults();
    }

    /**
     * Marks the first chart study as preselected once the study configuration is loaded.
     */
    public static void ensureDefaults() {
        if (!AppPreferences.instance.isFirstChartStudyPreselected() && StudyManager.isConfigLoaded()) {
            AppPreferences.instance.setFirstChartStudyPreselected(true);
        }
    }
}
