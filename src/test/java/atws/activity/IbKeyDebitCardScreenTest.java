/*
 * Drives a debit card pre-authorization through the app's own screens. activateAndOpenTheDebitCard
 * sets up the card and opens it, then each tap is followed by run.until polling for the next
 * screen's views, with a time limit in milliseconds. The test ends by checking both the
 * confirmation text and the authorizations the service recorded for the user.
 */
package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import atws.app.R;

/** A debit card payment authorized from the welcome screen with the authenticator's PIN, against the service's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IbKeyDebitCardScreenTest {

    private final AuthenticatorRun run = new AuthenticatorRun();

    public IbKeyDebitCardScreenTest() throws Exception {
    }

    @After
    public void tearDown() {
        run.close();
    }

    @Test
    public void debitCardPaymentIsAuthorizedWithThePin() throws Exception {
        run.activateAndOpenTheDebitCard("5105105105105100", 2500);
        run.until(() -> run.screen().findViewById(R.id.preAuthButton) != null, 10000);
        run.tap(R.id.preAuthButton);
        // Waiting for at least one merchant in the spinner keeps the amount and the action tap
        // from running against a form whose merchant list is still empty.
        run.until(() -> run.screen().findViewById(R.id.merchantSpinner) != null
                && ((Spinner) run.screen().findViewById(R.id.merchantSpinner)).getCount() > 0, 10000);
        run.type(R.id.amountHolder, "100");
        run.tap(R.id.actionButton);
        run.until(() -> run.screen().findViewById(R.id.authorizeButton) != null, 10000);
        run.type(R.id.pinHolder, AuthenticatorRun.PIN);
        run.tap(R.id.authorizeButton);
        run.until(() -> run.shows(R.string.IBKEY_DEBITCARD_PRE_AUTHORIZATION_RECEIVED), 20000);

        assertTrue(run.shows(R.string.IBKEY_DEBITCARD_PRE_AUTHORIZATION_RECEIVED));
        // An equality on a one-element list: a second or duplicate authorization fails it, as does
        // an amount other than the typed 100.
        assertEquals(Collections.singletonList("ATM 100 USD"), run.service.authorizations(AuthenticatorRun.USER));
    }
}
