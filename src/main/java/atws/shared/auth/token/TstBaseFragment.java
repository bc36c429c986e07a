/*
 * Base dialog for the token-authentication fragments. It builds a prefixed logger from the
 * subclass tag and reads the `AuthCallback` from the client's token auth settings. It reports
 * failures to that callback with the uid taken from the fragment arguments.
 */
package atws.shared.auth.token;

import app.ThrottledLogger;
import app.LogUtils;

import atws.shared.activity.launcher.BaseDialogFragment;
import atws.shared.app.BaseClient;

/**
 * Base tst fragment
 */
public abstract class TstBaseFragment extends BaseDialogFragment {

    /**
     * This initializer runs during construction, before subclass fields are set, so `getLogTag()`
     * must return a value that needs none of them.
     */
    private ThrottledLogger logger = new ThrottledLogger( "TST:  " + getLogTag() + ": " );

    @Override
    protected abstract String getLogTag();

    protected ThrottledLogger getLogger() {
        return logger;
    }

    protected static TokenAuthSettings getSettings() {
        return BaseClient.getInstance().getTokenAuthSettings();
    }

    protected AuthCallback getCallback() {
        return getSettings().getAuthCallback();
    }

    /**
     * Always lets login continue with another method; callers that must stop login call
     * `notifyFailure` with false instead.
     */
    protected void failWithMessage( String msg ) {
        notifyFailure( msg, true );
    }

    protected void notifyFailure( String message, boolean fallbackToPst ) {
        // The uid is read before the callback check, so missing arguments throw even when no
        // callback is registered.
        long uid = getUid();
        AuthCallback callback = getCallback();
        if( callback != null ) {
            callback.showAuthError( message, uid, fallbackToPst );
        } else {
            LogUtils.logFailure( "TstBaseFragment.authFailed ignored since callback is missing" );
        }
    }

    @Override
    public void onResume() {
        logMessage( "onResume on " + this );
        super.onResume();
    }

    @Override
    public void dismiss() {
        logMessage( "dismiss on " + this );
        super.dismiss();
    }

    protected long getUid() {
        // The arguments must be set, or `getArguments()` returns null and this throws. A missing
        // key yields 0, the default of `Bundle.getLong`.
        return getArguments().getLong( "atws.uid" );
    }

    protected void logMessage( String msg ) {
        logMessage( msg, true );
    }

    protected void logMessage( String msg, boolean debug ) {
        logger.logInfoFlag( msg, debug );
    }
}
