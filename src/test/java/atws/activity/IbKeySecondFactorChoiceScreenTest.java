package atws.activity;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Activating the authenticator for a user with several second-factor devices: the app asks which one to use. */
@RunWith(RobolectricTestRunner.class)
public class IbKeySecondFactorChoiceScreenTest {

    private final AuthenticatorRun run = new AuthenticatorRun();

    public IbKeySecondFactorChoiceScreenTest() throws Exception {
    }

    @After
    public void tearDown() {
        run.close();
    }

    @Test
    public void theSheetListsTheDevicesByNameAndATapAsksForTheChosenOne() throws Exception {
        run.service.secondFactorTypes = new String[] {"3", "5.2a"};
        run.logIn();
        run.until(() -> sheet() != null && sheet().isShowing(), 20000);
        View list = sheet().getWindow().getDecorView();
        WatchlistMarketDataScreenTest.cellWithinItsRow(list, "Security device (protocol 3)");
        View row = WatchlistMarketDataScreenTest.cellWithinItsRow(list, "Mobile authenticator for Android (protocol 5.2a)");
        assertTrue("the row laid out: height " + row.getHeight(), row.getHeight() > 0);
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        run.until(() -> run.service.received().contains("SECOND_FACTOR"), 20000);
        assertTrue(run.service.received().toString(), run.service.received().contains("SECOND_FACTOR"));
    }

    /** The bottom sheet the screen in front shows to choose a device (SelectAuthFragment), or null. */
    private Dialog sheet() {
        DialogFragment sheet = (DialogFragment) ((FragmentActivity) run.screen()).getSupportFragmentManager().findFragmentByTag("selectAuth");
        return sheet == null ? null : sheet.getDialog();
    }
}
