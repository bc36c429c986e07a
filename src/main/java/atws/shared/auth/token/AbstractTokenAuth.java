/*
 * Base class for token authentication handlers. Subclasses supply a log tag, a token kind,
 * `handleLogin` and `onAuthFailed`. `onLogin` passes the auth parameters to `handleLogin` only
 * when `BaseClient` reports that authentication is ready. Both that not-ready case and any
 * throwable from `handleLogin` end in `onAuthFailed`. `produceToken` checks that a current secret
 * exists, generates a token of the subclass's kind and reports the result to a `ResultListener`.
 * `buildSessionKey` then combines that token with the pc value into session-key bytes through
 * `SessionCoding`.
 */
package atws.shared.auth.token;

import android.app.Activity;

import app.ThrottledLogger;

import app.login.UserCredentials;

import atws.shared.app.BaseClient;
import atws.shared.app.ClientEnvironment;
import atws.shared.app2.ActivityTracker;
import atws.shared.app2.ComponentLocator;
import atws.shared.persistent.PersistentStorage;

import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.SessionCoding;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.AuthUtils;
import com.connection.auth2.XyzSessionToken;
import com.connection.auth2.TokenType;
import com.connection.connect.LoginSettings;
import com.connection.util.BigBytes;

import pricing.TradingControl;

/**
 * TST Token authentication.
 */
public abstract class AbstractTokenAuth {

    /**
     * Created once in the constructor from `getLogTag()`, and shared by `logDebug`, `log` and
     * subclasses through `getLogger()`.
     */
    private final ThrottledLogger logger;

    protected static TradingControl getAppState() {
        return TradingControl.getInstance();
    }

    protected static PersistentStorage getPersistentStore() {
        return ComponentLocator.getStorage();
    }

    protected static BaseClient getAppSettings() {
        return BaseClient.getInstance();
    }

    protected static Activity getCurrentActivity() {
        return ActivityTracker.getCurrentActivity();
    }

    /**
     * The flag handed to the logger is recomputed on every call, so the debug state can change at
     * run time without rebuilding the logger.
     */
    protected void logDebug( String msg ) {
        logger.logInfoFlag( msg, isDebugEnabled() );
    }
    
    protected void log( String msg, boolean allow ) {
        logger.logInfoFlag( msg, allow );
    }
    
    protected ThrottledLogger getLogger() {
        return logger;
    }

    /**
     * TST handler specific Tag for logging.
     */
    protected abstract String getLogTag();

    /**
     * `getLogTag()` runs here, before any subclass field initializers. An implementation must
     * therefore return a value that does not depend on its own instance fields.
     */
    public AbstractTokenAuth() {
        logger = new ThrottledLogger( getLogTag() );
    }

    protected KeyStoreAccessor getTradingState() {
        return getAppSettings().getKeyStore();
    }

    /**
     * True when either the authentication handler is enabled or the client environment is ready;
     * only one of the two is needed.
     */
    protected boolean isDebugEnabled() {
        return AuthenticationHandler.isEnabled() || ClientEnvironment.isReady();
    }

    /**
     * True only when the credentials are neither a valid session nor selectable. If the argument
     * is not a `LoginSettings`, the cast throws `ClassCastException`.
     */
    protected boolean isNotRejected( UserCredentials uc ) {
        return !UserCredentials.isValidSession( (LoginSettings)uc ) && !UserCredentials.isSelectable( uc );
    }

    /**
     * `onAuthFailed` is the single failure path. It is reached when auth is not ready and when
     * `handleLogin` throws anything, including `Error`s, because the catch is on `Throwable`.
     */
    public void onLogin( final MobileAuthParams authParams ) {
        if( BaseClient.getInstance().isAuthReady() ) {
            try {
                handleLogin( authParams );
            } catch( Throwable t ) {
                getLogger().logError( "" + "onLogin: failed to access", t );
                onAuthFailed();
            }
        } else {
            onAuthFailed();
        }
    }

    public void onLoginFailed() {
        onAuthFailed();
    }

    protected abstract void handleLogin( MobileAuthParams authParams );

    protected abstract void onAuthFailed();

    /**
     * Token type to be generated in the implementation
     */
    protected abstract String getTokenKind();

    /**
     * Parses `pcStr` as a base-10 number and hands the result to `produceToken` unchanged. The
     * text in the third argument is used for the parse-failure log.
     */
    protected void produceTokenFromPc( final String pcStr, final ResultListener authResponder, final TokenType type ) {
        produceToken( AuthUtils.parseBigIntegerOrLog( pcStr, 10, "Failed to parse pc:" + pcStr ), authResponder, type );
    } 

    /**
     * The listener gets `onError` when no current secret exists. The secret itself is only checked
     * for presence and is never passed on. An `IllegalStateException` from token generation also
     * becomes `onError`, and the `return` keeps `onSuccess` from running with no token. Any other
     * exception propagates to the caller.
     */
    protected void produceToken( BigBytes pc, ResultListener authResponder, final TokenType type ) {
        XyzSessionToken xyzSessionToken = AuthenticationHandler.getCurrentSecret();
        BigBytes firstSecret = xyzSessionToken != null ? xyzSessionToken.getTokenValue(): null;
        BigBytes tok;
        if( firstSecret == null ) {
            authResponder.onError( "Token produce requested while authorization data is missing!" );
        } else {
            try {
                tok = AuthenticationHandler.generateToken( getTokenKind(), type );
            } catch( IllegalStateException e ) {
                authResponder.onError( e.getMessage() );
                return;
            }
            authResponder.onSuccess( tok, pc, type );
        }
    }

    /**
     * On success, `am` is the freshly generated token and `pc` is the value the caller passed to
     * `produceToken`.
     */
    public interface ResultListener {
        void onSuccess( BigBytes am, BigBytes pc, TokenType type );
        void onError( String reason );
    }

    /**
     * Both values pass through `AuthUtils.stripLeadingZeros` before encoding. The pc hex is logged
     * only while the authentication handler is enabled. Encoding failures surface as
     * `SessionCoding.CodingException` to the caller.
     */
    protected static byte[] buildSessionKey( BigBytes am, BigBytes pc, ThrottledLogger logger ) throws SessionCoding.CodingException {
        byte[] amw = AuthUtils.stripLeadingZeros( am.toByteArray() );
        byte[] pcw = AuthUtils.stripLeadingZeros( pc.toByteArray() );
        if( AuthenticationHandler.isEnabled() ) {
            logger.logInfo( "pc:" + pc.toHexString() );
        }
        return SessionCoding.encode( amw, pcw );
    }

}
