package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.connection.connect.Message2;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.allocation.Account;
import atws.activity.portfolio.PortfolioActivity;
import atws.app.TwsApp;
import messages.FixFieldMap;
import pricing.LoopbackSession;
import pricing.TradingControl;

/** The portfolio screen, created after the app's own start-up and fed through the loopback session. */
@RunWith(RobolectricTestRunner.class)
// a phone's screen, 1080x1920, drawn with native graphics: header texts measured as drawn
@Config(application = TwsApp.class, qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PortfolioScreenTest {

    /** One stock position as the server's snapshot gives it: row index 0, 100 shares, market value, unrealized P&L. */
    private static final String POSITION = "9913=r1|6119=0|7094=265598@SMART|6070=STK|7512=2|55=AAPL|7221=AAPL|76=100|73=17,250|77=+1,200";

    private LoopbackSession session;
    private PortfolioActivity screen;
    private FixFieldMap subscription;

    @Before
    public void start() throws Exception {
        OtherScreensTest.startApp();
        session = LoopbackSession.install();
        TradingControl.getInstance().setCurrentAccount(new Account("U1", null), false);
        screen = OtherScreensTest.open(PortfolioActivity.class);
        subscription = portfolioSubscription();
        // the snapshot (sub type S) of the first page, one row
        reply("6040=S|9901=0|9911=1|" + POSITION);
    }

    @After
    public void stop() throws Exception {
        LoopbackSession.uninstall();
    }

    /** The position of the snapshot shows as a row: symbol, position size and unrealized P&L. */
    @Test
    public void positionRowShowsItsValues() throws Exception {
        List<String> shown = rowTexts("+1,200");
        assertTrue(shown.toString(), shown.contains("AAPL") && shown.contains("100") && shown.contains("+1,200"));
        // neighbouring column headers are drawn apart: the position's and the unrealized P&L's texts leave a gap between them
        View window = screen.getWindow().getDecorView();
        float gap = drawnText(window, "UNREALIZED P&L")[0] - drawnText(window, "POS")[1];
        assertTrue("gap " + gap, gap >= 4 * window.getResources().getDisplayMetrics().density);
    }

    /** Where the shown text view with the text draws it: its left and right ends in the window. */
    private static float[] drawnText(View root, String text) {
        List<TextView> texts = new ArrayList<>();
        OtherScreensTest.collect(root, TextView.class, texts);
        TextView view = texts.stream().filter(t -> t.isShown() && text.contentEquals(t.getText())).findFirst()
                .orElseThrow(() -> new AssertionError(text + " not shown"));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float left = Float.MAX_VALUE;
        float right = 0;
        for (int i = 0; i < view.getLayout().getLineCount(); i++) {
            left = Math.min(left, view.getLayout().getLineLeft(i));
            right = Math.max(right, view.getLayout().getLineRight(i));
        }
        float x = at[0] + view.getTotalPaddingLeft();
        return new float[] {x + left, x + right};
    }

    /** A position closed to zero is deleted by the server (sub type D at its row index) and leaves the list. */
    @Test
    public void deletedPositionLeavesTheList() throws Exception {
        assertTrue(rowTexts("AAPL").contains("AAPL"));
        reply("6040=D|9913=r1|6119=0");
        assertFalse(rowTexts(null).contains("AAPL"));
    }

    /**
     * The UNREALIZED P&L header touched where it lies asks the server for the positions by unrealized P&L (9903=P), not
     * reversed; with the sorted snapshot in, touched again, reversed.
     */
    @Test
    public void headerTouchAsksTheServerForTheSort() throws Exception {
        rowTexts("AAPL");
        for (String reversed : new String[]{"0", "1"}) {
            int before = session.sent().size();
            List<TextView> texts = new ArrayList<>();
            OtherScreensTest.collect(screen.getWindow().getDecorView(), TextView.class, texts);
            OptionExerciseScreenTest.tap(screen, texts.stream().filter(t -> t.isShown() && "UNREALIZED P&L".contentEquals(t.getText())).findFirst().get());
            FixFieldMap sort = null;
            for (int i = 0; i < 100 && sort == null; i++) {
                ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
                for (Message2 message : session.sent().subList(before, session.sent().size())) {
                    FixFieldMap fields = FixFieldMap.fromString(message.getText());
                    sort = "T".equals(fields.getFieldValue(6040)) ? fields : sort;
                }
            }
            assertTrue("no sort asked for", sort != null);
            assertEquals("P", sort.getFieldValue(9903));
            assertEquals(reversed, sort.getFieldValue(9904));
            // the sorted snapshot, its P&L moved on
            reply("6040=S|9901=0|9911=1|" + POSITION.replace("+1,200", "+1,30" + reversed));
            rowTexts("+1,30" + reversed);
        }
    }

    /**
     * Sorted by UNREALIZED P&L, reversed by a second touch, a gap in the server's generations (a delete that skips one)
     * makes the app fetch the positions again (6040=F): it asks for them in the order the user chose.
     */
    @Test
    public void fetchAfterAGapKeepsTheChosenSort() throws Exception {
        rowTexts("AAPL");
        FixFieldMap sort = null;
        for (int touch = 0; touch < 2; touch++) {
            List<TextView> texts = new ArrayList<>();
            OtherScreensTest.collect(screen.getWindow().getDecorView(), TextView.class, texts);
            int before = session.sent().size();
            OptionExerciseScreenTest.tap(screen, texts.stream().filter(t -> t.isShown() && "UNREALIZED P&L".contentEquals(t.getText())).findFirst().get());
            sort = sentAfter(before, "T");
            // the sort's snapshot
            session.reply(sort.getFieldValue(35), sort.getFieldValue(320), "6040=T|9901=0|9911=1|" + POSITION);
            rowTexts("AAPL");
        }
        assertEquals("P/1", sort.getFieldValue(9903) + "/" + sort.getFieldValue(9904));
        // an update at generation 1, then a delete at generation 3
        session.reply(sort.getFieldValue(35), sort.getFieldValue(320), "6040=P|9912=1|" + POSITION.replace("+1,200", "+1,300"));
        assertTrue(rowTexts("+1,300").contains("+1,300"));
        int before = session.sent().size();
        session.reply(sort.getFieldValue(35), sort.getFieldValue(320), "6040=D|9912=3|9913=r1|6119=0");
        FixFieldMap fetch = sentAfter(before, "F");
        assertEquals("P/1", fetch.getFieldValue(9903) + "/" + fetch.getFieldValue(9904));
    }

    /** The first request of the sub type that the screen sends after the first given ones (waited for up to two seconds). */
    private FixFieldMap sentAfter(int before, String subType) {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            for (Message2 message : session.sent().subList(before, session.sent().size())) {
                FixFieldMap fields = FixFieldMap.fromString(message.getText());
                if (subType.equals(fields.getFieldValue(6040))) {
                    return fields;
                }
            }
        }
        throw new AssertionError("no request of sub type " + subType + ": " + session.sent());
    }

    private void reply(String fields) {
        session.reply(subscription.getFieldValue(35), subscription.getFieldValue(320), fields);
    }

    /** The portfolio subscription the screen sent: the request of sub type S (snapshot and updates). */
    private FixFieldMap portfolioSubscription() throws Exception {
        FixFieldMap found = null;
        for (Message2 message : session.sent()) {
            FixFieldMap fields = FixFieldMap.fromString(message.getText());
            if ("S".equals(fields.getFieldValue(6040))) {
                found = fields;
            }
        }
        assertTrue("portfolio subscribed", found != null);
        return found;
    }

    /** Visible texts of the table's rows as bound now, once the awaited text shows (or after two seconds). */
    private List<String> rowTexts(String awaited) throws Exception {
        return rowTexts(screen.findViewById(atws.app.R.id.portfolio_list), awaited);
    }

    /** Visible texts of a table's rows as its adapter binds them, once the awaited text shows (or after two seconds). */
    static List<String> rowTexts(RecyclerView list, String awaited) throws Exception {
        List<String> shown = new ArrayList<>();
        long end = System.currentTimeMillis() + 2000;
        do {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            shown.clear();
            RecyclerView.Adapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
                adapter.bindViewHolder(holder, i);
                collectVisible(holder.itemView, shown);
            }
        } while (!shown.contains(awaited) && System.currentTimeMillis() < end);
        return shown;
    }

    private static void collectVisible(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectVisible(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
