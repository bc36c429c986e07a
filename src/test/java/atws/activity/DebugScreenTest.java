/*
 * Starts the app and opens the debug screen over a loopback session, starts the ping with a 400 ms
 * interval, and answers two heartbeats: the first after a 150 ms wait, the second at once. After
 * stopping the ping, it parses the statistics line and checks the count, that the slow answer is
 * the maximum and that the quick one is both the minimum and the last. heartbeat polls the
 * session's sent messages for up to 5 seconds and returns the heartbeat after those already
 * answered. The session is uninstalled after each test.
 */
package atws.activity;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.connection.connect.Message2;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.debug.DebugActivity;
import atws.app.TwsApp;
import messages.FixFieldMap;
import pricing.LoopbackSession;

/** The debug screen of the navigation menu: a heartbeat ping and its round-trip statistics. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class DebugScreenTest {

    @After
    public void stop() throws Exception {
        LoopbackSession.uninstall();
    }

    /** The next heartbeat the ping sent, after the given count of heartbeats already answered. */
    private static FixFieldMap heartbeat(LoopbackSession session, int answered) throws Exception {
        // 5 second deadline, checked every 10 ms; the loop throws once it passes.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // The list is rebuilt from all sent messages on each pass, in send order, so index
            // answered is the next heartbeat: with answered 1 it returns the second one sent.
            List<FixFieldMap> pings = new ArrayList<>();
            for (Message2 message : session.sent()) {
                FixFieldMap fields = FixFieldMap.fromString(message.getText());
                if ("u".equals(fields.getFieldValue(35)) && "H".equals(fields.getFieldValue(6040))) {
                    pings.add(fields);
                }
            }
            if (pings.size() > answered) {
                return pings.get(answered);
            }
            Thread.sleep(10);
        }
        // Listing everything sent shows what was there when no heartbeat matched field 35 "u" and
        // 6040 "H".
        throw new AssertionError("no heartbeat sent: " + session.sent());
    }

    /** Two pings answered, a slow one and a quick one: the statistics count both, the quick one the least, the slow one the most. */
    @Test
    public void pingStatisticsOfTheAnsweredHeartbeats() throws Exception {
        OtherScreensTest.startApp();
        LoopbackSession session = LoopbackSession.install();
        DebugActivity screen = OtherScreensTest.open(DebugActivity.class);
        View ping = screen.getPingFragment().getView();
        ((EditText) ping.findViewById(atws.app.R.id.ping_interval)).setText("400");
        ping.findViewById(atws.app.R.id.ping_start).performClick();

        FixFieldMap first = heartbeat(session, 0);
        // Holding the first reply 150 ms makes its round trip at least 150 ms, which is why the
        // max must reach 150.
        Thread.sleep(150);
        session.reply("u", first.getFieldValue(320), "6040=h");
        FixFieldMap second = heartbeat(session, 1);
        session.reply("u", second.getFieldValue(320), "6040=h");
        ping.findViewById(atws.app.R.id.ping_stop).performClick();
        ShadowLooper.idleMainLooper();

        String stats = ((TextView) ping.findViewById(atws.app.R.id.ping_stats)).getText().toString();
        // A line such as count=2 last=12ms avg=81.0ms min=12ms max=150ms matches; groups 1 to 4
        // are count, last, min and max, and avg is not read.
        Matcher m = Pattern.compile("count=(\\d+) last=(\\d+)ms avg=[\\d.]+ms min=(\\d+)ms max=(\\d+)ms").matcher(stats);
        assertTrue(stats, m.matches());
        long min = Long.parseLong(m.group(3));
        long max = Long.parseLong(m.group(4));
        // The quick reply was answered last, so its time is both the last and the minimum.
        assertTrue(stats, m.group(1).equals("2") && max >= 150 && min < 150 && min == Long.parseLong(m.group(2)));
    }
}
