/*
 * Tests news headline requests through a LoopbackSession installed as TradingControl's connection.
 * subscribe sends the Z request and returns its request id. reply feeds back a Z message with that
 * id, and the listener records each status or error as a string so the outcome can be checked in
 * one assertion.
 */
package pricing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.ObjectVector;
import app.order.StatusListener;

import java.util.ArrayList;
import java.util.List;

import messages.FixFieldMap;
import messages.core.FixTags;

import news.NewsDataRecord;
import news.NewsStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** News headlines requested through TradingControl, parsed from the reply and stored. */
@RunWith(RobolectricTestRunner.class)
@Config(application = atws.app.TwsApp.class)
public class NewsStorageTest {

    /**
     * A new session is installed for each test.
     */
    private LoopbackSession session;
    private final List<String> events = new ArrayList<>();

    private final StatusListener listener = new StatusListener() {
        // Records the snapshot flag and the number of ids, so two headlines in a snapshot appear
        // as "true:2".
        @Override public void onStatus(ObjectVector ids, boolean snapshot) { events.add(snapshot + ":" + ids.size()); }
        @Override public void onError(String message) { events.add("error:" + message); }
    };

    @Before
    public void connect() throws Exception {
        session = LoopbackSession.install();
    }

    /**
     * Clears the connection and the logged-in and connected flags from the shared TradingControl
     * singleton, so no test inherits a session.
     */
    @After
    public void disconnect() throws Exception {
        LoopbackSession.uninstall();
    }

    /** The reply is keyed by the storage's news id under the subtype of the request. */
    private void reply(String id, String fields) {
        session.reply("Z", id, FixTags.subType.getTag() + "=C|" + FixTags.serverId.getTag() + "=N|" + fields);
    }

    /**
     * Checks that the outgoing request is type Z with news id 265598. It returns tag 320 so the
     * reply can be matched to this request.
     */
    private String subscribe(NewsStorage storage) {
        storage.subscribe(listener, "265598", null, false);
        FixFieldMap sent = session.lastSent();
        assertEquals("Z", sent.getFieldValue(35));
        assertEquals("265598", sent.getFieldValue(FixTags.newsId.getTag()));
        return sent.getFieldValue(320);
    }

    @Test
    public void headlinesOfTheReplyAreStoredByNewsId() {
        // The storage is built with the same "N" that reply puts in the server id field.
        NewsStorage storage = new NewsStorage("N", null);
        String id = subscribe(storage);
        // Each newsId opens a new headline row. A bulk attribute of 1 is expected to make
        // isMoreAvailable true.
        reply(id, FixTags.newsId.getTag() + "=N1|" + FixTags.headline.getTag() + "=Fed holds rates|"
                + FixTags.newsId.getTag() + "=N2|" + FixTags.headline.getTag() + "=Oil up|"
                + FixTags.newsBulkAttrib.getTag() + "=1");
        assertEquals("[true:2]", events.toString());
        NewsDataRecord second = (NewsDataRecord) storage.getOrders().get("N2");
        assertEquals("Oil up", second.getHeadline());
        assertTrue(storage.isMoreAvailable());
    }

    @Test
    public void errorReplyReachesTheListener() {
        NewsStorage storage = new NewsStorage("N", null);
        String id = subscribe(storage);
        // An error code with text is expected to reach onError with the text alone, and no status.
        reply(id, FixTags.errorCode.getTag() + "=5|" + FixTags.text.getTag() + "=News not permitted");
        assertEquals("[error:News not permitted]", events.toString());
    }
}
