/*
 * Settings screen where the user picks the maximum number of option legs and turns delta neutral
 * on or off, keeping the two choices consistent. initActivity first stores each PDF preference
 * again, then loads the XML preferences, wires both listeners and sets the title. The max-legs
 * list takes its labels and values from LegOption, whose static registry holds four entries in the
 * order 1 to 4. updateMaxLegsSummary maps the stored value back to a list index. The two change
 * listeners share one rule: choosing one leg clears delta neutral, and checking delta neutral
 * while one leg is selected raises the limit to 2.
 */
package atws.activity.pdf;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import app.CollectionUtils;
import app.LogUtils;

import atws.app.R;
import atws.helper.ActivityUtils;
import atws.shared.activity.base.GatedRefreshable;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;

import pricing.TradingControl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen performing configuration of PDF specific options:
 *  - 'Max Number of Legs'
 *  - 'Delta Neutral'
 */
public class PdfConfigActivity extends SettingsActivity implements GatedRefreshable {

    @Override
    public boolean isEnabled() {
        // The screen reports itself enabled in every build except test builds, as TradingControl
        // decides.
        return !TradingControl.isTestBuild();
    }

    @Override
    protected void initActivity(Bundle savedInstanceState) {
        super.initActivity(savedInstanceState);

        // Write the current values back so each pref has a value assigned
        // before the options are loaded from XML
        AppPreferences.instance.setPdfDeltaNeutral(AppPreferences.instance.isPdfDeltaNeutral());
        AppPreferences.instance.setPdfIncludeStockLeg(AppPreferences.instance.isPdfIncludeStockLeg());
        AppPreferences.instance.setPdfMaxLegs(AppPreferences.instance.getPdfMaxLegs());

        // This must run after the write-back above and before the findPreference calls below,
        // which look up the preferences it inflates by key.
        addPreferencesFromResource(R.xml.pdf_options);

        ListPreference mlp = (ListPreference) findPreference("PDF_MAX_LEGS");
        setupMaxLegsPref(mlp);
        CheckBoxPreference dnp = (CheckBoxPreference) findPreference("PDF_DELTA_NEUTRAL");
        setupDeltaNeutralPref(dnp);


        // The ${probLab} placeholder in the localized caption is replaced with a fixed name before
        // it becomes the screen title.
        String caption = ResourceLookup.getString(R.string.PROB_LAB_SETTINGS).replace("${probLab}", "Acme Odds Studio");
        getSharedHelper().setTitle(caption);
    }

    @Override
    protected void setupContentView() {
        setContentView(ActivityUtils.createContentView(this, R.layout.configuration_pdf, TradingControl.isTestBuild()));
    }

    private void setupDeltaNeutralPref(CheckBoxPreference dnp) {
        dnp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                LogUtils.logRecord("deltaNeutral Pref changed. new value=" + newValue);
                // newValue is the checkbox's proposed state, and only a switch to checked needs
                // the leg check.
                if ((boolean)((Boolean)newValue)){
                    ListPreference mlp = (ListPreference) findPreference("PDF_MAX_LEGS");
                    String oldv = mlp.getValue();
                    // Index 0 of the registry values is "1", so this detects a one-leg limit. The
                    // stored value becomes "2", and updateMaxLegsSummary reads it back to move the
                    // list selection and the summary.
                    if (CollectionUtils.indexOfElement(LegOption.getValues(), oldv) == 0){
                        LogUtils.logRecord(" pdfMaxLegs='1 leg' was selected - reset to 2");
                        AppPreferences.instance.setPdfMaxLegs("2");
                        updateMaxLegsSummary(mlp);
                    }
                }
                // Returning true lets the checkbox keep its new state.
                return true;
            }
        });
    }

    /**
     * Fills the list from the LegOption registry, shows the current selection, and installs a
     * listener that stores each pick and enforces the one-leg rule.
     */
    public void setupMaxLegsPref(final ListPreference mlp){
        mlp.setEntries(LegOption.getLabels());
        mlp.setEntryValues(LegOption.getValues());
        updateMaxLegsSummary(mlp);
        mlp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String newv  = (String)newValue;
                LogUtils.logRecord("pdfMaxLegs pref selected " + newv);
                // The value is stored here before the summary refresh because updateMaxLegsSummary
                // reads AppPreferences, not the list, and the listener runs before the list saves
                // newValue itself.
                AppPreferences.instance.setPdfMaxLegs(newv);
                updateMaxLegsSummary(mlp);
                // Example: picking "1" unchecks the delta neutral box on screen and clears the
                // stored flag. This mirrors the rule in setupDeltaNeutralPref.
                if (LogUtils.equalsText(newv, "1")){
                    LogUtils.logRecord(" one leg selected, uncheck deltaNeutralPref");
                    ((CheckBoxPreference)findPreference("PDF_DELTA_NEUTRAL")).setChecked(false);
                    AppPreferences.instance.setPdfDeltaNeutral(false);
                }
                return true;
            }
        });
    }

    /**
     * Selects the list entry that matches the stored max-legs value and shows its label as the
     * summary. A stored value outside the registry, for example "7", falls back to the position of
     * "2", which is 1, and shows the label at that position.
     */
    protected static void updateMaxLegsSummary(ListPreference mlp) {
        final String[] labels = LegOption.getLabels();
        final String[] values = LegOption.getValues();
        int index = CollectionUtils.indexOfElement(values, AppPreferences.instance.getPdfMaxLegs());
        if (index < 0)
            index = CollectionUtils.indexOfElement(values, "2"); // set default value
        mlp.setValueIndex(index);
        mlp.setSummary(labels[index]);
    }

    /**
     * Pairs a stored leg-count string with its display label. The static registry keeps options in
     * registration order, so getLabels and getValues return parallel arrays whose indexes match.
     */
    public static class LegOption {

        public String getValue() {
            return value;
        }

        public String getLabel() {
            return label;
        }

        private String value, label;

        private static final Map<String, LegOption> byValue = new HashMap<String, LegOption>();
        private static final List<LegOption> options = new ArrayList<LegOption>();

        public LegOption(String v, int rl) {
            value = v;
            // An rl of -1 means there is no string resource, so the raw value also serves as the
            // label.
            label = (rl == -1) ? v : ResourceLookup.getString(rl);
        }

        static {
            register("1", R.string.ONE_LEG);
            register("2", R.string.TWO_LEGS);
            register("3", R.string.THREE_LEGS);
            register("4", R.string.FOUR_LEGS);
        }

        /**
         * Adds the option to both the value map and the ordered list. A repeated value would
         * replace the map entry but still append a second list entry.
         */
        private static void register(String v, int label) {
            LegOption o = new LegOption(v, label);
            byValue.put(v, o);
            options.add(o);
        }

        /**
         * Builds a new array on every call, in registration order.
         */
        public static String[] getLabels() {
            String[] labels = new String[options.size()];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = options.get(i).getLabel();
            }
            return labels;
        }

        public static String[] getValues() {
            String[] values = new String[options.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = options.get(i).getValue();
            }
            return values;
        }

    }

}
