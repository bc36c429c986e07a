/*
 * Builds alert messages and sends alert requests over a LoopbackSession, which keeps what was sent
 * and lets a test feed a reply. Each test starts the app's resources and installs a fresh session,
 * then uninstalls it afterwards. Replies pass isOk and further tags as "tag=value" pairs joined by
 * "|", and the callback's results are collected in order in outcome.
 */
package alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.allocation.Account;

import java.util.ArrayList;
import java.util.List;

import messages.FixFieldMap;
import messages.core.FixTags;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import atws.shared.lang.ResourceLookup;

import pricing.LoopbackSession;

@RunWith(RobolectricTestRunner.class)
@Config(application = atws.app.TwsApp.class)
public class AlertRequestTest {

    private LoopbackSession session;
    /**
     * Each callback call appends its result, so "[success]" means exactly one onSuccess and no
     * onFailure.
     */
    private final List<String> outcome = new ArrayList<>();

    private final AlertCallback callback = new AlertCallback() {
        @Override public void onSuccess() { outcome.add("success"); }
        @Override public void onFailure() { outcome.add("failure"); }
    };

    @Before
    public void connect() throws Exception {
        // the app reads its resources (the alert name limit) once started
        ResourceLookup.initialize(RuntimeEnvironment.getApplication());
        // Installed before each test so requests go to this session, and removed after it.
        session = LoopbackSession.install();
    }

    @After
    public void disconnect() throws Exception {
        LoopbackSession.uninstall();
    }

    /**
     * Alert id 42 and account U1 with a null allocId; send tests check whether this id reaches the
     * message.
     */
    private static AlertInfo alert() {
        AlertInfo alert = AlertInfo.create("me@example.com", new Account("U1", null));
        alert.setAlertId(42L);
        return alert;
    }

    @Test
    public void alertIsBuiltIntoItsRequestWithConditions() {
        // The message is parsed back from its text: type "t", subtype "s", the alert's id 42, the
        // default name, the account, the e-mail field and one condition, whose conidex is "*@*".
        AlertMessage message = AlertMessage.forAlert(alert());
        FixFieldMap sent = FixFieldMap.fromString(message.getText());
        assertEquals("t", sent.getFieldValue(35));
        assertEquals("s", sent.getFieldValue(FixTags.subType.getTag()));
        assertEquals("42", sent.getFieldValue(FixTags.orderId.getTag()));
        assertEquals("Any Trade (AutoAlert)", sent.getFieldValue(FixTags.alertName.getTag()));
        assertEquals("U1", sent.getFieldValue(FixTags.account.getTag()));
        assertEquals("me@example.com", sent.getFieldValue(FixTags.alertEmail.getTag()));
        assertEquals("1", sent.getFieldValue(FixTags.conditionSize.getTag()));
        assertEquals("*@*", sent.getFieldValue(FixTags.conidex.getTag()));
    }

    /** The alert is written to the log with its e-mail address masked. */
    @Test
    public void loggedAlertHidesTheEmailAddress() {
        AlertMessage message = AlertMessage.forAlert(alert());
        // encrypt gives the text as logged, which must not hold the address in plain form.
        assertFalse(message.encrypt(message.getText()).contains("me@example.com"));
    }

    @Test
    public void sentAlertGetsTheServerIdAndNewAlertLeavesItsIdOut() {
        SendAlertRequest request = new SendAlertRequest();
        // With true the alert is sent as new, so orderId is left out although the alert holds 42.
        request.send(true, alert(), callback);
        FixFieldMap sent = session.lastSent();
        assertNull(sent.getFieldValue(FixTags.orderId.getTag()));
        // The reply carries the sent message's field 320, then isOk=1 and the server's orderId 77,
        // which becomes the request's alert id.
        session.reply("t", sent.getFieldValue(320), FixTags.isOk.getTag() + "=1|" + FixTags.orderId.getTag() + "=77");
        assertEquals("[success]", outcome.toString());
        assertEquals(Long.valueOf(77), request.getAlertId());
    }

    @Test
    public void rejectedAlertReportsFailureWithTheText() {
        SendAlertRequest request = new SendAlertRequest();
        // With false the alert keeps its orderId, as the last assertion checks.
        request.send(false, alert(), callback);
        session.reply("t", session.lastSent().getFieldValue(320),
                FixTags.isOk.getTag() + "=0|" + FixTags.text.getTag() + "=Invalid condition");
        assertEquals("[failure]", outcome.toString());
        assertEquals("Invalid condition", request.getErrorMessage());
        assertTrue(session.lastSent().containsField(FixTags.orderId.getTag()));
    }
}
