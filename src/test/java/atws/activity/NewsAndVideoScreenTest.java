/*
 * Starts the app, installs a loopback session and builds the news and video screen straight from
 * an intent carrying the counter extra. It then answers the screen's last sent request with a "Z"
 * reply holding one headline, and checks that headline among the texts under the screen's window.
 * The session is installed after start-up and removed after each test.
 */
package atws.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.news.NewsAndVideoActivity;
import atws.app.TwsApp;
import messages.FixFieldMap;
import messages.core.FixTags;
import pricing.LoopbackSession;

/** The news and video screen, opened after the app's start-up: its news page lists the headline of the reply. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class NewsAndVideoScreenTest {

    @After
    public void tearDown() throws Exception {
        // JUnit runs this after every test, failing ones too, so the session installed in the test
        // does not outlive it.
        LoopbackSession.uninstall();
    }

    @Test
    public void newsPageShowsTheHeadlineOfTheReply() throws Exception {
        OtherScreensTest.startApp();
        // The screen is built after this, so lastSent below returns a request the screen sent to
        // this session.
        LoopbackSession session = LoopbackSession.install();
        // started by the app, the screen's intent carries the counter every started intent gets
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsAndVideoActivity.class);
        intent.putExtra("atws.intent.counter", 1);
        // setup() takes the screen through creation, start and resume, as if Android had opened
        // it.
        NewsAndVideoActivity screen = Robolectric.buildActivity(NewsAndVideoActivity.class, intent).setup().get();
        // Runs the work queued on the main looper while the screen started, so its request has
        // gone out before it is read.
        ShadowLooper.idleMainLooper();
        assertFalse(screen.isFinishing());
        FixFieldMap sent = session.lastSent();
        // The reply passes back the request's field 320 and carries tag=value pairs joined by '|':
        // subtype P, one story N1 with its headline and source.
        session.reply("Z", sent.getFieldValue(320), FixTags.subType.getTag() + "=P|" + FixTags.newsId.getTag() + "=N1|" + FixTags.headline.getTag() + "=Fed holds rates|"
                + FixTags.newsSource.getTag() + "=BRFG");
        ShadowLooper.idleMainLooper();

        List<TextView> texts = new ArrayList<>();
        // Gathers every TextView under the decor view, so the headline is found on whichever page
        // of the screen shows it.
        OtherScreensTest.collect(screen.getWindow().getDecorView(), TextView.class, texts);
        List<String> shown = new ArrayList<>();
        for (TextView t : texts) shown.add(t.getText().toString());
        // The message is the full list of shown texts, so a failure tells what was there instead.
        assertTrue(shown.toString(), shown.contains("Fed holds rates"));
    }
}
