package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import atws.activity.links.WebViewActivity;
import atws.shared.app2.ComponentLocator;

/** Contact us from the welcome screen, its page fetched from the authenticator's service. */
@RunWith(RobolectricTestRunner.class)
public class ContactUsScreenTest {

    private final AuthenticatorRun run = new AuthenticatorRun();

    public ContactUsScreenTest() throws Exception {
    }

    @After
    public void tearDown() {
        run.close();
    }

    @Test
    public void aFailedFetchShowsTheErrorInsteadOfAPage() throws Exception {
        run.service.reply("CUSTOM_HELP", "{\"ERROR\":\"WEB_SERVER_ERROR\"}");
        run.start();
        // the help link, opened through the app host as SsoAuthenticator opens the links it is given
        ComponentLocator.getAppHost().openUrl("ibkey://auto_help.html", true, null);
        // the error's dialog (135, which shows the error text that it is given) is asked for, and no page is opened;
        // Robolectric's showDialog does not create a dialog of onCreateDialog(int, Bundle)
        run.until(() -> Integer.valueOf(135).equals(shadowOf(run.screen()).getLastShownDialogId()) || run.screen() instanceof WebViewActivity, 20000);
        assertEquals(Integer.valueOf(135), shadowOf(run.screen()).getLastShownDialogId());
        assertFalse(run.isOpen(WebViewActivity.class));
    }
}
