/*
 * Wires the settings fragment's preferences to stored values, session settings and dialogs. Each
 * setup method looks a preference up by key on the fragment and, only when it exists, sets its
 * summary and a click or change listener, so a layout without that key is simply skipped. The auto
 * logout delay lives in a field: initialize reads it from the default shared preferences,
 * restoreState may then override it from a saved bundle, saveState hands it back for saving, and
 * setupAutoLogout shows and edits it. finishSetup marks setup done and reloads the express login
 * box and list summaries; updateSummary passes a new time zone to registered callbacks, and
 * release drops them and closes any open language dialog.
 */
package atws.activity.config;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import alerts.AlertCallback;
import alerts.AlertDetails;

import app.LogUtils;
import app.ObjectVector;
import app.fixmsg.CapabilityChange;
import app.fixmsg.SessionSettings;

import atws.app.R;
import atws.app.SessionClient;
import atws.shared.activity.alerts.ConditionUtils;
import atws.shared.activity.config.AuthCallback;
import atws.shared.activity.config.ConfigRequestHandler;
import atws.shared.activity.config.SettingsPreferenceController;
import atws.shared.activity.config.TimeZoneSelectorDialog;
import atws.shared.activity.login.LocaleManager;
import atws.shared.app.ReadOnlyAccessController;
import atws.shared.auth.token.FingerprintAuthManager;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;
import atws.shared.persistent.ClosePositionsStorage;
import atws.shared.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import pricing.TradingControl;

/**
 * Logic of the settings screen: fills in and listens to the preferences, keeps the auto logout
 * delay across recreation, and builds the dialogs the screen shows by id.
 */
public class ConfigurationPresenter implements AuthCallback {

    /**
     * Stored theme values; the theme list puts dark first, so entry index 0 maps to "1" and index
     * 1 to "0".
     */
    private static final String THEME_DARK = "1";
    private static final String THEME_LIGHT = "0";

    private final ConfigurationFragment fragment;
    /**
     * Listeners told of a new time zone summary; duplicates are refused on registration and
     * release empties the list.
     */
    private final List<TimeZoneCallback> callbacks = new ArrayList<TimeZoneCallback>();
    /**
     * The open language restart dialog, kept so release can dismiss it; null while none is
     * showing.
     */
    private LocaleManager.RestartLanguageDialog languageTask;
    /**
     * Auto logout delay in minutes, from initialize or restoreState, overwritten by every edit
     * that parses.
     */
    private int autoLogoutDelay;
    /**
     * Only finishSetup sets this flag, and nothing here clears it.
     */
    private boolean setupDone;

    public ConfigurationPresenter(ConfigurationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Activity getActivity() {
        // Fragment.getActivity is null while the fragment is detached, so the preference and
        // dialog code here needs an attached fragment.
        return fragment.getActivity();
    }

    private SharedPreferences sharedPreferences() {
        // Looked up on each call; this store holds the auto logout delay as an int.
        return PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    /**
     * Reads the stored auto logout delay (minutes; 0 when never set).
     */
    public void initialize() {
        // Must run before restoreState, so a delay saved across recreation replaces the stored
        // one.
        autoLogoutDelay = sharedPreferences().getInt(SettingsPreferenceController.AUTOLOGOUT_DELAY_KEY, 0);
    }

    public void restoreState(Bundle bundle) {
        // The key is checked because getInt would return 0 for a missing key and wipe out the
        // delay read by initialize.
        if (bundle != null && bundle.containsKey(SettingsPreferenceController.AUTOLOGOUT_DELAY_KEY)) {
            autoLogoutDelay = bundle.getInt(SettingsPreferenceController.AUTOLOGOUT_DELAY_KEY);
        }
    }

    /**
     * Returns the auto logout delay in minutes, for the saved state.
     */
    public int saveState() {
        return autoLogoutDelay;
    }

    public void setupAutoLogout() {
        Preference pref = fragment.findPreference(SettingsPreferenceController.AUTOLOGOUT_DELAY_KEY);
        if (pref != null) {
            // The summary is the bare number, e.g. "15" for fifteen minutes.
            pref.setSummary(String.valueOf(autoLogoutDelay));
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    try {
                        // Input is trimmed first, so " 15 " gives 15; text such as "abc" or an
                        // empty string throws and the change is refused with the field unchanged.
                        autoLogoutDelay = Integer.parseInt(newValue.toString().trim());
                    } catch (NumberFormatException e) {
                        LogUtils.logFailure("invalid auto logout delay: " + newValue);
                        return false;
                    }
                    // The delay is stored here as an int; returning false below stops the
                    // preference from also persisting the raw value itself.
                    sharedPreferences().edit().putInt(SettingsPreferenceController.AUTOLOGOUT_DELAY_KEY, autoLogoutDelay).apply();
                    preference.setSummary(String.valueOf(autoLogoutDelay));
                    return false;
                }
            });
        }
    }

    public void setupEmailPreference() {
        Preference pref = fragment.findPreference("EMAIL");
        if (pref != null) {
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // A new dialog is built on every click, prefilled with the stored address.
                    createEmailEntryDialog().show();
                    return true;
                }
            });
        }
    }

    public void setupPresenterPreferences() {
        Preference version = fragment.findPreference("VERSION");
        if (version != null) {
            version.setSummary(AppPreferences.instance.getVersion());
        }
        Preference timeZone = fragment.findPreference("TIMEZONE_SELECT");
        if (timeZone != null) {
            // The summary is taken from the current time zone setting when the screen is set up;
            // later choices update it through updateSummary.
            timeZone.setSummary(ViewUtils.getSummary(getActivity(), false));
            timeZone.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Activity.showDialog is the managed dialog API: the dialog for an id is
                    // created on the first call and reused after.
                    getActivity().showDialog(32);
                    return true;
                }
            });
        }
    }

    public void setupPreferenceListeners() {
        Preference suppressed = fragment.findPreference("SUPPRESSED_MESSAGES");
        if (suppressed != null) {
            suppressed.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Built fresh on each click; choosing yes resets the suppressed messages.
                    createSuppressedMessagesDialog().show();
                    return true;
                }
            });
        }
        Preference accountManagement = fragment.findPreference("ACCOUNT_MANAGEMENT");
        if (accountManagement != null) {
            accountManagement.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    fragment.startAccountManagement();
                    return true;
                }
            });
        }
        // The secure access row's info icon takes no touch (ReconnectItemRelativeLayout): the row shows its help.
        Preference secureAccess = fragment.findPreference("RECONNECT_SECURITY");
        if (secureAccess != null) {
            secureAccess.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // 129 is the secure access help, built by createUnsavedChangesDialog.
                    getActivity().showDialog(129);
                    return true;
                }
            });
        }
        Preference launchpad = fragment.findPreference("SHOW_TRADE_LAUNCHPAD");
        if (launchpad != null) {
            launchpad.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The value is stored at once and returning true lets the check box keep the
                    // new state; the note says a restart is needed.
                    AppPreferences.INSTANCE.setShowTradeLaunchpad((Boolean) newValue);
                    createRestartNote().show();
                    return true;
                }
            });
        }
        final Preference baseCurrency = fragment.findPreference("SHOW_POSITION_VALUE_IN_BASE_CURRENCY");
        if (baseCurrency != null) {
            baseCurrency.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // As the portfolio's toggle: the change is sent (ipv), and stored and shown once the server applies it.
                    SessionSettings sessionSettings = new SessionSettings();
                    // The session setting carries "b" for on and "c" for off.
                    sessionSettings.put("ipv", (Boolean) newValue ? "b" : "c");
                    CapabilityChange.send(sessionSettings, new ConfigRequestHandler(sessionSettings, "setupShowPositionValuesInBaseCurrency") {
                        @Override
                        protected Activity getActivity() {
                            return ConfigurationPresenter.this.getActivity();
                        }

                        @Override
                        protected void onDataApplied() {
                            ((CheckBoxPreference) baseCurrency).setChecked(AppPreferences.instance.isShowPositionValueInBaseCurrency());
                            // Portfolio and account data are requested again so their values
                            // reflect the new setting.
                            TradingControl.getInstance().requestPortfolioUpdate();
                            TradingControl.getInstance().requestAccountUpdate();
                        }
                    });
                    // Returning false leaves the box unchanged until onDataApplied sets it; a
                    // request that is never applied leaves it as it was.
                    return false;
                }
            });
        }
    }

    public void setupCloudSync() {
        Preference cloud = fragment.findPreference("SAVE_WATCHLISTS_TO_CLOUD");
        if (cloud != null) {
            cloud.setSummary(ResourceLookup.getString(R.string.WATCHLISTS_SYNC_SEAMLESSLY));
        }
    }

    public void registerCallback(TimeZoneCallback callback) {
        // Registering the same callback twice keeps a single entry, so it is told once per change.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void unregisterCallback(TimeZoneCallback callback) {
        // Removing a callback that was never registered does nothing.
        callbacks.remove(callback);
    }

    /**
     * Called by the time zone list once a zone was chosen.
     */
    @Override
    public void updateSummary(String summary) {
        Preference timeZone = fragment.findPreference("TIMEZONE_SELECT");
        if (timeZone != null) {
            timeZone.setSummary(summary);
        }
        // A copy is iterated so a callback may unregister itself during the loop without a
        // ConcurrentModificationException.
        for (TimeZoneCallback callback : new ArrayList<TimeZoneCallback>(callbacks)) {
            callback.onTimeZoneChanged(summary);
        }
    }

    /**
     * The list preferences show their chosen entry.
     */
    public void setupSummaries() {
        // Keys that are missing or not list preferences are skipped.
        for (String key : new String[]{"LANGUAGE", "THEME", "SHOW_MENU_BACK"}) {
            Preference pref = fragment.findPreference(key);
            if (pref instanceof ListPreference) {
                // getEntry is the label of the current value, not the stored value itself, e.g.
                // the dark theme's name rather than "1".
                pref.setSummary(((ListPreference) pref).getEntry());
            }
        }
    }

    /**
     * The express login entry is offered only while the session may keep a read-only key.
     */
    public void setupIbKeyPreferences() {
        Preference expressLogin = fragment.findPreference(SettingsPreferenceController.EXPRESS_LOGIN_KEY);
        if (expressLogin != null) {
            // Checked each time setup runs; the preference is not re-enabled by itself if the
            // login state changes later.
            expressLogin.setEnabled(TradingControl.getInstance().isLoggedIn());
        }
    }

    public void finishSetup() {
        // The flag is set before the reload, so isSetupDone is already true while the preferences
        // are refreshed.
        setupDone = true;
        reloadPreferences();
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    /**
     * Shows the current read-only key state; returns the express login preference (null when the
     * login has none).
     */
    public Preference reloadPreferences() {
        Preference pref = fragment.findPreference(SettingsPreferenceController.EXPRESS_LOGIN_KEY);
        if (pref instanceof CheckBoxPreference) {
            // With no controller the box shows unchecked.
            ReadOnlyAccessController controller = SessionClient.configureLoginMonitor().getReadOnlyController();
            ((CheckBoxPreference) pref).setChecked(controller != null && controller.isReadOnlyEnabled());
        }
        setupSummaries();
        return pref;
    }

    public void release() {
        // Callbacks are dropped first so no time zone change reaches a released screen.
        callbacks.clear();
        if (languageTask != null) {
            // Dismissing here keeps the dialog from outliving the screen; the reference is cleared
            // so a second release does nothing.
            languageTask.dismissDialog();
            languageTask = null;
        }
    }

    public void setupLanguageList(final ListPreference languagePref, final Activity activity) {
        LocaleManager.initLanguagePreference(languagePref);
        languagePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The language is stored here and the listener returns false, so the
                // ListPreference does not persist the value itself.
                AppPreferences.instance.setLanguage((String) newValue);
                // The stored value is re-read, so the preference shows what was saved.
                final String languageName = LocaleManager.initLanguagePreference(languagePref);
                languageTask = new LocaleManager.RestartLanguageDialog(activity, languageName) {
                    @Override
                    public void onRestart() {
                        // The dialog clears its own reference on restart, so release will not
                        // dismiss it again.
                        dismissDialog();
                        languageTask = null;
                    }
                };
                languageTask.showDialog();
                return false;
            }
        });
    }

    public void setupThemeList(ListPreference themePref) {
        // Entries and entry values are parallel arrays: the dark label pairs with "1", the light
        // label with "0".
        themePref.setEntries(new CharSequence[]{ResourceLookup.getString(R.string.THEME_DARK), ResourceLookup.getString(R.string.THEME_LIGHT)});
        themePref.setEntryValues(new CharSequence[]{THEME_DARK, THEME_LIGHT});
        // The current stored theme is selected before the summary is read, so getEntry returns its
        // label.
        themePref.setValue(AppPreferences.INSTANCE.getTheme());
        themePref.setSummary(themePref.getEntry());
        themePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Picking the theme already stored does nothing, shows no note and refuses the
                // change.
                if (LogUtils.areEqual((CharSequence) newValue.toString(), AppPreferences.INSTANCE.getTheme())) {
                    return false;
                }
                AppPreferences.INSTANCE.setTheme(newValue.toString());
                // The summary is the entry at the new value's index, e.g. "0" is at index 1, so
                // the light label is shown.
                themePref.setSummary(themePref.getEntries()[themePref.findIndexOfValue(newValue.toString())]);
                createRestartNote().show();
                return true;
            }
        });
    }

    public void setupMenuBackList(ListPreference menuBackPref, Activity activity) {
        menuBackPref.setEntries(new CharSequence[]{ResourceLookup.getString(R.string.YES), ResourceLookup.getString(R.string.NO)});
        // Yes maps to "true" and No to "false", strings Boolean.parseBoolean reads back.
        menuBackPref.setEntryValues(new CharSequence[]{"true", "false"});
        menuBackPref.setValue(String.valueOf(AppPreferences.INSTANCE.isShowMenuBack()));
        menuBackPref.setSummary(menuBackPref.getEntry());
        menuBackPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Any value other than "true", ignoring case, parses as false.
                boolean show = Boolean.parseBoolean(newValue.toString());
                // Choosing the current setting again changes nothing and shows no note.
                if (show == AppPreferences.INSTANCE.isShowMenuBack()) {
                    return false;
                }
                AppPreferences.INSTANCE.setShowMenuBack(show);
                createRestartNote().show();
                return true;
            }
        });
    }

    // Dialogs, by the ids of ConfigurationFragment.createDialog: the time zone list (32), and the help of the rows'
    // info icons (atws.shared.activity.config.InfoButtonLayout, which asks for its dialog id) with OK.

    /**
     * The time zone list: Rolling, Auto and the zones that alerts may use, which come with the alert details' defaults
     * (TradingControl.getAllowedTimezones); without them yet, the defaults of a new alert are asked for.
     */
    public Dialog createTimeZoneDialog() {
        // The adapter and dialog refer to each other; setDialog runs before any zones arrive,
        // since handTimeZones may run at once.
        final TimeZoneSelectorDialog.TimeZoneAdapter adapter = new TimeZoneSelectorDialog.TimeZoneAdapter(this);
        TimeZoneSelectorDialog dialog = new TimeZoneSelectorDialog(adapter, getActivity(), R.string.TIME_ZONE);
        adapter.setDialog(dialog);
        // With zones already known the list is filled right away; otherwise loadAlert fetches the
        // defaults of a new alert, after which the zones are handed over or the error is shown.
        if (ConditionUtils.getAllowedTimezones().length > 0) {
            handTimeZones(adapter);
        } else {
            final AlertDetails defaults = new AlertDetails();
            defaults.loadAlert(null, new AlertCallback() {
                @Override
                public void onSuccess() {
                    handTimeZones(adapter);
                }

                @Override
                public void onFailure() {
                    // On failure the list shows the loader's error message in place of zones.
                    adapter.onStatus(defaults.getErrorMessage());
                }
            }, false);
        }
        // The dialog is returned at once; when the defaults are loaded later, the adapter fills it
        // then.
        return dialog;
    }

    /** The zones as the adapter takes them: one comma-separated string (none: an empty reply, which it ignores). */
    private static void handTimeZones(TimeZoneSelectorDialog.TimeZoneAdapter adapter) {
        String[] allowed = ConditionUtils.getAllowedTimezones();
        ObjectVector zones = new ObjectVector();
        if (allowed.length > 0) {
            // E.g. the zones "EST" and "GMT" become one element "EST,GMT"; with no zones the
            // vector stays empty.
            zones.add(TextUtils.join(",", allowed));
        }
        adapter.onUpdate(zones);
    }

    /**
     * The new setting takes effect after a restart; the user is told so.
     */
    private Dialog createRestartNote() {
        // The restart note is a plain help dialog with the restart message.
        return createHelpDialog(R.string.CHANGE_REQ_RESTART);
    }

    private Dialog createHelpDialog(int messageId) {
        return createHelpDialog(ResourceLookup.getString(messageId));
    }

    private Dialog createHelpDialog(CharSequence message) {
        // OK has no listener, so it only closes the dialog.
        return new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(ResourceLookup.getString(R.string.OK), null)
                .create();
    }

    /** 75: ShowFxPrecisionRelativeLayout's help. */
    public Dialog createLanguageDialog() {
        return createHelpDialog(R.string.SHOW_FX_PRECISION_DESCRIPTION);
    }

    /** 80: SyncColumnsLayoutIemRelativeLayout's help. */
    public Dialog createLaunchpadDialog() {
        return createHelpDialog(R.string.SYNC_COLUMNS_LAYOUT_DESCRIPTION);
    }

    /** 90: AllowFxPreciseOrdersRelativeLayout's help. */
    public Dialog createMenuBackDialog() {
        return createHelpDialog(R.string.ALLOW_FX_PRECISE_ORDERS_DESCRIPTION);
    }

    /** 92: IncludeOpenPosRelativeLayout's help. */
    public Dialog createThemeDialog() {
        return createHelpDialog(R.string.PNL_INCLUDE_OPEN_POSITION);
    }

    /** 111: ExtendedLogRelativeLayout's help. */
    public Dialog createConsolidatedDialog() {
        return createHelpDialog(R.string.EXTENDED_LOG_DESCRIPTION);
    }

    /** 112: DebugModeRelativeLayout's help. */
    public Dialog createEmailDialog() {
        return createHelpDialog(R.string.DEBUG_MODE_DESCRIPTION);
    }

    /**
     * Asks for the e-mail address and stores it.
     */
    private Dialog createEmailEntryDialog() {
        final Context context = getActivity();
        // The input field is made in code and prefilled with the stored address, so OK without
        // edits keeps it.
        final EditText edit = new EditText(context);
        edit.setText(AppPreferences.INSTANCE.getEmail());
        return new AlertDialog.Builder(context)
                .setTitle(ResourceLookup.getString(R.string.ENTER_EMAIL))
                .setView(edit)
                .setPositiveButton(ResourceLookup.getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Surrounding whitespace is trimmed; an empty field stores an empty
                        // address.
                        String email = edit.getText().toString().trim();
                        AppPreferences.INSTANCE.setEmail(email);
                        Preference pref = fragment.findPreference("EMAIL");
                        if (pref != null) {
                            // The summary shows the address just saved; Cancel leaves both the
                            // stored value and the summary unchanged.
                            pref.setSummary(email);
                        }
                    }
                })
                .setNegativeButton(ResourceLookup.getString(R.string.CANCEL), null)
                .create();
    }

    /** 114: RollingTimeZonePrefLayout's tip, from the time zone list's rolling row. */
    public Dialog createProgressDialog() {
        return createHelpDialog(R.string.ROLLING_TIME_ZONE_TIP);
    }

    /** 118: BasicDisplayModeItemRelativeLayout's help. */
    public Dialog createSuppressedDialog() {
        return createHelpDialog(R.string.SIMPLIFIED_USER_INTERFACE_HELP);
    }

    /**
     * Asks to show the suppressed messages again; yes clears them.
     */
    private Dialog createSuppressedMessagesDialog() {
        return new AlertDialog.Builder(getActivity())
                .setMessage(ResourceLookup.getString(R.string.SUPPRESSED_MSGS))
                .setPositiveButton(ResourceLookup.getString(R.string.YES), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes clears the error contracts and the stored close positions, then
                        // confirms with a short toast.
                        TradingControl.getInstance().clearErrorContracts();
                        ClosePositionsStorage.clearOnLogout();
                        Toast.makeText(getActivity(), ResourceLookup.getString(R.string.MSG_RESET), Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(ResourceLookup.getString(R.string.NO), null)
                .create();
    }

    /** 129: ReconnectItemRelativeLayout's help, the secure access help. */
    public Dialog createUnsavedChangesDialog() {
        // The secure access help text is HTML, so Html.fromHtml turns its markup into formatting
        // in the message.
        return createHelpDialog(Html.fromHtml(FingerprintAuthManager.getSecureAccessHelpText()));
    }

    /** 130: DailyPnLItemRelativeLayout's help. */
    public Dialog createWatchlistDialog() {
        return createHelpDialog(R.string.PNL_INCLUDE_OPEN_POSITION_HELP);
    }

    /** 132: AutoReconnectLayoutItemRelativeLayout's help. */
    public Dialog createWarningDialog() {
        return createHelpDialog(R.string.AUTO_RECONNECT_HELP);
    }

    /** 136: TradeButtonsRelativeLayout's help. */
    public Dialog createLoginDialog() {
        return createHelpDialog(R.string.TRADE_BUTTON_SELL_BUY_HELP);
    }
}
