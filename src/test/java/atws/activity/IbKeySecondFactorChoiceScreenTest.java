package atws.activity;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import atws.activity.image.WelcomeActivity;
import atws.app.R;

/** Activating the authenticator for a user with several second-factor devices: the app asks which one to use, then for its answer. */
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
    public void theSheetListsTheDevicesByNameAndTheChosenOneIsAnswered() throws Exception {
        run.service.secondFactorTypes = new String[] {"3", "5.2a", "6"};
        run.service.temporaryCode(AuthenticatorRun.USER, "K7Q2M9");
        run.logIn();
        chooseTheTemporaryCode();
        answer("K7Q2M8");
        run.until(() -> run.shows(R.string.IBKEY_ERROR_SECOND_FACTOR_AUTH_FAILED), 20000);
        assertTrue("a wrong code refused", run.shows(R.string.IBKEY_ERROR_SECOND_FACTOR_AUTH_FAILED));
        run.tap(R.id.positiveButton); // Done: back on the welcome screen
        run.until(() -> run.screen() instanceof WelcomeActivity, 10000);

        run.register();
        chooseTheTemporaryCode();
        answer("k7q2m9");
        run.activateWithTheText();
    }

    /** The sheet's rows, each device by name, and a tap on the temporary code's: its screen with its prompt and a field for the code. */
    private void chooseTheTemporaryCode() throws Exception {
        run.until(() -> sheet() != null && sheet().isShowing(), 20000);
        View list = sheet().getWindow().getDecorView();
        WatchlistMarketDataScreenTest.cellWithinItsRow(list, "Security device (protocol 3)");
        WatchlistMarketDataScreenTest.cellWithinItsRow(list, "Mobile authenticator for Android (protocol 5.2a)");
        View row = WatchlistMarketDataScreenTest.cellWithinItsRow(list, "Temporary code (protocol 6)");
        assertTrue("the row laid out: height " + row.getHeight(), row.getHeight() > 0);
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        run.until(() -> run.shows(R.string.ENTER_TEMPORARY_CODE) && field().getHeight() > 0, 20000);
        assertTrue("the code's field shown and laid out", run.shows(R.string.ENTER_TEMPORARY_CODE) && field().isShown() && field().getHeight() > 0);
    }

    private View field() {
        TextInputLayout holder = run.screen().findViewById(R.id.responseHolder);
        return holder == null ? null : holder.getEditText();
    }

    private void answer(String code) {
        run.type(R.id.responseHolder, code);
        run.tap(R.id.submitButton);
    }

    /** The bottom sheet the screen in front shows to choose a device (SelectAuthFragment), or null. */
    private Dialog sheet() {
        DialogFragment sheet = (DialogFragment) ((FragmentActivity) run.screen()).getSupportFragmentManager().findFragmentByTag("selectAuth");
        return sheet == null ? null : sheet.getDialog();
    }
}
