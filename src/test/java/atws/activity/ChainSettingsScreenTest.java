/*
 * Opens the option-chain settings for a contract on its strikes tab, taps the "8 strikes" choice
 * and closes the screen. It then reads back the value saved under STRIKES in user storage. start
 * initializes storage for user trader, and stop resets it.
 */
package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.combo.chainsettings.ChainSettingsActivity;
import atws.app.TwsApp;
import atws.shared.persistent.ChainFilterOption;
import atws.shared.persistent.UserPersistentStorage;

/** The option chain's settings, opened as the chain opens them for its underlying. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class ChainSettingsScreenTest {

    @Before
    public void start() throws Exception {
        OtherScreensTest.startApp();
        UserPersistentStorage.initialize("trader", RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        UserPersistentStorage.reset();
    }

    /** The strike count picked on the strikes tab is stored when the screen closes, where the chain reads it. */
    @Test
    public void pickedStrikeCountIsStoredForTheChain() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChainSettingsActivity.class)
                .putExtra("conidex", "265598@SMART")
                .putExtra("default_section", "STRIKES");
        // The controller is kept so that the activity can be paused after it finishes.
        ActivityController<ChainSettingsActivity> controller = Robolectric.buildActivity(ChainSettingsActivity.class, intent).setup();
        ChainSettingsActivity screen = controller.get();
        ShadowLooper.idleMainLooper();
        assertFalse("chain settings refused to show", screen.isFinishing());

        List<TextView> texts = new ArrayList<>();
        OtherScreensTest.collect(screen.getWindow().getDecorView(), TextView.class, texts);
        View picked = null;
        // The parent row of the matching text is what gets tapped; if several texts read "8
        // strikes", the last one found wins.
        for (TextView text : texts) {
            if ("8 strikes".equals(text.getText().toString())) {
                picked = (View) text.getParent();
            }
        }
        assertTrue("the strikes tab lists its choices", picked != null);
        picked.performClick();
        // Closing goes through back and then pause, as it does on a device, and storage is read
        // only after both have run.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        controller.pause();

        // findOption maps the stored string back to its option, and that option's description must
        // read "8 strikes".
        String stored = UserPersistentStorage.current().optionChainSettings().get("STRIKES");
        assertEquals("8 strikes", ChainFilterOption.findOption("STRIKES", stored).getDescription());
    }
}
