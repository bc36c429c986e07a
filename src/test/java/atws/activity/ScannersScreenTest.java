/*
 * Opens the scanners list with a fresh loopback session and user storage, and checks which scanner
 * names appear once the server's reply arrives. Each test opens the screen through open, which
 * keeps its controller in screen, and stop then finishes and destroys it, so stop relies on open
 * having run. Rows are read by building each adapter row and gathering its texts.
 */
package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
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

import app.store.RecordStore;
import atws.activity.scanners.ScannersListActivity;
import atws.app.TwsApp;
import atws.shared.persistent.AppPreferences;
import atws.shared.persistent.UserPersistentStorage;
import messages.FixFieldMap;
import pricing.LoopbackSession;

/** The scanners list opened from the menu after the app's start-up. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class ScannersScreenTest {

    private LoopbackSession session;
    /**
     * Controller of the screen the current test opened, replaced on each call to open.
     */
    private ActivityController<ScannersListActivity> screen;

    @Before
    public void start() throws Exception {
        OtherScreensTest.startApp();
        // Clears the record store so that nothing stored by an earlier test reaches this one.
        RecordStore.clearInstance();
        session = LoopbackSession.install();
        // the logged-in user's storage, as the login makes it
        UserPersistentStorage.init("user1", RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() throws Exception {
        // the user leaves the screen, so the next test opens it anew
        screen.get().finish();
        screen.pause().stop().destroy();
        LoopbackSession.uninstall();
        UserPersistentStorage.reset();
    }

    /** With nothing stored, the screen asks the server for its scanners and lists those of the reply by name. */
    @Test
    public void scannersListShowsTheScannersOfTheReply() {
        ScannersListActivity screen = open();
        FixFieldMap sent = session.lastSent();
        // The reply names the instrument STK and a scanner My gainers on it. The row joins the
        // scanner's name to the instrument's display name, US Stocks.
        session.reply(sent.getFieldValue(35), sent.getFieldValue(320),
                "7119=STK|58=US Stocks|7120=TOP_PERC_GAIN|58=Top gainers|7137=1|58=My gainers|7119=STK|7120=TOP_PERC_GAIN");
        ShadowLooper.idleMainLooper();
        List<String> shown = shownTexts(screen);
        assertTrue(shown.toString(), shown.contains("My gainers - US Stocks"));
    }

    /** Scanners stored on the device are listed once the reply names their instruments; the request asks for no predefined ones. */
    @Test
    public void storedScannersAreListedWithTheInstrumentsOfTheReply() {
        // Stored before the screen opens, so the screen finds it when it starts.
        AppPreferences.instance.setScanners("My losers|STK|TOP_PERC_LOSE||");
        ScannersListActivity screen = open();
        FixFieldMap sent = session.lastSent();
        // A missing or unparsable field would not equal FALSE, so the request must send the field
        // explicitly as false.
        assertEquals(Boolean.FALSE, FixFieldMap.parseBoolean(sent.getFieldValue(7137)));
        // The reply names instruments only and no scanners, so the listed row can only come from
        // the stored line.
        session.reply(sent.getFieldValue(35), sent.getFieldValue(320), "7119=STK|58=US Stocks|7120=TOP_PERC_LOSE|58=Top losers");
        ShadowLooper.idleMainLooper();
        List<String> shown = shownTexts(screen);
        assertTrue(shown.toString(), shown.contains("My losers - US Stocks"));
    }

    private ScannersListActivity open() {
        screen = Robolectric.buildActivity(ScannersListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ScannersListActivity.class)).setup();
        ShadowLooper.idleMainLooper();
        // A screen that finishes itself in setup fails here with a clear message, rather than
        // later at an empty list.
        assertFalse("the screen refused to show", screen.get().isFinishing());
        return screen.get();
    }

    private static List<String> shownTexts(ScannersListActivity screen) {
        ListView list = screen.findViewById(atws.app.R.id.scanners_list);
        List<String> shown = new ArrayList<>();
        // Builds every row through the adapter instead of reading the list's children, so rows
        // count even before the list lays them out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<TextView> texts = new ArrayList<>();
            OtherScreensTest.collect(list.getAdapter().getView(i, null, list), TextView.class, texts);
            for (TextView t : texts) shown.add(t.getText().toString());
        }
        return shown;
    }
}
