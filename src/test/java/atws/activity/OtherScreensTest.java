/*
 * Robolectric tests of screens opened after the app's start-up. Before each test, startApp waits
 * for the platform to initialise, and the orders-and-trades test reuses it. open builds a screen
 * and checks that it did not finish itself. collect walks a view tree to find views of a given
 * class. The about test writes two PNG files to storage before opening its screen. The alerts test
 * answers the screen's last request through a loopback session and removes that session in a
 * finally block.
 */
package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import android.widget.ListView;
import android.widget.TextView;

import app.allocation.Account;
import atws.activity.alerts.AlertsListActivity;
import atws.activity.image.AboutActivity;
import messages.core.FixTags;
import pricing.LoopbackSession;
import pricing.TradingControl;
import atws.app.TwsApp;
import atws.app.TwsPlatform;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app2.ComponentLocator;

/** Screens opened from the menu, created after the app's own start-up. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class OtherScreensTest {

    /** The app's start-up as the start-up screen runs it; the launcher then lets screens show. */
    static void startApp() throws Exception {
        // Test device set-up and the application type come before the wait, so the platform can
        // initialise with them.
        app.TestDevice.install();
        ComponentLocator.setApplicationType(BaseTwsPlatform.ApplicationType.TwsApp);
        // Polls every 20 ms for at most 20 seconds, then runs the main looper's pending tasks. The
        // assert reports a platform that never initialised, and only then is the app marked ready.
        long end = System.currentTimeMillis() + 20000;
        while (!TwsPlatform.isInitialized() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("platform ready", TwsPlatform.isInitialized());
        TwsApp.getInstance().setReady(true);
    }

    static <T extends Activity> T open(Class<T> screen) {
        // The intent names only the screen, with no extras; setup runs the activity's creation,
        // start and resume.
        T activity = Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(screen.getSimpleName() + " refused to show", activity.isFinishing());
        return activity;
    }

    @Before
    public void start() throws Exception {
        startApp();
    }

    /** The about screen pages through the stored about images, one image per page. */
    @Test
    public void aboutScreenShowsTheStoredImages() throws Exception {
        // the platform keeps the storage of the application it started with
        java.lang.reflect.Field storageContext = atws.shared.persistent.SharedPersistentStorage.class.getDeclaredField("context");
        storageContext.setAccessible(true);
        Context context = (Context) storageContext.get(ComponentLocator.getStorage());
        File folder = new File(context.getFilesDir(), "atws.app.ads_storage_secondary");
        folder.mkdirs();
        for (int i = 0; i < 2; i++) {
            // Two 4×4 PNG files, DEFAULT_0 and DEFAULT_1; the flipper must then have one page for
            // each.
            try (FileOutputStream out = new FileOutputStream(new File(folder, "DEFAULT_" + i))) {
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        AboutActivity about = open(AboutActivity.class);
        List<ViewFlipper> flippers = new ArrayList<>();
        collect(about.getWindow().getDecorView(), ViewFlipper.class, flippers);
        assertEquals(1, flippers.size());
        ViewFlipper pages = flippers.get(0);
        assertEquals(2, pages.getChildCount());
        assertTrue(((ImageView) pages.getChildAt(0)).getDrawable() != null);
    }

    /** The alerts list asks for the account's alerts and lists the alerts of the reply by name. */
    @Test
    public void alertsListShowsTheAlertsOfTheReply() throws Exception {
        LoopbackSession session = LoopbackSession.install();
        try {
            TradingControl.getInstance().setCurrentAccount(new Account("U1", null), false);
            AlertsListActivity screen = open(AlertsListActivity.class);
            // The message is what a failure reports, when the menu icon has no click listener.
            assertTrue("the menu icon takes no tap", screen.findViewById(atws.app.R.id.nav_icon).hasOnClickListeners());
            // The last request the screen sent on opening. The reply reuses its type (field 35)
            // and id (field 320).
            messages.FixFieldMap sent = session.lastSent();
            String id = sent.getFieldValue(320);
            // The account U1, then two alerts, each given as an order id followed by its name.
            session.reply(sent.getFieldValue(35), id, "1=U1|" + FixTags.orderId.getTag() + "=7|" + FixTags.alertName.getTag() + "=Gold above 2000|"
                    + FixTags.orderId.getTag() + "=8|" + FixTags.alertName.getTag() + "=Oil below 60");
            ShadowLooper.idleMainLooper();
            ListView list = screen.findViewById(atws.app.R.id.live_orders_list);
            List<String> shown = new ArrayList<>();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                List<TextView> texts = new ArrayList<>();
                collect(list.getAdapter().getView(i, null, list), TextView.class, texts);
                for (TextView t : texts) shown.add(t.getText().toString());
            }
            assertTrue(shown.toString(), shown.contains("Gold above 2000") && shown.contains("Oil below 60"));
        } finally {
            // Runs even when an assert fails, so the next test does not start with this session
            // installed.
            LoopbackSession.uninstall();
        }
    }

    /**
     * Depth first: the view itself is checked before its children, so matches come in tree order.
     * Matches are added to the given list, which is never cleared.
     */
    static <V extends View> void collect(View view, Class<V> type, List<V> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, found);
            }
        }
    }
}
