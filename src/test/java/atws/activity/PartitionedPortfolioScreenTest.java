package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.connection.connect.Message2;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.allocation.Account;
import atws.activity.partitions.PartitionedPortfolioActivity;
import atws.activity.partitions.PartitionedPortfolioAdapter;
import atws.app.TwsApp;
import atws.shared.activity.partitions.PartitionType;
import atws.shared.activity.partitions.PartitionedPortfolioRow;
import messages.FixFieldMap;
import pricing.AllowedFeatures;
import pricing.LoopbackSession;
import pricing.TradingControl;

/** The portfolio in partitioned mode, for a user whose permissions allow partitions. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class PartitionedPortfolioScreenTest {

    /** One stock position as the server's snapshot gives it (see PortfolioScreenTest). */
    private static final String POSITION = "9913=r1|6119=0|7094=265598@SMART|6070=STK|7512=2|55=AAPL|7221=AAPL|76=100|73=17,250|77=+1,200";

    /** A cash balance as the server's snapshot gives it: row type 16, the currency as symbol, the amount as market value. */
    private static final String CASH = "9913=r2|6119=0|7158=16|55=EUR|73=1,500";

    private LoopbackSession session;
    private String msgType;
    private String requestId;
    private ActivityController<PartitionedPortfolioActivity> screen;

    @Before
    public void start() throws Exception {
        OtherScreensTest.startApp();
        session = LoopbackSession.install();
        TradingControl.getInstance().setCurrentAccount(new Account("U1", null), false);
    }

    @After
    public void stop() throws Exception {
        // the screen is closed, so that its subscription does not outlive the test
        screen.get().finish();
        screen.pause().stop().destroy();
        LoopbackSession.uninstall();
    }

    /**
     * Opens the screen, finds its portfolio subscription and answers it with the partition tree: one root
     * partition, its name and market value in the partition data.
     */
    private RecyclerView openWithPartitionTree() throws Exception {
        TradingControl.getInstance().getSettings().setFeature(AllowedFeatures.allowPartitionPortfolio);
        screen = Robolectric.buildActivity(PartitionedPortfolioActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertFalse("screen shown", screen.get().isFinishing());
        FixFieldMap subscription = null;
        for (Message2 message : session.sent()) {
            FixFieldMap fields = FixFieldMap.fromString(message.getText());
            if ("O".equals(fields.getFieldValue(35)) && "S".equals(fields.getFieldValue(6040)) && "U1".equals(fields.getFieldValue(1))) {
                subscription = fields;
            }
        }
        assertTrue("portfolio subscribed", subscription != null);
        msgType = subscription.getFieldValue(35);
        requestId = subscription.getFieldValue(320);
        session.replyFields(msgType, requestId, "6040=Z", "7160=P1", "7158=1", "7168=bcl=Stocks;gt=12,500;idt=+40");
        return screen.get().findViewById(atws.app.R.id.portfolio_list);
    }

    /**
     * With the partition permission the partitioned portfolio subscribes the account's portfolio; the server's
     * partition tree (sub type Z) shows as a section row with its name and market value, and a tap on the section
     * asks for its positions, whose snapshot then gives a position row under the section.
     */
    @Test
    public void partitionTreeShowsSectionsAndTheirPositions() throws Exception {
        RecyclerView list = openWithPartitionTree();
        List<String> shown = PortfolioScreenTest.rowTexts(list, "Stocks");
        assertTrue(shown.toString(), shown.contains("Stocks") && shown.contains("12,500") && shown.contains("+40"));

        int sent = session.sent().size();
        RecyclerView.ViewHolder section = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(0));
        list.getAdapter().bindViewHolder(section, 0);
        section.itemView.performClick();
        assertTrue("positions of the section asked for", session.sent().size() > sent && session.lastSentText().contains("P1"));
        session.reply(msgType, requestId, "6040=S|9901=0|9911=1|7165=P1|" + POSITION);
        PortfolioScreenTest.rowTexts(list, null);
        List<PartitionedPortfolioRow> rows = ((PartitionedPortfolioAdapter) list.getAdapter()).getSortedRows();
        assertEquals(PartitionType.SECTION, rows.get(0).getType());
        assertEquals(PartitionType.POSITION, rows.get(1).getType());
        assertEquals("AAPL", rows.get(1).getSymbol());
    }

    /**
     * A cash balance in a section shows as a cash row with its amount and its "close balance" button,
     * disabled with a warning naming the currency while it can't be converted directly.
     */
    @Test
    public void cashRowShowsItsBalanceAndTheCloseOffer() throws Exception {
        RecyclerView list = openWithPartitionTree();
        PortfolioScreenTest.rowTexts(list, "Stocks");
        RecyclerView.ViewHolder section = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(0));
        list.getAdapter().bindViewHolder(section, 0);
        section.itemView.performClick();
        session.reply(msgType, requestId, "6040=S|9901=0|9911=1|7165=P1|" + CASH);
        PortfolioScreenTest.rowTexts(list, null);
        assertEquals(PartitionType.CASH, ((PartitionedPortfolioAdapter) list.getAdapter()).getSortedRows().get(1).getType());

        RecyclerView.ViewHolder cash = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(1));
        list.getAdapter().bindViewHolder(cash, 1);
        assertEquals("1,500", ((TextView) cash.itemView.findViewById(atws.app.R.id.MARKET_VALUE)).getText().toString());
        // the available currencies come from an exchange that, in the first commit, answers itself
        // with none: the balance can't be converted directly, so its button is shown disabled with the warning
        TextView closeBalance = cash.itemView.findViewById(atws.app.R.id.close_balance_button);
        assertEquals(android.view.View.VISIBLE, closeBalance.getVisibility());
        assertFalse(closeBalance.isEnabled());
        TextView warning = cash.itemView.findViewById(atws.app.R.id.cannot_convert_directly_warning);
        assertEquals(android.view.View.VISIBLE, warning.getVisibility());
        assertTrue(warning.getText().toString(), warning.getText().toString().contains("EUR"));
    }
}
