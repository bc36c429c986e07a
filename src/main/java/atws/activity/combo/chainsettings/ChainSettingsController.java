/*
 * Builds and runs the chain settings screen: five option sections grouped into three pager tabs,
 * loaded from and written back to the user's persistent settings. setup must run first, because it
 * creates the tabs and sections that every other method walks. loadSettings fills the sections
 * from storage. persistSettings commits the edits and writes them back, global for single-choice
 * sections and per conid for multi-select ones. closeScreen warns about incomplete input but still
 * finishes. saveState and the one-shot layout listener in setup carry the scroll position and the
 * focused custom field across recreation.
 */
package atws.activity.combo.chainsettings;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import app.LogUtils;

import atws.app.R;
import atws.app.TwsApp;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.ChainFilterOption;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.util.ViewportState;

import java.util.Map;

/**
 * ChainSettings window controller.
 */
public class ChainSettingsController {

    private Activity activity;
    private ViewGroup root;
    private String conid;
    private String defaultSection;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private ChainSettingsSection[] sections;
    private ChainSettingsTab[] tabs;
    /**
     * Name of the section whose custom field had focus when state was saved. It is read back from
     * the saved bundle under focusKey.
     */
    private String restoredSection;
    /**
     * Once set, later saveState calls reuse it without checking focus again.
     */
    private String focusedSection;
    private String focusKey = "section_with_focus";

    public ChainSettingsController(Activity activity, ViewGroup root, String conid, String defaultSection, Bundle savedInstance) {
        this.activity = activity;
        this.root = root;
        this.conid = conid;
        this.defaultSection = defaultSection;

        restoredSection = savedInstance != null ? savedInstance.getString(focusKey) : null;
    }

    public void setup(final Bundle savedInstance) {
        this.viewPager = (ViewPager) this.root.findViewById(R.id.viewpager);

        this.tabLayout = (TabLayout) this.root.findViewById(R.id.tabs);

        tabs = buildTabs();
        // The limit equals the tab count, so every tab's page stays inflated while the user
        // swipes.
        viewPager.setOffscreenPageLimit(tabs.length);
        viewPager.setAdapter(new ChainSettingsPagerAdapter(activity, tabs));

        tabLayout.setupWithViewPager(viewPager);

        // Only a fresh start jumps to the requested section's tab. On recreation no tab is forced.
        if (savedInstance == null) {
            selectDefaultTab();
        }

        // Runs once, after the first layout, when the tab views exist. A fresh start scrolls the
        // current tab to its selected row. A restore reapplies the saved viewport and focuses the
        // custom editor of the saved section.
        viewPager.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                ChainSettingsTab currentTab = getCurrentTab();
                if (savedInstance == null) {
                    currentTab.scrollToSelected();
                } else {
                    ViewGroup tabRoot = getCurrentTab().getView();
                    if (tabRoot != null) {
                        ViewportState viewportState = new ViewportState(tabRoot);
                        viewportState.restoreViewport(savedInstance);

                        if (LogUtils.isNotEmpty(restoredSection)) {
                            for (ChainSettingsSection section : sections) {
                                if (LogUtils.isEqual(section.getName(), restoredSection)) {
                                    ChainSettingRow editableRow = section.getEditableRow();
                                    if (editableRow != null) {
                                        View editText = editableRow.getValueEditor();
                                        editText.requestFocus();
                                    }
                                }
                            }
                        }
                    } else {
                        LogUtils.logError("ChainSettingsLogic. Attempted to restore viewport before the UI was initialized!");
                    }
                }

                viewPager.removeOnLayoutChangeListener(this);
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // Commits pending edits on the page that just became selected.
                tabs[position].commitEdits();
            }
        });
    }


    private ChainSettingsTab[] buildTabs() {

        // sections
        ChainSettingsSection strikes = new ChainSettingsSection(
                activity,
                "STRIKES",
                false,
                R.string.STRIKES,
                R.id.strikes,
                new ChainSettingRow[]{
                        new ChainSettingRow(ChainFilterOption.STRIKES_4),
                        new ChainSettingRow(ChainFilterOption.STRIKES_8),
                        new ChainSettingRow(ChainFilterOption.STRIKES_12),
                        new ChainSettingRow(ChainFilterOption.STRIKES_20),
                        new ChainSettingRow(ChainFilterOption.STRIKES_ALL),
                        new ChainSettingRow("Custom",
                                ResourceLookup.getString(R.string.CUSTOM),
                                true,
                                InputType.TYPE_CLASS_NUMBER,
                                new ChainSettingRow.Validator() {
                                    @Override
                                    public boolean validate(String value) {
                                        boolean ok = false;
                                        try {
                                            // Accepts only positive integers. "8" passes; "0",
                                            // "-3" and "abc" fail, and the parse error is
                                            // swallowed as invalid.
                                            Integer num = Integer.valueOf(Integer.parseInt(value));
                                            if (num > 0) {
                                                ok = true;
                                            }
                                        } catch (NumberFormatException e) {
                                        }
                                        return ok;
                                    }
                                },
                                false),
                });

        ChainSettingsSection standardDeviations = new ChainSettingsSection(
                activity,
                "STANDARD_DEVIATION",
                false,
                R.string.STANDARD_DEVIATIONS,
                R.id.standard_deviations,
                new ChainSettingRow[]{
                        new ChainSettingRow("1"),
                        new ChainSettingRow("1.5"),
                        new ChainSettingRow("2"),
                        new ChainSettingRow("2.5"),
                        new ChainSettingRow("Custom",
                                ResourceLookup.getString(R.string.CUSTOM),
                                true,
                                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                                new ChainSettingRow.Validator() {
                                    @Override
                                    public boolean validate(String value) {
                                        boolean ok = false;
                                        try {
                                            // Accepts only positive numbers, decimals included.
                                            // "1.75" passes; "0" and an empty string fail.
                                            Double num = Double.valueOf(Double.parseDouble(value));
                                            if (num > 0.0) {
                                                ok = true;
                                            }
                                        } catch (NumberFormatException e) {
                                        }
                                        return ok;
                                    }
                                },
                                false),
                });

        ChainSettingsSection timePeriod = new ChainSettingsSection(
                activity,
                "TIME_PERIOD",
                true,
                R.string.TIME_PERIOD,
                R.id.time_period,
                new ChainSettingRow[]{
                        new ChainSettingRow(ChainFilterOption.MONTH_1),
                        new ChainSettingRow(ChainFilterOption.MONTHS_3),
                        new ChainSettingRow(ChainFilterOption.MONTHS_6),
                        new ChainSettingRow(ChainFilterOption.YEAR_1),
                        new ChainSettingRow(ChainFilterOption.YEARS_2),
                        new ChainSettingRow(ChainFilterOption.MAX)}
        );

        ChainSettingsSection display = new ChainSettingsSection(
                activity,
                "DISPLAY",
                false,
                R.string.DISPLAY,
                R.id.days_to_expiry_display,
                new ChainSettingRow[]{
                        new ChainSettingRow(ResourceLookup.getString(R.string.SHOW_DAYS_TO_LTD_UNDER_EXPIRATION), true),}
        );

        ChainSettingsSection tradingClass = new ChainSettingsSection(
                activity,
                "TRADING_CLASS",
                true,
                new ChainSettingRow[]{
                        new ChainSettingRow(ChainFilterOption.ALL_CLASSES),
                        new ChainSettingRow(ChainFilterOption.HIDE_WEEKLIES),
                }
        );

        // exposed sections
        this.sections = new ChainSettingsSection[]{
                strikes,
                standardDeviations,
                timePeriod,
                display,
                tradingClass
        };

        // tabs
        ChainSettingsTab[] tabs = new ChainSettingsTab[]{
                new ChainSettingsTab(R.string.STRIKES, R.layout.chain_settings_strikes_tab, true, strikes, standardDeviations),
                new ChainSettingsTab(R.string.TIME_PERIOD, R.layout.chain_settings_time_period_tab, false, timePeriod, display),
                new ChainSettingsTab(R.string.TRADING_CLASS, false, tradingClass)
        };

        return tabs;
    }

    /**
     * Select a particular tab from a intent config key
     */
    private void selectDefaultTab() {

        // Selects the first tab holding a section with that name. An empty or unknown name leaves
        // the selection unchanged.
        if (LogUtils.isNotEmpty(defaultSection)) {
            for (int i = 0; i < tabs.length; i++) {
                if (tabs[i].hasSection(defaultSection)) {
                    tabLayout.getTabAt(i).select();
                    break;
                }
            }
        }
    }

    public void saveState(Bundle bundle) {

        ChainSettingsTab currentTab = getCurrentTab();
        ViewGroup tabRoot = currentTab.getView();

        // Get the section (IF ANY) which has focus
        if (LogUtils.isEmpty(focusedSection)) {
            // Stops at the first section whose custom row is selected. That section's name is
            // recorded only if its editor has focus.
            for (ChainSettingsSection section : currentTab.getSections()) {
                ChainSettingRow editableRow = section.getEditableRow();
                if (editableRow != null && editableRow.isSelected()) {
                    if (editableRow.getValueEditor().hasFocus()) {
                        focusedSection = section.getName();
                    }

                    break;
                }
            }
        }
        bundle.putString(focusKey, focusedSection);

        ViewportState viewportState = new ViewportState(tabRoot);
        viewportState.saveViewport(bundle);
    }

    public void persistSettings() {

        // Focus is cleared before the edits are committed and their values read.
        root.clearFocus();

        PersistentSettings settings = UserPersistentStorage.getUserSettings();
        if (settings != null) {
            Map<String, String> generalChoices = settings.getGeneralChoices();
            Map<String, String> generalUserValues = settings.getGeneralUserValues();

            Map<String, String> conidChoices = settings.getConidChoices(conid);

            for (ChainSettingsTab tab : this.tabs) {
                tab.commitEdits();
            }

            for (ChainSettingsSection section : this.sections) {
                String name = section.getName();

                // Multi-select sections are stored in the per-conid map; all others go to the
                // global map. A choice is written only when its section is complete, otherwise the
                // stored value stays. Custom text is saved even for an incomplete section.
                if (section.isMultiSelect()) {
                    // Choices per conidex
                    if (section.isComplete()) {
                        conidChoices.put(name, LogUtils.nullToEmpty(section.getSelectedValue()));
                    }
                } else {
                    // Global choices
                    if (section.isComplete()) {
                        generalChoices.put(name, LogUtils.nullToEmpty(section.getSelectedValue()));
                    }

                    // General user values
                    ChainSettingRow editableRow = section.getEditableRow();
                    if (editableRow != null) {
                        generalUserValues.put(name, LogUtils.nullToEmpty(editableRow.getDetail()));
                    }
                }
            }

            // Save default choices
            settings.setGeneralChoices(generalChoices);

            // Save general user values
            settings.setGeneralUserValues(generalUserValues);

            // Save values per conidex
            settings.setConidChoices(conid, conidChoices);
        }
    }

    public void loadSettings() {

        PersistentSettings persistentSettings = UserPersistentStorage.getUserSettings();
        if (persistentSettings != null) {

            Map<String, String> generalChoices = persistentSettings.getGeneralChoices();
            Map<String, String> generalUserValues = persistentSettings.getGeneralUserValues();

            Map<String, String> conidChoices = persistentSettings.getConidChoices(conid);

            // A section missing from storage gets null from its map. Multi-select sections always
            // receive a null user value.
            for (ChainSettingsSection section : this.sections) {

                String selectedValue = null;
                String userValue = null;

                boolean multiSelect = section.isMultiSelect();
                String name = section.getName();
                if (multiSelect) {
                    // Choices only
                    selectedValue = conidChoices.get(name);
                } else {
                    // Global choices
                    selectedValue = generalChoices.get(name);

                    // Global user values
                    userValue = generalUserValues.get(name);
                }

                section.applyValue(selectedValue, userValue);
            }
        }
    }

    public void closeScreen() {

        root.clearFocus();

        // Notify the user if the input data is invalid
        if (!isValid()) {
            // Invalid input only triggers a toast. The screen still closes with RESULT_OK and no
            // data intent.
            Toast.makeText(TwsApp.getInstance().getApplicationContext(), R.string.CHAIN_SETTINGS_INVALID_DATA_ON_EXIT, Toast.LENGTH_LONG).show();
        }

        activity.setResult(Activity.RESULT_OK, null);
        activity.finish();
    }

    /**
     * Returns false at the first incomplete section and true only when all five are complete.
     */
    private boolean isValid() {
        boolean valid = false;
        for (ChainSettingsSection section : this.sections) {
            if (!section.isComplete()) {
                return valid;
            }
        }
        valid = true;
        return valid;
    }

    private ChainSettingsTab getCurrentTab() {
        // The selected position indexes straight into tabs, because the strip was built from the
        // pager over this same array.
        int position = tabLayout.getSelectedTabPosition();
        return tabs[position];
    }
}
