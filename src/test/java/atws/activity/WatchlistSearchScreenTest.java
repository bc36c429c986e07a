/*
 * Stores a three-stock watchlist page, opens it in the quotes screen over a loopback session, and
 * drives a local symbol search through to the search results screen. start() installs the session
 * and saves the page before each test, so the watchlist loads those rows, and stop() uninstalls
 * the session. The test presses the search key and hands back the search text as the query
 * screen's result. It then builds the results screen from the next started intent and answers its
 * market-data request with a price.
 */
package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import app.allocation.Account;
import app.quote.QuotePersistentItem;
import atws.activity.quotes.QuotesActivity;
import atws.activity.quotes.QuotesSearchActivity;
import atws.app.TwsApp;
import atws.shared.activity.quotes.QuotePage;
import atws.shared.activity.watchlistsync.WatchlistSyncHelper;
import atws.shared.persistent.WatchlistPersistentItem;
import messages.FixFieldMap;
import pricing.LoopbackSession;
import pricing.TradingControl;

/** Going to a symbol on the watchlists: several matching rows open the search results screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class WatchlistSearchScreenTest {

    /**
     * The loopback session; its last sent request supplies the id (6119) that a reply must echo to
     * reach that subscription.
     */
    private LoopbackSession session;

    @Before
    public void start() throws Exception {
        OtherScreensTest.startApp();
        session = LoopbackSession.install();
        TradingControl.getInstance().setCurrentAccount(new Account("U1", null), false);
        QuotePage page = new QuotePage("Tech", false);
        page.addQuote(row("265598@SMART", "AAPL"));
        page.addQuote(row("4391@SMART", "AMD"));
        page.addQuote(row("8314@SMART", "IBM"));
        List<WatchlistPersistentItem> stored = new ArrayList<>();
        stored.add(new WatchlistPersistentItem(page));
        // Saved before any screen is built, so the watchlist set up in the test shows these three
        // rows.
        WatchlistSyncHelper.getStorage().saveItems(stored, null);
    }

    @After
    public void stop() throws Exception {
        LoopbackSession.uninstall();
    }

    /**
     * A stored stock row from its conidEx and symbol, priced in USD.
     */
    private static QuotePersistentItem row(String conidEx, String symbol) {
        return new QuotePersistentItem(conidEx, symbol, symbol, "STK", "USD", symbol, symbol, null, null, null, null, null);
    }

    /** Searching "A" lists the two matching rows under the search as title, with the prices of their market data. */
    @Test
    public void searchResultsShowTheMatchingRowsWithTheirPrices() {
        ActivityController<QuotesActivity> watchlists = Robolectric.buildActivity(QuotesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), QuotesActivity.class)).setup();
        ShadowLooper.idleMainLooper();
        QuotesActivity screen = watchlists.get();
        // The search key starts the query screen; its intent is taken next so a result can be
        // returned for it.
        screen.onKeyUp(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));
        ShadowActivity shadow = Shadows.shadowOf(screen);
        Intent query = shadow.getNextStartedActivity();
        // The watchlist is stopped before the result arrives and restarted after, as when a user
        // returns from the query screen.
        watchlists.pause().stop();
        // Hands back "A" as the local search text: AAPL and AMD contain it, IBM does not.
        shadow.receiveResult(query, Activity.RESULT_OK, new Intent().putExtra("atws.selectcontract.local_search_text", "A"));
        watchlists.restart().resume();
        ShadowLooper.idleMainLooper();

        // Given that result, the watchlist started the results screen; built from that intent, it
        // sends its own market-data request.
        QuotesSearchActivity results = Robolectric.buildActivity(QuotesSearchActivity.class, shadow.getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        FixFieldMap request = session.lastSent();
        // Echoing the request's 6119 routes the reply to that subscription; 31 carries the price
        // 142.25 the results must show.
        session.reply("i", null, "6119=" + request.getFieldValue(6119) + "|31=142.25");
        ShadowLooper.idleMainLooper();
        List<TextView> texts = new ArrayList<>();
        OtherScreensTest.collect(results.getWindow().getDecorView(), TextView.class, texts);
        List<String> shown = new ArrayList<>();
        for (TextView text : texts) {
            if (text.isShown()) {
                shown.add(text.getText().toString());
            }
        }
        // The search text becomes the results screen's title.
        assertEquals("A", ((TextView) results.getToolbar().getTitleView()).getText().toString());
        assertTrue(shown.toString(), shown.contains("AAPL") && shown.contains("AMD") && shown.contains("142.25") && !shown.contains("IBM"));
    }
}
