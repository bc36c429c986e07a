/*
 * Acts as the login monitor bound to the current login-related screen: it takes the connection's
 * login callbacks (auth requests, login result, errors, expiry, access changes) and turns them
 * into a sequence of state objects shown on that screen. A login starts with login(), which hands
 * the credentials to SessionClient; auth requests go through startAuth, which stores the
 * AuthProcessor in authManager and lets TwoFactorState choose a screen. onLogin registers the
 * monitor's listeners on TradingControl, handles the upgrade type, then runs onLoginImp's chain:
 * column descriptor, paper settings migration, watchlist sync, white label logo, mobile tour,
 * finishPostLogin and PostLoginNavState. The states share the pending AuthProcessor, the progress
 * state and the stored credentials, and they exist only after initStates, which initFyiAndAppData
 * and refreshState run when progressState is still null.
 */
package atws.app;

import app.LogUtils;
import control.ErrorCodes;
import pricing.ErrorReason;
import pricing.LogoutReason;
import control.SupportFileLoader;
import pricing.TradingControl;
import descriptors.DescriptorRequest;
import descriptors.DescriptorTypes;
import forms.FormCallback;
import forms.FormItem;
import http.HttpRequest;
import app.i18n.AppStrings;
import json.JsonCallback;
import login.AccessChangeListener;
import login.LoginResponse;
import login.UpgradeTypes;
import app.login.UserCredentials;
import messages.MessageContext;
import notices.Notification;
import sso.SsoAction;
import atws.shared.sso.SsoAuthenticator;
import app.order.OrderRulesCache;
import app.columns.ColumnsDescriptor;
import sync.WatchlistChannel;
import timeseries.TimeSeriesHolder;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import atws.activity.base.ActivityHost;
import atws.activity.base.ActivityNavigator;
import atws.shared.app2.ActivityTracker;
import atws.activity.config.ConfigurationActivity;
import atws.activity.config.LoginOptionsActivity;
import atws.activity.ibkey.challenge.IbKeyChallengeActivity;
import atws.activity.ibkey.landing.IbKeyLandingActivity;
import atws.activity.login.AuthActivity;
import atws.activity.login.AuthScreen;
import atws.activity.login.FullAccessLoginActivity;
import atws.activity.login.LoginActivity;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.activity.pdf.PdfActivity;
import atws.activity.pdf.PdfRequestManager;
import atws.activity.tipranks.TipRanksUrlFormer;
import atws.ibkey.model.IbKeyAuthHelper;
import atws.shared.app2.ComponentLocator;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.PaperSettingsMigration;
import atws.shared.activity.base.StatefulActivityBinder;
import atws.shared.activity.export.ExportCallback;
import atws.shared.activity.export.WatchlistExporter;
import atws.shared.activity.login.LoginStateHolder;
import atws.shared.activity.window.WindowHelper;
import atws.shared.app.CertificateTrustStore;
import atws.shared.app.ConnectionStateMachine;
import atws.shared.app.DemoEmailState;
import atws.shared.app.LoginCancellation;
import atws.shared.app.LogoutManager;
import atws.shared.app.AutoLogout;
import atws.shared.app.MainActivityHost;
import atws.shared.app.PanListener;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.SslCertificateController;
import atws.shared.app.StatusCodeTracker;
import atws.shared.app.WorkerSubsystem;
import atws.shared.auth.AdsaManager;
import atws.shared.auth.token.TokenRequest;
import atws.shared.auth.token.TstTokenManager;
import atws.shared.bulletin.BulletinsHandler;
import atws.shared.chart.ChartSettingsHelper;
import atws.shared.persistent.AppPreferences;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.persistent.FeatureIntro;
import atws.shared.persistent.WatchlistPersistentItem;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.SafeProgressDialog;
import atws.shared.ui.TextProgressBar;
import atws.shared.util.ViewUtils;
import atws.shared.watchlist.WatchlistSync;
import atws.helper.ActivityUtils;

import com.connection.auth2.AuthConfig;
import com.connection.auth2.AuthHandler;
import com.connection.auth2.AuthProcessor;
import com.connection.auth2.AuthToken;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.BinaryToken;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.SelectableAuthMethod;
import com.connection.auth2.TokenAuthRequest;
import com.connection.auth2.TokenType;
import com.connection.auth2.TwoFactorAuthMethod;
import com.connection.connect.ConnectionParams;
import com.connection.connect.ProductType;
import com.connection.util.StatusCodeWithFlag;
import com.connection.threads.NamedThread;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Bound under the default subscription key and not subscribable itself; its subscribe and
 * unsubscribe are empty, so all work happens through callbacks and the state objects below.
 */
public class LoginSubscription extends StatefulActivityBinder<Activity> implements MainActivityHost {

    /**
     * Each state field from here to watchListExportState stays null until initStates creates it;
     * only serverTimeState is made together with the object, so any call reaching a state before
     * initStates fails on a null reference.
     */
    private TwoFactorState                        twoFactorState;
    private AuthLaunchState                       authLaunchState;
    private AuthResultState                       landingState;
    private PermanentTokenAuthState               permanentTokenState;
    /**
     * The link dialog state of the binder is used both for plain notices (connection lost,
     * password expiry) and for login errors carrying a link set by LoginErrorState.
     */
    private StatefulActivityBinder<Activity>.LinkDialogState errorDialogState;
    private SslConfirmState                       sslConfirmState;
    private NonSslConfirmState                    nonSslConfirmState;
    private ProgressDialogState                   progressState;
    private ReconnectState                        reconnectState;
    private UpgradeDialogState                    upgradeState;
    private LoginErrorState                       loginErrorState;
    private PostLoginNavState                     postLoginState;
    /**
     * Error text kept for later: onLoginAuthError and setPendingError set it, and showPendingError
     * shows it once and then sets it back to null.
     */
    private String                                pendingError;
    private LogoutState                           logoutState;
    private WatchListExportState                  watchListExportState;
    /**
     * Credentials of the last login() call; the SSL switch states and the expired session token
     * path log in again with them, and onDisconnected hands them out for the reconnect.
     */
    private UserCredentials                       loginParams;          // login parameters
    private ServerTimeCheckState                  serverTimeState = new ServerTimeCheckState();
    /**
     * Set to true by setSessionReset only when the login screen is not on top, and back to false
     * by onDisconnected or a setLoginInProgress(false) call.
     */
    private boolean loginInProgress = false;
    /**
     * Registered on TradingControl in onLogin; readOnly tells the new mode and notify asks for a
     * notice about the change.
     */
    private final AccessChangeListener accessChangeListener = new AccessChangeListener() {
        @Override
        public void onAccessChanged( final boolean readOnly, boolean notify ) {
            // The screen changes are posted through postTask, and the current activity is looked
            // up only when the task runs, so a screen that came in front meanwhile is the one
            // changed.
            postTask( new Runnable() {
                @Override
                public void run() {
                    Activity activity = ActivityTracker.getCurrentActivity();
                    if( activity != null ) {
                        // A full access login screen is finished in either mode; otherwise a
                        // switch to read-only restarts the screen, while a switch to read-write
                        // only asks an ActivityHost to update its access mode. Configuration
                        // screens refresh their options in every case.
                        if( activity instanceof FullAccessLoginActivity ) {
                            activity.finish();
                        } else if( readOnly ) {
                            ActivityNavigator.instance().restart( activity, null );
                        } else if( activity instanceof ActivityHost ) {
                            ((ActivityHost) activity).updateAccessMode();
                        }
                        if( activity instanceof ConfigurationActivity ) {
                            ((ConfigurationActivity) activity).refreshOptions();
                        }
                    }
                }
            } );
            // The notice is added at once on the calling thread, independently of the posted
            // screen task above.
            if( notify ) {
                String message = ResourceLookup.getCapitalizedString( readOnly ? R.string.RW_RO_MSG : R.string.RO_RW_MSG, "${mobileTws}", true );
                // The id carries the current millisecond, so changes reported at different moments
                // give separate notices rather than one id shared by all of them.
                String id = "roUpdate_" + System.currentTimeMillis();
                lifecycleHandler.add( new Notification( id, null, message ) );
            }
        }
    };
    /**
     * Created with the object itself as both of its arguments; it keeps the pending AuthProcessor,
     * the certificate problem dialog and the auth dialogs, and getLoginController hands it out as
     * the login state holder. As a field initializer it exists before the constructor body
     * registers the certificate listener that uses it.
     */
    private final SslCertificateController        authManager   = new SslCertificateController( this, this );
    private final SessionClient                   application;
    private final AsyncMessageManager             lifecycleHandler;
    private final SuppressedMessageHandler        messageHandler;
    private final BulletinsHandler                bulletinsHandler;
    /**
     * One tracker serves both getStatusCodeTracker and getPriceLadder; resetServices and
     * setSessionReset reset it, and onLogin registers it on TradingControl.
     */
    private final StatusCodeTracker               sharedState;
    /**
     * Held only as a fallback for notices; getNoticeActivity prefers the bound activity and uses
     * this one when none is bound.
     */
    private Activity                              attachedActivity;
    /**
     * Written by onDemoEmailState and read by getDemoEmailStatus from possibly other threads,
     * hence volatile; the reader copies it into a local so the null check and the use see the same
     * object.
     */
    private volatile DemoEmailState               demoEmailState;
    private PanListener                           panListener;

    /**
     * Package-private, made with the SessionClient it reports to; it builds the notice, message,
     * bulletin and status handlers but no login states, so initStates must run before any state is
     * touched.
     */
    LoginSubscription( SessionClient application ) {
        super( BaseSubscription.SubscriptionKey.DEFAULT_KEY );

        this.application = application;

        lifecycleHandler = new AsyncMessageManager( this );
        messageHandler = new SuppressedMessageHandler();
        bulletinsHandler = new BulletinsHandler( this );
        sharedState = new StatusCodeTracker();

        // Certificate problems reported by the trust store are logged with host and certificate
        // and then shown through the problem dialog of authManager.
        CertificateTrustStore.setListener( new CertificateTrustStore.CertificateProblemListener() {
            @Override
            public void onCertificateProblem( String hostName, X509Certificate cert, final String _problemDescription ) {
                LogUtils.logMessage( "certificateProblem for hostName=" + hostName + ", show CertificateProblem dialog.\nCertificate=" + cert );
                authManager.getProblemDialog().showProblem( hostName, cert, _problemDescription );
            }
        } );
    }

    /**
     * Gives the AuthProcessor stored by startAuth, or null once sendAuthResponse, onB2fRo or
     * initStates cleared it; hasPendingAuth relies on that null.
     */
    public AuthProcessor getAuthProcessor() {
        return authManager.getAuthInfo();
    }

    public AsyncMessageManager getLifecycleHandler() {
        return lifecycleHandler;
    }

    @Override
    public BulletinsHandler getStatusCallbacks() {
        return bulletinsHandler;
    }

    public boolean isLoginInProgress() {
        return loginInProgress;
    }

    @Override
    public UserCredentials getLoginParams() {
        return loginParams;
    }

    @Override
    public StatusCodeTracker getStatusCodeTracker() {
        return sharedState;
    }

    /**
     * Returns the very same tracker as getStatusCodeTracker, so both views share one set of status
     * codes.
     */
    @Override
    public StatusCodeTracker getPriceLadder() {
        return sharedState;
    }

    /** A session reset keeps the login data: only what the session left on screen goes. */
    @Override
    public void resetSession() {
        // A false argument clears notices and the status tracker, may flag a login in progress,
        // hides the progress state and finishes the export state, but does not begin LogoutState.
        setSessionReset( false );
    }

    @Override
    public void setPanListener( PanListener listener ) {
        panListener = listener;
    }

    /** The result text of a PAN request, parsed; the listener set for it hears it too. */
    @Override
    public PanListener.PanResult getPanResult( String result ) {
        // The result text is parsed first, then the listener is read once into a local so that a
        // listener replaced in the meantime cannot be checked and called as two different objects.
        PanListener.PanResult panResult = PanListener.PanResult.fromString( result );
        PanListener listener = panListener;
        if( listener != null ) {
            listener.onPanResult( panResult );
        }
        return panResult;
    }

    /** The connection dropped: the login stops, and its credentials serve the reconnect. */
    @Override
    public UserCredentials onDisconnected() {
        // The login flag drops before the stored credentials go back to the caller, which may be
        // null if login() was never called.
        setLoginInProgress( false );
        return loginParams;
    }

    /** The connection state machine the login's connection events go through. */
    public ConnectionStateMachine getConnectionHandler() {
        return application.getAppData();
    }

    /** Makes, on the screen's request, the dialog of the login state that is current. */
    public interface DialogFactory {
        Dialog createDialog();
    }

    /**
     * Each call returns a new factory; the dialog is chosen only when createDialog runs, from
     * whatever state is current then, and it is null when there is no current state or the current
     * one is not a DialogState.
     */
    public DialogFactory getDialogFactory() {
        return new DialogFactory() {
            @Override
            public Dialog createDialog() {
                BaseState state = getCurrentState();
                return state instanceof DialogState ? ((DialogState) state).getDialog() : null;
            }
        };
    }

    public void setLoginInProgress( boolean _loginInProgress ) {
        loginInProgress = _loginInProgress;
    }

    private void setAuthProcessor( AuthProcessor authProcessor ) {
        authManager.setPendingAuthData( authProcessor );
    }

    private static PersistentSettings persistentSettings() {
        return UserPersistentStorage.getPersistentSettings();
    }

    private static TradingControl control() {
        return TradingControl.instance();
    }

    /**
     * In the PDF app the PDF screen plays the login screen's role; isLoginActivityOnTop and
     * PostLoginNavState compare screens against this class.
     */
    public static Class<? extends Activity> getLoginActivityClass() {
        return TradingControl.isPdfApp() ? PdfActivity.class : LoginActivity.class;
    }

    @Override
    public boolean isSubscribable() {
        return false;
    }

    /**
     * True with no current state or with any state other than the five states of the login flow
     * itself; an upgrade dialog, an error dialog or the export state counts as outside the login.
     */
    public boolean isStateOutsideLogin() {
        BaseState state = getCurrentState();
        return state == null || (state != postLoginState && state != twoFactorState && state != authLaunchState && state != landingState && state != progressState);
    }

    /**
     * A blank pending error is neither shown nor cleared.
     */
    public void showPendingError() {
        if( LogUtils.isNotBlank( pendingError ) ) {
            errorDialogState.showMessage( pendingError );
            pendingError = null;
        }
    }

    @Override
    public void onLoginAuthError( String message, MobileAuthParams authParams ) {
        // Logs out first with the auth error reason and shown messages on, then keeps a text for
        // showPendingError: the express login failure text for a read-only login, the connection
        // lost text otherwise.
        LogUtils.logFailure( "authError: " + message );
        LogoutManager.logout( LogoutReason.authErrorLogout, true, ErrorReason.unknownError, authParams );
        pendingError = application.isReadOnlyLogin() ? AppStrings.translate( AppStrings.EXPRESS_LOGIN_FAILED ) : AppStrings.translate( AppStrings.CONNECTION_LOST );
    }

    void setPendingError( String _pendingError ) {
        // Reports a silent login error first, which logs out and runs LoginErrorState, then keeps
        // the text; a blank text leaves any earlier pending error in place.
        onSilentLoginError();
        if( LogUtils.isNotBlank( _pendingError ) ) {
            pendingError = _pendingError;
        }
    }

    public void showErrorMessage( String _errorMessage ) {
        // Wraps the text into an ErrorReason and sends it through the full error path, which logs
        // out as well as showing it.
        onLoginError( new ErrorReason( _errorMessage ) );
    }

    public void onLoginError( StatusCodeWithFlag errorBd ) {
        handleLoginError( errorBd, new MobileAuthParams() );
    }

    @Override
    public void handleLoginError( StatusCodeWithFlag basicError, MobileAuthParams authParams ) {
        // an ADSA error message, when present, replaces the basic error
        String adsaErrMsg = AdsaManager.getBackgroundDataMessage();
        // The auth parameters record the basic error even when the ADSA message below replaces it
        // for what is shown and logged.
        if( authParams != null ) {
            authParams.setError( basicError );
        }

        // Messages are shown by the logout only when the login screen is not on top; on the login
        // screen the error state takes over instead, with its logout flag set.
        handleLoginError( !LogUtils.isBlank( adsaErrMsg ) ? new ErrorReason( adsaErrMsg ) : basicError, !isLoginActivityOnTop(), authParams );
    }

    /**
     * Compares the tracked current activity with the login screen class of this build, the PDF
     * screen in the PDF app.
     */
    private static boolean isLoginActivityOnTop() {
        return ActivityNavigator.isActivityOf( ActivityTracker.getCurrentActivity(), getLoginActivityClass() );
    }

    @Override
    public void onSilentLoginError() {
        // Silent errors take the same path as others, with ErrorReason.silent as the error and
        // fresh auth parameters.
        handleLoginError( ErrorReason.silent, new MobileAuthParams() );
    }

    @Override
    public void handleCompetition( final String _bulletinId ) {
        // The watchdog is suspended while the competition dialog waits; ReconnectState resumes it
        // before reconnecting.
        TradingControl.instance().sessionManager().watchdog().suspend();

        reconnectState.show( ResourceLookup.getString( R.string.COMPETITION ) );
    }

    void setProgressVisibleWithText( String message, String urlOrEmpty, long durationSec ) {
        // The progress state is made visible first so the message lands on the current state; the
        // third argument goes unchanged to setMessage as its countdown, where -1 means none.
        setProgressVisible( true );
        progressState.setMessage( message, urlOrEmpty, durationSec );
    }

    void showLoginMessage( String _message ) {
        errorDialogState.showMessage( _message );
    }

    void setProgressVisible( boolean _value ) {
        progressState.setVisible( _value );
    }

    @Override
    public void onFinishLogin() {
    }

    public void startWatchListExport() {
        // The export state runs the watchlist export and may log out afterwards;
        // runWatchListExport leads here as well.
        watchListExportState.start();
    }

    /**
     * True only while the pending processor is a second factor selection; each true answer also
     * logs the second factor state.
     */
    public boolean isSecondFactorPending() {
        AuthProcessor authMethod = authManager.getAuthInfo();
        if( authMethod instanceof SelectableAuthMethod ) {
            AuthenticationHandler.logSecondFactorState();
            return true;
        }
        return false;
    }

    /**
     * With a second factor selection pending and an error without text (null error or blank
     * message), the session reconnects instead of logging out; every other case logs out with the
     * error. The error state and the login screen's failure hook run in both cases.
     */
    private void handleLoginError( StatusCodeWithFlag basicErr, boolean showMessage, MobileAuthParams authParams ) {
        LogUtils.logEvent( new ErrorReason( basicErr, "LoginListener.error: " ) );
        // A null error reaches String.format below, where it prints as the text null.
        if( isSecondFactorPending() && (basicErr == null || LogUtils.isBlank( basicErr.getMessage() )) ) {
            LogUtils.logValue( String.format( "LoginSubscription.error='%s' when 2-nd Factor Selection - reconnection", basicErr ), true );
            TradingControl.instance().reconnect( "2-factor authentication", false );
        } else {
            LogoutManager.logout( LogoutReason.errorLogout, showMessage, basicErr, authParams );
        }

        // The second argument is the negation of showMessage, so the error state gets logout set
        // exactly when the login screen is on top.
        loginErrorState.show( basicErr, !showMessage );

        // The failure hook is posted and finds the current activity only when the task runs; it is
        // called on LoginActivity screens only.
        postTask( new Runnable() {
            @Override
            public void run() {
                Activity currentActivity = ActivityTracker.getCurrentActivity();
                if( (currentActivity != null) && (currentActivity instanceof LoginActivity) ) {
                    ((LoginActivity) currentActivity).onLoginFailed();
                }
            }
        } );
    }

    @Override
    public void onLogin( LoginResponse loginData, MobileAuthParams authParams ) {
        // Cached order rules and the URL former are reset before any data of the new session
        // arrives, so nothing from a previous session survives into this one.
        OrderRulesCache.clear();
        TipRanksUrlFormer.reset();

        // Session data is reset and FYI connected before the listeners are added, so the listeners
        // start on a fresh session.
        this.application.resetSessionData();
        application.connectFyi();
        // Four listeners and the bulletin listener are registered on TradingControl for this
        // session: notices, suppressed messages, access changes and status codes.
        control().addListener( lifecycleHandler );
        control().addListener( messageHandler );
        control().addListener( accessChangeListener );
        control().addListener( sharedState );
        control().setBulletinListener( bulletinsHandler );
        Thread.yield();
        StringBuilder sb = new StringBuilder( 100 );
        String upgradeType = loginData.getUpgradeType();
        sb.append( "onLogin: " ).append( loginData.getStatus() ).append( "; HeartbeatInterval: " ).append( loginData.getHeartbeatInterval() ).append( "; HeartbeatTimeout: " ).append(
                loginData.getHeartbeatTimeout() ).append( "; ReConnect: " ).append( loginData.getReconnect() ).append( "; ServerName: " ).append( loginData.getServerName() ).append( "; WaterMark: " ).append(
                loginData.getWaterMark() ).append( "; UpgradeType: " ).append( upgradeType ).append( "; UpgradeMessage: " ).append( loginData.getUpgradeMessage() ).append( "; UpgradeUrl: " ).append(
                loginData.getUpgradeUrl() ).append( "; RO: " ).append( loginData.isReadOnly() );
        // White-labeled builds also log their short name and logo URL.
        if( TradingControl.isWhiteLabeled() ) {
            sb.append( "; ShortName: " ).append( loginData.getShortName() );
            sb.append( "; LogoUrl: " ).append( loginData.getLogoUrl() );
        }
        LogUtils.logValue( sb.toString(), true );
        // Session info is applied before the upgrade type is looked at, so the states started
        // below already see it.
        application.applySessionInfo( loginData.getSessionInfo() );
        // read back by SessionClient.getSsoBaseUrl: the SSO web service of account management
        application.getAppSettings().putString( "SSO_BASE_URL", loginData.ssoBaseUrl() );

        TwsPlatform.instance().getNotifications().reset();

        // Upgrade type routing: n goes to the daily server time check, f shows the upgrade dialog,
        // sn continues the login, any other non-blank type is logged and continues; with no type
        // the stored upgrade URL is cleared and the login continues.
        if( LogUtils.isNotBlank( upgradeType ) ) {
            String upgradeUrl = loginData.getUpgradeUrl();

            // For a non-blank type outside URL_TYPES the upgrade URL stored before is left as it
            // is.
            if( UpgradeTypes.URL_TYPES.contains( upgradeType ) ) {
                application.setUpgradeUrl( upgradeUrl );
            }

            // Example: type f with an upgrade URL shows the upgrade dialog with Upgrade and Quit;
            // picking Quit runs continueAction, which exits the app.
            if( "n".equals( upgradeType ) ) {
                checkServerTime( loginData );
            } else if( "f".equals( upgradeType ) ) {
                upgradeState.show( loginData.getUpgradeMessage(), loginData );
            } else if( "sn".equals( upgradeType ) ) {
                onLoginImp();
            } else {
                LogUtils.logFailure( "Unknown upgrade type: " + upgradeType );
                onLoginImp();
            }
        } else {
            application.setUpgradeUrl( null );
            onLoginImp();
        }

        // These run right after the branch, so chart settings, the UI refresh and authManager's
        // notice happen while the upgrade dialog or server time check may still be waiting.
        ChartSettingsHelper.applySavedSettings();
        refreshUi();
        authManager.onLoggedIn( authParams );
    }

    private void checkServerTime( LoginResponse loginResponse ) {
        serverTimeState.start( loginResponse );
    }

    /**
     * The upgrade page is opened first, then the app exits; exitAfterLogin needs a bound screen
     * that is an ActivityHost.
     */
    private void onUpgradeAndExit( String upgradeUrl ) {
        LogUtils.logValue( "upgradeAndExit() url=" + upgradeUrl, true );
        openUpgradeUrl( upgradeUrl );

        exitAfterLogin();
    }

    void openUpgradeUrl( final String _url ) {
        openUrl( _url, false, null );
    }

    // exit after onLogin() with Force Software Upgrade Notice
    private void exitAfterLogin() {
        LogUtils.logValue( "LoginSubscription.justExit()", true );
        // The platform is taken from the bound screen before that screen is finished, since after
        // finish the app exit still needs it.
        TwsPlatform platform = ((ActivityHost) getActivity()).getPlatform();
        getActivity().finish();
        platform.exitApp( true );
    }

    void showPendingMessages() {
        postTask( new Runnable() {
            @Override
            public void run() {
                // The bound activity is checked when the task runs, because binding may have
                // changed since it was posted.
                if( getActivity() != null ) {
                    lifecycleHandler.showPending( getActivity() );
                }
            }
        } );
    }

    @Override
    protected void onBindActivity( Activity activity ) {
        // A newly bound screen first gets the notices waiting for a screen, then its window setup.
        lifecycleHandler.showPending( activity );

        WindowHelper.configure( activity );
    }

    @Override
    protected void onUnbindActivity( Activity activity ) {
        // Notices let go of the screen being unbound so they are not shown on it later.
        lifecycleHandler.release( activity );
    }

    private void onLoginImp() {
        // Expected on the worker thread; a call from elsewhere is only logged and the work still
        // goes on.
        if( !WorkerSubsystem.instance().isWorkerThread() ) {
            LogUtils.logFailure( "onLoginImp called outside WorkerThread" );
        }
        // Each step that follows an asynchronous wait checks the connection again the same way, so
        // a connection lost mid-chain stops the chain with the connection lost message.
        if( isDisconnected() ) {
            return;    // error message is shown inside of isDisconnected()
        }

        // Second step of the chain: paper settings migration, then watchlist sync; it runs right
        // away or after the column descriptor download.
        final Runnable onProcessed = new Runnable() {
            @Override
            public void run() {
                // The migration, like the column and logo steps, does nothing but log unless the
                // progress state is current, so the chain relies on the progress state staying
                // current until the logo step.
                progressState.migratePaperSettings( new Runnable() {
                    @Override
                    public void run() {
                        // Before the watchlist sync starts, the exporter and time series of the
                        // previous session are reset and the startup tracker begins timing.
                        if( isDisconnected() ) {
                            return;
                        }
                        atws.shared.activity.watchlistsync.WatchlistExporter.getInstance().reset();

                        TimeSeriesHolder tsHolder = control().getTimeSeriesHolder();
                        if( tsHolder != null ) {
                            tsHolder.clear();
                        }
                        application.getStartupTracker().start();

                        // Last step, run once after the first watchlist update or error: PDF
                        // requests refresh, the first-run login flag is set, the session reports
                        // the login processed and the white label logo step starts.
                        Runnable onWatchlistProcessed = new Runnable() {
                            @Override
                            public void run() {
                                WorkerSubsystem worker = WorkerSubsystem.instance();
                                if( worker != null ) {
                                    // The continuation is moved back to the worker; if no worker
                                    // exists it is dropped and the login stops here.
                                    worker.post( new Runnable() {
                                        @Override
                                        public void run() {
                                            if( isDisconnected() ) {
                                                return;
                                            }

                                            PdfRequestManager pdfMgr = PdfRequestManager.instance();
                                            if( pdfMgr != null ) {
                                                pdfMgr.refresh();
                                            }

                                            // Only on a first run, and only once, the persistent
                                            // settings note that a login happened.
                                            if( application.isFirstRun() ) {
                                                PersistentSettings s = persistentSettings();
                                                if( !s.hasLoggedIn() ) {
                                                    s.setLoggedIn( true );
                                                }
                                            }

                                            application.onLoginProcessed();
                                            progressState.downloadWhiteLabelIcon();
                                        }
                                    } );
                                }
                            }
                        };
                        // Synced is cleared before the request, so only the listener's report of a
                        // completed action marks this sync done.
                        WatchlistSync.setSynced( false );
                        WatchlistSync.request( createWatchlistListener( onWatchlistProcessed ), null );
                    }
                } );
            }
        };
        // Users whose settings ask for it download the column descriptor first; others go straight
        // to the next step.
        if( control().getUserSettings().needsColumnsDownload() ) {
            progressState.downloadColumnsDescriptor( new Runnable() {
                @Override
                public void run() {
                    onProcessed.run();
                }
            } );
        } else {
            onProcessed.run();
        }
    }

    private void startLoginProcessing() {
        progressState.setVisible( true );
        // Posting setVisible's task happens inside the call above, so it is queued on the worker
        // before onLoginImp is.
        Runnable onLoginImpRunnable = new Runnable() {
            @Override
            public void run() {
                onLoginImp();
            }
        };
        WorkerSubsystem.instance().post( onLoginImpRunnable );
    }

    private boolean isDisconnected() {
        // Besides answering, each call that finds the app offline shows the connection lost
        // message.
        boolean isOffline = !control().isConnected();
        if( isOffline ) {
            errorDialogState.showMessage( AppStrings.translate( AppStrings.CONNECTION_LOST ) );
        }
        return isOffline;
    }

    @Override
    public void updateProgress( int progress ) {
        // A zero percentage with a step of 30 moves progress up by 30, up to 100; see setProgress.
        progressState.setProgress( progress, 30 );
    }

    @Override
    public void onAdsaReset() {
        AdsaManager.resetState();
    }

    @Override
    public void onLoginStopped() {
        refreshUi();
        application.getStartupTracker().stop();
    }

    @Override
    public void onPasswordExpiry( long _expiryDays ) {
        if( LogUtils.isRecording() ) {
            LogUtils.logMessage( "passwordExpiry: " + Long.toString( _expiryDays ) );
        }
        // -1 gives the expired text, sent through the full error path (logout included); any other
        // value is formatted into the will-expire text and only shown as a dialog.
        if( _expiryDays == -1L ) {
            showErrorMessage( ResourceLookup.getString( R.string.YOUR_PWD_IS_EXPIED ) );
        } else {
            String msg = ResourceLookup.getFormattedString( R.string.YOUR_PWD_WILL_EXPIRE, new Object[]{ String.valueOf( _expiryDays ) } );
            errorDialogState.showMessage( msg );
        }
    }

    @Override
    public boolean isAutoLoginEnabled() {
        return application.isAutoLoginEnabled();
    }

    @Override
    public boolean isPaperLogin() {
        return application.isPaperLogin();
    }

    @Override
    public boolean isPaperAllowed() {
        // Paper trading is allowed for a paper login or when the preference has paper trading on.
        return isPaperLogin() || AppPreferences.INSTANCE.isPaperTrading();
    }

    @Override
    public boolean isDemoLogin() {
        return application.isDemoLogin();
    }

    @Override
    public boolean isTokenAuthAllowed() {
        return application.getAuthConfig().isTokenAuthAllowed();
    }

    @Override
    public boolean isTstAllowed() {
        return application.getAuthConfig().isTstAllowed();
    }

    @Override
    public TokenType getTokenType() {
        return application.getAuthConfig().getTokenType();
    }

    @Override
    public void onTokenAuthRequest( AuthProcessor _authProcessor, AuthConfig.TokenState _state ) {
        // The number handed to startAuth follows the token state: 8 for a regular session, 7 for
        // an OAuth session, 3 otherwise; the regular session check comes first.
        int type = 3;
        if( _state.isRegularSession() ) {
            type = 8;
        } else if( _state.isOauthSession() ) {
            type = 7;
        }
        startAuth( _authProcessor, type );
    }

    @Override
    public void onTwoFactorRequest( TwoFactorAuthMethod authProcessor ) {
        // TwoFactorState runs its SDSA check only for this type, 4.
        startAuth( authProcessor, 4 );
    }

    @Override
    public void onChallengeRequest( AuthProcessor authProcessor ) {
        startAuth( authProcessor, 2 );
    }

    @Override
    public void onBinaryTokenRequest( BinaryToken binaryToken ) {
        // For type 1, AuthLaunchState counts the bingo shown counter and passes the reduce
        // description flag.
        startAuth( binaryToken, 1 );
    }

    @Override
    public void onSecondFactorSelection( SelectableAuthMethod authProcessor ) {
        startAuth( authProcessor, 6 );
    }

    private void startAuth( AuthProcessor authProcessor, int type ) {
        // The watchdog stays suspended while the user authenticates; the processor is stored
        // before the state starts so TwoFactorState and AuthLaunchState can read it back through
        // getAuthProcessor.
        TradingControl.instance().sessionManager().watchdog().suspend();

        setAuthProcessor( authProcessor );
        twoFactorState.start( type );
    }

    @Override
    public void onPermanentTokenRequest( TokenAuthRequest tokenRequest ) {
        // Suspended here; PermanentTokenAuthState resumes the watchdog when it finishes, on both
        // of its paths.
        TradingControl.instance().sessionManager().watchdog().suspend();
        permanentTokenState.start( tokenRequest );
    }

    @Override
    public LoadedTokenDataList getPermanentToken() {
        return application.getPermanentToken();
    }

    @Override
    public boolean isTokenStorageAllowed() {
        // Token storage is always allowed for unrestricted sessions. Restricted ones need read-only
        // login (kept by the permanent token) switched on.
        return !TradingControl.instance().isRestricted() || AppPreferences.INSTANCE.isEnableReadOnlyLogin();
    }

    @Override
    public boolean isAppInForeground() {
        return ComponentLocator.isInForeground();
    }

    @Override
    public void onAuthResult( AuthHandler.AuthConfig authResult ) {
        authManager.onAuthConfigured( authResult );
    }

    @Override
    public boolean hasPendingAuth() {
        // True while authManager still holds a processor from startAuth.
        return authManager.getAuthInfo() != null;
    }

    /** The bound screen shows the login state that is current now. */
    private void refreshUi() {
        updateStates();
    }

    void showConnectingProgress( boolean reconnect, boolean redirect ) {
        showConnectingProgress( reconnect, redirect, false );
    }

    void showConnectingProgress( boolean reconnect, boolean redirect, boolean ignoreReadOnly ) {
        progressState.setVisible( true );
        // The step argument is 0, so the value is taken as a percentage: 50 for a reconnect, 10
        // otherwise, but setProgress keeps it from going below the current progress.
        progressState.setProgress( reconnect ? 50 : 10, 0 );
        // Text priority: redirect first, then reconnect, then the read-only text for a read-only
        // login unless ignoreReadOnly is set, then the plain logging in text. Example: reconnect
        // true and redirect true show the redirecting text at 50.
        int textId = redirect ? R.string.REDIRECTING
                : reconnect ? R.string.CONNECTING : application.isReadOnlyLogin() && !ignoreReadOnly ? R.string.CONNECTING_READ_ONLY_ACCESS : R.string.LOGGING_IN;
        progressState.setMessage( ResourceLookup.getString( textId ) );
    }

    void initStates() {
        // Calling this again replaces every state object; a state current at that moment is
        // dropped by setState(null) below, and the pending processor is cleared.
        errorDialogState = new LinkDialogState();
        sslConfirmState = new SslConfirmState();
        progressState = new ProgressDialogState();
        twoFactorState = new TwoFactorState();
        authLaunchState = new AuthLaunchState();
        landingState = new AuthResultState();
        permanentTokenState = new PermanentTokenAuthState();
        reconnectState = new ReconnectState();
        upgradeState = new UpgradeDialogState();
        loginErrorState = new LoginErrorState();
        postLoginState = new PostLoginNavState();
        logoutState = new LogoutState();
        watchListExportState = new WatchListExportState();
        nonSslConfirmState = new NonSslConfirmState();

        // authManager's dialogs are set up before the current state is cleared, once the states
        // they may refer to exist.
        authManager.initDialogs();
        setState( (BaseState) null );
        setAuthProcessor( null );
    }

    /**
     * Creates the login states once (every state user needs them) and the session's FYI manager.
     */
    public void initFyiAndAppData() {
        // A null progress state marks the states as not yet made, so repeated calls create them
        // only once.
        if( progressState == null ) {
            initStates();
        }
        application.getFyiManager();
    }

    /**
     * The activity the login monitor shows its pending notices on while it has no bound screen;
     * null drops the one held.
     */
    public void attachActivity( Activity activity ) {
        attachedActivity = activity;
        if( activity != null ) {
            lifecycleHandler.showPending( activity );
        }
    }

    /** The bound screen, else the one attached: where notices are shown. */
    Activity getNoticeActivity() {
        Activity activity = getActivity();
        return activity != null ? activity : attachedActivity;
    }

    /** Makes the login states if needed and checks them again (a main screen came in front). */
    public void refreshState() {
        initFyiAndAppData();
        updateStates();
    }

    public boolean isLoggedIn() {
        return control().isLoggedIn();
    }

    /** The user logs out (from the menu, with no confirmation asked). */
    public void logout() {
        LogoutManager.logout( LogoutReason.regular );
    }

    public void runWatchListExport() {
        startWatchListExport();
    }

    public void setCurrentActivity( Activity activity ) {
        attachActivity( activity );
    }

    BaseState getActiveState() {
        return getCurrentState();
    }

    void updateStates() {
        postCheckStates();
    }

    /** The screens' subscriptions follow the login: paused while it runs, resumed after it (the subscribed ones subscribe again). */
    public void setChildrenSubscribed( boolean subscribed ) {
        AppRegistry.setSubscriptionsEnabled( subscribed );
        if( subscribed ) {
            AppRegistry.resubscribeAll();
        }
    }

    public void setLoginStateVisible( boolean visible ) {
        // Guarded because callers may reach this before the states exist.
        if( progressState != null ) {
            progressState.setVisible( visible );
        }
    }

    /** The session came back: what the old connection left is dropped. */
    public void resetServices() {
        lifecycleHandler.clear();
        sharedState.reset();
    }

    /** A new login: notices and idle screens of the previous session go away. */
    public void runAppReset() {
        lifecycleHandler.clear();
        AppRegistry.resetIdleSubscriptions();
    }

    public void startLoginWithUrl( String url ) {
        // Opens the address the same way as the upgrade page.
        openUpgradeUrl( url );
    }

    /** An error goes through the login error dialog; other texts become a notice. */
    public void showMessage( String message, boolean error, SsoAction action ) {
        if( error ) {
            showErrorMessage( message );
        } else {
            // The notice id comes from the text's hash, so the same text gives the same id; a
            // non-error message must not be null here because its hashCode is taken.
            lifecycleHandler.add( new Notification( "msg_" + message.hashCode(), null, message ) );
        }
        if( action != null ) {
            // The SSO action runs after the message in both cases.
            SsoAuthenticator.runSsoAction( action, true );
        }
    }

    public void showNotification( String title, String text, long time ) {
        // The id comes from the given time, so two notifications with the same time share an id.
        lifecycleHandler.add( new Notification( "notification_" + time, title, text ) );
    }

    public void sendAuthResponse( final String response ) {  // called when response to QandA received
        // The processor is read once; after sending it is cleared, so a second response without a
        // new auth request is only logged.
        final AuthProcessor processor = getAuthProcessor();
        if( processor != null ) {
            setProgressVisible( true );
            processor.sendResponse( response );
            // Clearing the processor ends the pending auth, so hasPendingAuth turns false.
            setAuthProcessor( null );
        } else {
            LogUtils.logFailure( "Auth processor is null. Can't send authentication response" );
        }
    }

    private WatchlistSync.Listener createWatchlistListener( final Runnable onProcessed ) {
        return new WatchlistSync.Listener() {
            // One listener per sync request; the flag makes the continuation run at most once for
            // all updates and errors the sync reports, and both callbacks touch it only inside
            // runnables given to ViewUtils.runOnUiThread.
            private boolean processed;

            private void continueOnce() {
                if( !processed ) {
                    processed = true;
                    onProcessed.run();
                }
            }
            @Override
            public void onWatchlistUpdate( final WatchlistChannel.Action action, List<WatchlistPersistentItem> list ) {
                LogUtils.logMessage( String.format( "LoginSubscription.onWatchlistUpdate: action=%s, data:%s", action, list ) );
                ViewUtils.runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        // Any report, completed or not, lets the login continue; only a completed
                        // action marks the watchlists synced.
                        if( action.isCompleted() ) {
                            WatchlistSync.setSynced( true );
                        }
                        // This can run for every update the sync reports, but the continuation
                        // is posted only once.
                        continueOnce();
                    }
                } );
            }

            @Override
            public void onWatchlistError( final WatchlistChannel.Action action, String body ) {
                ViewUtils.runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        if( action.isCompleted() ) {
                            WatchlistSync.setSynced( true );
                        }
                        continueOnce();
                    }
                } );
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onStop() {
            }

            @Override
            public void onChange( WatchlistSync.Change change ) {
            }
        };
    }

    @Override
    public void onB2fRo() {
        // Same pattern as sendAuthResponse: progress shown, the B2fRo value generated and saved by
        // the app state of the login monitor with the pending processor, then the processor
        // cleared.
        AuthProcessor processor = getAuthProcessor();
        if( processor != null ) {
            setProgressVisible( true );
            SessionClient.configureLoginMonitor().getAppState().generateAndSaveB2fro( processor );
            setAuthProcessor( null );
        } else {
            LogUtils.logFailure( "Auth processor is null. Can't send onB2fRo authentication response" );
        }
    }

    public void onTwoFactorClicked() {
        // Only the landing state may launch the regular authentication, with the auth type the
        // landing state kept from TwoFactorState.
        if( getCurrentState() == landingState ) {
            authLaunchState.start( landingState.authType );
        } else {
            LogUtils.logFailure( "onTwoFactorClicked has been called in LoginSubscription, while state is not LandingState. Something is not good." );
        }
    }

    public void onLandingAction() {
        // Restarts the landing state with its kept auth type.
        landingState.restart();
    }

    @Override
    public boolean isReady() {
        return authManager.isReady();
    }

    @Override
    public void redirect( String hostPort ) {
        LogUtils.logMessage( "redirect: hostPort: " + hostPort );
        application.redirectTo( hostPort );
    }

    void setSessionReset( boolean fullReset ) {
        lifecycleHandler.clear();
        sharedState.reset();
        // The login in progress flag is set only away from the login screen; on it the flag is
        // left as it was.
        if( !isLoginActivityOnTop() ) {
            setLoginInProgress( true );
        }
        // A full reset also begins LogoutState, which clears the user and restarts the app;
        // resetSession passes false and skips that.
        if( fullReset ) {
            logoutState.begin();
        }
        progressState.setVisible( false );
        watchListExportState.finish();
    }

    public void login( UserCredentials loginParams ) {
        // The credentials are kept before the login starts so that error paths can log in again
        // with them; the login always targets the production product here.
        this.loginParams = loginParams;
        SessionClient.instance().login( loginParams, ProductType.PROD );
    }

    @Override
    public LoginStateHolder getLoginController() {
        return authManager;
    }

    @Override
    public void onDemoEmailState( DemoEmailState emailState ) {
        demoEmailState = emailState;

        // The login screen is told so it can read the status through getDemoEmailStatus; on any
        // other screen the state is only kept and logged.
        Activity loginActivity = getActivity();
        if( loginActivity instanceof LoginActivity ) {
            ((LoginActivity) loginActivity).onDemoEmailState();
        } else {
            LogUtils.logValue( "Demo email state arrived while Login screen is not on top", true );
        }
    }

    @Override
    public DemoEmailState.Status getDemoEmailStatus( String instanceThumbprint ) {
        DemoEmailState state = demoEmailState;
        // UNKNOWN until a demo email state has arrived; afterwards the state answers for the given
        // thumbprint.
        return state != null ? state.statusFor( instanceThumbprint ) : DemoEmailState.Status.UNKNOWN;
    }

    @Override
    public void showContactUsPin() {
        Activity activity = ComponentLocator.getCurrentActivityInstance();
        if( activity != null ) {
            // The challenge screen opens in contact-us PIN mode; with no current activity nothing
            // happens.
            Intent intent = new Intent( activity, IbKeyChallengeActivity.class );
            intent.putExtra( "atws.auth.contact.us.pin", true );
            activity.startActivity( intent );
        }
    }

    @Override
    public void post( final Runnable definiteRunnable ) {
        // On the UI thread the runnable runs at once, inside this call; from other threads it is
        // handed to the platform's post.
        if( ViewUtils.isOnUiThread() ) {
            definiteRunnable.run();
        } else {
            BaseTwsPlatform.post( definiteRunnable );
        }
    }

    @Override
    public void cancelWatchlistSync() {
        WatchlistSync.cancel();
    }

    void finishPostLogin() {
        // TradingControl learns the login is complete before PostLoginNavState navigates away from
        // the login screens.
        control().onLoginComplete();
        postLoginState.begin();
    }

    private void interruptLogin() {
        // The cancellation flag is set before the logout so login steps still running can see it.
        LoginCancellation.setCancelled( true );
        BaseState state = getActiveState();
        // Only when the progress state is the active one is it passed to setRow before the logout.
        if( state instanceof ProgressDialogState ) {
            setRow( state );
        }
        LogoutManager.logout( LogoutReason.interrupted );
    }

    /** The login monitor has no data subscription of its own. */
    @Override
    protected void subscribe() {
    }

    @Override
    protected void unsubscribe() {
    }

    @Override
    protected void unregisterActivity( Activity activity ) {
    }

    void requestRestart() {
        // The registry restarts the screens inside a posted task rather than in the caller's
        // frame.
        postTask( new Runnable() {
            @Override
            public void run() {
                AppRegistry.restartActivities();
            }
        } );
    }

    /**
     * Export then logout: the base progress state is started with true and a runnable that ends
     * the export; onFinish2 runs the export and both outcomes end in onExportFinished.
     */
    private class WatchListExportState extends ProgressState {

        private final Runnable finishAction = new Runnable() {
            @Override
            public void run() {
                WatchListExportState.this.finish();
                updateStates();
            }
        };

        WatchListExportState() {
            // The runnable reads the outer field, which refers to this object once initStates has
            // assigned it; it runs only later.
            super( true, new Runnable() {
                @Override
                public void run() {
                    watchListExportState.onExportFinished();
                }
            } );
        }

        @Override
        protected void onFinish2() {
            super.onFinish2();

            WatchlistExporter.export( false, new ExportCallback() {
                @Override
                public void onSuccess() {
                    onExportFinished();
                }

                @Override
                public void onFailure() {
                    onExportFinished();
                }
            } );
        }

        private void onExportFinished() {
            // The logout with the regular reason happens only when clearState() returns true; in
            // both cases the state is finished on the worker and the states checked again.
            if( clearState() ) {
                LogoutManager.logout( LogoutReason.regularLogout );
                LogUtils.logMessage( "WatchList Export finished with logout." );
            } else {
                LogUtils.logMessage( "WatchList Export finished without logout." );
            }
            // Finishing is posted rather than run here, so it happens on the worker after the
            // export callback returns.
            WorkerSubsystem.instance().post( finishAction );
        }
    }

    /**
     * Shows the server's upgrade message for types n and f; show(message, response) stores the
     * response the dialog and its actions read, so the inherited show(String) alone would reuse
     * the response stored earlier.
     */
    private class UpgradeDialogState extends MessageState {

        private LoginResponse loginResponse;

        private Runnable upgradeAction = new Runnable() {
            @Override
            public void run() {
                // Both actions run the state's cancel action first, then act on the stored
                // response.
                getOnCancel().run();
                onUpgradeAndExit( getLoginResponse().getUpgradeUrl() );
            }
        };

        private Runnable continueAction = new Runnable() {
            @Override
            public void run() {
                getOnCancel().run();
                String upgradeType = getLoginResponse().getUpgradeType();
                // n (remind later or continue) resumes the login through startLoginProcessing; f
                // exits the app; any other type only closes the dialog.
                if( "n".equals( upgradeType ) ) {
                    startLoginProcessing();
                } else if( "f".equals( upgradeType ) ) {
                    LogUtils.logValue( "forced upgrade", true );
                    exitAfterLogin();
                }
            }
        };

        private UpgradeDialogState() {
            super();
        }

        LoginResponse getLoginResponse() {
            return loginResponse;
        }

        void setLoginResponse( LoginResponse resp ) {
            loginResponse = resp;
        }

        /**
         * The response is stored before the dialog is requested, because createDialog reads it.
         */
        void show( String message, LoginResponse loginResponse ) {
            setLoginResponse( loginResponse );
            show( message );
        }

        @Override
        protected Dialog createDialog() {
            Dialog dialog = null;
            if( getActivity() != null ) {
                // Without an upgrade URL only a notice with a continue action is shown; example:
                // type f without URL shows the notice, and continuing exits the app.
                if( LogUtils.isBlank( getLoginResponse().getUpgradeUrl() ) ) {
                    dialog = ActivityUtils.createNoticeDialog( getActivity(), getMessage(), continueAction );
                } else {
                    // The second button reads remind later for type n and quit for every other
                    // type.
                    int negativeText = "n".equals( getLoginResponse().getUpgradeType() ) ? R.string.REMIND_LATER : R.string.QUIT;
                    dialog = ActivityUtils.createUpgradeDialog( getActivity(), getMessage(), R.string.UPGRADE, negativeText, upgradeAction, continueAction );
                }
            }
            return dialog;
        }
    }

    private class ReconnectState extends OkCancelDialogState {

        private ReconnectState() {
            super();
        }

        /**
         * Shown through the inherited show(String). OK resumes the watchdog suspended in
         * handleCompetition, then reconnects. Cancel logs out. The positive button runs onCancel2, the negative onOk.
         */
        @Override
        protected void onCancel2() {
            TradingControl.instance().sessionManager().watchdog().resume();
            application.relogin();
        }

        @Override
        protected void onOk() {
            LogoutManager.logout( LogoutReason.competitionCancelled );
        }
    }

    /**
     * Keeps the auth type while the landing screen is shown; its hooks are empty because
     * TwoFactorState opens the landing screen itself, and onTwoFactorClicked later reads the type.
     */
    private class AuthResultState extends BaseState {

        /**
         * Written by start and read by onTwoFactorClicked, possibly on different threads, hence
         * volatile.
         */
        private volatile int authType;

        private AuthResultState() {
            super();
        }

        void start( int type ) {
            authType = type;
            start();
        }

        void restart() {
            start();
        }

        @Override
        protected void onFinish2() {
        }

        @Override
        public void show2() {
        }

        @Override
        public void hide() {
        }
    }

    private class TwoFactorState extends BaseState {

        /**
         * These fields are written in onFinish2 and read in show2, so they are volatile; the
         * pending token and device live only from a merged SDSA result until show2 uses them.
         */
        private volatile int     authType;
        private volatile String  pendingToken;
        private volatile String  pendingDevice;
        private volatile boolean hasMultipleTokens;
        /**
         * Named values for the results -1, 0, 1 and 2 set in the constructor; onFinish2 and the
         * switch in show2 use the same numbers as literals.
         */
        private final int resultUnspecified;
        private final int resultIbKey;
        private final int resultRegular;
        private final int resultLanding;
        private volatile int result; // action type chosen in onFinish2()

        private TwoFactorState() {
            super();
            resultUnspecified = -1;
            resultIbKey = 0;
            resultRegular = 1;
            resultLanding = 2;
            result = -1;
        }

        void start( int type ) {  // starts the state
            authType = type;
            start();
        }

        @Override
        protected void onFinish2() {   // checks if mobile two factor is used
            // Only type 4, the two-factor request, is checked for SDSA; every other type ends with
            // result 1, the regular authentication.
            if( authType == 4 ) {
                TwoFactorAuthMethod processor = (TwoFactorAuthMethod) getAuthProcessor();
                if( AdsaManager.isSdsaApplicable( processor ) ) {
                    String device = processor.getDevice();
                    String token = processor.getToken();
                    AdsaManager.SdsaResult sdsaAvailable = AdsaManager.checkSdsa( token, device );
                    LogUtils.logValue( "LoginSubscription.TwoFactorState - sdsaAvailable=" + sdsaAvailable, true );
                    // A merged result remembers the token and device for show2, which starts
                    // the authenticator screen and then clears them.
                    if( sdsaAvailable == AdsaManager.SdsaResult.MERGED ) {
                        pendingToken = token;
                        pendingDevice = device;
                        List<AuthToken> tokens = processor.getTokens();
                        // More than one token lets the authenticator screen offer a device choice.
                        hasMultipleTokens = !LogUtils.isEmptyList( tokens ) && tokens.size() > 1;
                        if( AuthenticationHandler.isDebugEnabled() ) {
                            int tokenSubType = processor.getTokenSubType();
                            LogUtils.logValue( new StringBuilder().append( "LoginSubscription.TwoFactorState - verifier=" ).append( pendingDevice )
                                                                  .append( " tokenSubType=" )
                                                                  .append( tokenSubType )
                                                                  .append( hasMultipleTokens ? ";tokens list=" + tokens : "" )
                                                                  .toString(),
                                               true );
                        }
                        result = 0;
                        return;
                    }
                    // Not merged but enabled, with the landing preference on, goes to the landing
                    // screen (result 2); otherwise the code falls to result 1.
                    if( sdsaAvailable.isEnabled() && AppPreferences.INSTANCE.isSdsaLandingAuthPreferred() ) {
                        result = 2;
                        return;
                    }
                }
            }
            // Example: a challenge request (type 2) skips the check, gets 1, and show2 starts
            // AuthLaunchState with type 2.
            result = 1;
        }

        @Override
        public void show2() {
            // The result is set in onFinish2. If show2 runs without it, the result stays at
            // -1 and only a failure is logged.
            switch( result ) {
                // The authenticator screen gets the token, device, multiple-token flag and whether
                // push is ready; the pending values are cleared after the screen is started.
                case 0: {
                    boolean usePush = LoginSubscription.this.isReady();
                    Intent intentToStart = IbKeyAuthHelper.createAuthIntent( pendingToken, hasMultipleTokens, pendingDevice, usePush, getActivity() );
                    getActivity().startActivity( intentToStart );
                    pendingToken = null;
                    pendingDevice = null;
                    hasMultipleTokens = false;
                    // The state is passed to setRow after the pending values are cleared.
                    setRow( this );
                    break;
                }
                case 2:
                    if( getActivity() instanceof LoginActivity ) {
                        IbKeyAuthHelper.showLanding( getActivity() );
                        landingState.start( authType );
                        break;
                    }
                    // not on the login screen: falls through to the regular authentication
                case 1:
                    authLaunchState.start( authType );
                    break;
                default:
                    LogUtils.logFailure( "Result is unspecified. It should not happen. Don't you start a state from another state's onFinish2() background method?" );
                    break;
            }
        }

        @Override
        public void hide() {
        }
    }

    /**
     * Picks the screen for a pending auth in show2: nothing while LoginOptionsActivity is on top,
     * the selection dialog for type 6, a restart on an open AuthActivity, and a new AuthActivity
     * otherwise.
     */
    private class AuthLaunchState extends BaseState {

        private int authType;

        private AuthLaunchState() {
            super();
        }

        void start( int type ) {
            authType = type;
            start();
        }

        @Override
        protected void onFinish2() {
        }

        @Override
        public void hide() {
        }

        /**
         * Reports true, so this state is offered for reuse rather than made again for each auth
         * request.
         */
        public boolean isReuse() {
            return true;
        }

        @Override
        public void show2() {
            AuthProcessor processor = getAuthProcessor();
            // Without a pending processor the login fails with the auth error text, which logs out
            // through handleLoginError.
            if( processor == null ) {
                LogUtils.logFailure( "Auth processor is null. Can't process authentication with type=" + authType );
                onLoginError( new StatusCodeWithFlag( ResourceLookup.getString( R.string.AUTH_ERROR ) ) );
            } else {
                Activity activity = getActivity();
                // While the login options screen is on top no auth screen is shown.
                if( !(activity instanceof LoginOptionsActivity) ) {
                    // Dialog 126 gets a copy of the tokens as a serializable list; LoginErrorState
                    // removes that dialog after an error.
                    if( authType == 6 ) {
                        // second factor selection dialog
                        Bundle bundle = new Bundle();
                        bundle.putSerializable( "atws.auth.second_factor.list", new ArrayList<AuthToken>( processor.getTokens() ) );
                        activity.showDialog( 126, bundle );
                    } else if( activity instanceof AuthActivity ) {
                        ((AuthActivity) activity).restartAuth();
                    } else {
                        try {
                            // The counter grows only while it is 3 or less, so it stops at 4.
                            // Example: 3 becomes 4 and the description is reduced below; 2 becomes
                            // 3 and it is not.
                            if( authType == 1 && AppPreferences.INSTANCE.getBingoShownCounter() <= 3 ) {
                                AppPreferences.INSTANCE.setBingoShownCounter( AppPreferences.INSTANCE.getBingoShownCounter() + 1 );
                            }

                            // From the landing screen: cancelAuthOnBack false, fromLogin true.
                            // From LoginActivity: both true. From any other screen: cancel true,
                            // fromLogin false.
                            boolean cancelAuthOnBack = !(activity instanceof IbKeyLandingActivity);
                            boolean fromLogin = !cancelAuthOnBack || activity instanceof LoginActivity;

                            // The intent is built on a context of ActivityUtils.packageName; if
                            // that package is not found, the exception is logged and no screen
                            // opens.
                            Intent intent = new Intent( activity.createPackageContext( ActivityUtils.packageName, 0 ),
                                                        AuthActivity.class );
                            intent.putExtra( "atws.form.login.authenticationType", authType );
                            intent.putExtra( "atws.form.login.fromLogin", fromLogin );
                            intent.putExtra( "atws.form.login.cancelAuthOnBack", cancelAuthOnBack );
                            intent.putExtra( "show.dsa.ads", AdsaManager.canShowDsaAdsOnSecondFactorAuth() );
                            List<AuthToken> tokens = processor.getTokens();
                            // The change device option is offered only with more than one token.
                            if( !LogUtils.isEmptyList( tokens ) && tokens.size() > 1 ) {
                                intent.putExtra( "atws.auth.second_factor.change_device", true );
                            }
                            if( authType == 1 ) {
                                intent.putExtra( "reduce.bingo.description", AppPreferences.INSTANCE.getBingoShownCounter() > 3 );
                            }
                            activity.startActivity( intent );
                        } catch( PackageManager.NameNotFoundException e ) {
                            LogUtils.logException( e );
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks for the permanent tokens of a TokenAuthRequest; with no support fragment manager it
     * falls back to the stored tokens that are still valid, otherwise it shows a token prompt, and
     * both paths finish through finishTokenAuth.
     */
    private class PermanentTokenAuthState extends ActivityActionState {

        private TokenAuthRequest tokenRequest;

        private PermanentTokenAuthState() {
            super();
        }

        void start( TokenAuthRequest data ) {
            tokenRequest = data;
            start();
        }

        @Override
        protected void run2() {
        }

        @Override
        public void hide() {
        }

        @Override
        protected void execute() {
            LoadedTokenDataList permanentToken = application.getPermanentToken();
            Activity activity = getActivity();
            LogUtils.logMessage( "AuthWithPermanentTokenState.execute() activity=" + activity );
            FragmentManager fragmentManager = null;
            if( activity instanceof AppCompatActivity ) {
                fragmentManager = ((AppCompatActivity) activity).getSupportFragmentManager();
            }
            // A null manager means the current screen is missing or not an AppCompatActivity, so
            // the prompt cannot be shown.
            if( fragmentManager == null ) {
                LogUtils.logFailure( "TST auth requested while activity is wrong or missing! Attempt to fallback to RO:" + activity );
                // A new list gets copies of the valid stored tokens; the request is answered with
                // it even if it ends up empty.
                LoadedTokenDataList fallBackTokenData = new LoadedTokenDataList();
                TstTokenManager.copyValidTokens( permanentToken, fallBackTokenData );
                tokenRequest.setTokens( fallBackTokenData );
                finishTokenAuth();
            } else {
                LoadedTokenDataList tstTokenData = permanentToken.getTstTokens();
                TokenRequest request = new TokenRequest( tstTokenData, fragmentManager ) {
                    @Override
                    public void dispatch( final UserCredentials userCredentials ) {
                        TradingControl.instance().sessionManager().watchdog().resume();

                        LoadedTokenDataList tokenList;
                        // The user's tokens are used when present; empty or missing credentials
                        // answer the request with an empty list, which is logged.
                        if( !UserCredentials.isEmpty( userCredentials ) && !userCredentials.getTokens().isEmpty() ) {
                            tokenList = userCredentials.getTokens();
                        } else {
                            tokenList = new LoadedTokenDataList();
                        }

                        if( tokenList.isEmpty() ) {
                            LogUtils.logFailure( "User failed to provide fingerprint and no fallbacks to PST available! TST:" );
                        }

                        PermanentTokenAuthState.this.tokenRequest.setTokens( tokenList );
                        PermanentTokenAuthState.this.finishTokenAuth();
                    }
                };
                // The prompt carries the login of the session the tokens are asked for.
                request.setSecondaryText( application.getUsername() );
                application.showTokenRequest( request );
            }
        }

        /**
         * The watchdog suspended by onPermanentTokenRequest is resumed here before the state
         * finishes.
         */
        private void finishTokenAuth() {
            TradingControl.instance().sessionManager().watchdog().resume();
            finishState();
        }
    }

    /**
     * Holds the login progress text, optional extra text, countdown and percentage; the indicator
     * exists between onStart and onStop and uses the screen's glass progress bar when there is
     * one, else a progress dialog. A timer ticks once a second while a countdown runs.
     */
    protected class ProgressDialogState extends BaseState {

        private ProgressIndicator indicator;
        private int               progress;
        private String            message;
        private String            additionalMessage;
        private Timer             timer;
        private Runnable          onColumnsLoaded;
        /**
         * -1 means no countdown; messageTime marks when the current message was set, for the
         * 3-second extra text window.
         */
        private long              countdownEnd = -1L;
        private long              messageTime  = -1L;
        private Runnable          updateAction = new Runnable() {
            @Override
            public void run() {
                updateMessage();
            }
        };

        protected ProgressDialogState() {
            super();
        }

        /**
         * Only when this state is current: the continuation is stored, states rechecked and the
         * column descriptor requested; otherwise it only logs and the continuation is never run.
         */
        void downloadColumnsDescriptor( Runnable r ) {
            if( getActiveState() == this ) {
                onColumnsLoaded = r;
                updateStates();

                // No descriptor is held before the first download, so the whole one is asked for.
                DescriptorRequest descr = DescriptorRequest.create( null, null, DescriptorTypes.Kind.COLUMN.code(), false );
                // An error reply and a parse failure both still call the continuation, so a failed
                // download does not halt the login.
                TradingControl.instance().requestJson( descr, new JsonCallback() {
                    @Override
                    public void onError( String _errorMessage ) {
                        LogUtils.logFailure( "ProgressDialogState.downloadColumnsDescriptor failed:" + _errorMessage );
                        // The descriptor stays as it was when the request fails.
                        onColumnsDescriptorLoaded();
                    }

                    @Override
                    public void onJson( JSONObject descriptor, MessageContext context ) {
                        LogUtils.logMessage( "ProgressDialogState.downloadColumnsDescriptor.processJson: " + descriptor );
                        try {
                            ColumnsDescriptor.initialize( descriptor.toString() );
                        } catch( Exception e ) {
                            LogUtils.logError( "ProgressDialogState.downloadColumnsDescriptor.processJson: failed to parse" + descriptor, e );
                        }
                        onColumnsDescriptorLoaded();
                    }
                } );
            } else {
                LogUtils.logFailure( "ProgressDialogState.downloadColumnsDescriptorIfNeeded stopped since called outside of ProgressDialogState" );
            }
        }

        /**
         * The continuation is posted to the worker; without a worker it is dropped.
         */
        private void onColumnsDescriptorLoaded() {
            WorkerSubsystem w = WorkerSubsystem.instance();
            if( w != null ) {
                w.post( onColumnsLoaded );
            }
        }

        /**
         * The migration object is handed the continuation; off this state nothing runs and the
         * chain stops.
         */
        private void migratePaperSettings( Runnable r ) {
            if( getActiveState() == this ) {
                new PaperSettingsMigration( r );
            } else {
                LogUtils.logFailure( "ProgressDialogState.migrateApplicantPaperSettingsIfNeeded stopped since called outside of ProgressDialogState" );
            }
        }

        /**
         * Creating the logo state starts the logo load at once.
         */
        private void downloadWhiteLabelIcon() {
            if( getActiveState() == this ) {
                new WhiteLabelIconState();
            } else {
                LogUtils.logFailure( "ProgressDialogState.downloadIconForWhiteLabeledBuildIfNeeded stopped since called outside of ProgressDialogState" );
            }
        }

        @Override
        protected void onFinish2() {
        }

        @Override
        public void hide() {
            indicator.hide();
        }

        @Override
        public void show2() {
            showIndicator( true );
        }

        /**
         * A new indicator is made for each start, looking for the progress bar of the screen bound
         * at that moment.
         */
        @Override
        protected void onStart() {
            indicator = new ProgressIndicator();
        }

        @Override
        protected void onStop() {
            indicator = null;
        }

        /**
         * The log line is written even when no indicator exists.
         */
        private void showIndicator( boolean updateProgress ) {
            if( indicator != null ) {
                if( updateProgress ) {
                    updateMessage();
                }
                indicator.show();
            }
            LogUtils.logMessage( "Show login progress dialog" );
        }

        private void scheduleUpdate() {
            postTask( updateAction );
        }

        /**
         * Without a countdown the message is shown as is. With one: within 3 seconds of setting, a
         * non-null extra text is shown; later the remaining whole seconds replace the placeholder.
         * Example: end 45.5 s away gives 45; once past the end the timer is cancelled and 0 is
         * shown.
         */
        private void updateMessage() {
            long secondsLeft = 0L;
            if( indicator != null ) {
                String text = message;
                if( countdownEnd != -1L ) {
                    long now = System.currentTimeMillis();
                    // Integer division drops the fraction, so 999 ms left shows 0.
                    long timeout = (countdownEnd - now) / 1000L;
                    // the additional message stays for a while after it arrived
                    if( (now - messageTime) < 3000L && additionalMessage != null ) {
                        text = additionalMessage;
                    } else {
                        // A past end stops the ticking; secondsLeft stays 0.
                        if( timeout < 0L ) {
                            if( timer != null ) {
                                timer.cancel();
                            }
                        } else {
                            secondsLeft = timeout;
                        }
                        text = AppStrings.replacePlaceholder( text, String.valueOf( secondsLeft ) );
                    }
                }
                indicator.update( text, progress );
            }
        }

        /**
         * The single-argument form resets the message.
         */
        void setVisible( boolean _show ) {
            setVisible( _show, true );
        }

        /**
         * Work is posted to the worker. Showing resets the message only when this state was not
         * current yet, so text of a login in progress is kept; hiding resets it if asked and
         * clears the state. States are rechecked at the end.
         */
        void setVisible( final boolean show, final boolean resetMessage ) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if( show ) {
                        // Example: showConnectingProgress on an idle screen resets to the
                        // connecting text first, then sets its own text through setMessage.
                        if( resetMessage && getActiveState() != ProgressDialogState.this ) {
                            ProgressDialogState.this.resetMessage();
                        }
                        ProgressDialogState.this.setAsCurrentState();
                    } else {
                        if( resetMessage ) {
                            ProgressDialogState.this.resetMessage();
                        }
                        ProgressDialogState.this.clearState();
                    }

                    updateStates();
                }
            };
            WorkerSubsystem.instance().post( r );
        }

        // a zero percentage means a relative step from the current progress
        void setProgress( int _progressPercentage, int _progressStepPercentage ) {
            // Making the state visible here passes false, so the current message is kept.
            if( getActiveState() != this ) {
                setVisible( true, false );
            }

            // Example with progress 40: (0, 30) gives 70, (20, any) stays 40, (120, any) gives
            // 100; at 90, (0, 30) gives 100.
            if( _progressPercentage == 0 ) {
                _progressPercentage = progress + _progressStepPercentage;
            } else if( progress > _progressPercentage ) {
                _progressPercentage = progress;
            }
            progress = (_progressPercentage <= 100) ? _progressPercentage : 100;

            scheduleUpdate();
        }

        void setMessage( String msg ) {
            setMessage( msg, null, -1L );
        }

        /**
         * Each call cancels the running timer first, so at most one timer ticks. The countdown is
         * an end time in milliseconds, compared with System.currentTimeMillis in updateMessage.
         */
        void setMessage( String msg, String additional, long countdown ) {
            if( timer != null ) {
                timer.cancel();
            }

            message = msg;
            additionalMessage = additional;
            countdownEnd = countdown;
            messageTime = System.currentTimeMillis();
            scheduleUpdate();
            // With a countdown the bar restarts at 0 and the text refreshes every second, starting
            // one second from now.
            if( countdown != -1L ) {
                progress = 0;
                timer = new Timer();
                timer.schedule( new TimerTask() {
                    @Override
                    public void run() {
                        scheduleUpdate();
                    }
                }, 1000L, 1000L );
            }
        }

        /**
         * Back to the connecting text with no extra text, no countdown and zero progress; the
         * timer field is left alone.
         */
        private void resetMessage() {
            message = ResourceLookup.getString( R.string.CONNECTING );
            additionalMessage = null;
            countdownEnd = -1L;
            progress = 0;
        }

        /**
         * The progress bar of the bound screen wins; a dialog is made only when the screen has no
         * such bar, and with no bound screen neither exists and update, show and hide do nothing.
         */
        private class ProgressIndicator {

            private TextProgressBar     progressBar;
            private SafeProgressDialog  dialog;

            ProgressIndicator() {
                Activity ac = getActivity();
                // The lookup uses the screen bound when the indicator is made; a screen bound
                // later is not looked at again.
                progressBar = (TextProgressBar) (ac == null ? null : ac.findViewById( R.id.glass_progress_bar ));
                if( progressBar == null ) {
                    dialog = createDialog();
                }
            }

            void update( String text, int value ) {
                if( dialog != null ) {
                    dialog.setMessage( text );
                    dialog.setProgress( value );
                } else if( progressBar != null ) {
                    progressBar.setText( text );
                    progressBar.setProgress( value );
                }
            }

            public void show() {
                if( dialog != null ) {
                    dialog.show();
                } else if( progressBar != null ) {
                    progressBar.setVisibility( View.VISIBLE );
                }
            }

            private SafeProgressDialog createDialog() {
                Activity ac = getActivity();
                if( ac == null ) {
                    return null;
                }
                // A bar with the login's percentage and a cancel button; cancelling the dialog
                // (button or back) interrupts the whole login, not just the dialog.
                final SafeProgressDialog progressDialog = new SafeProgressDialog( ac );
                progressDialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
                progressDialog.setMax( 100 );
                progressDialog.setMessage( ProgressDialogState.this.message );
                // Back and the button cancel the dialog and so interrupt the login; a touch
                // outside does not.
                progressDialog.setCancelable( true );
                progressDialog.setCanceledOnTouchOutside( false );
                progressDialog.setButton( DialogInterface.BUTTON_NEGATIVE, ac.getString( R.string.CANCEL ), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialogInterface, int which ) {
                        progressDialog.cancel();
                    }
                } );
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface arg0 ) {
                        interruptLogin();
                    }
                } );
                return progressDialog;
            }

            /**
             * Hiding drops the dialog or bar, so a later show on this indicator shows nothing;
             * onStart makes a new indicator.
             */
            public void hide() {
                if( dialog != null ) {
                    dialog.dismiss();
                    dialog = null;
                    LogUtils.logMessage( "Hide login progress dialog" );
                } else if( progressBar != null ) {
                    progressBar.setVisibility( View.GONE );
                    progressBar = null;
                    LogUtils.logMessage( "Hide login progress bar" );
                }
            }
        }
    }

    /**
     * Shows a login error: show posts to the worker the storing of the error and logout flag,
     * making the state current, running onFinish2 and rechecking states; run2 then picks the
     * reaction by error.
     */
    private class LoginErrorState extends ActivityActionState {

        private boolean            errorLogout;
        private StatusCodeWithFlag loginError;

        private LoginErrorState() {
            super();
        }

        /**
         * The worker task below calls onFinish2 directly right after making the state current.
         */
        void show( final StatusCodeWithFlag error, final boolean logout ) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    LoginErrorState.this.errorLogout = logout;
                    LoginErrorState.this.loginError = error;
                    LoginErrorState.this.setAsCurrentState();
                    LoginErrorState.this.onFinish2();
                    updateStates();
                }
            };
            WorkerSubsystem.instance().post( r );
        }

        @Override
        protected void run2() {
            // Only a real error gets a reaction; the dialog removal at the end runs in every case.
            if( loginError != null && loginError.isError() ) {
                // Example: a message containing Locked Out is replaced by the LOGIN_FAILED_1 text;
                // other messages are shown as they are.
                String msg = !loginError.getMessage().contains( "Locked Out" ) ? loginError.getMessage() : ResourceLookup.getString( R.string.LOGIN_FAILED_1 );
                // Matched by identity with the ErrorCodes constants, so only those very objects
                // take these branches.
                if( loginError == ErrorCodes.SSL_MISMATCH ) {
                    // If the preferences require SSL for the production address, the user is asked
                    // to use SSL; otherwise the user is asked to accept a non-SSL connection.
                    if( AppPreferences.INSTANCE.isSslRequiredFor( SessionClient.instance().getConnectionParams( ProductType.PROD ).getAddress() ) ) {
                        sslConfirmState.showConfirmation();
                    } else {
                        nonSslConfirmState.showConfirmation();
                    }
                } else if( loginError == ErrorCodes.SESSION_TOKEN_EXPIRED ) {
                    LogoutManager.logout( LogoutReason.tstStExpired );
                    SessionClient.instance().login( loginParams, ProductType.PROD );
                } else {
                    // The link is set before the dialog is shown; when the dialog is done an open
                    // AuthActivity hears of the failure with the logout flag.
                    errorDialogState.setLink( loginError );
                    errorDialogState.showMessage( msg, new Runnable() {
                        @Override
                        public void run() {
                            AuthActivity currActivity = (getActivity() instanceof AuthActivity)
                                                        ? (AuthActivity) getActivity() : null;
                            if( currActivity != null ) {
                                currActivity.onAuthFailed( errorLogout );
                            }
                        }
                    } );
                }
            }

            // Dialog 126, the second factor selection dialog of AuthLaunchState, is removed from
            // whichever screen is current when the task runs.
            postTask( new Runnable() {
                @Override
                public void run() {
                    Activity activity = ActivityTracker.getCurrentActivity();
                    if( activity != null ) {
                        activity.removeDialog( 126 );
                    }
                }
            } );
        }

        @Override
        public void show2() {
            // The base show2 runs only for real errors, so silent errors never open the
            // activity action.
            if( loginError != null && loginError.isError() ) {
                super.show2();
            }
        }

        /**
         * Tells an open AuthActivity of the failure with the stored logout flag; other screens are
         * left alone.
         */
        @Override
        protected void execute() {
            AuthActivity currActivity = (getActivity() instanceof AuthActivity)
                                        ? (AuthActivity) getActivity() : null;
            if( currActivity != null ) {
                currActivity.onAuthFailed( errorLogout );
            }
        }
    }

    /**
     * Not a state: its constructor does the work. White-labeled non-demo builds load the logo from
     * the session's logo URL on a separate thread; every path then goes on to the mobile tour or
     * finishPostLogin.
     */
    private class WhiteLabelIconState {

        private WhiteLabelIconState() {
            loadWhiteLabelLogo();
        }

        void loadWhiteLabelLogo() {
            String logoUrl;
            // Demo sessions and builds that are not white-labeled skip the download.
            if( TradingControl.isWhiteLabeled() && !TradingControl.isDemo() ) {
                logoUrl = TradingControl.instance().getLogoUrl();
            } else {
                logoUrl = null;
            }

            if( LogUtils.isNotBlank( logoUrl ) ) {
                final String logoUrlS = logoUrl;
                new NamedThread( "Whitelabeled logo loader" ) {
                    @Override
                    public void doRun() {
                        LogUtils.logValue( "Loading white labeled logo...", true );
                        // runs on this loader thread; no access token is sent for the logo
                        new HttpRequest( logoUrlS, null ).execute( new HttpRequest.Callback() {
                            @Override
                            public void onResponse( byte[] data, String accessToken ) {
                                // Empty or missing data leaves the logo unset; a decode failure is
                                // logged; both still continue to the tour.
                                if( (data != null) && (data.length > 0) ) {
                                    try {
                                        Bitmap bitmap = BitmapFactory.decodeByteArray( data, 0, data.length );
                                        SessionClient.getInstance().setLogo( bitmap );
                                    } catch( Exception e ) {
                                        LogUtils.logError( "Can't create Logo Icon", e );
                                    }
                                }

                                // Continues from the loader thread once the HTTP reply has been
                                // handled.
                                WhiteLabelIconState.this.showMobileTourOrFinish();
                            }
                        } );
                    }
                }.start();
            } else {
                showMobileTourOrFinish();
            }
        }

        /**
         * If the new mobile tour was already shown, the login finishes at once; otherwise the tour
         * file and its links are loaded first, and each outcome (links, link error, file failure)
         * ends in finishPostLogin.
         */
        private void showMobileTourOrFinish() {
            if( FeatureIntro.MOBILE_TOUR_NEW.isShown() ) {
                finishPostLogin();
            } else {
                SupportFileLoader.instance().load( "mobile_tour", new FormCallback() {
                    @Override
                    public void onLoaded( Map<String, List<FormItem>> formData ) {
                        // The tour's link group, which the tour's intro waits for, is fetched before the login ends.
                        pricing.OcraHandler.getInstance().requestLinks( "mobile_tour", new app.subscription.SubscriptionListener() {
                            @Override
                            public void onUpdate( Map<String, List<app.subscription.ContactLink>> result ) {
                                finishPostLogin();
                            }

                            @Override
                            public void onError( String error ) {
                                finishPostLogin();
                            }
                        } );
                    }

                    @Override
                    public void onFailed( String errorMessage ) {
                        finishPostLogin();
                        LogUtils.logFailure( "WhiteLabelIconDownloadState: failed to get mobile_tour" );
                    }
                } );
            }
        }
    }

    /**
     * Ends the login: hides the progress state, then, while connected, reports the login completed
     * and may send the user on from a login, auth or nav menu screen.
     */
    private class PostLoginNavState extends ActivityActionState {

        private PostLoginNavState() {
            super();
        }

        private void begin() {
            start();
        }

        @Override
        protected void execute() {
            // Progress is hidden before the connection check, so it goes away even when
            // disconnected.
            setProgressVisible( false );

            // Navigation happens only while connected. From the login, auth or nav-menu screens, a
            // session that is not a reconnect of live screens, outside the PDF app, is sent to the
            // nav menu.
            if( !isDisconnected() ) {
                Activity _prevActivity = getActivity();
                application.onLoginCompleted();
                boolean isAuthScreen = _prevActivity instanceof AuthScreen;
                // An auth screen is never counted as the nav menu, even if it is both.
                boolean isNavMenuActivity = !isAuthScreen && _prevActivity instanceof NavMenuBlankActivity;

                if( ActivityNavigator.isActivityOf( _prevActivity, getLoginActivityClass() ) || isAuthScreen || isNavMenuActivity ) {
                    boolean forDemo;
                    // The demo choice comes from the auth screen when the session has one and it
                    // is on top; otherwise a session without a live account counts as demo.
                    if( application.hasAuthScreen() && isAuthScreen ) {
                        AuthScreen authActivity = (AuthScreen) _prevActivity;
                        authActivity.onLoginSucceeded();
                        forDemo = authActivity.isDemo();
                    } else {
                        forDemo = !control().isLiveAccount();
                    }

                    // Example: a demo login from the login screen outside the PDF and Probability
                    // Lab cases opens the nav menu; a live account login from the same screen
                    // leaves navigation to others.
                    if( forDemo && !TradingControl.isPdfApp() ) {
                        if( application.isProbabilityLabApp() && !control().getUserSettings().isPdfAllowed() ) {
                            LogoutManager.logout( LogoutReason.pdfNotAllowed, false, ErrorReason.unknownError );
                            Toast.makeText( _prevActivity, R.string.PROBABILITY_LAB_IS_NOT_AVAILABLE, Toast.LENGTH_LONG ).show();

                            LogUtils.logValue( "Interrupting login due to PDF not allowed", true );
                        } else if( !isNavMenuActivity ) {
                            _prevActivity.startActivity( new Intent( _prevActivity, NavMenuBlankActivity.class ) );
                        } else if( application.isNavMenuRecreationNeeded() ) {
                            NavMenuBlankActivity.restart( (AppCompatActivity) _prevActivity );
                        }
                    }
                }
            }
        }
    }

    /**
     * Started by setSessionReset(true); run2 clears the registry's user, marks the logout as
     * another logout unless a kind is already set, and restarts the app.
     */
    private class LogoutState extends ActionState {

        LogoutState() {
            super( true );
        }

        private void begin() {
            start();
        }

        @Override
        protected void run2() {
            AppRegistry.setUser( null );
            // An auto logout kind set earlier is kept, so the restart sees the original reason.
            if( AutoLogout.getLogoutState() == AutoLogout.LogoutState.NONE ) {
                AutoLogout.setLogoutState( AutoLogout.LogoutState.OTHER_LOGOUT );
            }
            AutoLogout.restartApp( TwsApp.instance() );
        }
    }

    /**
     * Checks, for upgrade type n, whether the daily upgrade notice is due; start posts to the
     * worker the same steps LoginErrorState.show uses.
     */
    private class ServerTimeCheckState extends ActivityActionState {
        LoginResponse loginResponse;

        private ServerTimeCheckState() {
            super();
        }

        /**
         * The response is stored on the worker before the state becomes current, because execute
         * reads it.
         */
        void start( final LoginResponse response ) {
            WorkerSubsystem.instance().post( new Runnable() {
                @Override
                public void run() {
                    ServerTimeCheckState.this.loginResponse = response;
                    ServerTimeCheckState.this.setAsCurrentState();
                    ServerTimeCheckState.this.onFinish2();
                    updateStates();
                }
            } );
        }

        @Override
        protected void execute() {
            PersistentSettings settings = persistentSettings();
            // Example: the last check 30 hours ago shows the notice and stores now; 2 hours ago
            // the login continues without it.
            long lastCheck = settings.getLastServerTimeCheck();
            long now = System.currentTimeMillis();
            // the notice is shown at most once a day
            if( (now - lastCheck) > 86400000L ) {
                settings.setLastServerTimeCheck( now );
                upgradeState.show( loginResponse.getUpgradeMessage(), loginResponse );
            } else {
                startLoginProcessing();
            }
        }
    }

    /**
     * Asks whether to accept a non-SSL connection; yes and no map to the dialog's buttons as the
     * existing notes say.
     */
    private final class NonSslConfirmState extends OkCancelDialogState {
        private NonSslConfirmState() {
            super( R.string.YES, R.string.NO, Integer.MAX_VALUE );
        }

        @Override
        protected void onOk() {  // "No": the negative button runs onOk, the positive onCancel2
        }

        /**
         * Yes stores the user's acceptance, closes an open AuthActivity, logs out with the SSL
         * switch reason and logs in again with the stored credentials.
         */
        @Override
        protected void onCancel2() {
            LogUtils.logValue( "Use non SSL connection for SSL user confirmed", true );
            AppPreferences.INSTANCE.setNonSslConnectionAcceptedByUser( true );
            Activity activity = getActivity();
            if( activity instanceof AuthActivity ) {
                activity.finish();
            }
            LogoutManager.logout( LogoutReason.sslSwitch );
            SessionClient.instance().login( loginParams, ProductType.PROD );
        }

        void showConfirmation() {
            show( ResourceLookup.getString( R.string.USE_NON_SSL_CONFIRM ) );
        }
    }

    /**
     * Asks whether to switch to SSL; only yes acts.
     */
    private final class SslConfirmState extends OkCancelDialogState {
        private SslConfirmState() {
            super( R.string.YES, R.string.NO, Integer.MAX_VALUE );
        }

        @Override
        protected void onOk() {  // "No": the negative button runs onOk, the positive onCancel2
        }

        @Override
        protected void onCancel2() {
            LogUtils.logMessage( "useSsl confirmed" );
            AppPreferences.INSTANCE.setUseSsl( true );
            // Connection settings for the production address are applied after useSsl is stored,
            // so they carry the new choice into the login that follows.
            ConnectionParams endpoint = SessionClient.instance().getConnectionParams( ProductType.PROD );
            TradingControl.instance().applyConnectionSettings( AppPreferences.INSTANCE.getConnectionSettings( endpoint.getAddress() ) );
            Activity activity = getActivity();
            if( activity instanceof AuthActivity ) {
                activity.finish();
            }
            LogoutManager.logout( LogoutReason.sslSwitch );
            SessionClient.instance().login( loginParams, ProductType.PROD );
        }

        void showConfirmation() {
            show( ResourceLookup.getString( R.string.USE_SSL_CONFIRM ) );
        }
    }
}
