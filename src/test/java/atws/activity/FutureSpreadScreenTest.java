/*
 * Opens the future spread screen for one future over a loopback session, checks the request it
 * sends and feeds it a reply with one front month holding one calendar spread. The assertions then
 * look for that front month's month, day and year among the recycler view's row texts.
 */
package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.allocation.Account;
import atws.activity.futurespread.FutureSpreadActivity;
import atws.app.R;
import atws.app.TwsApp;
import messages.FixFieldMap;
import messages.core.FixTags;
import pricing.LoopbackSession;
import pricing.TradingControl;

/** The future spreads of a future, as contract details opens them, list the front months of the reply. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class FutureSpreadScreenTest {

    /**
     * Runs even when an assertion fails, so the loopback session installed inside the test is
     * removed.
     */
    @After
    public void stop() throws Exception {
        LoopbackSession.uninstall();
    }

    @Test
    public void frontMonthsOfTheReplyAreListed() throws Exception {
        OtherScreensTest.startApp();
        LoopbackSession session = LoopbackSession.install();
        TradingControl.getInstance().setCurrentAccount(new Account("U1", null), false);
        // The conid 495512563 and exchange CME passed here come back in the request's conidex
        // field joined as 495512563@CME, as the assertion below checks.
        Intent intent = FutureSpreadActivity.createIntent(RuntimeEnvironment.getApplication(), "495512563", "CME", "ES", false);
        FutureSpreadActivity screen = Robolectric.buildActivity(FutureSpreadActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse("future spreads refused to show", screen.isFinishing());

        // The request the screen sent on opening; its field 320 value is echoed in the Q reply
        // below.
        FixFieldMap request = session.lastSent();
        assertEquals("495512563@CME", request.getFieldValue(FixTags.conidex.getTag()));
        // one front month (19 March 2027) with one back month (June) holding the calendar spread; dates in ms
        session.replyFields("Q", request.getFieldValue(320), FixTags.jsonString.getTag() + "={\"P\":{\"expiries\":[{\"expiry\":1805457600000,"
                + "\"back\":[{\"expiry\":1813320000000,\"desc\":\"Jun27\",\"contracts\":[{\"conid\":\"700001\",\"rdesc\":\"Jun27\","
                + "\"ldesc\":\"ES Mar27-Jun27\",\"regular\":true,\"strategy\":\"CAL\"}]}]}]}}");
        // The list holds row texts as separate strings, so month, day and year are each checked as
        // whole entries; the list itself is the failure message.
        List<String> shown = PortfolioScreenTest.rowTexts((RecyclerView) screen.findViewById(R.id.my_recycler_view), "MAR");
        assertTrue(shown.toString(), shown.contains("MAR") && shown.contains("19") && shown.contains("2027"));
    }
}
