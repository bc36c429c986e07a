package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import atws.activity.image.WelcomeActivity;
import atws.app.R;

/** A direct debit that the user's bank asks for, authorized from the welcome screen with the authenticator's PIN, against the service's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IbKeyDirectDebitScreenTest {

    private final AuthenticatorRun run = new AuthenticatorRun();

    public IbKeyDirectDebitScreenTest() throws Exception {
    }

    @After
    public void tearDown() {
        run.close();
    }

    @Test
    public void directDebitIsAuthorizedWithThePin() throws Exception {
        long id = run.service.addDirectDebit(AuthenticatorRun.USER, "DE89370400440532013000", "Example Bank", "250.00", "EUR");
        run.activate();
        run.tap(R.id.positiveButton); // Done: back on the welcome screen, which offers direct debit
        run.until(() -> run.screen() instanceof WelcomeActivity && run.screen().findViewById(R.id.welcome_debit_card).isShown(), 20000);
        run.tap(R.id.welcome_debit_card);
        // a new screen opens (its PIN fragment holds disable_btn and pinHolder): under load as long as start() waits
        run.until(() -> run.screen().findViewById(R.id.disable_btn) != null, 30000);
        run.type(R.id.pinHolder, AuthenticatorRun.PIN); // the PIN that opens the list of requests
        run.tap(R.id.disable_btn);
        run.until(() -> run.screen().findViewById(R.id.reviewButton) != null, 20000);
        run.tap(R.id.reviewButton);
        run.until(() -> shown(R.id.authorizeButton) && shown(R.id.denyButton), 10000);
        assertTrue("Authorize and Deny shown", shown(R.id.authorizeButton) && shown(R.id.denyButton));
        run.tap(R.id.authorizeButton);
        run.until(() -> run.screen().findViewById(R.id.disable_btn) != null, 10000);
        run.type(R.id.pinHolder, AuthenticatorRun.PIN); // the PIN that signs the approval
        run.tap(R.id.disable_btn);
        run.until(() -> run.shows(R.string.IBKEY_DIRECTDEBIT_AUTH_AUTHORIZED_MESSAGE_S), 20000);

        assertTrue(run.shows(R.string.IBKEY_DIRECTDEBIT_AUTH_AUTHORIZED_MESSAGE_S));
        assertEquals("AFFIRMED", run.service.directDebitState(AuthenticatorRun.USER, id));
    }

    private boolean shown(int id) {
        return run.screen().findViewById(id) != null && run.screen().findViewById(id).isShown();
    }
}
