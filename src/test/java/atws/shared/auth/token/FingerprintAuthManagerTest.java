/*
 * Checks which secure access FingerprintAuthManager offers when the vendor fingerprint SDK reports
 * itself unsupported, so the choice falls to the platform FingerprintManager and the device state.
 * Fingerprint hardware, enrolment and permission are set through Robolectric shadows, and an
 * AuthCallback records each outcome as text in a list the tests compare. One test starts
 * authentication against a real fragment manager and checks that neither the fingerprint nor the
 * PIN fragment gets added.
 */
package atws.shared.auth.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import atws.app.TwsApp;
import atws.shared.AppResources.StringRes;
import atws.shared.lang.ResourceLookup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/** Secure access where the Samsung Pass stand-in always reports the SDK unsupported. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class FingerprintAuthManagerTest {

    private Application app;
    /**
     * Every callback adds one entry, success and fallback included, so the list's size shows how
     * many outcomes were reported.
     */
    private final List<String> errors = new ArrayList<>();

    private final AuthCallback callback = new AuthCallback() {
        @Override
        public void showAuthError(String msg, long userId, boolean allowFallback) {
            // Joined as "message|userId|allowFallback", e.g. the unavailable text followed by
            // "|42|true".
            errors.add(msg + "|" + userId + "|" + allowFallback);
        }

        @Override
        public void onAuthFallback(long userId) {
            errors.add("fallback");
        }

        @Override
        public void onAuthSuccess(long userId) {
            errors.add("success");
        }

        @Override
        public long getUserId() {
            // The id that comes back through showAuthError, which is why 42 appears in the
            // recorded error.
            return 42L;
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ResourceLookup.initialize(app);
    }

    /**
     * Turns on the fingerprint feature and detected hardware; only enrolment and the permission
     * vary between calls.
     */
    private void nativeFingerprint(boolean permission, boolean enrolled) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        FingerprintManager manager = app.getSystemService(FingerprintManager.class);
        ShadowFingerprintManager shadow = Shadow.extract(manager);
        shadow.setIsHardwareDetected(true);
        shadow.setHasEnrolledFingerprints(enrolled);
        if (permission) {
            // Only ever granted here, never revoked, so a test that needs the permission gone
            // after a grant must deny it itself.
            shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        }
    }

    /** No Samsung SDK, no fingerprint, no secure lock: the error says so and allows the fallback. */
    @Test
    public void withNothingAvailableTheErrorAllowsTheFallback() {
        // A real activity's support fragment manager, so any fragment the manager adds could be
        // looked up afterwards.
        FragmentManager fragments = Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager();

        new FingerprintAuthManager(fragments, callback).startAuthentication();

        assertFalse(FingerprintAuthManager.isSamsungFingerprintSupported());
        assertFalse(FingerprintAuthManager.hasSamsungFingerprint());
        assertEquals(1, errors.size());
        assertEquals(app.getString(StringRes.AUTHENTICATION_NOT_AVAILABLE) + "|42|true", errors.get(0));
        // Fragment commits are deferred; executing them first makes a null lookup mean no fragment
        // was added, not one still pending.
        fragments.executePendingTransactions();
        assertNull(fragments.findFragmentByTag("fingerprint_auth_fragment"));
        assertNull(fragments.findFragmentByTag("pin_auth_fragment"));
        // With no way to authenticate, the help text is the one for disabled PIN or pattern
        // access.
        assertEquals(StringRes.PIN_PATTERN_ACCESS_DISABLED_HELP, FingerprintAuthManager.getSecureAccessHelpResId());
    }

    /** Without the Samsung SDK the native fingerprint API carries secure access. */
    @Test
    public void nativeEnrolledFingerprintIsUsedWhenSamsungIsUnsupported() {
        nativeFingerprint(true, true);
        // Hardware, an enrolled finger and the permission together make both checks true.
        assertTrue(FingerprintAuthManager.isFingerprintAuthAvailable());
        assertTrue(FingerprintAuthManager.isAuthenticationAvailable());
        assertEquals(StringRes.FINGERPRINT_ACCESS_ENABLED_HELP, FingerprintAuthManager.getSecureAccessHelpResId());
    }

    @Test
    public void hardwareWithoutFingerOrPermissionDoesNotAuthenticate() {
        nativeFingerprint(true, false);
        // Hardware and permission without an enrolled finger are not enough, and the help switches
        // to the disabled fingerprint text.
        assertFalse(FingerprintAuthManager.isAuthenticationAvailable());
        assertEquals(StringRes.FINGERPRINT_ACCESS_DISABLED_HELP, FingerprintAuthManager.getSecureAccessHelpResId());

        // Revokes the grant from the previous call, since nativeFingerprint(false, ...) grants
        // nothing but does not revoke either.
        shadowOf(app).denyPermissions(Manifest.permission.USE_FINGERPRINT);
        nativeFingerprint(false, true);
        assertFalse(FingerprintAuthManager.isFingerprintAuthAvailable());
    }
}
