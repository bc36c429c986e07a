package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.news.NewsListActivity;
import atws.app.TwsApp;
import messages.FixFieldMap;
import messages.core.FixTags;
import pricing.LoopbackSession;

/** The portfolio news screen, opened from the navigation menu after the app's start-up. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class NewsScreenTest {

    @After
    public void tearDown() throws Exception {
        LoopbackSession.uninstall();
    }

    /** The screen subscribes to the news and lists the headline of the server's reply. */
    @Test
    public void newsListShowsTheHeadlineOfTheReply() throws Exception {
        OtherScreensTest.startApp();
        LoopbackSession session = LoopbackSession.install();
        NewsListActivity screen = openWithReply(session, "");

        ListView list = screen.findViewById(atws.app.R.id.live_orders_list);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<TextView> texts = new ArrayList<>();
            OtherScreensTest.collect(list.getAdapter().getView(i, null, list), TextView.class, texts);
            for (TextView t : texts) shown.add(t.getText().toString());
        }
        assertTrue(shown.toString(), shown.contains("Fed holds rates"));
    }

    /** Tapping the load-more row asks for the page after the last headline shown, from its id and time. */
    @Test
    public void loadMoreAsksForTheNewsAfterTheLastHeadline() throws Exception {
        OtherScreensTest.startApp();
        LoopbackSession session = LoopbackSession.install();
        NewsListActivity screen = openWithReply(session, FixTags.newsBulkAttrib.getTag() + "=1|" + FixTags.receiptTime.getTag() + "=20261201-10:00:00|"
                + FixTags.displayTime.getTag() + "=20261201-10:00:00|");

        ListView list = screen.findViewById(atws.app.R.id.live_orders_list);
        int last = list.getAdapter().getCount() - 1;
        list.performItemClick(list.getAdapter().getView(last, null, list), last, 0);
        ShadowLooper.idleMainLooper();
        FixFieldMap more = session.lastSent();
        assertEquals("N1", more.getFieldValue(FixTags.newsId.getTag()));
        assertEquals("20261201-10:00:00", more.getFieldValue(FixTags.newsMoreFromDate.getTag()));
    }

    /** The screen from the menu, its subscription answered with one headline (N1, "Fed holds rates") and the given fields. */
    private static NewsListActivity openWithReply(LoopbackSession session, String fields) throws Exception {
        NewsListActivity screen = OtherScreensTest.open(NewsListActivity.class);
        FixFieldMap sent = session.lastSent();
        session.reply("Z", sent.getFieldValue(320), FixTags.subType.getTag() + "=P|" + fields + FixTags.newsId.getTag() + "=N1|"
                + FixTags.headline.getTag() + "=Fed holds rates|" + FixTags.newsSource.getTag() + "=BRFG");
        ShadowLooper.idleMainLooper();
        return screen;
    }
}
