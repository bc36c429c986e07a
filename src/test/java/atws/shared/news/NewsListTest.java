/*
 * Builds news rows from reply messages that carry an id, a headline and a source, and shows them
 * through a table adapter with the news row layout and a NewsHeadlineTable column set. The test
 * inflates each row with getView and checks the headline text, the source line and the headline
 * colour. An unseen row's colour must differ from a seen one's. ResourceLookup is initialized in
 * setUp before the adapter is built, so rendering can resolve resources.
 */
package atws.shared.news;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import atws.shared.AppResources.ColorIds;
import atws.shared.AppResources.LayoutIds;
import atws.shared.AppResources.ViewIds;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.ArrayRowTableAdapter;
import atws.shared.util.ViewUtils;

import messages.Message2;
import messages.core.FixTags;

import news.NewsDataRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The news list: headline records of a reply shown by the headline column in the news row. */
@RunWith(RobolectricTestRunner.class)
public class NewsListTest {

    private Activity activity;
    private ArrayRowTableAdapter<NewsRow> adapter;

    /**
     * The three values go in as tags of one reply, the record is built from that reply, and unseen
     * becomes the record's stale flag, which is what drives the colour check.
     */
    private static NewsRow headline(String id, String text, String source, boolean unseen) {
        Message2 reply = new Message2("Z");
        reply.add(FixTags.newsId.wrapString(id));
        reply.add(FixTags.headline.wrapString(text));
        reply.add(FixTags.newsSource.wrapString(source));
        NewsDataRecord record = new NewsDataRecord(reply);
        record.setStale(unseen);
        return new NewsRow(record);
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ResourceLookup.initialize(activity.getApplication());
        // The empty braces make an anonymous subclass of the adapter.
        adapter = new ArrayRowTableAdapter<NewsRow>(activity, LayoutIds.news_list_row, new NewsHeadlineTable(true)) {
        };
        // The order of adding sets the positions: 0 is the stale row, 1 the seen one.
        adapter.getRowList().add(headline("N1", "Fed holds rates", "BRFG", true));
        adapter.getRowList().add(headline("N2", "Oil up", "DJNL", false));
    }

    @Test
    public void headlinesAreShownWithTheirSourceAndUnseenOnesStandOut() {
        FrameLayout parent = new FrameLayout(activity);
        // With a null convert view, getView inflates a new row view for each position.
        View first = adapter.getView(0, null, parent);
        View second = adapter.getView(1, null, parent);

        TextView unseen = (TextView) first.findViewById(ViewIds.news_headline);
        TextView seen = (TextView) second.findViewById(ViewIds.news_headline);
        assertEquals("Fed holds rates", unseen.getText().toString());
        assertEquals("Oil up", seen.getText().toString());

        TextView source = (TextView) second.findViewById(ViewIds.news_second_line);
        assertEquals(View.VISIBLE, source.getVisibility());
        // The second line shows the source followed by a bullet and a space, for example "DJNL •
        // ".
        assertEquals("DJNL \u2022 ", source.getText().toString());

        // Expected colours come from the theme through resolveColor, so the check holds whatever
        // the theme defines: primary for the stale row, secondary for the other.
        assertEquals(ViewUtils.resolveColor(unseen, ColorIds.primary_text), unseen.getCurrentTextColor());
        assertEquals(ViewUtils.resolveColor(seen, ColorIds.secondary_text), seen.getCurrentTextColor());
    }
}
