/*
 * Keeps the app's interface language. A fixed list of language entries fills both kinds of
 * ListPreference and a single-choice chooser dialog, and the choice is saved through
 * AppPreferences. The first entry is the system default, stored as "*". initLocale runs first: it
 * records the system locale and, when the saved choice calls for it, pushes a Locale into both the
 * JVM default and the Context's resource configuration. reapplyLocale pushes that override again,
 * and getLanguageCode reads the override or the system locale. Picking an entry in the chooser
 * only saves it and shows a restart prompt; the Locale itself is applied only through initLocale.
 */
package atws.shared.activity.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.ListPreference;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import app.CollectionUtils;
import app.LogUtils;

import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class LocaleManager {

    /**
     * Override chosen by initLocale; null whenever the system language is used, which makes
     * reapplyLocale do nothing and getLanguageCode fall back to systemLocale.
     */
    public static Locale locale;
    /**
     * JVM default Locale captured by initLocale before any override; getLanguageCode needs
     * initLocale to have run, or this is still null.
     */
    private static Locale systemLocale;

    /**
     * Held apart from the list because initLocale forces it when language selection is disabled.
     */
    private static final LanguageItem englishItem = new LanguageItem(Locale.ENGLISH);
    /**
     * Order is shared by position: the names array, the values array and the chooser's click index
     * all map onto this list, and index 0 must stay the system-default entry that initLocale's
     * search skips.
     */
    private static final List<LanguageItem> languageItems = Arrays.asList(
            new LanguageItem(),
            englishItem,
            new LanguageItem(Locale.GERMAN),
            new LanguageItem("es"),
            new LanguageItem(Locale.FRENCH),
            new LanguageItem(Locale.ITALIAN),
            new LanguageItem("ru"),
            new LanguageItem("nl"),
            new LanguageItem("tr"),
            new LanguageItem(Locale.SIMPLIFIED_CHINESE),
            new LanguageItem(Locale.TRADITIONAL_CHINESE),
            new LanguageItem(Locale.JAPANESE)
    );

    public static LanguageDialogBuilder createLanguageDialog(Activity context) {
        LanguageDialogBuilder languageDialog = new LanguageDialogBuilder(context);
        languageDialog.showDialog();
        return languageDialog;
    }

    /**
     * Display names, index-aligned with getLanguageValues.
     */
    protected static String[] getLanguageNames() {
        int size = languageItems.size();
        String[] result = new String[size];
        for (int i = 0; i < size; i++) {
            LanguageItem item = languageItems.get(i);
            result[i] = item.getDisplayName();
        }
        return result;
    }

    /**
     * Stored values, e.g. "*" for the default entry, "es" for a bare language and "zh_CN" for
     * Locale.SIMPLIFIED_CHINESE.
     */
    protected static String[] getLanguageValues() {
        int size = languageItems.size();
        String[] result = new String[size];
        for (int i = 0; i < size; i++) {
            LanguageItem item = languageItems.get(i);
            result[i] = item.getLanguageAndCountry();
        }
        return result;
    }

    /**
     * Fills the preference, selects the saved value and falls back to index 0 (system default)
     * when the saved value is empty or not in the list; returns the selected name, which is also
     * set as the summary.
     */
    public static String initLanguagePreference(ListPreference languagePref) {
        String[] names = getLanguageNames();
        languagePref.setEntries(names);
        String[] values = getLanguageValues();
        languagePref.setEntryValues(values);
        String lang = AppPreferences.instance.getLanguage();
        int selectedIndex = CollectionUtils.indexOfElement(values, lang);
        if (selectedIndex < 0)
            selectedIndex = 0;
        languagePref.setValueIndex(selectedIndex);
        String value = names[selectedIndex];
        languagePref.setSummary(value);
        return value;
    }

    /**
     * Same steps for the support-library ListPreference type; keep both overloads in step.
     */
    public static String initLanguagePreference(android.support.v7.preference.ListPreference languagePref) {
        String[] names = getLanguageNames();
        languagePref.setEntries(names);
        String[] values = getLanguageValues();
        languagePref.setEntryValues(values);
        String lang = AppPreferences.instance.getLanguage();
        int selectedIndex = CollectionUtils.indexOfElement(values, lang);
        if (selectedIndex < 0)
            selectedIndex = 0;
        languagePref.setValueIndex(selectedIndex);
        String value = names[selectedIndex];
        languagePref.setSummary(value);
        return value;
    }

    /**
     * Saves the entry's value and applies its Locale; returns the Locale so initLocale can store
     * it in the static field.
     */
    @SuppressWarnings("deprecation")
    private static Locale applyLanguageItem(Context context, LanguageItem item) {
        String languageAndCountry = item.getLanguageAndCountry();
        AppPreferences.instance.setLanguage(languageAndCountry);
        Locale locale = item.getLocale();
        setLocale(context, locale);
        return locale;
    }

    /**
     * Re-pushes a saved override onto the given Context's resources.
     */
    public static void reapplyLocale(Context context) {
        if (locale != null) {
            setLocale(context, locale);
        }
    }

    /**
     * A failure in Locale.setDefault is logged and swallowed so the resource configuration is
     * still updated; the Configuration returned by getConfiguration is changed in place and then
     * passed back with null display metrics.
     */
    @SuppressWarnings("deprecation")
    private static void setLocale(Context context, Locale locale) {
        try {
            Locale.setDefault(locale);
        } catch (Exception e) {
            Log.e("aTws", "Locale.setDefault(" + locale + ") error: " + e, e);
        }
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        resources.updateConfiguration(config, null);
    }

    /**
     * Cases in order: selection disabled forces English and saves "en"; an empty saved value is
     * replaced by "*" and the system language stays; "*" keeps the system language; a value equal
     * to the system string needs no change; otherwise the list is searched. For example, with
     * system en_US and saved "de", the German entry matches and locale becomes Locale.GERMAN. A
     * saved value matching no entry leaves locale null.
     */
    public static void initLocale(Context context) {
        systemLocale = Locale.getDefault();
        // Cleared first so an override from an earlier call does not linger.
        locale = null;
        // Built the same way as entry values, e.g. en_US gives "en_US" and a locale with an empty
        // country gives "en", so the two can be compared as strings.
        String systemLanguage = LanguageItem.joinLanguageCountry(systemLocale.getLanguage(), systemLocale.getCountry());
        boolean languageEnabled = AppPreferences.instance.isLanguageEnabled();
        String configLanguage = AppPreferences.instance.getLanguage();

        Log.d("aTws", "system Locale: " + systemLocale + ", system language=" + systemLanguage + ", languageEnabled: " + languageEnabled +
                ", config language: " + configLanguage);

        if (!languageEnabled) {
            locale = applyLanguageItem(context, englishItem);
            Log.d("aTws", " lang disabled - used EN language");
        } else if (LogUtils.isEmptyText(configLanguage)) {
            AppPreferences.instance.setLanguage("*");
        } else if (LogUtils.areEqual(configLanguage, "*")) {
            Log.d("aTws", "configured to use system language");
        } else {
            if (LogUtils.areEqual(systemLanguage, configLanguage)) {
                Log.d("aTws", "configured language equals to system language");
            } else {
                Log.d("aTws", "configured language (" + configLanguage + ") differs to system language (" + systemLanguage + ")");
                int size = languageItems.size();
                // Starts at 1 to skip the "*" entry, whose Locale is null.
                for (int i = 1; i < size; i++) {
                    LanguageItem item = languageItems.get(i);
                    if (LogUtils.areEqual(item.getLanguageAndCountry(), configLanguage)) {
                        Log.d("aTws", " got supported language, setting language " + item + " ...");
                        locale = applyLanguageItem(context, item);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Only Chinese gets a region suffix: zh_TW and zh_HK give "zh_TW"; zh_CN, zh_SG and any other
     * country, including an empty one, give "zh_CN". German gives plain "de".
     */
    public static String getLanguageCode() {
        Locale currentLocale = locale == null ? systemLocale : locale;
        String langCode = currentLocale.getLanguage();
        if (LogUtils.areEqual("zh", langCode)) {
            langCode = langCode + "_" + toChineseRegion(currentLocale.getCountry());
        }
        return langCode;
    }

    private static String toChineseRegion(String country) {
        switch (country) {
            case "CN":
            case "SG":
                return "CN";
            case "TW":
            case "HK":
                return "TW";
            default:
                return "CN";
        }
    }

    /**
     * One selectable language; a null Locale marks the system-default entry.
     */
    private static class LanguageItem {
        private final Locale locale;
        private final String language;
        private final String displayName;
        private final String country;

        public Locale getLocale() {
            return locale;
        }

        public String getDisplayName() {
            return displayName;
        }

        public LanguageItem() {
            this((Locale) null);
        }

        /**
         * new Locale(language) has an empty country, so the entry's value is just the language
         * code.
         */
        public LanguageItem(String language) {
            this(new Locale(language));
        }

        public LanguageItem(Locale locale) {
            this.locale = locale;
            if (locale == null) { // default system language
                language = "*";
                displayName = "System default";
                country = null;
            } else {
                language = locale.getLanguage();
                country = locale.getCountry();
                // Name in the language itself with its first letter upper-cased, e.g.
                // Locale.GERMAN gives "Deutsch".
                String name = locale.getDisplayName(locale);
                displayName = Character.toUpperCase(name.charAt(0)) + name.substring(1);
            }
        }

        public String getLanguageAndCountry() {
            return joinLanguageCountry(language, country);
        }

        /**
         * Adds "_country" only when the country is non-empty, so the default entry's null country
         * yields "*".
         */
        public static String joinLanguageCountry(String language, String country) {
            return language + (LogUtils.isEmptyText(country) ? "" : "_" + country);
        }

        @Override
        public String toString() {
            return "LanguageItem[language="  + language + ", country=" + country + ", displayName=" + displayName + "]";
        }
    }

    /**
     * Restart prompt; subclasses supply onRestart, which runs on OK. The dialog field is set only
     * by showDialog, so dismissDialog needs showDialog first.
     */
    public static abstract class RestartLanguageDialog extends AlertDialog.Builder {
        private AlertDialog dialog;

        public RestartLanguageDialog(Context context, String languageName) {
            super(context);
            setTitle(AppResources.StringRes.NEW_LANGUAGE);
            setMessage(ResourceLookup.getFormattedString(AppResources.StringRes.NEW_LANGUAGE_NEED_RESTART, new Object[]{languageName}));
            setPositiveButton(AppResources.StringRes.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onRestart();
                }
            });
        }

        public abstract void onRestart();

        public void dismissDialog() {
            dialog.dismiss();
        }

        public Dialog showDialog() {
            dialog = show();
            return dialog;
        }
    }

    /**
     * Chooser dialog; it preselects the saved language with the same index-0 fallback as the
     * preferences.
     */
    public static class LanguageDialogBuilder extends AlertDialog.Builder {

        private AlertDialog dialog;
        private RestartLanguageDialog restartDialog;

        public LanguageDialogBuilder(final Context context) {
            super(context);
            setTitle(AppResources.StringRes.LANGUAGE);
            String selectedLanguage = AppPreferences.instance.getLanguage();
            int selectedIndex = CollectionUtils.indexOfElement(getLanguageValues(), selectedLanguage);
            if (selectedIndex < 0)
                selectedIndex = 0;
            // Because the names come from languageItems, the clicked index maps straight into that
            // list in selectItem.
            setSingleChoiceItems(
                    getLanguageNames(),
                    selectedIndex,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            selectItem(context, which);
                        }
                    }
            );
            setNegativeButton(AppResources.StringRes.CANCEL, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        }

        /**
         * Closes the chooser and any open restart prompt, then clears the prompt reference; it
         * needs showDialog to have set dialog, as createLanguageDialog does.
         */
        public void dismissAll() {
            dialog.dismiss();
            if (restartDialog != null) {
                restartDialog.dismissDialog();
                restartDialog = null;
            }

        }

        public void showDialog() {
            dialog = this.show();
        }

        private void selectItem(Context context, int item) {
            LanguageItem languageItem = languageItems.get(item);
            String languageAndCountry = languageItem.getLanguageAndCountry();
            String name = languageItem.getDisplayName();
            applyLanguage(context, languageAndCountry, name);
        }

        /**
         * Saves the value without calling setLocale and shows a restart prompt; each call replaces
         * the restartDialog reference, and OK closes both the prompt and the chooser.
         */
        public void applyLanguage(Context context, String languageAndCountry, String name) {
            LogUtils.logValue("User selected: languageAndCountry = " + languageAndCountry + ", name=" + name, true);
            AppPreferences.instance.setLanguage(languageAndCountry);
            restartDialog = new RestartLanguageDialog(context, name) {
                @Override
                public void onRestart() {
                    dismissDialog();
                    dismissAll();
                }
            };
            restartDialog.showDialog();
        }
    }
}
