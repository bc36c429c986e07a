package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.allocation.Account;
import app.quote.QuotePersistentItem;
import atws.activity.quotes.QuotesActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.activity.quotes.QuotePage;
import atws.shared.activity.watchlistsync.WatchlistSyncHelper;
import atws.shared.persistent.WatchlistPersistentItem;
import atws.shared.ui.table.PnlColumn;
import atws.ui.table.TableTabs;
import com.connection.connect.Message2;
import messages.FixFieldMap;
import pricing.LoopbackSession;
import pricing.TradingControl;

/** The watchlists screen, opened after the app's start-up on the user's stored watchlists. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuotesScreenTest {

    private LoopbackSession session;

    @Before
    public void start() throws Exception {
        OtherScreensTest.startApp();
        session = LoopbackSession.install();
        TradingControl.getInstance().setCurrentAccount(new Account("U1", null), false);
        List<WatchlistPersistentItem> stored = new ArrayList<>();
        stored.add(watchlist("Tech", 265598));
        stored.add(watchlist("Energy", 8314));
        WatchlistSyncHelper.getStorage().saveItems(stored, null);
    }

    @After
    public void stop() throws Exception {
        LoopbackSession.uninstall();
    }

    private static WatchlistPersistentItem watchlist(String name, int conid) {
        QuotePage page = new QuotePage(name, false);
        page.addQuote(new QuotePersistentItem(conid, "SMART"));
        return new WatchlistPersistentItem(page);
    }

    /** The screen asks market data for the watchlist's row and shows the reply's symbol and last price in it. */
    @Test
    public void quoteRowShowsSymbolAndLastPriceOfTheReply() {
        QuotesActivity screen = OtherScreensTest.open(QuotesActivity.class);
        FixFieldMap request = lastQuoteRequest();
        assertEquals("265598@SMART", request.getFieldValue(7094));
        session.reply("i", null, "6119=" + request.getFieldValue(6119) + "|55=AAPL|31=189.50");
        ShadowLooper.idleMainLooper();
        List<String> shown = shownTexts(screen);
        assertTrue(shown.toString(), shown.contains("AAPL") && shown.contains("189.50"));
    }

    /** The change column shows the reply's change, and a full-access session's rows carry the position and P&L rows. */
    @Test
    public void quoteRowShowsChangeOfTheReplyBesidePositionRows() {
        QuotesActivity screen = OtherScreensTest.open(QuotesActivity.class);
        FixFieldMap request = lastQuoteRequest();
        assertEquals("265598@SMART", request.getFieldValue(7094));
        session.reply("i", null, "6119=" + request.getFieldValue(6119) + "|55=AAPL|31=189.50|82=+1.25");
        ShadowLooper.idleMainLooper();
        List<String> shown = shownTexts(screen);
        assertTrue(shown.toString(), shown.contains("AAPL") && shown.contains("+1.25"));
        assertTrue(TableTabs.watchlist.findLayout("q").getExtraColumns().stream().anyMatch(c -> c instanceof PnlColumn));
    }

    /** Picking another watchlist's tab makes it the current page and asks market data for its rows. */
    @Test
    public void switchingTabsSubscribesTheOtherWatchlist() {
        QuotesActivity screen = OtherScreensTest.open(QuotesActivity.class);
        // view animations do not run here: pages switch at once, as with animations turned off
        atws.shared.ui.PageSwiper.setAnimationsEnabled(false);
        TabLayout tabs = screen.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        assertEquals("Energy", screen.getWatchlists().getCurrentPage().getName());
        assertEquals("8314@SMART", session.lastSent().getFieldValue(7094));
    }

    /** The last market-data request sent (a chart request may follow it). */
    private FixFieldMap lastQuoteRequest() {
        FixFieldMap request = null;
        for (Message2 message : session.sent()) {
            FixFieldMap fields = FixFieldMap.fromString(message.getText());
            request = fields.getFieldValue(7094) != null ? fields : request;
        }
        return request;
    }

    /** The texts the user sees in the current page's table. */
    private static List<String> shownTexts(QuotesActivity screen) {
        View page = screen.findViewById(R.id.swiper);
        View list = ((android.widget.ViewFlipper) page).getCurrentView().findViewById(R.id.quotes_list);
        List<TextView> texts = new ArrayList<>();
        OtherScreensTest.collect(list, TextView.class, texts);
        List<String> shown = new ArrayList<>();
        for (TextView text : texts) {
            if (text.isShown()) {
                shown.add(text.getText().toString());
            }
        }
        return shown;
    }
}
