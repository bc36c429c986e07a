package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.fyi.NotificationActivity;
import atws.app.TwsApp;
import atws.shared.gcm.GcmMessagesListenerService;

/** A pushed FYI notification, delivered while logged out and tapped once logged in to the trading server's stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class PushNotificationScreenTest {

    /** The tap opens the notifications screen of the app (the launcher, which restarts the process, is not what it opens). */
    @Test
    public void tappedPushOpensTheNotificationsScreen() throws Exception {
        OtherScreensTest.startApp();
        Bundle push = new Bundle();
        push.putString("title", "Trades");
        push.putString("message", "Order filled");
        push.putString("ibllc", "{\"ID\":\"a1\",\"badge\":1}");
        GcmMessagesListenerService.notifyRegularGcm(push);
        ShadowLooper.idleMainLooper();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = Shadows.shadowOf(manager).getAllNotifications().get(0);

        ServerLogin.logIn(ServerLogin.server(), "user1");
        Intent tap = Shadows.shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("a1", tap.getStringExtra("atws.fyi.log_id"));
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class, tap).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(screen.isFinishing());
    }
}
