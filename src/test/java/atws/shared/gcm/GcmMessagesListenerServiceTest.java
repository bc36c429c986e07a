/*
 * Delivers push intents to the listener service under Robolectric and checks which notifications
 * get posted. push builds the intent and deliver starts the service, drains the main looper and
 * returns the notification manager, whose shadow the test reads.
 */
package atws.shared.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import atws.app.TwsApp;

import com.google.android.gms.gcm.GcmListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A push message handed to the Play Services stand-in reaches the app's listener service. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class GcmMessagesListenerServiceTest {

    /**
     * The sender extra is always set, but title, message and ibllc are added only when title is
     * non-null, so push(null, null, null) gives an intent that carries only the sender.
     */
    private static Intent push(String title, String message, String ibllc) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GcmMessagesListenerService.class);
        intent.putExtra(GcmListenerService.EXTRA_FROM, "1234567890");
        if (title != null) {
            intent.putExtra("title", title);
            intent.putExtra("message", message);
            intent.putExtra("ibllc", ibllc);
        }
        return intent;
    }

    private static NotificationManager deliver(Intent intent) {
        // The service is created and then started with flags 0 and start id 1.
        Robolectric.buildService(GcmMessagesListenerService.class, intent).create().startCommand(0, 1);
        // Work the service posts to the main looper runs only when the looper is idled, so reading
        // notifications before this would miss them.
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A message without data, or whose data is no JSON object, is dropped without a notice. */
    @Test
    public void emptyOrUnreadablePushShowsNothing() {
        // The manager comes from the one application, so this same instance also sees what the two
        // later deliveries post.
        NotificationManager manager = deliver(push(null, null, null));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // One push has an ibllc that is no JSON and one has a null ibllc; neither may add a
        // notification.
        deliver(push("Title", "Text", "not json"));
        deliver(push("Title", "Text", null));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
