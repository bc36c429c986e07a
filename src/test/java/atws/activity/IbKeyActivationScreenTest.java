package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import atws.app.R;

/** A new user activates the authenticator from the welcome screen, against the service's stand-in. */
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
        run.activate();
        assertTrue(run.shows(R.string.IBKEY_ENABLE_USER_ACTIVATION_SUCCEEDED_TITLE));
        assertEquals(AuthenticatorRun.PIN, run.service.pin(AuthenticatorRun.USER));
    }
}
