/*
 * Fills two text preferences from stored app preferences: one with the last farm, with sensitive
 * words masked and only in release builds, and one with the server build and revision. A null
 * preference is skipped.
 */
package atws.shared.activity.watchlistsync;

import android.support.v7.preference.EditTextPreference;

import app.StringUtils;

import atws.shared.persistent.AppPreferences;

import pricing.TradingControl;

public class PreferenceFieldHelper {

    public static void fillFormattedText(EditTextPreference p) {
        if (p != null && TradingControl.isReleaseBuild()) {
            p.setText(StringUtils.maskSensitiveWords(AppPreferences.instance.getLastFarm()));
        }
    }

    public static void fillText(EditTextPreference p) {
        if (p != null) {
            p.setText(AppPreferences.instance.getServerBuildAndRev());
        }
    }
}
