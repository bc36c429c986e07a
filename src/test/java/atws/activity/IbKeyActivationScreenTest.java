package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TextInputLayout;

import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import atws.app.R;

/** A new user activates the authenticator from the welcome screen, against the service's stand-in; a too short password,
 *  a too short PIN and one without a digit are refused with their messages. The code and PIN fields are named, and the
 *  focused PIN field shows the PIN's rules. */
@RunWith(RobolectricTestRunner.class)
public class IbKeyActivationScreenTest {

    private final AuthenticatorRun run = new AuthenticatorRun();

    public IbKeyActivationScreenTest() throws Exception {
    }

    @After
    public void tearDown() {
        run.close();
    }

    @Test
    public void newUserActivatesTheAuthenticatorThroughTheScreens() throws Exception {
        run.start();
        run.tap(R.id.welcome_register);
        run.until(() -> run.screen().findViewById(R.id.continue_btn) != null, 10000);
        run.tap(R.id.continue_btn);
        run.until(() -> run.screen().findViewById(R.id.username_holder) != null, 10000);
        run.type(R.id.username_holder, AuthenticatorRun.USER);
        refused(R.id.password_holder, "abc", "Enter at least 6 characters");
        run.type(R.id.password_holder, AuthenticatorRun.PASSWORD);
        run.tap(R.id.actionButton);
        run.until(() -> run.screen().findViewById(R.id.sms_btn) != null, 20000);
        run.tap(R.id.sms_btn);
        run.until(() -> run.screen().findViewById(R.id.activation_code_holder) != null, 20000);
        // the code and PIN fields named; the PIN field, focused, shows the PIN's rules below it
        assertEquals("[Enter sms code, PIN, Repeat PIN]", Stream.of(R.id.activation_code_holder, R.id.pin_holder, R.id.repeat_pin_holder)
                .map(id -> String.valueOf(((TextInputLayout) run.screen().findViewById(id)).getHint())).toList().toString());
        ((TextInputLayout) run.screen().findViewById(R.id.pin_holder)).getEditText().requestFocus();
        run.until(() -> run.screen().findViewById(R.id.pin_hint).isShown(), 2000);
        assertEquals("Use at least 4 characters with at least one digit, and no character four times in a row.", run.text(R.id.pin_hint));
        run.type(R.id.activation_code_holder, run.service.lastText());
        refused(R.id.pin_holder, "12", "Enter at least 4 characters");
        refused(R.id.pin_holder, "abcdef", "Include at least one digit");
        run.type(R.id.pin_holder, AuthenticatorRun.PIN);
        run.type(R.id.repeat_pin_holder, AuthenticatorRun.PIN);
        run.tap(R.id.actionButton);
        run.until(() -> run.shows(R.string.IBKEY_ENABLE_USER_ACTIVATION_SUCCEEDED_TITLE), 20000);
        assertTrue(run.shows(R.string.IBKEY_ENABLE_USER_ACTIVATION_SUCCEEDED_TITLE));
        assertEquals(AuthenticatorRun.PIN, run.service.pin(AuthenticatorRun.USER));
    }

    /** The value typed in the field (a PIN also in its repeat) and the screen's button: the field shows the message. */
    private void refused(int holder, String value, String message) throws Exception {
        run.type(holder, value);
        if (holder == R.id.pin_holder) {
            run.type(R.id.repeat_pin_holder, value);
        }
        run.tap(R.id.actionButton);
        TextInputLayout field = (TextInputLayout) run.screen().findViewById(holder);
        run.until(() -> field.getError() != null, 10000);
        assertEquals(message, String.valueOf(field.getError()));
    }
}
