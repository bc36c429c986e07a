/*
 * Decides how the user confirms their identity before a token is used. If the device has no usable
 * credential at all, it reports an error through the AuthCallback. If fingerprint hardware and an
 * enrolled finger are found, through either the platform fingerprint API or the Spass SDK, it
 * shows the fingerprint dialog; otherwise it shows the PIN dialog. Both dialogs are looked up and
 * shown under fixed fragment tags, so one already on screen is not shown twice. Each dialog
 * receives the callback's user id in its arguments. The Spass state is set once when the class
 * loads and is read by the static availability checks, which also select the help text shown in
 * the help dialog.
 */
package atws.shared.auth.token;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

import app.ThrottledLogger;
import app.LogUtils;

import atws.shared.AppResources.StringRes;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

/**
 * The class that handles authentication requests.
 */
public class FingerprintAuthManager {
    /**
     * Shared by the static initializer and the static availability checks, so it is static as
     * well.
     */
    private final static ThrottledLogger LOG = new ThrottledLogger("FAM TST: ", 2000L);

    private final Application application;
    private final FragmentManager fragmentManager;
    private final AuthCallback callback;
    private final FingerprintManagerCompat fingerprintManager;
    /**
     * Non-null only when the static initializer found the Spass fingerprint feature enabled; every
     * Samsung check treats null as meaning unsupported.
     */
    static SpassFingerprint spassFingerprint;

    public FingerprintAuthManager(FragmentManager fragmentManager, AuthCallback callback) {
        this.fragmentManager = fragmentManager;
        this.callback = callback;

        application = ComponentLocator.getAppSettings().getApplication();
        fingerprintManager = FingerprintManagerCompat.from(application);

        // A fingerprint dialog that already exists under the tag, for example one restored by the
        // fragment manager, is given this manager's callback so that its outcome reaches this
        // callback.
        FingerprintAuthDialogFragment fragment = (FingerprintAuthDialogFragment) this.fragmentManager.findFragmentByTag("fingerprint_auth_fragment");
        if (fragment != null) {
            fragment.setCallback(this.callback);
        }

    }

    static {
        // Runs once, when the class is first used, so ComponentLocator must already supply the
        // application by then. SsdkUnsupportedException is ignored and any other failure is
        // logged; both leave spassFingerprint null, so Samsung support simply reads as absent.
        final Spass spass = new Spass();

        try {
            final Application application = ComponentLocator.getAppSettings().getApplication();
            spass.initialize(application);

            if (spass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT)) {
    			LOG.logInfoFlag("SAMSUNG FINGERPRINT Fingerprint capable device", true);
                spassFingerprint = new SpassFingerprint(application);
            }
        } catch (SsdkUnsupportedException ignored) {
            //device does not support Spass
        } catch (Throwable e) {
            LOG.logError("SAMSUNG FINGERPRINT  init error: " + e, e);
        }
    }

    /**
     * Both native checks call this first, so a missing USE_FINGERPRINT permission makes them
     * return false without querying the fingerprint manager.
     */
    public static boolean hasFingerprintPermission(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED;
    }

    public void startAuthentication() {
        LogUtils.logMessage("FingerprintAuthManager.startAuthentication()");

        // With neither a usable fingerprint nor a confirmable lock screen, the error is reported
        // with allowFallback set to true and no dialog is shown.
        if (!isAuthenticationAvailable()) {
            callback.showAuthError(ResourceLookup.getString(StringRes.AUTHENTICATION_NOT_AVAILABLE), callback.getUserId(), true);
        } else {
            // Hardware and enrolment are checked separately and each may be satisfied by either
            // source. A device with native hardware but only a Spass-registered finger still takes
            // the fingerprint path.
            if ((isFingerprintAvailable(application, fingerprintManager) && isFingerprintEnrolled())) {
                final FingerprintAuthDialogFragment fingerprintAuthDialogFragment =
                        (FingerprintAuthDialogFragment) fragmentManager.findFragmentByTag("fingerprint_auth_fragment");

                // If a dialog is already showing under the tag, a repeated call does nothing, so
                // dialogs are not stacked.
                if (fingerprintAuthDialogFragment == null) {
                    final FingerprintAuthDialogFragment fragment = createDialogFragment();
                    fragment.setCallback(callback);
                    // The arguments are set before show so the dialog can read the user id under
                    // "atws.uid" when it is created.
                    addUidArgument(fragment);
                    fragment.show(fragmentManager, "fingerprint_auth_fragment");
                }
            } else {
                showPinAuthDialog();
            }
        }
    }

    /**
     * Overridable, so a subclass can supply its own fingerprint dialog; startAuthentication uses
     * whatever this returns.
     */
    protected FingerprintAuthDialogFragment createDialogFragment() {
        return new FingerprintAuthDialogFragment();
    }

    private boolean isFingerprintEnrolled() {
        return hasEnrolledFingerprints(application, fingerprintManager);
    }

    public static boolean hasEnrolledFingerprints(final Context context, FingerprintManagerCompat fingerprintManager) {
        return hasNativeFingerprint(context, fingerprintManager) || hasSamsungFingerprint();
    }
    
    public static boolean hasSamsungFingerprint() {
    	boolean result = false;
        try {
            // Any exception from the Spass query is logged and reported as no registered finger.
            if (spassFingerprint != null && spassFingerprint.hasRegisteredFinger()) {
            result = true;
        }
        } catch(Exception e) {
            LOG.logWarnIfAllowed("hasSamsungEnrolledFingerprint", "hasSamsungEnrolledFingerprint error: " + e);
        }
        return result;
    }
    
    public static boolean hasNativeFingerprint(final Context context, FingerprintManagerCompat fingerprintManager) {
    	boolean result = false;
        try {
            // The permission check short-circuits, so the manager is queried only when permission
            // is granted; any exception is logged and yields false.
            result = hasFingerprintPermission(context) && fingerprintManager.hasEnrolledFingerprints();
        } catch(Exception e) {
            LOG.logWarnIfAllowed("hasNativeEnrolledFingerprint", "hasNativeEnrolledFingerprint error: " + e);
        }
        return result;
    }

    public static boolean isFingerprintAvailable(final Context context, FingerprintManagerCompat fingerprintManager) {
        return isNativeHardwareDetected(context, fingerprintManager) || isSamsungFingerprintSupported();
    }
    public static boolean isNativeHardwareDetected(final Context context, FingerprintManagerCompat fingerprintManager) {
    	boolean result = false;
        try {
            result = hasFingerprintPermission(context) && fingerprintManager.isHardwareDetected();
    	} catch(Exception e) {
            LOG.logWarnIfAllowed("isNativeHardwareDetected", "isNativeHardwareDetected error: " + e);
        }
        return result;
    }
    public static boolean isSamsungFingerprintSupported() {
        return spassFingerprint != null;
    }

    public void showPinAuthDialog() {
        final PinAuthDialogFragment pinAuthFragment = (PinAuthDialogFragment) fragmentManager.findFragmentByTag("pin_auth_fragment");

        // The PIN dialog is created only when none is found under its tag, which mirrors the
        // fingerprint path.
        if (pinAuthFragment == null) {
            final PinAuthDialogFragment pinDialog = new PinAuthDialogFragment();
            addUidArgument(pinDialog);
            pinDialog.show(fragmentManager, "pin_auth_fragment");
        }

    }

    /**
     * Replaces any existing arguments with a fresh bundle that holds only the user id.
     */
    private void addUidArgument(DialogFragment dialog) {
        final Bundle args = new Bundle();
        args.putLong("atws.uid", callback.getUserId());
        dialog.setArguments(args);
    }

    public static boolean isAuthenticationAvailable() {
        return isFingerprintAuthAvailable() || isPinPatternAvailable();
    }

    /**
     * Being static, this builds its own fingerprint manager from the application on every call
     * rather than using an instance field.
     */
    public static boolean isFingerprintAuthAvailable() {
        final Application application = ComponentLocator.getAppSettings().getApplication();
        final FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(application);
        return isFingerprintHardwareAvailable() &&
                hasEnrolledFingerprints(application, fingerprintManager);
    }

    private static boolean isPinPatternAvailable() {
        final Context context = ComponentLocator.getAppSettings().getApplication();
        final KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        boolean result = false;
        // Requires Lollipop and a secure keyguard. The confirm-credential intent is only built
        // here to test that it exists and that some activity resolves it; it is never launched. A
        // null intent is logged and yields false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && keyguardManager.isKeyguardSecure()) {
            final Intent intent = keyguardManager.createConfirmDeviceCredentialIntent("dummy", "dummy");
            if (intent == null) {
                LOG.logDebugIfAllowed("createConfirmDeviceCredentialIntent",
                        "createConfirmDeviceCredentialIntent returned null! No PIN/Pattern TST!");
            }
            result = intent != null && intent.resolveActivity(context.getPackageManager()) != null;
        }

        return result;
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isFingerprintHardwareAvailable() {
        final Application application = ComponentLocator.getAppSettings().getApplication();
        final FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(application);
        // Unlike startAuthentication, this path also requires Lollipop or later before fingerprint
        // hardware counts as available.
        return isLollipopOrLater() && isFingerprintAvailable(application, fingerprintManager);
    }

    /**
     * Before Lollipop the result is always the no-access text. Otherwise, with no usable
     * credential it depends on whether fingerprint hardware exists, and with a credential on
     * whether fingerprint is usable. Example: a Lollipop device with a sensor, no enrolled finger
     * and a secure PIN has isAuthenticationAvailable true but isFingerprintAuthAvailable false, so
     * the result is PIN_PATTERN_ACCESS_ENABLED_HELP.
     */
    public static int getSecureAccessHelpResId() {
        if (! isLollipopOrLater()) {
            return StringRes.SECURE_ACCESS_NONE_HELP;
        } else {
            if (!isAuthenticationAvailable()) {
                return isFingerprintHardwareAvailable() ? StringRes.FINGERPRINT_ACCESS_DISABLED_HELP :
                		StringRes.PIN_PATTERN_ACCESS_DISABLED_HELP;
            } else {
                return isFingerprintAuthAvailable() ? StringRes.FINGERPRINT_ACCESS_ENABLED_HELP :
                		StringRes.PIN_PATTERN_ACCESS_ENABLED_HELP;
            }
        }
    }

    /**
     * Makes the same decisions as getSecureAccessHelpResId but returns formatted HTML. Fingerprint
     * texts get four fragments, the extra one being a double line break between paragraphs; PIN
     * texts get three.
     */
    public static String getSecureAccessHelpText() {
        if (! isLollipopOrLater()) {
            return ResourceLookup.getString(StringRes.SECURE_ACCESS_NONE_HELP);
        } else {
            if (!isAuthenticationAvailable()) {
                return  isFingerprintHardwareAvailable() ? ResourceLookup.getFormattedString(
                        StringRes.FINGERPRINT_ACCESS_DISABLED_HELP,
                        "<html><body><h3>", "</h3><p>", "<br/><br/>", "</p></body></html>") :
                        ResourceLookup.getFormattedString(
                                StringRes.PIN_PATTERN_ACCESS_DISABLED_HELP,
                                "<html><body><h3>", "</h3><p>", "</p></body></html>");
            } else {
                return  isFingerprintAuthAvailable() ? ResourceLookup.getFormattedString(
                        StringRes.FINGERPRINT_ACCESS_ENABLED_HELP,
                        "<html><body><h3>", "</h3><p>", "<br/><br/>", "</p></body></html>") :
                        ResourceLookup.getFormattedString(
                                StringRes.PIN_PATTERN_ACCESS_ENABLED_HELP,
                                "<html><body><h3>", "</h3><p>", "</p></body></html>");
            }
        }
    }

    /**
     * The text is computed when the dialog is created. Removing the managed dialog on dismiss
     * makes the activity build a new one next time, so the text is re-evaluated if the device
     * state has changed.
     */
    public static Dialog createHelpDialog(final Activity activity) {
        Dialog helpDialog = ViewUtils.createHtmlDialog(activity, getSecureAccessHelpText(), null);

        helpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // id under which the activity manages the help dialog
                activity.removeDialog(129);
            }
        });
        
        return helpDialog;
    }
}
