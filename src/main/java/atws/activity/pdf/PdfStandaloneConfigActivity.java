/*
 * Settings screen for the standalone PDF mode. It inflates its preference XML and hands the
 * language, suppressed-message and version entries to a SettingsPreferenceController. The
 * controller is created first in initActivity because every later setup step uses it, and
 * onDestroy cancels its language task. When the intro entry exists, clicking it refreshes the PDF
 * navigation menu and closes the screen.
 */
package atws.activity.pdf;

import android.app.Activity;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import atws.app.R;
import atws.helper.ActivityUtils;
import atws.shared.activity.base.GatedRefreshable;
import atws.shared.activity.config.PreferenceHost;
import atws.shared.activity.config.SettingsPreferenceController;
import atws.shared.persistent.AppPreferences;

import pricing.TradingControl;

/**
 * Standalone Config screen for PDF activity.
 */

public class PdfStandaloneConfigActivity extends SettingsActivity implements GatedRefreshable, PreferenceHost {

    private SettingsPreferenceController configHelper;

    @Override
    public boolean isEnabled() {
        return !TradingControl.isTestBuild();
    }

    @Override
    protected void initActivity(Bundle savedInstanceState) {
        super.initActivity(savedInstanceState);
        configHelper = new SettingsPreferenceController(this);
        addPreferencesFromResource(R.xml.pdf_standalone_configuration);
        setupLanguagePref();
        configHelper.setupSuppressedMessages();
        setupIntroPref();
        configHelper.setupVersion();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        configHelper.cancelLanguageTask();
    }

    @Override
    protected void setupContentView() {
        setContentView(ActivityUtils.createContentView(this, R.layout.configuration_pdf, TradingControl.isTestBuild()));
    }

    private void setupIntroPref(){
        // findPreference returns null when the inflated XML has no entry with this key, hence the
        // check.
        Preference pref = findPreference("PDF_SHOW_INTRO");
        if (pref != null){
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    PdfActivity.refreshNavMenu(PdfStandaloneConfigActivity.this);
                    finish();
                    // Returning true marks the click as handled.
                    return true;
                }
            });
        }
    }

    private void setupLanguagePref() {

        // When language selection is disabled, the language list is not connected to the
        // controller.
        if (!AppPreferences.instance.isLanguageEnabled()) {
            isKeyEnabled("LANGUAGE");
        } else {
            ListPreference setting = (ListPreference) findPreference("LANGUAGE");
            configHelper.setupLanguage(setting, getActivity());
        }
    }

    /**
     * PreferenceHost callbacks for the controller: messages are ignored, refresh does nothing, and
     * getActivity returns this activity.
     */
    @Override
    public void showMessage(String msg) { }
    @Override
    public Activity getActivity() { return this; }
    @Override
    public void refresh() { }
}
