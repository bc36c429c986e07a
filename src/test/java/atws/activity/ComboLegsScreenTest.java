/*
 * Checks that a combo's legs screen asks for each leg within its combo and shows the replies. Each
 * test starts the app, installs a loopback session kept in `session`, and sets account U1. The
 * test builds the legs screen from an intent carrying two leg conid strings and the combo's conid
 * and exchange string. It collects the quote ids from the sent requests that name the combo, then
 * replies to each id with a price. Finally it checks that both prices appear among the visible
 * texts under the swiper.
 */
package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.connection.connect.Message2;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.allocation.Account;
import atws.activity.contractdetails.ComboLegsQuotesActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.app2.ComponentLocator;
import pricing.LoopbackSession;
import pricing.TradingControl;

/** The legs of a combo, opened as contract details opens them, fed the legs' quotes through the loopback session. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class ComboLegsScreenTest {

    /**
     * Held so that the test can read the sent messages and push replies through the same loopback.
     */
    private LoopbackSession session;

    @Before
    public void start() throws Exception {
        OtherScreensTest.startApp();
        session = LoopbackSession.install();
        TradingControl.getInstance().setCurrentAccount(new Account("U1", null), false);
    }

    @After
    public void stop() throws Exception {
        LoopbackSession.uninstall();
    }

    /** Each leg is asked for within the combo; the quote replies show in the legs' rows. */
    @Test
    public void legRowsShowTheQuotesOfTheReplies() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComponentLocator.activities().comboLegs());
        ArrayList<String> conids = new ArrayList<>();
        conids.add("1001@SMART");
        conids.add("1002@SMART");
        intent.putExtra("atws.combo.contractdetails.legs.conids", conids);
        intent.putExtra("atws.activity.conidExchange", "28812380;;;1001/1,1002/-1@SMART");
        // The cast picks the `String` overload of `putExtra`, since a bare null would be ambiguous
        // among the overloads.
        intent.putExtra("atws.activity.legs.position", (String) null);
        ComboLegsQuotesActivity screen = Robolectric.buildActivity(ComboLegsQuotesActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse("combo legs refused to show", screen.isFinishing());

        // the legs are asked for within the combo they belong to, one quote id each
        List<String> quoteIds = new ArrayList<>();
        for (Message2 message : session.sent()) {
            // Only messages naming this combo count. Every `6119=Q…` id in such a message is
            // collected, so the two ids may come from one message or from two.
            if (message.getText().contains("7238=28812380;;;1001/1,1002/-1")) {
                Matcher ids = Pattern.compile("6119=(Q\\d+)").matcher(message.getText());
                while (ids.find()) {
                    quoteIds.add(ids.group(1));
                }
            }
        }
        // The message includes every sent message, so a failure shows what was actually requested.
        assertEquals("legs asked within the combo: " + session.sent(), 2, quoteIds.size());
        // Replies go to the ids in the order they were found, so the first id receives 12.20 and
        // the second 8.40.
        session.reply("i", null, "6119=" + quoteIds.get(0) + "|55=IBM JAN27 190 C|31=12.20");
        session.reply("i", null, "6119=" + quoteIds.get(1) + "|55=IBM JAN27 195 C|31=8.40");
        ShadowLooper.idleMainLooper();

        List<TextView> texts = new ArrayList<>();
        OtherScreensTest.collect(screen.findViewById(R.id.swiper), TextView.class, texts);
        List<String> shown = new ArrayList<>();
        for (TextView text : texts) {
            // `isShown` drops views that are hidden themselves or under a hidden parent, so only
            // texts a user would see are kept.
            if (text.isShown()) {
                shown.add(text.getText().toString());
            }
        }
        // Both prices must appear, but neither their order nor their rows are checked.
        assertTrue(shown.toString(), shown.contains("12.20") && shown.contains("8.40"));
    }
}
