/*
 * Shows the app's preference screen while taking part in the shared activity machinery: an
 * ActivityDialogController supplies the platform, dialogs, login checks and navigation menu, and
 * an ActivityStateMask tracks the lifecycle for receivers. onCreate builds the controller and
 * content only when a dialog can be shown; otherwise it restarts the app through CrashHandler or
 * finishes. Each onResume registers a preference change listener and adjusts the screen, and each
 * onPause unregisters it. Subclasses can override onPreferenceChanged, setupContentView and
 * initPreferences.
 */
package atws.activity.pdf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.view.KeyEvent;
import android.view.View;

import app.AsyncLogger;
import app.LogUtils;

import atws.activity.base.ActivityDialogController;
import atws.activity.base.ActivityHost;
import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.app.TwsPlatform;
import atws.helper.ActivityUtils;
import atws.shared.activity.base.ActivityStateMask;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.Marker;
import atws.shared.activity.base.ReceiverProvider;
import atws.shared.activity.base.WindowHeader;
import atws.shared.activity.login.LocaleManager;
import atws.shared.app.CrashHandler;
import atws.shared.errorreport.ErrorReportUploader;
import atws.shared.persistent.AppPreferences;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;

public class SettingsActivity extends PreferenceActivity implements ActivityHost, ReceiverProvider, Marker {

    /**
     * Null until initActivity has run.
     */
    public WindowHeader getSharedHelper() {
        return sharedHelper;
    }

    private WindowHeader sharedHelper;
    private ActivityDialogController activityHelper;
    private final ActivityStateMask sharedState = new ActivityStateMask();
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;
    private SharedPreferences prefs;

    @Override
    public TwsPlatform getAppHost() {
        return activityHelper.getPlatform();
    }

    @Override
    public ActivityStateMask getReceiver() {
        return sharedState;
    }

    protected void onPreferenceChanged(String key) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The locale is reapplied before super.onCreate and before any content is set.
        LocaleManager.reapplyLocale((Context) this);
        requestWindowFeature(1); // no title bar must be set before super.onCreate
        super.onCreate(savedInstanceState);
        // When dialogs cannot be shown initActivity never runs and activityHelper stays null,
        // which onDestroy, onPostResume and onHostStateChanged check for.
        if (ActivityUtils.canShowDialog(this)) {
            initActivity(savedInstanceState);
        } else if (CrashHandler.shouldReport()) {
            CrashHandler.getInstance();
            CrashHandler.restartApp(true);
            finish();
        } else {
            ActivityUtils.finishActivity(this);
        }
    }

    protected void initActivity(Bundle saved) {
        // The dialog host reports no held subscription, no configurable page and no BaseActivity,
        // and hands the controller the shared empty subscription.
        activityHelper = new ActivityDialogController(new ActivityDialogController.DialogHost() {

            @Override
            public boolean isSubscriptionHeld() {
                return false;
            }

            @Override
            public boolean isPageConfigurable() {
                return false;
            }

            @Override
            public Activity getActivity() {
                return SettingsActivity.this;
            }

            @Override
            public BaseActivity getBaseActivity() {
                return null;
            }

            @Override
            public BaseSubscription getBaseSubscription() {
                return BaseSubscription.NULL_SUBSCRIPTION;
            }
        });
        setupContentView();
        sharedHelper = new WindowHeader(this);
    }

    protected void setupContentView() {
        setContentView(R.layout.configuration_tws);
    }

    @Override
    protected void onDestroy() {
        if (activityHelper != null) {
            activityHelper.onActivityStopped();
        }
        super.onDestroy();
        sharedState.onDestroy();
    }

    @Override
    protected final void onResume() {
        sharedState.onResume();
        super.onResume();

        // Checked again on every resume; if dialogs can no longer be shown the activity is
        // finished instead of registering listeners.
        if (ActivityUtils.canShowDialog(this)) {
            initPreferences();
        } else {
            ActivityUtils.finishActivity(this);
        }
    }

    protected void initPreferences() {
        activityHelper.onActivityCreated();
        prefs = getPreferenceManager().getSharedPreferences();
        prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
                // Logging switches make the logger flush its sinks; turning the nearest-server
                // switch off (stored false, default true) calls resetRedirectHosts(true), and
                // turning it on calls it with false.
                if ("EXTENDED_LOG".equals(s) || "DEBUG".equals(s)) {
                    AsyncLogger.getInstance().flushSinks();
                } else if ("USE_NEAREST_SERVER".equals(s)) {
                    AppPreferences.instance.resetRedirectHosts(!sharedPreferences.getBoolean(s, true));
                }
                // Runs for every key, including the ones handled above.
                onPreferenceChanged(s);
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(prefListener);
        fixEditTextSummaries(getPreferenceScreen());
        ErrorReportUploader.attachToPreference(findPreference("UPLOAD_LOG"), this, false);
        PersistentSettings settings = UserPersistentStorage.getSettings();
        // Settings can be null here, in which case the activity is not registered.
        if (settings != null) {
            settings.registerActivity(getClass());
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (activityHelper != null) {
            activityHelper.checkLoginOnResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        sharedState.onPause();
        // Both are null when initPreferences did not run on this resume; clearing them after
        // unregistering lets the next onResume register a fresh listener.
        if (prefs != null && prefListener != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
        }
        prefListener = null;
        prefs = null;
        activityHelper.onActivityDestroyed();
        activityHelper.onActivityPaused();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = activityHelper.createDialog(id);
        // Falls back to the platform dialog when the controller creates none for this id.
        return d != null ? d : super.onCreateDialog(id);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog d = activityHelper.createDialogWithArgs(id, args);
        return d != null ? d : super.onCreateDialog(id, args);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // The platform gets the two-argument call; only the controller receives the args.
        super.onPrepareDialog(id, dialog);
        activityHelper.onPrepareDialog(id, dialog, args);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        sharedState.onSaveInstanceState();
        activityHelper.onActivityPaused();
        // The workaround key is added before super stores the state.
        BaseActivity.putWorkaroundKey(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        activityHelper.onKeyEvent(event);
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onHostStateChanged() {
        // The market data dialog takes priority; startup dialogs are shown only when it was not
        // needed, and nothing happens before initActivity has run.
        if (activityHelper == null || activityHelper.showMarketDataDialogIfNeeded(this)) {
            return;
        }
        activityHelper.showStartupDialogs(this);
    }

    /**
     * Remove the preference with the given normalized key from the preference screen.
     *
     * @param key preference normalized key, see LogUtils#normalizeKey
     * @return <code>true</code> if the key is not empty and a preference was removed
     */
    public boolean isKeyEnabled(String key) {
        if (LogUtils.isNotEmpty((CharSequence) key)) {
            return removePreferenceFrom(key, getPreferenceScreen());
        } else {
            return false;
        }
    }

    /**
     * Depth-first search: each group's entries are checked in order, a nested group is searched
     * before the entries after it, and the search stops at the first match, which is removed from
     * the group that directly holds it. The key is compared as given, so callers pass it already
     * normalized.
     */
    private boolean removePreferenceFrom(String key, PreferenceGroup preferenceGroup) {
        boolean result = false;
        for (int i = 0; i < preferenceGroup.getPreferenceCount(); i++) {
            Preference pref = preferenceGroup.getPreference(i);
            String prefKey = LogUtils.normalizeKey(pref.getKey());
            if (prefKey.equals(key)) {
                result = preferenceGroup.removePreference(pref);
                break;
            } else if (pref instanceof PreferenceGroup) {
                boolean removed = removePreferenceFrom(key, (PreferenceGroup) pref);
                if (removed) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    protected void fixEditTextSummaries(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference pref = group.getPreference(i);
            // A disabled text field shows its current text as summary; setShouldDisableView(false)
            // keeps it drawn as enabled while setSelectable(false) stops it from opening its
            // editor.
            if (pref instanceof EditTextPreference && !pref.isEnabled()) {
                pref.setSummary(((EditTextPreference) pref).getText());
                pref.setShouldDisableView(false);
                pref.setSelectable(false);

            }
            // Recurses into nested groups and screens so fields at any depth are handled.
            if (pref instanceof PreferenceGroup) {
                fixEditTextSummaries((PreferenceGroup) pref);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Inverted: when handleKeyDown returns false the key counts as consumed and true is
        // returned; only when it returns true does the platform's default handling run.
        return !BaseActivity.handleKeyDown(keyCode, this, this, activityHelper.getNavMenu()) ?
                true : super.onKeyDown(keyCode, event);
    }

    public void onNavMenuClick(View view) {
        activityHelper.onStartNavMenu();
    }

}
