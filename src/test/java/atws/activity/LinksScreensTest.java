/*
 * Checks the navigation menu's link screens against a loopback session. Each test starts the app,
 * installs LoopbackSession, opens a screen as if from the menu, and reads the request that screen
 * sent. It answers with a reply carrying the request's field 320, idles the main looper and reads
 * the list rows. tearDown uninstalls the session and clears the OcraHandler instance, so no test
 * inherits another's state.
 */
package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.links.AboutLinksActivity;
import atws.activity.links.AccountLinksActivity;
import atws.activity.links.LinksListActivity;
import atws.activity.links.WebViewActivity;
import atws.activity.privatelabel.PrivateLabelInfoActivity;
import atws.app.TwsApp;
import messages.FixFieldMap;
import pricing.LoopbackSession;
import pricing.OcraHandler;

import static org.robolectric.Shadows.shadowOf;

/** The link lists of the navigation menu and the web page a link opens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class LinksScreensTest {

    @After
    public void tearDown() throws Exception {
        LoopbackSession.uninstall();
        OcraHandler.getInstance().clear();
    }

    /**
     * The from_nav_menu extra marks the screen as opened from the menu, and idling the main looper
     * runs its posted start-up work. A screen that finishes itself during setup fails the assert
     * instead of being returned.
     */
    private static <T extends Activity> T openFromMenu(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent.putExtra("from_nav_menu", true)).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.getSimpleName() + " refused to show", !activity.isFinishing());
        return activity;
    }

    private static List<String> rows(Activity screen) {
        ListView list = screen.findViewById(atws.app.R.id.scanners_list);
        List<String> shown = new ArrayList<>();
        // Each row is built through the adapter's getView with no recycled view, so rows are read
        // even if the ListView has not laid them out. Every TextView's text is added, so one row
        // can add several entries.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<TextView> texts = new ArrayList<>();
            OtherScreensTest.collect(list.getAdapter().getView(i, null, list), TextView.class, texts);
            for (TextView t : texts) shown.add(t.getText().toString());
        }
        return shown;
    }

    /** Research lists the server's research links; a tapped link opens in the web page screen, which loads its URL. */
    @Test
    public void researchLinkOpensItsPageInTheWebView() throws Exception {
        OtherScreensTest.startApp();
        LoopbackSession session = LoopbackSession.install();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LinksListActivity.class).putExtra("atws.activity.links.linksType", "Research");
        LinksListActivity screen = openFromMenu(LinksListActivity.class, intent);
        FixFieldMap sent = session.lastSent();
        assertEquals("Research", sent.getFieldValue(7258));
        // The reply repeats the request's field 320, tying it to that request. Its payload is
        // pipe-separated tag=value pairs, here one link named Market outlook with its URL in 7259.
        session.reply("B", sent.getFieldValue(320), "7258=Research|58=Market outlook|7259=https://research.invalid/outlook");
        ShadowLooper.idleMainLooper();
        assertEquals("[Market outlook]", rows(screen).toString());

        ListView list = screen.findViewById(atws.app.R.id.scanners_list);
        // The row click only records an intent. It is taken from getNextStartedActivity and the
        // web page screen is built from it by hand, so the URL and title checks read what
        // WebViewActivity gets from that intent.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent next = shadowOf(screen).getNextStartedActivity();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        WebView web = page.findViewById(atws.app.R.id.tws_web_view);
        assertEquals("https://research.invalid/outlook", shadowOf(web).getLastLoadedUrl());
        assertEquals("Market outlook", ((TextView) page.getToolbar().getTitleView()).getText().toString());
    }

    /** Account management lists the account links of the server's reply. */
    @Test
    public void accountLinksShowTheLinksOfTheReply() throws Exception {
        OtherScreensTest.startApp();
        LoopbackSession session = LoopbackSession.install();
        AccountLinksActivity screen = openFromMenu(AccountLinksActivity.class, new Intent(RuntimeEnvironment.getApplication(), AccountLinksActivity.class));
        FixFieldMap sent = session.lastSent();
        assertEquals("account", sent.getFieldValue(7258));
        // Two repeats of the 7258, 58 and 7259 group give two rows, expected in the order of the
        // reply.
        session.reply("B", sent.getFieldValue(320), "7258=account|58=Statements|7259=https://account.invalid/statements|7258=account|58=Transfer funds|7259=https://account.invalid/transfer");
        ShadowLooper.idleMainLooper();
        assertEquals("[Statements, Transfer funds]", rows(screen).toString());
    }

    /** Help of a private label lists its phone numbers before its web links. */
    @Test
    public void privateLabelHelpListsPhonesThenLinks() throws Exception {
        OtherScreensTest.startApp();
        LoopbackSession session = LoopbackSession.install();
        PrivateLabelInfoActivity screen = openFromMenu(PrivateLabelInfoActivity.class, new Intent(RuntimeEnvironment.getApplication(), PrivateLabelInfoActivity.class));
        FixFieldMap sent = session.lastSent();
        // The reply's type is copied from the request's field 35 rather than fixed. The website
        // comes first in the reply, yet the phone must be listed first. The phone's row text
        // begins with its label and an opening parenthesis, so only that prefix is checked.
        session.reply(sent.getFieldValue(35), sent.getFieldValue(320), "58=Our website|7259=https://label.invalid|58=Support desk|" + messages.core.FixTags.whiteLabeledPhone.getTag() + "=5550100");
        ShadowLooper.idleMainLooper();
        List<String> shown = rows(screen);
        assertEquals(2, shown.size());
        assertTrue(shown.toString(), shown.get(0).startsWith("Support desk (") && shown.get(1).equals("Our website"));
    }

    /** Help lists the about links once the server allows them. */
    @Test
    public void helpListsTheAboutLinksTheServerAllows() throws Exception {
        OtherScreensTest.startApp();
        LoopbackSession session = LoopbackSession.install();
        // The allowed-features reply goes out before the screen opens, so the feature is already
        // allowed when it starts. Its value is a bit mask with only the allowAboutLinks index set.
        session.reply("AF", null, messages.core.FixTags.allowedFeatures.getTag() + "=" + (1L << pricing.AllowedFeatures.allowAboutLinks.getIndex()));
        AboutLinksActivity screen = openFromMenu(AboutLinksActivity.class, new Intent(RuntimeEnvironment.getApplication(), AboutLinksActivity.class));
        FixFieldMap sent = session.lastSent();
        assertEquals("about", sent.getFieldValue(7258));
        session.reply("B", sent.getFieldValue(320), "7258=about|58=Release notes|7259=https://help.invalid/notes|7258=about|58=Privacy|7259=https://help.invalid/privacy");
        ShadowLooper.idleMainLooper();
        assertEquals("[Release notes, Privacy]", rows(screen).toString());
    }
}
