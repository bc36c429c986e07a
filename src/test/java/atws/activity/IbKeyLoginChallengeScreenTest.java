package atws.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import atws.activity.image.WelcomeActivity;
import atws.app.R;

/** A login challenge answered from the welcome screen's Authenticate: the service refuses the answer made with a wrong PIN. */
@RunWith(RobolectricTestRunner.class)
public class IbKeyLoginChallengeScreenTest {

    private final AuthenticatorRun run = new AuthenticatorRun();

    public IbKeyLoginChallengeScreenTest() throws Exception {
    }

    @After
    public void tearDown() {
        run.close();
    }

    @Test
    public void loginChallengeIsAnsweredWithThePinAndRefusedWithAWrongOne() throws Exception {
        run.activate();
        run.tap(R.id.positiveButton); // Done: back on the welcome screen
        run.until(() -> run.screen() instanceof WelcomeActivity, 10000);
        run.tap(R.id.welcome_authenticate);
        run.until(() -> run.screen().findViewById(R.id.pinHolder) != null, 10000);

        assertFalse(run.service.acceptsAnswer(AuthenticatorRun.USER, "654321", answer("246802")));
        assertTrue(run.service.acceptsAnswer(AuthenticatorRun.USER, "654321", answer(AuthenticatorRun.PIN)));
    }

    /** Types the challenge and the PIN and taps the button: the answer the screen shows. */
    private String answer(String pin) throws Exception {
        run.type(R.id.auth_challenge, "654 321");
        run.type(R.id.pinHolder, pin);
        run.tap(R.id.actionButton);
        run.until(() -> !run.text(R.id.contentTextView).isEmpty(), 20000);
        String answer = run.text(R.id.contentTextView).replace(" ", "");
        run.tap(R.id.positiveButton);
        run.until(() -> run.text(R.id.contentTextView).isEmpty(), 5000);
        return answer;
    }
}
