package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import app.login.UserCredentials;
import app.session2.UserSession;
import atws.activity.fyi.NotificationActivity;
import atws.app.SessionClient;
import atws.app.TwsApp;
import atws.shared.app.BaseClient;
import atws.shared.fyi.FyiType;
import atws.shared.persistent.UserPersistentStorage;
import com.connection.connect.ProductType;
import notify.FyiManager;
import pricing.LoopbackSession;

/** The notifications screen, opened from the navigation menu after the app's start-up. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class NotificationsScreenTest {

    @After
    public void tearDown() throws Exception {
        LoopbackSession.uninstall();
    }

    /** What the login leaves for the FYI list: a paid session of a user, its FYI subscription running. */
    private static LoopbackSession logIn() throws Exception {
        OtherScreensTest.startApp();
        LoopbackSession session = LoopbackSession.install();
        UserPersistentStorage.init("user1", RuntimeEnvironment.getApplication());
        Field user = BaseClient.class.getDeclaredField("userSession");
        user.setAccessible(true);
        user.set(SessionClient.getInstance(), new UserSession(new UserCredentials("user1", "pw", null, false), false, ProductType.PROD, true, false));
        FyiManager fyi = SessionClient.getInstance().getFyiManager();
        fyi.setCallback(SessionClient.getInstance().getIntroManager());
        fyi.connect(null);
        return session;
    }

    private static void replyJson(LoopbackSession session, String json) {
        session.reply("JP", session.lastSent().getFieldValue(320), "8082=" + json);
        ShadowLooper.idleMainLooper();
    }

    /** The FYI tab lists the notification that the server's reply to the list request carries. */
    @Test
    public void notificationsScreenShowsTheFyiOfTheReply() throws Exception {
        LoopbackSession session = logIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class)
                .putExtra("from_nav_menu", true).putExtra("atws.fyi.notification_mode", FyiType.FYI);
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(!screen.isFinishing());
        // the button to the notification settings stands in the screen's toolbar
        assertNotNull(screen.getToolbar().findViewById(atws.app.R.id.configure));

        replyJson(session, "{\"T\":22,\"V\":1,\"P\":{}}");   // the kinds of notification
        replyJson(session, "{\"T\":24,\"V\":1,\"P\":{}}");   // the user's settings of them
        replyJson(session, "{\"T\":\"N\",\"V\":1,\"P\":{\"MO\":true,\"BN\":1,\"E\":[{\"ID\":\"a1\",\"D\":1765600000,"
                + "\"MS\":\"Order filled\",\"FC\":\"TR\",\"FN\":\"Trades\",\"FD\":\"ORDERS\"}]}}");

        ListView list = screen.findViewById(atws.app.R.id.fyi_list_view);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<TextView> texts = new ArrayList<>();
            OtherScreensTest.collect(list.getAdapter().getView(i, null, list), TextView.class, texts);
            for (TextView t : texts) shown.add(t.getText().toString());
        }
        assertTrue(shown.toString(), shown.contains("Order filled"));
    }

    /** A notification whose text is HTML with a colour '#c00' and a '50%': its full page is handed to the web view, not cut at the '#'. */
    @Test
    public void notificationsScreenShowsTheHtmlWhole() throws Exception {
        LoopbackSession session = logIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class)
                .putExtra("from_nav_menu", true).putExtra("atws.fyi.notification_mode", FyiType.FYI);
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        String html = "<p style='color:#c00'>Margin at 50%</p>";
        replyJson(session, "{\"T\":22,\"V\":1,\"P\":{}}");
        replyJson(session, "{\"T\":24,\"V\":1,\"P\":{}}");
        replyJson(session, "{\"T\":\"N\",\"V\":1,\"P\":{\"MO\":true,\"BN\":1,\"E\":[{\"ID\":\"a1\",\"D\":1765600000,"
                + "\"MS\":\"Margin call\",\"MD\":\"" + html + "\",\"FC\":\"TR\",\"FN\":\"Trades\",\"FD\":\"ORDERS\"}]}}");

        ListView list = screen.findViewById(atws.app.R.id.fyi_list_view);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);   // the row opened
        list.getAdapter().getView(0, null, list).findViewById(atws.app.R.id.fyi_show_html_button).performClick();
        // its HTML asked as dialog 99; Robolectric's showDialog calls only onCreateDialog(int), so the dialog is created
        // with the HTML in its arguments and shown here as Android does it
        assertEquals(99, (int) Shadows.shadowOf(screen).getLastShownDialogId());
        Bundle args = new Bundle();
        args.putString("extended_html", html);
        Method create = Activity.class.getDeclaredMethod("onCreateDialog", int.class, Bundle.class);
        create.setAccessible(true);
        Dialog dialog = (Dialog) create.invoke(screen, 99, args);
        dialog.show();
        WebView web = dialog.findViewById(atws.app.R.id.extended_fyi_web_view);
        ShadowWebView.LoadDataWithBaseURL page = Shadows.shadowOf(web).getLastLoadDataWithBaseURL();
        assertNotNull("page handed as a data: URL, which ends at its '#'", page);
        assertEquals(html, page.data);
    }

    /** A session without a paid account is refused the notifications: the screen closes at once. */
    @Test
    public void notificationsScreenIsRefusedWithoutAPaidAccount() throws Exception {
        OtherScreensTest.startApp();
        LoopbackSession.install();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class).putExtra("from_nav_menu", true);
        // a screen finished in its creation goes no further (Android neither starts nor resumes it)
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class, intent).create().get();
        assertTrue(screen.isFinishing());
    }
}
