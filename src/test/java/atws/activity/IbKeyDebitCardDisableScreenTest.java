package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import atws.app.R;

/** A debit card disabled from the welcome screen after its confirmation, against the authenticator service's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IbKeyDebitCardDisableScreenTest {

    private final AuthenticatorRun run = new AuthenticatorRun();

    public IbKeyDebitCardDisableScreenTest() throws Exception {
    }

    @After
    public void tearDown() {
        run.close();
    }

    /** The card's Disable switch asks first; its confirmation, still shown after the phone is turned, answered with
     *  Disable card and then the PIN, locks the card. */
    @Test
    public void cardIsDisabledAfterItsConfirmation() throws Exception {
        run.activateAndOpenTheDebitCard("5105105105105100", 2500);
        run.until(() -> run.screen().findViewById(R.id.disableRow) != null, 10000);
        run.tap(R.id.disableRow);
        run.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        Dialog asked = ShadowDialog.getLatestDialog();
        run.turn();
        run.until(() -> ShadowDialog.getLatestDialog() != asked && ShadowDialog.getLatestDialog().isShowing(), 5000);
        AlertDialog confirmation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(run.screen().getString(R.string.IBKEY_DEBITCARD_DISABLING_CARD_WILL_DENY),
                ((TextView) confirmation.findViewById(android.R.id.message)).getText().toString());
        confirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.until(() -> run.screen().findViewById(R.id.disable_btn) != null, 10000);
        run.type(R.id.pinHolder, AuthenticatorRun.PIN);
        run.tap(R.id.disable_btn);
        run.until(() -> run.service.locked(AuthenticatorRun.USER, "5105105105105100"), 20000);
        assertTrue(run.service.locked(AuthenticatorRun.USER, "5105105105105100"));
    }
}
