/*
 * Brings up the worker and log upload subsystems and marks the app ready, then opens the challenge
 * activity with a challenge extra. The test checks that the activity is not finishing and that one
 * of its support fragments is a visible IbKeyChallengeFragment.
 */
package atws.activity.ibkey;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;

import atws.activity.ibkey.challenge.IbKeyChallengeActivity;
import atws.activity.ibkey.challenge.IbKeyChallengeFragment;
import atws.app.TwsApp;
import atws.shared.app.WorkerSubsystem;
import atws.shared.errorreport.LogUploader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The IB Key challenge screen opens for a login challenge and shows its challenge fragment. */
@RunWith(RobolectricTestRunner.class)
public class IbKeyChallengeScreenTest {

    @Test
    public void challengeScreenOpensWithItsChallengeFragment() {
        // the app's start-up: worker and logging up, app ready
        WorkerSubsystem.init();
        LogUploader.init();
        ((TwsApp) RuntimeEnvironment.getApplication()).setReady(true);

        // The challenge value is passed under the extra key that the activity is launched with
        // here.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IbKeyChallengeActivity.class)
                .putExtra("atws.auth.challenge", "654321");
        IbKeyChallengeActivity activity = Robolectric.buildActivity(IbKeyChallengeActivity.class, intent).setup().get();

        assertFalse(activity.isFinishing());
        // The flag is OR-ed over every fragment, so any single visible challenge fragment passes,
        // whatever other fragments the manager holds.
        boolean shown = false;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            shown |= fragment instanceof IbKeyChallengeFragment && fragment.isVisible();
        }
        assertTrue(shown);
    }
}
