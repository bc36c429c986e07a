/*
 * Dialog that confirms the user with a fingerprint, using either the platform
 * `FingerprintManagerCompat` or Samsung SPass. `onCreateGuarded` builds the listeners for both
 * paths. `onCreateDialog` builds the Cancel-only dialog, and `onResume` starts `authenticate`
 * after a short delay. `onPause` cancels both paths. `authenticate` prefers the native sensor when
 * it has permission, hardware and an enrolled finger. Otherwise it uses SPass through delayed
 * retries, or it requests the permission or fails. Every outcome ends in either `onAuthSuccess`
 * with the uid or `notifyFailure`, whose `fallbackToPst` flag decides whether login continues by
 * another method.
 */
package atws.shared.auth.token;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.LogUtils;

import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;

import com.samsung.android.sdk.pass.SpassFingerprint;

import javax.crypto.Cipher;

/**
 * Fragment with call to FingerprintManager.authenticate
 */
public class FingerprintAuthDialogFragment extends TstBaseFragment {

    /**
     * Created in `onCreateGuarded`, so it posts to the looper of the thread that created the
     * fragment. It carries both the delayed `authenticate` calls and the SPass retries.
     */
    private Handler handler;
    private TextView fingerprintText;
    private FingerprintManagerCompat fingerprintManager;
    private FingerprintManagerCompat.AuthenticationCallback authCallback;
    /**
     * Replaced on each native start. A null value means native authentication was never started,
     * which `cancelAuthentication` treats as a failure.
     */
    private CancellationSignal cancellationSignal;
    /**
     * When set, this callback takes precedence over the one stored in the token auth settings.
     */
    private AuthCallback callback;

    private SpassFingerprint spassFingerprint;
    private SpassFingerprint.IdentifyListener identifyListener;
    // starts SPass identification, scheduling another try if it can not be started yet
    private final Runnable identifyRetry = new Runnable() {
        @Override
        public void run() {
            // Stops the retry chain once the dialog leaves the resumed state, so a paused dialog
            // does not keep rescheduling itself.
            if( !isResumed() ) {
                return;
            }
            // Any exception from `startIdentify` reposts this same runnable 100 ms later. This
            // repeats for as long as the dialog stays resumed.
            try {
                spassFingerprint.startIdentify( identifyListener );
            } catch( Exception e ) {
                logMessage( "SAMSUNG FINGERPRINT " + e.getMessage() + " Retrying in 100 ms", true );
                scheduleSpassRetry();
            }
        }
    };
    /**
     * Set by SPass results that allow another attempt, then cleared and turned into one scheduled
     * retry at the end of `onFinished`.
     */
    private boolean restartNeeded = false;
    /**
     * Set by the Cancel button, and also when `cancelIdentify` throws. It tells the error handler
     * that a CANCELED error came from the user, and tells `onReady` to cancel a pending SPass
     * identification.
     */
    private boolean canceledByUser = false;

    public void setCallback( AuthCallback callback ) {
        this.callback = callback;
    }

    @Override
    protected String getLogTag() {
        return "Fingerprint fragment";
    }

    @Override
    protected AuthCallback getCallback() {
        return callback == null ? super.getCallback() : callback;
    }

    @Override
    @TargetApi( Build.VERSION_CODES.M )
    public void onCreateGuarded( Bundle savedInstanceState ) {
        LogUtils.logMessage( "FingerprintAuthDialogFragment.onCreateGuarded()" );
        handler = new Handler();
        fingerprintManager = FingerprintManagerCompat.from( getContext() );
        // SPass is used only when `FingerprintAuthManager` holds an instance; when it is null, no
        // identify listener is created.
        spassFingerprint = FingerprintAuthManager.spassFingerprint;
        authCallback = new FingerprintManagerCompat.AuthenticationCallback() {

            // Both counters live as long as this callback, so they accumulate across native
            // restarts within one dialog.
            private int failedAttempts = 0;
            private int cancelRetries = 0;

            @Override
            public void onAuthenticationError( int errMsgId, CharSequence errString ) {
                LogUtils.logVerbose( "FingerprintAuthDialogFragment.intCallback.onAuthenticationError()" +
                        " canceledByUser=" + canceledByUser +
                        "; cancellationSignalisCanceled() = " + cancellationSignal.isCanceled() +
                        "; errMsgId=" + errMsgId +
                        "; errString=" + errString );
                // Errors that arrive after pause are ignored, including the CANCELED error caused
                // by `onPause` cancelling the signal.
                if( !isResumed() ) {
                    return;
                }
                // The help text is reset on every error, before the error is classified.
                showHelp( ResourceLookup.getString( AppResources.StringRes.CONFIRM_FINGERPRINT ) );
                // a cancel not requested by the user is retried below
                if( FingerprintManager.FINGERPRINT_ERROR_CANCELED != errMsgId || canceledByUser ) {
                    canceledByUser = false;
                    // a lockout without failed attempts in this dialog stops the login, other errors continue with PST
                    boolean fallbackToPst = (FingerprintManager.FINGERPRINT_ERROR_LOCKOUT == errMsgId && failedAttempts <= 0) ? false : true;

                    // Example: a lockout arriving after two rejected fingers gives `fallbackToPst`
                    // true, so login continues. A lockout with zero rejected fingers gives false,
                    // which shows a toast and stops the login.
                    String msg = errString != null ? errString.toString() : ResourceLookup.getString( AppResources.StringRes.FINGERPRINT_TRY_AGAIN );
                    notifyFailure( msg, fallbackToPst );

                    // we need to specifically show the Toast for failed login attempt
                    if( !fallbackToPst ) {
                        Toast.makeText( getContext(), msg, Toast.LENGTH_SHORT ).show();
                    }
                    // Every error except a system-initiated cancel closes the dialog here.
                    dismiss();
                    logMessage( String.format( "onAuthenticationError msgId=%s , msg=%s, %s", errMsgId, msg,
                            fallbackToPst ? "Continue login(e.g. with PST)." : "Stop login." ), true );
                }
                // retry once when the system canceled the authentication on its own
                if( FingerprintManager.FINGERPRINT_ERROR_CANCELED == errMsgId &&
                        !canceledByUser && cancellationSignal != null && !cancellationSignal.isCanceled() && cancelRetries == 0 ) {
                    // The branch above clears `canceledByUser`, so a user cancel is kept out of
                    // this retry by the cancellation signal already being cancelled.
                    // `cancelRetries` is never reset, so only the first system cancel is retried,
                    // 500 ms later and only if the dialog is still resumed.
                    cancelRetries += 1;
                    logMessage( "FINGERPRINT_ERROR_CANCELED, wait a bit and retry..." );
                    handler.postDelayed( new Runnable() {
                        @Override public void run() {
                            logMessage( "start authenticate() again after delay" );
                            if( isResumed() ) {
                                authenticate();
                            }
                        }
                    }, 500 );
                }
            }

            @Override
            public void onAuthenticationHelp( int helpMsgId, CharSequence helpString ) {
                logMessage( "FingerprintAuthDialogFragment.intCallback.onAuthenticationHelp()" +
                        " helpString=" + helpString );
                if( !isResumed() ) {
                    return;
                }
                // A null help string clears the text instead of showing "null".
                String msg = helpString != null ? helpString.toString() : "";
                showHelp( msg );
                logMessage( "Help: " + helpString, true );
            }

            @Override
            public void onAuthenticationSucceeded( FingerprintManagerCompat.AuthenticationResult result ) {
                logMessage( "FingerprintAuthDialogFragment.intCallback.onAuthenticationSucceeded()" );
                if( !isResumed() ) {
                    return;
                }
                // Goes through `getCallback()`, so an explicitly set callback wins over the
                // settings one.
                AuthCallback callback = getCallback();
                if( callback != null ) {
                    callback.onAuthSuccess( getUid() );
                } else {
                    LogUtils.logFailure( "FingerprintAuthDialogFragment.onAuthenticationSucceeded ignored since callback is missing" );
                }
                logMessage( "Succeed", true );
                dismiss();
            }

            @Override
            public void onAuthenticationFailed() {
                logMessage( "FingerprintAuthDialogFragment.intCallback.onAuthenticationFailed()" );
                if( !isResumed() ) {
                    return;
                }
                // A rejected finger keeps the sensor listening. The count only matters for
                // deciding whether a later lockout falls back to PST.
                failedAttempts += 1;
                Toast.makeText( getContext(), ResourceLookup.getString( AppResources.StringRes.FINGERPRINT_TRY_AGAIN ), Toast.LENGTH_SHORT ).show();
                logMessage( "onAuthenticationFailed", true );
            }
        };

        if( spassFingerprint != null ) {
            identifyListener = new SpassFingerprint.IdentifyListener() {

                // Counts rejected fingers in SPass. A timeout after at least one rejection fails
                // with fallback, while a timeout with none simply retries.
                private int failureCount;

                public void onFinished( int eventStatus ) {
                    logSpass( "onFinished: " + eventStatus );
                    if( !isResumed() ) {
                        logSpass( "SPass auth finished, but dialog is not resumed." );
                        return;
                    }

                    // SUCCESS reports the uid. USER_CANCELLED and SENSOR_FAILED fail but continue
                    // login. AUTHENTIFICATION_FAILED, QUALITY_FAILED and a first timeout mark a
                    // restart. Every other status stops the login.
                    switch( eventStatus ) {

                        case SpassFingerprint.STATUS_AUTHENTIFICATION_SUCCESS:
                            AuthCallback callback = getCallback();
                            if( callback != null ) {
                                callback.onAuthSuccess( getUid() );
                            } else {
                                LogUtils.logFailure( "FingerprintAuthDialogFragment.SpassFingerprint.IdentifyListener:SUCCESS ignored since callback is missing" );
                            }
                            logSpass( "Succeed with SPass" );
                            dismiss();
                            break;
                        case SpassFingerprint.STATUS_USER_CANCELLED:
                            finishWithLog( "", true, "Auth canceled by users. Continue login(e.g. with PST)." );
                            break;
                        case SpassFingerprint.STATUS_SENSOR_FAILED:
                            finishWithLog( ResourceLookup.getString( AppResources.StringRes.FINGERPRINT_RECOGNITION_FAILED ), true, "Auth sensor failed with SPass. Continue login(e.g. with PST)." );
                            break;
                        case SpassFingerprint.STATUS_AUTHENTIFICATION_FAILED:
                            Toast.makeText( getContext(), ResourceLookup.getString( AppResources.StringRes.FINGERPRINT_TRY_AGAIN ), Toast.LENGTH_SHORT ).show();
                            logSpass( "Auth failed with SPass" );
                            failureCount++;
                            restartNeeded = true;
                            break;
                        case SpassFingerprint.STATUS_TIMEOUT_FAILED:
                            // Example: rejected, rejected, timeout gives `failureCount` 2. The
                            // dialog then fails with fallback and is dismissed, and
                            // `restartNeeded` stays false, so no retry follows.
                            if( failureCount > 0 ) {
                                failWithMessage( ResourceLookup.getString( AppResources.StringRes.FINGERPRINT_RECOGNITION_FAILED ) );
                                dismiss();
                                logSpass( "Auth timeout with SPass. Continue login(e.g. with PST)." );
                                break;
                            }
                            logSpass( "Auth timeout with SPass" );
                            restartNeeded = true;
                            break;
                        case SpassFingerprint.STATUS_QUALITY_FAILED:
                            // SPass supplies its own guidance text for a poor scan, which is shown
                            // before the automatic retry.
                            String qualityHelp = spassFingerprint.getGuideForPoorQuality();
                            showHelp( qualityHelp );
                            logSpass( "Help from SPass: " + qualityHelp );
                            restartNeeded = true;
                            break;
                        default:
                            finishWithLog( ResourceLookup.getString( AppResources.StringRes.FINGERPRINT_RECOGNITION_FAILED ), false, "Auth failed with SPass. Stop login." );
                            break;
                    }

                    logSpass( "SPass auth finished. Restart needed: " + restartNeeded );
                    // The flag is cleared before scheduling, so each `onFinished` causes at most
                    // one retry 100 ms later.
                    if( restartNeeded ) {
                        restartNeeded = false;
                        scheduleSpassRetry();
                    }
                }

                // Used by every terminal SPass failure: log first, then report with the given
                // fallback choice, then close the dialog.
                private void finishWithLog( String msg, boolean fallbackToPst, String logMsg ) {
                    logSpass( logMsg );
                    notifyFailure( msg, fallbackToPst );
                    dismiss();
                }

                public void onReady() {
                    logSpass( " Identification is ready" );
                    // Handles a Cancel press whose earlier `cancelIdentify` threw: identification
                    // is cancelled now that it is ready, and the flag is cleared.
                    if( canceledByUser ) {
                        canceledByUser = false;
                        cancelIdentify();
                    }
                }

                public void onStarted() {
                }

                public void onCompleted() {
                }
            };
        }
    }

    @Override
    @NonNull
    @TargetApi( Build.VERSION_CODES.M )
    public Dialog onCreateDialog( Bundle savedInstanceState ) {
        View helpLayout = getActivity().getLayoutInflater().inflate( AppResources.LayoutIds.fingerprint_auth, null );
        // `showHelp` checks for null because the native and SPass callbacks can fire before this
        // view exists.
        fingerprintText = (TextView) helpLayout.findViewById( AppResources.ViewIds.fingerprint_text );

        Dialog dialog = new AlertDialog.Builder( getActivity() ).
                setTitle( AppResources.StringRes.LOG_IN_ ).
                setNegativeButton( AppResources.StringRes.CANCEL,
                        new DialogInterface.OnClickListener() {
                            public void onClick( DialogInterface dialog, int which ) {
                                // The flag is set before cancelling, so the CANCELED error that
                                // follows is treated as the user's choice and is not retried. Both
                                // paths are cancelled because either may be active.
                                canceledByUser = true;
                                cancelAuthentication();
                                cancelIdentify();
                            }
                        } ).
                setView( helpLayout ).
                create();
        // Back and outside touches cannot close the dialog, which leaves the Cancel button as the
        // only user exit.
        setCancelable( false );

        return dialog;
    }

    @Override
    @TargetApi( Build.VERSION_CODES.M )
    public void onResume() {
        super.onResume();
        // authentication starts with a short delay after resume
        handler.postDelayed( new Runnable() {
            @Override public void run() {
                if( isResumed() ) {
                    authenticate();
                }
            }
        }, 200 );
    }

    @TargetApi( Build.VERSION_CODES.M )
    @Override
    public void onPause() {
        super.onPause();
        // Both paths are stopped when the dialog leaves the foreground. The next `onResume`
        // schedules a fresh `authenticate` with a new signal.
        if( cancellationSignal != null ) {
            cancellationSignal.cancel();
        }
        cancelIdentify();
    }

    private void showHelp( String msg ) {
        if( fingerprintText != null ) {
            fingerprintText.setText( msg );
        }
    }

    /**
     * Start fingerprint authentication
     */
    private void authenticate() {
        logMessage( "FingerprintAuthDialogFragment.authenticate()" );
        // These checks run on every call, because `authenticate` is re-entered after a permission
        // grant, after a system cancel, and on each resume.
        Context context = getContext();
        boolean samsungHardwareDetected = FingerprintAuthManager.isSamsungFingerprintSupported();
        boolean hasSamsungEnrolledFingerprint = FingerprintAuthManager.hasSamsungFingerprint();

        // Without permission or a manager, SPass is tried if it has an enrolled finger. Otherwise
        // the permission request's result calls `authenticate` again.
        if( !FingerprintAuthManager.hasFingerprintPermission( context ) || fingerprintManager == null ) {
            if( samsungHardwareDetected && hasSamsungEnrolledFingerprint ) {
                scheduleSpassRetry();
            } else {
                requestFingerprintPermission();
            }
            return;
        }

        boolean nativeHardwareDetected = FingerprintAuthManager.isNativeHardwareDetected( context, fingerprintManager );
        boolean hasNativeEnrolledFingerprint = FingerprintAuthManager.hasNativeFingerprint( context, fingerprintManager );

        if( nativeHardwareDetected && hasNativeEnrolledFingerprint ) {
            try {
                FingerprintManagerCompat.CryptoObject cryptoObject = new FingerprintManagerCompat.CryptoObject( (Cipher) null );
                // A new signal is needed for each start, because a cancelled signal cannot be
                // reused.
                cancellationSignal = new CancellationSignal();
                fingerprintManager.authenticate( cryptoObject, 0 /* flags */, cancellationSignal, authCallback, null );
                logMessage( "Started", true );
            } catch( Exception e ) {
                // Failure to start reports an auth error with fallback to PST.
                getLogger().logError( "Failed!", e );
                failWithMessage( ResourceLookup.getString( AppResources.StringRes.AUTH_FAILED ) );
            }
        } else if( samsungHardwareDetected && hasSamsungEnrolledFingerprint ) {
            scheduleSpassRetry();
        } else {
            // Neither sensor is usable, so the state is logged, a failure with fallback is
            // reported, and the dialog closes.
            LogUtils.logFailure( "unable to start authenticate() nativeHardwareDetected=" + nativeHardwareDetected +
                    "; hasNativeEnrolledFingerprint=" + hasNativeEnrolledFingerprint +
                    "; samsungHardwareDetected=" + samsungHardwareDetected +
                    "; hasSamsungEnrolledFingerprint=" + hasSamsungEnrolledFingerprint );
            failWithMessage( "unable to start authenticate" );
            dismiss();
        }
    }

    private void cancelAuthentication() {
        if( cancellationSignal != null ) {
            cancellationSignal.cancel();
        } else {
            // Reached when the user cancels before any native start, including while only SPass
            // was running. It reports a failure that stops the login.
            LogUtils.logFailure( "FingerprintAuthDialogFragment.cancel() is called, but m_cancellationSignal is null. Authentication was not started. Logging out." );
            notifyFailure( ResourceLookup.getString( AppResources.StringRes.FINGERPRINT_RECOGNITION_FAILED ), false );
        }
    }

    private void requestFingerprintPermission() {
        // The rationale toast appears only when the system says one should be shown. The request,
        // with code 1, is made either way.
        if( shouldShowRequestPermissionRationale( Manifest.permission.USE_FINGERPRINT ) ) {
            // Tell user that we need permission to use fingerprint
            Toast.makeText( getContext(), ResourceLookup.getString( AppResources.StringRes.FINGERPRINT_PERMISSION_NEEDED ), Toast.LENGTH_LONG ).show();
        }
        requestPermissions( new String[]{Manifest.permission.USE_FINGERPRINT}, 1 );
    }

    @TargetApi( Build.VERSION_CODES.M )
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        // A denied request with code 1 reports the failure and closes the dialog.
        if( requestCode == 1 ) {
            // An empty result array, which can happen when the request is interrupted, counts as a
            // denial.
            if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                authenticate();
            } else {
                failWithMessage( ResourceLookup.getString( AppResources.StringRes.NO_PERMISSION ) );
                dismiss();
            }
        } else {
            // Results for other request codes also report the missing permission, but they leave
            // the dialog open.
            failWithMessage( ResourceLookup.getString( AppResources.StringRes.NO_PERMISSION ) );
        }
    }

    private void scheduleSpassRetry() {
        // Every retry posts the same runnable, which checks the resumed state before calling
        // `startIdentify`.
        handler.postDelayed( identifyRetry, 100 );
    }

    private void logSpass( String msg ) {
        logMessage( "SAMSUNG FINGERPRINT " + msg, true );
    }

    private void cancelIdentify() {
        if( spassFingerprint != null ) {
            try {
                spassFingerprint.cancelIdentify();
            } catch( Exception e ) {
                // Marks the cancel as still pending so `onReady` can retry it once identification
                // is ready.
                canceledByUser = true;
                logMessage( e.getMessage(), true );
            }
        }
    }
}
