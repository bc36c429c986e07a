/*
 * Points the app's report URL at a local ReportServer that stores what it receives in a temporary
 * folder, then records a start-up error and opens the launcher so its upload button is shown.
 * After the tap, the test waits for a second toast, because the tap shows its own notice before
 * the upload reports its result. It then reads the single file the server kept and checks that the
 * archive holds the report comment and the device log.
 */
package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import atws.activity.launcher.LauncherActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.persistent.AppPreferences;
import standin.ReportServer;

/** The crash screen's upload: the bundle that the app builds reaches the report server's stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class CrashReportUploadTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void uploadButtonSendsTheBundleToTheReportServer() throws Exception {
        // try-with-resources closes the server even when an assertion fails.
        try (ReportServer server = new ReportServer(folder.getRoot().toPath())) {
            AppPreferences.instance.setReportUrl(server.url());
            TwsApp.getInstance().setStartupError(new IllegalStateException("storage could not be opened"));
            Intent tap = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity screen = Robolectric.buildActivity(LauncherActivity.class, tap).setup().get();

            screen.findViewById(R.id.uploadButton).performClick();
            // the tap's own notice first, then the upload's outcome
            for (int i = 0; i < 1000 && ShadowToast.shownToastCount() < 2; i++) {
                // Waits at most 1000 passes of 20 ms, about 20 seconds, draining the looper each
                // time so the upload's result can post its toast.
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(screen.getString(R.string.LOG_FILE_WAS_UPLOADED), ShadowToast.getTextOfLatestToast());
            File[] kept = folder.getRoot().listFiles();
            assertEquals(1, kept.length);
            assertTrue(kept[0].getName(), kept[0].getName().startsWith("aTws_CRASH_"));
            // ISO-8859-1 maps each byte to one char, so the tar's raw bytes, including the
            // comment's UTF-16 encoding built the same way below, can be searched as a string.
            String bundle = new String(Files.readAllBytes(kept[0].toPath()), StandardCharsets.ISO_8859_1);
            // the tar that the app built: the report's comment and the device's log, read through logcat
            assertTrue(bundle.contains(new String("Automated error report".getBytes(StandardCharsets.UTF_16), StandardCharsets.ISO_8859_1)));
            assertTrue(bundle.contains("Android.log") && bundle.contains("--------- beginning of main"));
        }
    }
}
