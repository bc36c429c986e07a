package atws.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import atws.app.R;

/** A debit card whose lock the authenticator service's stand-in refuses stays unlocked on the screen. */
@RunWith(RobolectricTestRunner.class)
public class IbKeyDebitCardLockRefusedScreenTest {

    private final AuthenticatorRun run = new AuthenticatorRun();

    public IbKeyDebitCardLockRefusedScreenTest() throws Exception {
    }

    @After
    public void tearDown() {
        run.close();
    }

    /** Disable card confirmed and the PIN given, the service answers the lock with RESULT false: the app says so and
     *  does not show the card disabled. */
    @Test
    public void refusedLockShowsTheErrorAndNotADisabledCard() throws Exception {
        run.activateAndOpenTheDebitCard("5105105105105100", 2500);
        run.service.reply("DC_LOCK", "{\"RESULT\":false}");
        run.until(() -> run.screen().findViewById(R.id.disableRow) != null, 10000);
        run.tap(R.id.disableRow);
        run.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.until(() -> run.screen().findViewById(R.id.disable_btn) != null, 10000);
        run.type(R.id.pinHolder, AuthenticatorRun.PIN);
        run.tap(R.id.disable_btn);
        run.until(() -> run.shows(R.string.IBKEY_ERROR_ERROR) || run.shows(R.string.IBKEY_DEBITCARD_DISABLE_SUCCESS)
                || cardShownDisabled(), 20000);
        assertFalse("the refused card is shown disabled", cardShownDisabled());
        assertTrue(run.shows(R.string.IBKEY_ERROR_ERROR));
    }

    private boolean cardShownDisabled() {
        return run.screen().findViewById(R.id.cardDisabledTextView) != null && run.screen().findViewById(R.id.cardDisabledTextView).isShown();
    }
}
