/*
 * Opens the portfolio news list, answers its subscription with one headline and taps the first
 * row, checking that the started intent names the details screen. That intent then builds the
 * details screen, whose own request must name the tapped story N1. The "D" reply carries the story
 * text hex-encoded, and the test checks the headline view, the page handed to the web view and
 * that the back arrow finishes the screen.
 */
package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.news.NewsDetailsActivity;
import atws.activity.news.NewsListActivity;
import atws.app.TwsApp;
import messages.FixFieldMap;
import messages.core.FixTags;
import pricing.LoopbackSession;

/** A story tapped in the portfolio news opens in the news details screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class NewsDetailsScreenTest {

    @After
    public void tearDown() throws Exception {
        LoopbackSession.uninstall();
    }

    /**
     * Encodes each byte of the text as two uppercase hex digits, e.g. "Ra" gives "5261"; an empty
     * text gives an empty string.
     */
    private static String hex(String text) {
        StringBuilder out = new StringBuilder();
        // %02X keeps two digits for every byte, including those below 0x10, and a negative byte
        // prints as its unsigned value.
        for (byte b : text.getBytes()) out.append(String.format("%02X", b));
        return out.toString();
    }

    /** The details screen asks for the tapped story and shows its headline and text. */
    @Test
    public void tappedStoryShowsItsHeadlineAndText() throws Exception {
        OtherScreensTest.startApp();
        LoopbackSession session = LoopbackSession.install();
        NewsListActivity list = OtherScreensTest.open(NewsListActivity.class);
        FixFieldMap sent = session.lastSent();
        session.reply("Z", sent.getFieldValue(320), FixTags.subType.getTag() + "=P|" + FixTags.newsId.getTag() + "=N1|" + FixTags.headline.getTag() + "=Fed holds rates|"
                + FixTags.newsSource.getTag() + "=BRFG");
        ShadowLooper.idleMainLooper();
        ListView rows = list.findViewById(atws.app.R.id.live_orders_list);
        // Clicks row 0 with the view the adapter makes for it, which runs the list's item click
        // handler.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        // The intent the list asked Android to start; the test builds the details screen from it
        // itself, so the extras the list put in reach the screen.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(NewsDetailsActivity.class.getName(), intent.getComponent().getClassName());

        NewsDetailsActivity screen = Robolectric.buildActivity(NewsDetailsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(!screen.isFinishing());
        // Now the details screen's request, which must carry the id of the tapped story.
        FixFieldMap request = session.lastSent();
        assertEquals("N1", request.getFieldValue(FixTags.newsId.getTag()));
        // newsContent goes hex-encoded; the check below expects the plain text in the page, so the
        // screen must decode it.
        session.reply("Z", request.getFieldValue(320), FixTags.subType.getTag() + "=D|" + FixTags.newsId.getTag() + "=N1|" + FixTags.headline.getTag() + "=Fed holds rates|"
                + FixTags.newsProvider.getTag() + "=Briefing|" + FixTags.newsContent.getTag() + "=" + hex("Rates stay at 4.5%.") + "|" + FixTags.newsAttrib.getTag() + "=4");
        ShadowLooper.idleMainLooper();

        assertEquals("Fed holds rates", ((TextView) screen.findViewById(atws.app.R.id.news_headline)).getText().toString());
        WebView story = screen.findViewById(atws.app.R.id.news_web_view);
        // Holds the data last passed to loadDataWithBaseURL on this web view.
        String html = shadowOf(story).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Rates stay at 4.5%."));

        // the toolbar's back arrow closes the story
        screen.getToolbar().getNavigationView().performClick();
        // The click on the back arrow leaves the screen finishing.
        assertTrue(screen.isFinishing());
    }
}
