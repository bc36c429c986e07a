package atws.activity;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import atws.activity.ibkey.debitcard.IbKeyCardPushPreAuthActivity;
import atws.activity.image.WelcomeActivity;
import atws.app.R;
import atws.shared.gcm.GcmMessagesListenerService;

/** A debit card payment pushed to the authenticator, opened from its notification and authorized with the PIN, against the service's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IbKeyDebitCardPushScreenTest {

    private final AuthenticatorRun run = new AuthenticatorRun();

    public IbKeyDebitCardPushScreenTest() throws Exception {
    }

    @After
    public void tearDown() {
        run.close();
    }

    /** The push's screen shows its amount and currency; Authorize with the PIN authorizes that card's payment. */
    @Test
    public void pushedPaymentIsAuthorizedWithThePin() throws Exception {
        run.service.addDebitCard(AuthenticatorRun.USER, "5105105105105100", 2500);
        run.activate();
        run.tap(R.id.positiveButton); // Done: back on the welcome screen
        run.until(() -> run.screen() instanceof WelcomeActivity, 20000);
        // the push handed to the app's listener service by the push messaging host, and its notification tapped
        String data = new JSONObject().put("debitcard.AMOUNT", "100").put("debitcard.CURRENCY", "USD").put("debitcard.MERCHANT_NAME", "ATM")
                .put("debitcard.PRN", "5105105105105100").put("debitcard.TIME_SENT", "1700000000000").toString();
        Intent message = new Intent(RuntimeEnvironment.getApplication(), GcmMessagesListenerService.class).putExtra("ibllc", data);
        Robolectric.buildService(GcmMessagesListenerService.class, message).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        run.until(() -> !Shadows.shadowOf(manager).getAllNotifications().isEmpty(), 10000);
        Shadows.shadowOf(manager).getAllNotifications().get(0).contentIntent.send();
        run.until(() -> run.screen() instanceof IbKeyCardPushPreAuthActivity && run.screen().findViewById(R.id.amountTextView) != null, 10000);

        assertEquals("100 USD", run.text(R.id.amountTextView));
        run.tap(R.id.authorizeButton);
        run.until(() -> run.screen().findViewById(R.id.pinHolder) != null, 10000);
        run.type(R.id.pinHolder, AuthenticatorRun.PIN);
        run.tap(R.id.authorizeButton);
        run.until(() -> run.shows(R.string.IBKEY_DEBITCARD_PRE_AUTHORIZATION_RECEIVED), 20000);
        assertEquals(Collections.singletonList("ATM 100 USD"), run.service.authorizations(AuthenticatorRun.USER));
    }
}
