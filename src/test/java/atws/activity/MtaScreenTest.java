package atws.activity;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.mta.MtaActivity;
import atws.app.TwsApp;
import messages.FixFieldMap;
import messages.core.FixTags;
import pricing.LoopbackSession;

/** The trading assistant, opened from the navigation menu after the app's start-up. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class MtaScreenTest {

    @After
    public void tearDown() throws Exception {
        LoopbackSession.uninstall();
    }

    /** The screen asks for the assistant's alert and shows trade notifications on when it holds a trade condition. */
    @Test
    public void tradeNotificationsShowOnForTheAlertOfTheReply() throws Exception {
        OtherScreensTest.startApp();
        LoopbackSession session = LoopbackSession.install();
        MtaActivity screen = OtherScreensTest.open(MtaActivity.class);
        FixFieldMap sent = session.lastSent();
        session.reply(sent.getFieldValue(35), sent.getFieldValue(320), FixTags.orderId.getTag() + "=9|" + FixTags.toolId.getTag() + "="
                + sent.getFieldValue(FixTags.toolId.getTag()) + "|" + FixTags.conditionSize.getTag() + "=1|" + FixTags.conditionType.getTag() + "=5");
        ShadowLooper.idleMainLooper();

        TextView status = screen.findViewById(atws.app.R.id.mta_trad_status);
        assertEquals(screen.getString(atws.app.R.string.ON), status.getText().toString());
    }
}
