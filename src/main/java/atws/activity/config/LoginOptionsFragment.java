/*
 * Extends the production login options with developer and diagnostic entries. The superclass first
 * adds the production XML, then this class adds the login_options XML on top. Entries are then
 * shown, hidden or removed based on push support, SSO support or activity, and whether
 * ClientEnvironment is ready. Some listeners write directly to shared state, such as the telemetry
 * flag on the TradingControl queue, instead of relying only on stored preferences.
 */
package atws.activity.config;

import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.Preference;
import android.widget.Toast;

import app.LogUtils;
import app.SettingNames;

import atws.activity.base.HotKeyHelper;
import atws.activity.ibkey.enableuser.IbKeyRecoveryActivity;
import atws.app.R;
import atws.app.TwsPlatform;
import atws.push.RaltaRaSupport;
import atws.shared.app.ClientEnvironment;
import atws.shared.app.BaseClient;
import atws.shared.persistent.AppPreferences;
import atws.shared.util.ViewUtils;

import pricing.TradingControl;

/**
 * Login configuration dialog.
 */
public class LoginOptionsFragment extends ProdLoginOptionsFragment {
    @Override
    public void onCreatePreferences( Bundle savedInstanceState, String rootKey ) {
        // Must run first, because it inflates the production XML that the entries below are added
        // to.
        super.onCreatePreferences(savedInstanceState, rootKey);

        // initialize lazy preferences
        AppPreferences.INSTANCE.setResetQuotes( AppPreferences.INSTANCE.isResetQuotes() );
        AppPreferences.INSTANCE.setPublicNetwork( AppPreferences.INSTANCE.isPublicNetwork() );
        AppPreferences.INSTANCE.setAqaMode( AppPreferences.INSTANCE.isAqaMode() );
        AppPreferences.INSTANCE.setIbKeyQaMode( AppPreferences.INSTANCE.isIbKeyQaMode() );
        AppPreferences.INSTANCE.setUseNsSecureConnect( AppPreferences.INSTANCE.isUseNsSecureConnect() );

        AppPreferences.INSTANCE.setRaltaRaDebugInNotificationBar( AppPreferences.INSTANCE.isRaltaRaDebugInNotificationBar() );
        AppPreferences.INSTANCE.setRaltaRaExtendedLog( AppPreferences.INSTANCE.isRaltaRaExtendedLog() );
        // Inflated after the getter-to-setter write-backs above.
        addPreferencesFromResource(R.xml.login_options);

        // The static hotKeyManagerBroken flag is set on the first failed install. Later creations
        // skip the attempt while it stays set.
        if( !ViewUtils.hotKeyManagerBroken ) {
            try {
                HotKeyHelper.install(findPreference("INVOKE_DEBUG_KEY"), getActivity());
            } catch( Exception e ) {
                ViewUtils.hotKeyManagerBroken = true;
                LogUtils.logError( "PrivateHotKeyManager access error: " + e, e );
            }
        }

        // A single check drives the push section and each of its entries. They are hidden rather
        // than removed, so findPreference still returns them.
        final boolean isRaltaRaAllowed = RaltaRaSupport.isRaltaRaAllowed();
        Preference pushSection = findPreference( "IB_PUSH_SECTION" );
        pushSection.setVisible( isRaltaRaAllowed );

        final EditTextPreference raltaRaServiceFarmPreference = (EditTextPreference) findPreference( "IB_PUSH_SERVICE_FARM" );
        raltaRaServiceFarmPreference.setVisible( isRaltaRaAllowed );
        raltaRaServiceFarmPreference.setSummary( AppPreferences.INSTANCE.getRaltaRaServiceFarm() );

        // This is the same object as the farm preference. Its listener copies a non-null new value
        // into the summary and returns true, so the value is also saved.
        EditTextPreference raltaRaServiceKey = raltaRaServiceFarmPreference;
        raltaRaServiceKey.setOnPreferenceChangeListener( new android.support.v7.preference.Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange( android.support.v7.preference.Preference preference, Object newValue ) {
                if( newValue != null ) {
                    preference.setSummary( newValue.toString() );
                }
                return true;
            }
        } );


        findPreference( "IB_PUSH_TEST_CIPHER" ).setVisible( isRaltaRaAllowed);
        findPreference( "IB_PUSH_DEBUG_IN_NOTIFICATION_BAR" ).setVisible( isRaltaRaAllowed);
        findPreference( "IB_PUSH_EXTENDED_LOG" ).setVisible( isRaltaRaAllowed);


        // The nearest-server option depends on SSO being supported, while the secure-connect
        // option depends on SSO being active.
        findPreference( "USE_NEAREST_SERVER" ).setVisible( BaseClient.isSsoSupported() );
        findPreference( "USE_NS_SECURE_CONNECT" ).setVisible( BaseClient.isSsoActive() );


        Preference telemetryPreference = findPreference("ENABLE_TELEMETRY");
        // Wired only when the entry is a checkbox. Its state is read from the queue, and each
        // Boolean change is pushed back; a non-Boolean value is ignored but still accepted.
        if( telemetryPreference instanceof CheckBoxPreference) {
            ((CheckBoxPreference) telemetryPreference).setChecked( TradingControl.getInstance().getQueue().isTelemetryEnabled() );
            telemetryPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                                                                  @Override
                                                                  public boolean onPreferenceChange(Preference preference, Object newValue) {
                                                                      if( newValue instanceof Boolean ) {
                                                                          TradingControl.getInstance().getQueue().setTelemetryEnabled(((Boolean) newValue).booleanValue());
                                                                      }
                                                                      return true;
                                                                  }
                                                              }
            );
        }

        // When ClientEnvironment is ready, the titles are formatted with the "${keyApp}" argument
        // and recovery is wired. Otherwise the section and both of its entries are removed.
        if(ClientEnvironment.isReady()) {
            setFormattedTitleByKey( "IB_KEY_QA_MODE", new String[]{"${keyApp}"} );
            final Preference recoveryPref = findPreference("IB_KEY_RECOVERY");
            setFormattedTitle( recoveryPref, "${keyApp}" );
            recoveryPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference pref) {
                    // Finishes the host activity before starting recovery, using the preference's
                    // own context. Returning true marks the click as handled.
                    getActivity().finish();
                    IbKeyRecoveryActivity.start(pref.getContext(), false);
                    return true;
                }
            });
        } else {
            removePreferenceByKey("IB_KEY_SECTION");
            removePreferenceByKey("IB_KEY_QA_MODE");
            removePreferenceByKey("IB_KEY_RECOVERY");
        }

        Preference devBuild = findPreference("DEV_BUILD");
        if (devBuild != null) {
            devBuild.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Returning false rejects every change, so the stored flag cannot be altered
                    // from this screen; a toast is shown instead.
                    Toast.makeText(getActivity(), "This option changed by the secret key", Toast.LENGTH_LONG).show();
                    return false;
                }
            });
        }
    }

    @Override
    public void onStop() {
        // Runs on every stop, not only on final teardown, so both calls repeat each time the
        // screen leaves the foreground.
        super.onStop();
        TwsPlatform.stopPolling();
        SettingNames.enableWebViewDebugging();
    }
}
