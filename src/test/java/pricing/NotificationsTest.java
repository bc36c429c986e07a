/*
 * Tests pushed notices, their acknowledgement, and session events, through a LoopbackSession. A
 * NotificationProcessor set on the session's dispatcher records each kind of callback as a string
 * in received. The requests TradingControl sends are then read back from the session.
 */
package pricing;

import static org.junit.Assert.assertEquals;

import app.fixmsg.Bulletin;

import java.util.ArrayList;
import java.util.List;

import login.SessionEventSource;

import messages.FixFieldMap;
import messages.core.FixTags;

import notifications.AckRequest;
import notifications.Notice;
import notifications.NotificationProcessor;
import notifications.Prompt;
import notifications.ServerMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Notices the server pushes, their acknowledgement, and session events asked for at login. */
@RunWith(RobolectricTestRunner.class)
@Config(application = atws.app.TwsApp.class)
public class NotificationsTest {

    private LoopbackSession session;
    private final TradingControl control = TradingControl.getInstance();
    private final List<String> received = new ArrayList<>();

    @Before
    public void connect() throws Exception {
        session = LoopbackSession.install();
        // Replaces the dispatcher's processor so that each notification kind shows up in received.
        session.dispatcher().setNotificationProcessor(new NotificationProcessor() {
            @Override protected void onGenericNotification() { received.add("generic"); }
            @Override protected void onNotice(Notice notice) { received.add("notice:" + notice.id() + ":" + notice.title()); }
            @Override protected void onPrompt(Prompt prompt) { received.add("prompt:" + prompt.options()); }
            @Override protected void onBulletin(Bulletin bulletin) { received.add("bulletin"); }
            @Override protected void onMessage(ServerMessage message) { received.add("message:" + message.text()); }
        });
    }

    @After
    public void disconnect() throws Exception {
        LoopbackSession.uninstall();
    }

    @Test
    public void pushedNoticeReachesTheProcessorAndIsAcknowledged() {
        // A null request id leaves tag 320 out, so the message counts as a push. Subtype N is
        // expected to reach onNotice with the server id and title, and subtype X to reach only the
        // generic callback.
        session.reply("u", null, FixTags.subType.getTag() + "=N|" + FixTags.serverId.getTag() + "=n7|"
                + FixTags.title.getTag() + "=Margin call|" + FixTags.text.getTag() + "=Deposit funds");
        session.reply("u", null, FixTags.subType.getTag() + "=X");
        assertEquals("[notice:n7:Margin call, generic]", received.toString());

        // A READ acknowledgement is expected to go out as an AK message carrying the notice's
        // server id, with subtype D.
        control.sendAck("n7", AckRequest.Type.READ);
        FixFieldMap ack = session.lastSent();
        assertEquals("AK", ack.getFieldValue(35));
        assertEquals("n7", ack.getFieldValue(FixTags.serverId.getTag()));
        assertEquals("D", ack.getFieldValue(FixTags.subType.getTag()));
    }

    @Test
    public void sessionEventAskedForReachesItsSource() {
        // The request uses the source's eventType as its subtype. The reply must carry the same
        // 320 id and subtype before onReadWriteSwitch is called.
        control.requestSessionEvent(new SessionEventSource() {
            @Override public String eventType() { return "RW"; }
            @Override public void onReadWriteSwitch() { received.add("read-write"); }
        });
        FixFieldMap sent = session.lastSent();
        assertEquals("SE", sent.getFieldValue(35));
        assertEquals("RW", sent.getFieldValue(FixTags.subType.getTag()));
        session.reply("SE", sent.getFieldValue(320), FixTags.subType.getTag() + "=RW");
        assertEquals("[read-write]", received.toString());
    }
}
