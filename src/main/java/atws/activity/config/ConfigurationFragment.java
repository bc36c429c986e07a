/*
 * Builds the app settings screen from the configuration XML and tailors it to the session,
 * removing or wiring entries according to SSO or simple login, P&L, trading, cloud storage and
 * read-only state. Most setup and dialog creation goes to a ConfigurationPresenter. That presenter
 * is created in onCreatePreferences, reloaded on resume, when the read-only user name key changes
 * and after express-login dialogs act, and released in onDestroy. Express-login dialogs are built
 * once in setupReadOnlyKey and handed out by createDialog under fixed ids. Watchlist cloud and
 * consolidated-exchange choices go straight to the user's PersistentSettings, and the auto-logout
 * delay is carried across recreation in the saved-state bundle.
 */
package atws.activity.config;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;

import app.LogUtils;

import atws.activity.base.BaseRootFragment;
import atws.activity.base.MarkerInterface;
import atws.activity.ccpcloud.WatchlistLibraryWebAppActivity;
import atws.activity.storage.WatchlistSyncActivity;
import atws.activity.trades.TradingSettingsActivity;
import atws.app.R;
import atws.app.SessionClient;
import atws.shared.activity.config.SettingsPreferenceController;
import atws.shared.activity.login.LoginDialogs;
import atws.shared.activity.watchlistsync.PreferenceFieldHelper;
import atws.shared.activity.watchlistsync.WatchlistSyncHelper;
import atws.shared.app.ReadOnlyAccessController;
import atws.shared.app.SslAwareConnection;
import atws.shared.app.SslCertificateDialog;
import atws.shared.dialog.BackgroundActivityDialog;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.persistent.AppPreferences;
import atws.shared.persistent.PersistentSettings;
import atws.shared.sso.SsoAuthenticator;
import atws.shared.util.ViewUtils;

import java.security.cert.X509Certificate;

import pricing.TradingControl;
import sso.SsoAction;

/**
 * Application configuration preferences.
 */
public class ConfigurationFragment extends BasePreferenceFragment implements MarkerInterface, TimeZoneCallback {

    /**
     * Returned by createDialog for id 42. Like disableKeyDialog (43) and readOnlyKeyDialog (41),
     * it is assigned only in setupReadOnlyKey when the login is not simple, so those three ids
     * yield null under a simple login.
     */
    private BackgroundActivityDialog primaryKeyDialog;
    /**
     * Exists only once onCreatePreferences has run, which is why reloadPresenter, onDestroy and
     * onSaveInstanceState check it for null first.
     */
    private ConfigurationPresenter presenter;
    private BackgroundActivityDialog disableKeyDialog;
    private BackgroundActivityDialog readOnlyKeyDialog;
    /**
     * Captured once when the fragment is constructed, so every listener below writes to this same
     * instance.
     */
    private PersistentSettings persistentStorage = UserPersistentStorage.current();

    /**
     * Supplies the read-only controller whose persistent token the disable dialog's YES action
     * clears.
     */
    private static ReadOnlyAccessController getAppSettings() {
        return SessionClient.configureLoginMonitor().getReadOnlyController();
    }

    private static TradingControl getSharedContext() {
        return TradingControl.getInstance();
    }

    /**
     * Handed to the read-only key dialog. When it fires, preferences are reloaded on the UI thread
     * only while the fragment is resumed; otherwise it only logs, so a key arriving after the user
     * left the screen touches no preference views.
     */
    private final Runnable keyArrivalRunnable = new Runnable() {
        @Override
        public void run() {
            if( isResumed() ) {
                getActivity().runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        presenter.reloadPreferences();
                    }
                });
            } else {
                LogUtils.logVerbose("Read only key arrival ignored since fragment already detached from activity");
            }
        }
    };

    @Override
    public void onCreate( Bundle bundle ) {
        super.onCreate( bundle );
        BaseRootFragment.saveLastActiveFragment( getClass () );
    }

    @Override
    public void onCreatePreferences( Bundle bundle, String rootKey ) {
        // The presenter must exist and be initialized first, since nearly every later step calls
        // into it.
        presenter = new ConfigurationPresenter(this);
        presenter.initialize();

        // initialize lazy preferences
        AppPreferences.INSTANCE.setBeepForTrade( AppPreferences.INSTANCE.isBeepForTrade() );
        AppPreferences.INSTANCE.setShowHelpHints( AppPreferences.INSTANCE.isShowHelpHints() );
        AppPreferences.INSTANCE.setFutureRoll( AppPreferences.INSTANCE.isFutureRoll() );
        AppPreferences.INSTANCE.setSyncColumnsLayout( AppPreferences.INSTANCE.isSyncColumnsLayout() );
        AppPreferences.INSTANCE.setPnlIncludeOpenPosition( AppPreferences.INSTANCE.isPnlIncludeOpenPosition() );
        AppPreferences.INSTANCE.setBasicDisplayMode( AppPreferences.INSTANCE.isBasicDisplayMode() );
        AppPreferences.INSTANCE.setAutoReconnect( AppPreferences.INSTANCE.isAutoReconnect() );
        AppPreferences.INSTANCE.setShowTradeLaunchpad( AppPreferences.INSTANCE.isShowTradeLaunchpad() );
        AppPreferences.INSTANCE.setShowPositionValueInBaseCurrency( AppPreferences.INSTANCE.isShowPositionValueInBaseCurrency() );

        // Inflated only after the getter-to-setter write-backs above. presenter.restoreState
        // receives the bundle only after this inflation.
        addPreferencesFromResource( R.xml.configuration );

        presenter.restoreState(bundle);

        // Under SSO the email entry is dropped entirely. Otherwise its summary shows the stored
        // address, but only when that address is non-empty.
        if (SessionClient.configureLoginMonitor().isSsoLogin()) {
            removePreferenceByKey("EMAIL");

        } else {
            final Preference emailPreference = findPreference("EMAIL");
            String email = AppPreferences.INSTANCE.getEmail();
            if( LogUtils.isNotEmpty(email)) {
                emailPreference.setSummary(email);
            }

            emailPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(android.support.v7.preference.Preference preference, Object newValue) {
                    // Accepts an edit only when it differs from the current summary. Returning
                    // false for an equal value leaves storage untouched; on acceptance the summary
                    // is updated and the value is persisted.
                    if (!LogUtils.equalsSafe(newValue, emailPreference.getSummary())) {
                        emailPreference.setSummary( newValue.toString() );
                        return true;
                    }
                    return false;
                }
            });
        }

        // SAVE_USERNAME stays for any SSO login and is removed only for a non-SSO login that does
        // not allow saving the user name.
        if(!SessionClient.configureLoginMonitor().isSaveUsernameAllowed() && !SessionClient.configureLoginMonitor().isSsoLogin()) {
            removePreferenceByKey("SAVE_USERNAME");
        }

        if (!SessionClient.configureLoginMonitor().isPnlEnabled()) {
            removePreferenceByKey("PNL_INCLUDE_OPEN_POSITION");
        }

        presenter.setupAutoLogout();
        presenter.setupEmailPreference();
        setupReadOnlyKey();

        setupAccountSections();

        PreferenceFieldHelper.fillFormattedText((EditTextPreference) findPreference("LAST_FARM"));
        PreferenceFieldHelper.fillText((EditTextPreference) findPreference("SERVER_BUILD_AND_REV"));

        presenter.setupPresenterPreferences();

        setupLanguage();
        setupTheme();
        setupMenuBack();
        presenter.setupPreferenceListeners();
        presenter.setupCloudSync();
        presenter.registerCallback(this);
        presenter.unregisterCallback(this);

        presenter.setupSummaries();
        presenter.setupIbKeyPreferences();
        setupConsolidatedExchange();
        setupTradeLaunchpad();

        presenter.finishSetup();
    }

    /**
     * Called from onResume. It does nothing until onCreatePreferences has created the presenter.
     */
    public void reloadPresenter() {
        if( presenter != null ) {
            presenter.unregisterCallback(this);
            presenter.reloadPreferences();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadPresenter();
    }

    @Override
    public void startAccountManagement() {
        SsoAuthenticator.runSsoAction(SsoAction.accountManagement, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if( presenter != null ) {
            presenter.release();
        }
    }

    @Override
    public void scrollToPreference( String prefKey ) {
        // A negative index is treated as "key not on the screen", and the list keeps its current
        // position.
        int index = ViewUtils.indexOfPreference(getPreferenceScreen(), prefKey);
        if( index >= 0 ) {
            getListView().scrollToPosition(index);
        }
    }

    /**
     * The args bundle is ignored; dialogs are chosen by id alone.
     */
    @Override
    public Dialog createDialog( int id, Bundle args ) {
        return createDialog(id);
    }

    public Dialog createDialog( int id ) {
        // Ids not listed fall through the switch and return null.
        Dialog dialog = null;
        switch( id ) {
            case 32 :      dialog = presenter.createTimeZoneDialog();      break;
            case 75 :      dialog = presenter.createLanguageDialog();      break;
            case 80 :      dialog = presenter.createLaunchpadDialog();     break;
            case 90 :      dialog = presenter.createMenuBackDialog();      break;
            case 92 :      dialog = presenter.createThemeDialog();         break;
            case 111 :     dialog = presenter.createConsolidatedDialog();  break;
            case 70 :      {
                // For id 70 the certificate comes from the live connection. A missing connection
                // or a missing peer certificate is logged, and null is returned.
                SslAwareConnection conn = (SslAwareConnection) TradingControl.getInstance().getConnection().getCurrent();
                if( conn ==  null) {
                    LogUtils.logFailure( "can not show SSL_CERTIFICATE dlg - already disconnected" );
                } else {
                    X509Certificate cert = conn.peerCertificate();
                    if( cert == null ) {
                        LogUtils.logFailure( "can not show SSL_CERTIFICATE dlg - no certificate" );
                    } else {
                        SslCertificateDialog sslDlg = new SslCertificateDialog(getActivity(), null, cert );
                        sslDlg.setCancelable( true );
                        dialog = sslDlg;
                    }
                }
                break;
            }
            case 112 : dialog = presenter.createEmailDialog(); break;

            // Ids 43, 41 and 42 reuse the dialogs prebuilt in setupReadOnlyKey rather than
            // creating new ones.
            case 43 :  {
                dialog = disableKeyDialog;
                break;
            }

            case 41 :  {
                dialog = readOnlyKeyDialog;
                break;
            }

            case 42 : {
                dialog = primaryKeyDialog;
                break;
            }

            case 114:
                dialog = presenter.createProgressDialog();
                break;

            case 118:
                dialog = presenter.createSuppressedDialog();
                break;

            case 129:
                dialog = presenter.createUnsavedChangesDialog();
                break;

            case 130:
                dialog = presenter.createWatchlistDialog();
                break;

            case 132:
                dialog = presenter.createWarningDialog();
                break;

            case 136:
                dialog = presenter.createLoginDialog();
                break;

            case 109:
                // Id 109 is the only id built by ViewUtils rather than the presenter or this
                // fragment.
                dialog = ViewUtils.createWarningDialog( this );
                break;
        }
        return dialog;
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
        if(presenter != null) {
            // Stored under AUTOLOGOUT_DELAY_KEY. On recreation the saved bundle reaches
            // presenter.restoreState through onCreatePreferences.
            int autoLogoutDelayMinutes = presenter.saveState();
            outState.putInt(SettingsPreferenceController.AUTOLOGOUT_DELAY_KEY, autoLogoutDelayMinutes);
        }
    }

    private void setupLanguage() {
        // When language selection is disabled the entry is removed. Otherwise the presenter fills
        // its list using the current activity.
        if( !AppPreferences.INSTANCE.isLanguageEnabled() ) {
            removePreferenceByKey("LANGUAGE");
        } else {
            final ListPreference langPref = (ListPreference)findPreference("LANGUAGE");
            presenter.setupLanguageList(langPref, getActivity());
        }
    }

    private void setupTheme() {
        // THEME is kept only while the static TradingControl.showRecentAccounts flag is set.
        if( TradingControl.showRecentAccounts ) {
            final ListPreference langPref = (ListPreference) findPreference("THEME");
            presenter.setupThemeList(langPref);
        }
        else removePreferenceByKey("THEME");
    }

    private void setupAccountSections() {
        // isTradeAllowed holds the result of isAccountRestricted(). External sync needs that flag
        // false and a non-null cloud storage. For example, flag false with storage present makes
        // external sync true, so save-to-cloud is kept. Flag true makes external sync false, but
        // cloudAvailable stays true, so import-and-sync opens the web library instead.
        boolean isTradeAllowed = getSharedContext().getReadOnlyState().isAccountRestricted();
        final boolean isExternalCloudSyncAllowed = !isTradeAllowed && getSharedContext().getCloudStorage() != null;

        if (!isExternalCloudSyncAllowed) {
            removePreferenceByKey( "SAVE_WATCHLISTS_TO_CLOUD");
        } else {
            CheckBoxPreference saveToCloudPref = (CheckBoxPreference)findPreference("SAVE_WATCHLISTS_TO_CLOUD" );
            saveToCloudPref.setChecked(persistentStorage.isSaveWatchlistsToCloud());
            saveToCloudPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(android.support.v7.preference.Preference preference, Object newValue) {
                    // Unchecking stores saveToCloud false and watchlistsLocal true, then deletes
                    // the cloud config. Checking flips both flags the other way without touching
                    // the config. Returning true lets the checkbox keep the new state.
                    final boolean newCloudValue = (Boolean) newValue;
                    persistentStorage.setSaveWatchlistsToCloud(newCloudValue);
                    persistentStorage.setWatchlistsLocal(!newCloudValue);
                    if (!newCloudValue) {
                        WatchlistSyncHelper.deleteCloudConfig(persistentStorage);
                    }
                    return true;
                }
            });
        }

        final boolean cloudAvailable = isTradeAllowed || isExternalCloudSyncAllowed;
        if (!cloudAvailable) {
            removePreferenceByKey( "WATCHLIST_IMPORT_AND_SYNC");
        } else {
            findPreference("WATCHLIST_IMPORT_AND_SYNC").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final android.support.v7.preference.Preference preference) {
                    // External sync opens WatchlistSyncActivity. Otherwise the watchlist web app
                    // opens with the WATCHLISTS_SYNC_SEAMLESSLY text under the
                    // "atws.activity.open.message" extra.
                    if (isExternalCloudSyncAllowed) {
                        startActivity(new Intent(getActivity(), WatchlistSyncActivity.class));
                    } else {
                        Intent intent =  WatchlistLibraryWebAppActivity.createIntent(getContext());
                        intent.putExtra("atws.activity.open.message", ResourceLookup.getString(R.string.WATCHLISTS_SYNC_SEAMLESSLY));
                        startActivity(intent);
                    }

                    return false;
                }
            });
        }

        // This is a separate check from isTradeAllowed above: it asks the read-only state's
        // isTradeAllowed(), and it alone decides whether TRADING_SETTINGS stays.
        boolean tradingAllowed = getSharedContext().getReadOnlyState().isTradeAllowed();
        if (tradingAllowed) {
            findPreference("TRADING_SETTINGS").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick( final android.support.v7.preference.Preference preference ) {
                    TradingSettingsActivity.launch(getActivity());
                    return false;
                }
            });
        } else {
            removePreferenceByKey( "TRADING_SETTINGS");
        }

        // The whole CLOUD group goes only when trading settings were removed, no cloud entry is
        // available and the account-restricted flag is clear.
        if (!tradingAllowed && !cloudAvailable && !isTradeAllowed) {
            removePreferenceByKey( "CLOUD");
        }

    }

    private void setupReadOnlyKey() {
        // For a simple login the express-login entry is removed and none of the three dialogs is
        // built. Otherwise the dialogs are built, and the preference returned by reloadPreferences
        // gets the listener.
        if (SessionClient.configureLoginMonitor().isSimpleLogin()) {
            removePreferenceByKey( SettingsPreferenceController.EXPRESS_LOGIN_KEY );
        } else {
            readOnlyKeyDialog = LoginDialogs.createRunnableDialog(getActivity(), keyArrivalRunnable );
            primaryKeyDialog = LoginDialogs.createLoginDialogAlt( getActivity());
            disableKeyDialog = createDisableDialog();
            presenter.reloadPreferences().setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange( android.support.v7.preference.Preference preference, Object newValue ) {
                    // Turning on picks a dialog by server version: PST_TYPE gets the alternate
                    // login dialog, and anything else gets the runnable dialog tied to
                    // keyArrivalRunnable. Turning off shows a fresh disable confirmation.
                    // Returning false leaves the checkbox unchanged on click; its state is
                    // refreshed later by reloadPreferences.
                    if( Boolean.TRUE.equals( newValue ) ) {
                        Integer serverVersion = getSharedContext().getServerVersion();

                        if( ReadOnlyAccessController.PST_TYPE.equals(serverVersion) ) {
                            LoginDialogs.createLoginDialogAlt( getActivity() ).show();
                        } else {
                            LoginDialogs.createRunnableDialog( getActivity(), keyArrivalRunnable ).show();
                        }
                    } else if( Boolean.FALSE.equals( newValue ) ) {
                        createDisableDialog().show();
                    }

                    return false;
                }
            });
        }
    }
    private void setupMenuBack() {
        final ListPreference langPref = (ListPreference)findPreference("SHOW_MENU_BACK");
        presenter.setupMenuBackList(langPref, getActivity());
    }

    private void setupConsolidatedExchange() {
        CheckBoxPreference showExchangePref = (CheckBoxPreference)findPreference( "SHOW_CONSOLIDATED_EXCHANGE" );
        // Nothing happens when the XML has no such entry. If consolidated data is not allowed the
        // entry is removed; otherwise the checkbox mirrors the stored flag and writes back each
        // change.
        if( showExchangePref != null ) {
            if (getSharedContext().getReadOnlyState().isConsolidatedAllowed()) {
                showExchangePref.setChecked( persistentStorage.isShowConsolidatedExchange() );
                showExchangePref.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange( android.support.v7.preference.Preference preference, Object newValue ) {
                        persistentStorage.setShowConsolidatedExchange( ( (Boolean) newValue ).booleanValue() );
                        return true;
                    }
                } );
            } else {
                removePreferenceByKey( "SHOW_CONSOLIDATED_EXCHANGE" );
            }
        }
    }

    @Override
    protected void onPreferenceChanged( String key ) {
        super.onPreferenceChanged( key );
        // Reloads when the read-only user name (the express login key) changed.
        if( LogUtils.equalsIgnoreEmpty(AppPreferences.getRoUnameKey(), key) ) {
            presenter.reloadPreferences();
        }
    }

    private BackgroundActivityDialog createDisableDialog() {
        // Id 43 matches the createDialog case that returns disableKeyDialog. YES clears the
        // read-only controller's persistent token and then reloads.
        BackgroundActivityDialog dlg = new BackgroundActivityDialog(getActivity(), 43);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                getAppSettings().clearPersistentToken();
                presenter.reloadPreferences();
            }
        };

        Runnable reload = new Runnable() {
            @Override
            public void run() {
                presenter.reloadPreferences();
            }
        };

        // Dismissing the dialog only reloads preferences; the token is cleared on YES alone,
        // and NO has no action of its own.
        dlg.setOnDismiss(reload);
        dlg.setMessage(R.string.EXPRESS_LOGIN_DISABLE_CONFIRMATION);
        dlg.setPositiveButton(ResourceLookup.getString( R.string.YES), r);
        dlg.setNegativeButton(ResourceLookup.getString( R.string.NO), null);
        return dlg;
    }

    @Override
    public void onTimeZoneChanged(String timeZoneToShow) {
        // For example, a zone string "America/New_York" yields a two-line summary: the zone, then
        // the restart-required note.
        findPreference("TIMEZONE_SELECT").setSummary(timeZoneToShow + "\n" + ResourceLookup.getString(R.string.CHANGE_REQ_RESTART));
    }

    private void setupTradeLaunchpad() {
        CheckBoxPreference showLaunchpadPref = (CheckBoxPreference)findPreference("SHOW_TRADE_LAUNCHPAD");
        // Removed only when the entry exists and the launchpad is unavailable; in every other case
        // it is left as inflated.
        if( showLaunchpadPref != null && !getSharedContext().getReadOnlyState().isLaunchpadAvailable() ) {
            removePreferenceByKey("SHOW_TRADE_LAUNCHPAD");
        }
    }
}
