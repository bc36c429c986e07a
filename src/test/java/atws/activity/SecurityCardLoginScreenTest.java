package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import atws.activity.login.AuthActivity;
import atws.activity.login.LoginActivity;
import atws.activity.quotes.QuotesActivity;
import atws.app.R;
import atws.shared.persistent.AppPreferences;
import standin.TradingServer;

/**
 * A login that the server passes only with the user's security card, from the launcher (AuthenticatorRun): the
 * second-factor screen shows the image of index numbers that the server sent, and its help icon the card's help, which OK
 * closes; a wrong answer is refused with the app's message and its OK leads to the login screen; the card's values at the
 * image's index numbers reach the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityCardLoginScreenTest {

    private static final String[] CARD = {"101", "138", "175", "212", "249", "286", "323", "360", "397", "434",
                                          "471", "508", "545", "582", "619", "656", "693", "730", "767", "804"};

    @Test
    public void securityCardLoginShowsTheIndexImageAndPassesWithTheCardsValues() throws Exception {
        AuthenticatorRun run = new AuthenticatorRun();
        try {
            run.start();
            TradingServer server = ServerLogin.server();
            server.securityCard(CARD);
            AppPreferences.instance.setFarm("localhost:" + server.port());
            run.tap(R.id.welcome_trade);
            run.until(() -> run.screen() instanceof LoginActivity, 20000);

            logIn(run);
            ImageView image = (ImageView) run.screen().findViewById(R.id.auth_card_image);
            // A view can count as shown yet have zero size before layout, so width and height are
            // checked as well as isShown.
            assertTrue("the index image shown and laid out", image.isShown() && image.getWidth() > 0 && image.getHeight() > 0);
            // A blank light bitmap would pass the size check above, so dark pixels are what show
            // that numbers were drawn.
            assertTrue("the index numbers drawn on it", hasDarkPixels(((BitmapDrawable) image.getDrawable()).getBitmap()));
            assertEquals("Card values", ((EditText) run.screen().findViewById(R.id.auth_response)).getHint().toString());
            View help = run.screen().findViewById(R.id.securityCodeHelp);
            assertTrue("the help icon shown", help.isShown());
            run.tap(R.id.securityCodeHelp);
            run.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
            assertTrue(TwoFactorLoginScreenTest.shown(ShadowDialog.getLatestDialog()).toString(), TwoFactorLoginScreenTest.shown(ShadowDialog.getLatestDialog())
                    .contains("Find the values for the index numbers below on your security card and enter them."));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            run.until(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000);
            assertTrue("OK closes the help", !ShadowDialog.getLatestDialog().isShowing());
            answer(run, "000000000");
            run.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                    && TwoFactorLoginScreenTest.shown(ShadowDialog.getLatestDialog()).contains("Incorrect security code"), 20000);
            // Repeats the wait's condition so that a timeout fails here, with the dialog's texts
            // as the message.
            assertTrue(TwoFactorLoginScreenTest.shown(ShadowDialog.getLatestDialog()).toString(), TwoFactorLoginScreenTest.shown(ShadowDialog.getLatestDialog()).contains("Incorrect security code"));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            run.until(() -> run.screen() instanceof LoginActivity, 10000);
            assertTrue("the login screen after the refusal: " + run.screen(), run.screen() instanceof LoginActivity);

            logIn(run);
            StringBuilder values = new StringBuilder();
            for (String index : server.cardIndices().split(" ")) {
                values.append(CARD[Integer.parseInt(index) - 1]);
            }
            answer(run, values.toString());
            run.until(() -> run.screen() instanceof QuotesActivity, 20000);
            assertTrue("the main screen: " + run.screen(), run.screen() instanceof QuotesActivity);
        } finally {
            // Sits in finally so the run is closed even when an assertion fails.
            run.close();
        }
    }

    /** Logs in on the login screen in front; the second-factor screen opens. */
    private static void logIn(AuthenticatorRun run) throws Exception {
        ServerLogin.typeAndLogIn((LoginActivity) run.screen(), "user4", "secret");
        run.until(() -> run.screen() instanceof AuthActivity, 20000);
        assertTrue("the second-factor screen: " + run.screen(), run.screen() instanceof AuthActivity);
    }

    /**
     * Types the values into the response field and taps submit without waiting, so each caller
     * waits for the outcome itself.
     */
    private static void answer(AuthenticatorRun run, String values) {
        ((EditText) run.screen().findViewById(R.id.auth_response)).setText(values);
        run.tap(R.id.button_submit);
    }

    /**
     * Tests the low byte of each ARGB pixel, which is the blue channel. White 0xFFFFFFFF gives
     * 0xFF and is not dark; black 0xFF000000 gives 0 and is. Returns on the first hit, and false
     * for an empty or all-light bitmap.
     */
    private static boolean hasDarkPixels(Bitmap bitmap) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if ((bitmap.getPixel(x, y) & 0xff) < 0x80) {
                    return true;
                }
            }
        }
        return false;
    }
}
