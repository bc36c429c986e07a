/*
 * Checks the probability lab's intro pages, its config screen and its standalone settings without
 * a server, opening the entry screen directly through OtherScreensTest. Before each test the app's
 * preferences and the request manager's static instance are reset, so no state carries over from
 * an earlier test. Started screens are caught from the shadow application's queue: next() takes
 * the next one, checks its class, builds and sets it up, and runs pending main-looper work before
 * checking the screen stayed open.
 */
package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.ListView;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.pdf.PdfActivity;
import atws.activity.pdf.PdfConfigActivity;
import atws.activity.pdf.PdfIntroActivity;
import atws.activity.pdf.PdfRequestManager;
import atws.activity.pdf.PdfStandaloneConfigActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.app2.ComponentLocator;
import atws.shared.persistent.AppPreferences;

/** The probability lab's intro pages and its settings, opened from its entry screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class PdfSettingsScreenTest {

    /**
     * The application's shadow, whose queue of started Intents each test reads and clears.
     */
    private ShadowApplication app;

    @Before
    public void start() throws Exception {
        // a fresh process: the app's preferences and no request manager left from an earlier screen
        AppPreferences.instance = null;
        AppPreferences.init(RuntimeEnvironment.getApplication());
        OtherScreensTest.startApp();
        // The request manager's static instance is cleared by reflection, so none from an earlier
        // test stays.
        Field manager = PdfRequestManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        manager.set(null, null);
        app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        // Intents queued while the app started are dropped, so each test sees only the screens it
        // opens.
        app.clearNextStartedActivities();
    }

    private <T extends android.app.Activity> ActivityController<T> next(Class<T> screen) {
        Intent intent = app.getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> activity = Robolectric.buildActivity(screen, intent).setup();
        // Runs work the screen posted during setup, which could finish it; the assertion below
        // catches that.
        ShadowLooper.idleMainLooper();
        assertFalse(activity.get().isFinishing());
        return activity;
    }

    /** The first start shows the stored intro pages, one per image; once done, the entry screen opens without them. */
    @Test
    public void introPagesShowOnceOnTheFirstStart() throws Exception {
        // The storage's context is read by reflection to find the files folder where the intro
        // images must be placed.
        Field storageContext = atws.shared.persistent.SharedPersistentStorage.class.getDeclaredField("context");
        storageContext.setAccessible(true);
        File folder = new File(((Context) storageContext.get(ComponentLocator.getStorage())).getFilesDir(), "atws.app.ads_storage_secondary");
        folder.mkdirs();
        // Writes three 4x4 PNG files named DEFAULT_0 to DEFAULT_2; the pages and the page
        // indicator are each expected to have one child per file.
        for (int i = 0; i < 3; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(folder, "DEFAULT_" + i))) {
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        OtherScreensTest.open(PdfActivity.class);
        ActivityController<PdfIntroActivity> introScreen = next(PdfIntroActivity.class);
        PdfIntroActivity intro = introScreen.get();
        ViewFlipper pages = intro.findViewById(R.id.swipe_ads);
        assertEquals(3, pages.getChildCount());
        assertEquals(3, ((android.view.ViewGroup) intro.findViewById(R.id.page_indicator)).getChildCount());
        intro.findViewById(R.id.done).performClick();
        assertTrue(intro.isFinishing());
        introScreen.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        // Starts queued so far are cleared, so the check below sees only what the second opening
        // starts: nothing, as the intro was already done.
        app.clearNextStartedActivities();
        OtherScreensTest.open(PdfActivity.class);
        assertNull(app.getNextStartedActivity());
    }

    /** One leg leaves no room for a delta-neutral hedge: choosing it clears the delta-neutral setting. */
    @Test
    public void configChoosingOneLegClearsDeltaNeutral() throws Exception {
        OtherScreensTest.open(PdfActivity.class).findViewById(R.id.options).performClick();
        PdfConfigActivity config = next(PdfConfigActivity.class).get();
        ListPreference legs = (ListPreference) config.findPreference("PDF_MAX_LEGS");
        assertEquals("Two legs", legs.getSummary());
        assertTrue(((CheckBoxPreference) config.findPreference("PDF_DELTA_NEUTRAL")).isChecked());
        // The change listener is called as the preference screen would call it, and the value is
        // stored only if the listener accepts it.
        if (legs.getOnPreferenceChangeListener().onPreferenceChange(legs, "1")) {
            legs.setValue("1");
        }
        assertEquals("One leg", legs.getSummary());
        // Choosing one leg unchecks delta neutral both on screen and in the stored preferences,
        // while the leg count is stored as "1".
        assertFalse(((CheckBoxPreference) config.findPreference("PDF_DELTA_NEUTRAL")).isChecked());
        assertFalse(AppPreferences.instance.isPdfDeltaNeutral());
        assertEquals("1", AppPreferences.instance.getPdfMaxLegs());
    }

    /** The standalone settings' intro entry opens the intro pages and closes the settings. */
    @Test
    public void standaloneSettingsReopenTheIntro() throws Exception {
        PdfActivity entry = OtherScreensTest.open(PdfActivity.class);
        app.clearNextStartedActivities();
        // The menu's about item opens the standalone settings.
        Shadows.shadowOf(entry).clickMenuItem(R.id.about);
        PdfStandaloneConfigActivity settings = next(PdfStandaloneConfigActivity.class).get();
        ListView list = settings.findViewById(android.R.id.list);
        // The list's first row is the intro entry; clicking it must finish the settings and start
        // the intro.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(settings.isFinishing());
        assertEquals(PdfIntroActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
    }
}
