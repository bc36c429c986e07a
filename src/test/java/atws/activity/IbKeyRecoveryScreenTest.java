/*
 * Walks recovery for a user whose device the service already knows but whose app starts with no
 * authenticator of its own. The welcome badge leads to recovery, then a login with user and
 * password, then the activation code the service sent plus a new PIN typed twice. Each step waits
 * with run.until for the next screen's views before acting, and the test ends by checking the PIN
 * the service now holds for the user.
 */
package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import atws.app.R;

/** Recovery from the welcome screen on a device whose authenticator data was lost. */
@RunWith(RobolectricTestRunner.class)
public class IbKeyRecoveryScreenTest {

    private final AuthenticatorRun run = new AuthenticatorRun();

    public IbKeyRecoveryScreenTest() throws Exception {
    }

    @After
    public void tearDown() {
        run.close();
    }

    @Test
    public void userRecoversTheAuthenticatorOnADeviceWhoseDataWasLost() throws Exception {
        // The device is registered on the service before start(), so the app meets a known device
        // with no local authenticator data.
        run.service.addDevice(AuthenticatorRun.USER, app.TestDevice.ANDROID_ID);
        run.start();
        run.until(() -> run.screen().findViewById(R.id.welcome_register_badge).getVisibility() == View.VISIBLE, 20000);
        run.tap(R.id.welcome_register_badge);
        run.until(() -> run.screen().findViewById(R.id.recoverButton) != null, 10000);
        run.tap(R.id.recoverButton);
        run.until(() -> run.screen().findViewById(R.id.continue_btn) != null, 10000);
        run.tap(R.id.continue_btn);
        run.until(() -> run.screen().findViewById(R.id.username_holder) != null, 10000);
        run.type(R.id.username_holder, AuthenticatorRun.USER);
        run.type(R.id.password_holder, AuthenticatorRun.PASSWORD);
        run.tap(R.id.actionButton);
        run.until(() -> run.screen().findViewById(R.id.activation_code_holder) != null, 20000);
        // lastText() is read only after the login tap, once the service has sent its text, and
        // that text is typed as the activation code.
        run.type(R.id.activation_code_holder, run.service.lastText());
        run.type(R.id.pin_holder, AuthenticatorRun.PIN);
        run.type(R.id.repeat_pin_holder, AuthenticatorRun.PIN);
        run.tap(R.id.actionButton);
        run.until(() -> run.screen().findViewById(R.id.positiveButton) != null, 20000);
        assertEquals(AuthenticatorRun.PIN, run.service.pin(AuthenticatorRun.USER));
    }
}
