package atws.activity.config;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Toast;

import app.LogUtils;
import app.fixmsg.CapabilityChange;
import app.fixmsg.SessionSettings;

import atws.activity.storage.WatchlistSyncActivity;
import atws.app.R;
import atws.app.SessionClient;
import atws.shared.activity.config.AuthCallback;
import atws.shared.activity.config.ConfigRequestHandler;
import atws.shared.activity.config.SettingsPreferenceController;
import atws.shared.activity.config.TimeZoneSelectorDialog;
import atws.shared.activity.login.LocaleManager;
import atws.shared.activity.login.LoginDialogs;
import atws.shared.app.ReadOnlyAccessController;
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

    private static final String THEME_DARK = "1";
    private static final String THEME_LIGHT = "0";

    private final ConfigurationFragment fragment;
    private final List<TimeZoneCallback> callbacks = new ArrayList<TimeZoneCallback>();
    private LocaleManager.RestartLanguageDialog languageTask;
    private int autoLogoutDelay;
    private boolean setupDone;

    public ConfigurationPresenter(ConfigurationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Activity getActivity() {
        return fragment.getActivity();
    }

    private SharedPreferences sharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    /**
     * Reads the stored auto logout delay (minutes; 0 when never set).
     */
    public void initialize() {
        autoLogoutDelay = sharedPreferences().getInt(SettingsPreferenceController.AUTOLOGOUT_DELAY_KEY, 0);
    }

    public void restoreState(Bundle bundle) {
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
            pref.setSummary(String.valueOf(autoLogoutDelay));
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    try {
                        autoLogoutDelay = Integer.parseInt(newValue.toString().trim());
                    } catch (NumberFormatException e) {
                        LogUtils.logFailure("invalid auto logout delay: " + newValue);
                        return false;
                    }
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
                    getActivity().showDialog(112);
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
            timeZone.setSummary(ViewUtils.getSummary(getActivity(), false));
            timeZone.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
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
                    getActivity().showDialog(118);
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
        Preference launchpad = fragment.findPreference("SHOW_TRADE_LAUNCHPAD");
        if (launchpad != null) {
            launchpad.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    AppPreferences.INSTANCE.setShowTradeLaunchpad((Boolean) newValue);
                    getActivity().showDialog(80);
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
                    sessionSettings.put("ipv", (Boolean) newValue ? "b" : "c");
                    CapabilityChange.send(sessionSettings, new ConfigRequestHandler(sessionSettings, "setupShowPositionValuesInBaseCurrency") {
                        @Override
                        protected Activity getActivity() {
                            return ConfigurationPresenter.this.getActivity();
                        }

                        @Override
                        protected void onDataApplied() {
                            ((CheckBoxPreference) baseCurrency).setChecked(AppPreferences.instance.isShowPositionValueInBaseCurrency());
                            TradingControl.getInstance().requestPortfolioUpdate();
                            TradingControl.getInstance().requestAccountUpdate();
                        }
                    });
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
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void unregisterCallback(TimeZoneCallback callback) {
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
        for (TimeZoneCallback callback : new ArrayList<TimeZoneCallback>(callbacks)) {
            callback.onTimeZoneChanged(summary);
        }
    }

    /**
     * The list preferences show their chosen entry.
     */
    public void setupSummaries() {
        for (String key : new String[]{"LANGUAGE", "THEME", "SHOW_MENU_BACK"}) {
            Preference pref = fragment.findPreference(key);
            if (pref instanceof ListPreference) {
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
            expressLogin.setEnabled(TradingControl.getInstance().isLoggedIn());
        }
    }

    public void finishSetup() {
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
            ReadOnlyAccessController controller = SessionClient.configureLoginMonitor().getReadOnlyController();
            ((CheckBoxPreference) pref).setChecked(controller != null && controller.isReadOnlyEnabled());
        }
        setupSummaries();
        return pref;
    }

    public void release() {
        callbacks.clear();
        if (languageTask != null) {
            languageTask.dismissDialog();
            languageTask = null;
        }
    }

    public void setupLanguageList(final ListPreference languagePref, final Activity activity) {
        LocaleManager.initLanguagePreference(languagePref);
        languagePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                AppPreferences.instance.setLanguage((String) newValue);
                // The stored value is re-read, so the preference shows what was saved.
                final String languageName = LocaleManager.initLanguagePreference(languagePref);
                languageTask = new LocaleManager.RestartLanguageDialog(activity, languageName) {
                    @Override
                    public void onRestart() {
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
        themePref.setEntries(new CharSequence[]{ResourceLookup.getString(R.string.THEME_DARK), ResourceLookup.getString(R.string.THEME_LIGHT)});
        themePref.setEntryValues(new CharSequence[]{THEME_DARK, THEME_LIGHT});
        themePref.setValue(AppPreferences.INSTANCE.getTheme());
        themePref.setSummary(themePref.getEntry());
        themePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (LogUtils.areEqual((CharSequence) newValue.toString(), AppPreferences.INSTANCE.getTheme())) {
                    return false;
                }
                AppPreferences.INSTANCE.setTheme(newValue.toString());
                themePref.setSummary(themePref.getEntries()[themePref.findIndexOfValue(newValue.toString())]);
                getActivity().showDialog(92);
                return true;
            }
        });
    }

    public void setupMenuBackList(ListPreference menuBackPref, Activity activity) {
        menuBackPref.setEntries(new CharSequence[]{ResourceLookup.getString(R.string.YES), ResourceLookup.getString(R.string.NO)});
        menuBackPref.setEntryValues(new CharSequence[]{"true", "false"});
        menuBackPref.setValue(String.valueOf(AppPreferences.INSTANCE.isShowMenuBack()));
        menuBackPref.setSummary(menuBackPref.getEntry());
        menuBackPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean show = Boolean.parseBoolean(newValue.toString());
                if (show == AppPreferences.INSTANCE.isShowMenuBack()) {
                    return false;
                }
                AppPreferences.INSTANCE.setShowMenuBack(show);
                getActivity().showDialog(90);
                return true;
            }
        });
    }

    // Dialogs, by the ids of ConfigurationFragment.createDialog.

    public Dialog createTimeZoneDialog() {
        return new TimeZoneSelectorDialog(new TimeZoneSelectorDialog.TimeZoneAdapter(this), getActivity(), R.string.TIME_ZONE);
    }

    /**
     * The new setting takes effect after a restart; the user is told so.
     */
    private Dialog createRestartNote() {
        return new AlertDialog.Builder(getActivity())
                .setMessage(ResourceLookup.getString(R.string.CHANGE_REQ_RESTART))
                .setPositiveButton(ResourceLookup.getString(R.string.OK), null)
                .create();
    }

    public Dialog createLanguageDialog() {
        return createRestartNote();
    }

    public Dialog createLaunchpadDialog() {
        return createRestartNote();
    }

    public Dialog createMenuBackDialog() {
        return createRestartNote();
    }

    public Dialog createThemeDialog() {
        return createRestartNote();
    }

    public Dialog createConsolidatedDialog() {
        return new AlertDialog.Builder(getActivity())
                .setTitle(ResourceLookup.getString(R.string.CONSOLIDATED))
                .setMessage(ResourceLookup.getString(R.string.SHOW_CONSOLIDATED_EXCHANGE))
                .setPositiveButton(ResourceLookup.getString(R.string.OK), null)
                .create();
    }

    /**
     * Asks for the e-mail address and stores it.
     */
    public Dialog createEmailDialog() {
        final Context context = getActivity();
        final EditText edit = new EditText(context);
        edit.setText(AppPreferences.INSTANCE.getEmail());
        return new AlertDialog.Builder(context)
                .setTitle(ResourceLookup.getString(R.string.ENTER_EMAIL))
                .setView(edit)
                .setPositiveButton(ResourceLookup.getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String email = edit.getText().toString().trim();
                        AppPreferences.INSTANCE.setEmail(email);
                        Preference pref = fragment.findPreference("EMAIL");
                        if (pref != null) {
                            pref.setSummary(email);
                        }
                    }
                })
                .setNegativeButton(ResourceLookup.getString(R.string.CANCEL), null)
                .create();
    }

    public Dialog createProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(ResourceLookup.getString(R.string.LOADING));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Asks to show the suppressed messages again; yes clears them.
     */
    public Dialog createSuppressedDialog() {
        return new AlertDialog.Builder(getActivity())
                .setMessage(ResourceLookup.getString(R.string.SUPPRESSED_MSGS))
                .setPositiveButton(ResourceLookup.getString(R.string.YES), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TradingControl.getInstance().clearErrorContracts();
                        ClosePositionsStorage.clearOnLogout();
                        Toast.makeText(getActivity(), ResourceLookup.getString(R.string.MSG_RESET), Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(ResourceLookup.getString(R.string.NO), null)
                .create();
    }

    /**
     * Leaving with unsaved changes: save keeps them, discard closes the screen.
     */
    public Dialog createUnsavedChangesDialog() {
        return new AlertDialog.Builder(getActivity())
                .setMessage(ResourceLookup.getString(R.string.SAVE_CHANGES))
                .setPositiveButton(ResourceLookup.getString(R.string.SAVE), null)
                .setNegativeButton(ResourceLookup.getString(R.string.DISCARD), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                })
                .create();
    }

    /**
     * Offers to open the watchlist sync screen.
     */
    public Dialog createWatchlistDialog() {
        return new AlertDialog.Builder(getActivity())
                .setMessage(ResourceLookup.getString(R.string.WATCHLISTS_SYNC_SEAMLESSLY))
                .setPositiveButton(ResourceLookup.getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().startActivity(new Intent(getActivity(), WatchlistSyncActivity.class));
                    }
                })
                .setNegativeButton(ResourceLookup.getString(R.string.CANCEL), null)
                .create();
    }

    public Dialog createWarningDialog() {
        return ViewUtils.createWarningDialog(fragment);
    }

    public Dialog createLoginDialog() {
        return LoginDialogs.createLoginDialogAlt(getActivity());
    }
}
