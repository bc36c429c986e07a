/*
 * Confirms the user with the device lock screen PIN, pattern or password. No view is created; the
 * system confirm-credential screen is launched instead. A confirmed result is reported as
 * `onAuthFallback` with the uid. Declined, unavailable or insecure cases report a failure with
 * fallback, and the dialog is dismissed in every case.
 */
package atws.shared.auth.token;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.LogUtils;

import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;

/**
 * Authenticates the user with the device PIN, pattern or password.
 */
public class PinAuthDialogFragment extends TstBaseFragment {

    @Override
    protected String getLogTag() {
        return "Pin fragment";
    }

    @Override
    public View onCreateViewGuarded( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // Only a freshly created fragment launches the prompt, so a recreated fragment does not
        // open a second one.
        if( savedInstanceState == null ) {
            startPinAuth();
        }
        setCancelable( false );
        return null; // -- no view needed
    }

    private void startPinAuth() {
        KeyguardManager kmg = (KeyguardManager) getActivity().getSystemService( Context.KEYGUARD_SERVICE );
        // `createConfirmDeviceCredentialIntent` exists only from Lollipop on, so older devices
        // fail right away.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            // Without a secure lock screen there is no credential to confirm, so the user is told
            // to set a PIN or password.
            if( kmg.isKeyguardSecure() ) {
                Intent intent = kmg.createConfirmDeviceCredentialIntent(
                        ResourceLookup.getString( AppResources.StringRes.LOG_IN_PIN_PATTERN ),
                        ResourceLookup.getStringWithArg( AppResources.StringRes.PLEASE_UNLOCK, "${mobileTws}" ) );
                // Request code 1 is matched in onActivityResultGuarded.
                startActivityForResult( intent, 1 );
                logMessage( "Started" );
            } else {
                failWithMessage( ResourceLookup.getString( AppResources.StringRes.USE_PIN_OR_PASSWORD ) );
                logMessage( "Failed: Keyguard is not secure" );
                dismiss();
            }
        } else {
            failWithMessage( ResourceLookup.getString( AppResources.StringRes.AUTHENTICATION_NOT_AVAILABLE ) );
            logMessage( "Not available" );
            dismiss();
        }
    }

    @Override
    protected void onActivityResultGuarded( int requestCode, int resultCode, Intent data ) {
        // Only request code 1 with `RESULT_OK` counts as success. A cancel or back press from the
        // system screen becomes `AUTH_FAILED`.
        if( requestCode == 1 && resultCode == Activity.RESULT_OK ) {
            logMessage( "Succeed" );
            authSucceedWithPin();
        } else {
            logMessage( "Failed" );
            failWithMessage( ResourceLookup.getString( AppResources.StringRes.AUTH_FAILED ) );
        }
        dismiss();
    }

    private void authSucceedWithPin() {
        // Reads the settings callback directly, so a callback set on another fragment instance
        // does not apply here. A PIN success is reported as `onAuthFallback`, not as
        // `onAuthSuccess`.
        AuthCallback callback = getSettings().getAuthCallback();
        if( callback != null ) {
            callback.onAuthFallback( getUid() );
        } else {
            LogUtils.logFailure( "PinAuthDialogFragment.authSucceedWithPin ignored since callback is missing" );
        }
    }
}
