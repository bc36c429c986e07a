/*
 * Tests portfolio and positions requests through a LoopbackSession. Each test calls a
 * TradingControl request method, reads the sent fields back with lastSent, and then replies under
 * the returned request id. Callbacks add rows or error strings to received, so one assertion can
 * check both what arrived and how many times.
 */
package pricing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import messages.FixFieldMap;
import messages.core.FixTags;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import portfolio.PortfolioCallback;
import portfolio.PortfolioSnapshot;
import portfolio.PositionsCallback;

/** Portfolio and positions requests: what TradingControl sends, and where the reply ends up. */
@RunWith(RobolectricTestRunner.class)
@Config(application = atws.app.TwsApp.class)
public class PortfolioRequestsTest {

    private LoopbackSession session;
    private final TradingControl control = TradingControl.getInstance();
    private final List<Object> received = new ArrayList<>();

    @Before
    public void connect() throws Exception {
        // A new session for each test; uninstall clears it again from the shared TradingControl.
        session = LoopbackSession.install();
    }

    @After
    public void disconnect() throws Exception {
        LoopbackSession.uninstall();
    }

    /**
     * Builds one tag=value pair; fields joins pairs with '|', which reply turns into SOH.
     */
    private static String f(FixTags.FixTag tag, Object value) {
        return tag.getTag() + "=" + value;
    }

    private static String fields(String... parts) {
        return String.join("|", parts);
    }

    /**
     * Rows are stored as the list object itself, so received.get(0) is the whole reply.
     */
    private final PositionsCallback positions = new PositionsCallback() {
        @Override public void onPositions(List<PortfolioSnapshot.Row> rows) { received.add(rows); }
        @Override public void onError(String error) { received.add("error:" + error); }
    };

    @Test
    public void positionsRequestHoldsTheQueryAndReplyReachesTheCallback() throws Exception {
        // The account goes in tag 1, the query type in its own tag, and the JSON object in the
        // payload tag as text. The returned id is what the reply must carry.
        String id = control.requestPositions("U1", 'P', new JSONObject().put("sort", "pnl"), positions);
        FixFieldMap sent = session.lastSent();
        assertEquals("PS", sent.getFieldValue(35));
        assertEquals("U1", sent.getFieldValue(1));
        assertEquals("P", sent.getFieldValue(FixTags.queryType.getTag()));
        assertTrue(sent.getFieldValue(FixTags.jsonPayload.getTag()).contains("pnl"));

        // The row accessors are expected to return the field text unchanged: "100", not a parsed
        // number.
        session.reply("PS", id, fields(f(FixTags.conidex, "265598"), f(FixTags.position, "100"), f(FixTags.averagePrice, "12.5")));
        List<?> rows = (List<?>) received.get(0);
        PortfolioSnapshot.Row row = (PortfolioSnapshot.Row) rows.get(0);
        assertEquals("265598", row.conidex());
        assertEquals("100", row.position());
        assertEquals("12.5", row.averagePrice());
    }

    @Test
    public void errorReplyReachesTheErrorPath() {
        String id = control.requestPositions("U1", 'P', null, positions);
        // Comparing the whole list shows that the error path runs only once and onPositions does
        // not run.
        session.reply("PS", id, fields(f(FixTags.errorCode, 321), f(FixTags.text, "No such account")));
        assertEquals(Arrays.asList("error:No such account"), received);
    }

    /** A reply listing several positions repeats the row tags; every row must reach the callback. */
    @Test
    public void everyPositionOfAReplyReachesTheCallback() {
        // The repeated conidex and position tags form two rows, and both must arrive in one call.
        String id = control.requestPositions("U1", 'P', null, positions);
        session.reply("PS", id, fields(f(FixTags.conidex, "265598"), f(FixTags.position, "100"),
                f(FixTags.conidex, "8314"), f(FixTags.position, "-5")));
        assertEquals(2, ((List<?>) received.get(0)).size());
    }

    @Test
    public void portfolioSnapshotRequestAndReply() {
        // The holder id is sent as "5", true as "1" and the data flags as "3".
        String id = control.requestPortfolio(5L, true, 3L, new PortfolioCallback() {
            @Override public void onPortfolio(List<PortfolioSnapshot.Row> rows, boolean snapshot) {
                received.add(snapshot + ":" + rows.get(0).marketValue());
            }
            @Override public void onError(String error) { received.add(error); }
        });
        FixFieldMap sent = session.lastSent();
        assertEquals("PO", sent.getFieldValue(35));
        assertEquals("5", sent.getFieldValue(FixTags.postionsHolderId.getTag()));
        assertEquals("1", sent.getFieldValue(FixTags.snapshotSub.getTag()));
        assertEquals("3", sent.getFieldValue(FixTags.dataFlags.getTag()));
        // The market value "1,250" must reach the callback as text with its comma, marked as a
        // snapshot.
        session.reply("PO", id, fields(f(FixTags.conidex, "265598"), f(FixTags.marketValue, "1,250")));
        assertEquals(Arrays.asList("true:1,250"), received);
    }

    /** The scan parameters come as repeated tags; each offered value must reach the callback. */
}
