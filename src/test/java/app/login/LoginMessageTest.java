/*
 * Tests that LoginMessage builds login, auth-request and logout messages whose text, parsed back
 * with FixFieldMap.fromString, holds the expected fields. The login helper fixes the password, the
 * id 77, request flags 2 and a value of 30, so tests vary only the user name, the competing flag
 * and the read-only flag. Each test runs after TestDevice.install in the @Before method.
 */
package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.TestDevice;

import app.Base64Codec;

import com.connection.auth2.MobileAuthParams;

import messages.FixFieldMap;
import messages.core.FixTags;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = atws.app.TwsApp.class)
public class LoginMessageTest {

    @Before
    public void startDevice() {
        TestDevice.install();
    }

    /**
     * Builds a login from UserCredentials with the given user; only competing and readOnly change
     * between tests, so any difference in the sent fields comes from those two flags.
     */
    private static LoginMessage login(String user, boolean competing, boolean readOnly) {
        UserCredentials credentials = new UserCredentials(user, "secret", null, false);
        return LoginMessage.createLogin(credentials, 77L, competing, "tag", true, null,
                new MobileAuthParams().setRequestFlags(2), false, false, null, readOnly, 30, null, false);
    }

    @Test
    public void loginRequestHoldsUserRoutingClientAndFlags() {
        LoginMessage message = login("Bob.Smith", false, false);
        // The message text is parsed back into fields so each value can be checked by its numeric
        // tag.
        FixFieldMap sent = FixFieldMap.fromString(message.getText());
        assertEquals("A", sent.getFieldValue(35));
        // The user name is lowercased and prefixed with "S", then followed by "/17/iserver":
        // "Bob.Smith" becomes "Sbob.smith/17/iserver".
        assertEquals("Sbob.smith/17/iserver", sent.getFieldValue(96));
        // The 77 passed to createLogin by the helper comes back in this tag.
        assertEquals("77", sent.getFieldValue(7999));
        // A login that is not competing sends "0" here; the competing login in a later test sends
        // "1".
        assertEquals("0", sent.getFieldValue(7500));
        assertEquals("1", sent.getFieldValue(7123));
        assertEquals("2", sent.getFieldValue(7079));
        // The 30 passed to createLogin comes back in this tag.
        assertEquals("30", sent.getFieldValue(6940));
        assertEquals("2", sent.getFieldValue(7098));
        // Without the read-only flag this tag is left out; a read-only login sends "2".
        assertNull(sent.getFieldValue(7013));
        assertTrue(message.isLogged());
    }

    /** The login is written to the log with the user name masked. */
    @Test
    public void loggedLoginHidesTheUser() {
        LoginMessage message = login("Bob.Smith", false, false);
        // The logged form of the text must not contain the lowercased user name.
        assertFalse(message.encrypt(message.getText()).contains("bob.smith"));
    }

    @Test
    public void competingReadOnlyLoginIsMarkedAndNotLogged() {
        // Competing and read-only together turn two fields on and make the message unlogged.
        LoginMessage message = login("bob", true, true);
        FixFieldMap sent = FixFieldMap.fromString(message.getText());
        assertEquals("1", sent.getFieldValue(7500));
        assertEquals("2", sent.getFieldValue(7013));
        assertFalse(message.isLogged());
    }

    @Test
    public void loginOutsidePlainCharactersIsRoutedInBase64() {
        // A name containing "@" is sent as "b64:" plus the Base64 of the name exactly as typed,
        // with no "S" prefix and no lowercasing.
        FixFieldMap sent = FixFieldMap.fromString(login("bob@example.com", false, false).getText());
        assertEquals("b64:" + Base64Codec.encodeString("bob@example.com") + "/17/iserver", sent.getFieldValue(96));
    }

    @Test
    public void authRequestCarriesServiceDataInHexAndProtocol() {
        // The two bytes 0x0a and 0xff are sent as the uppercase hex "0AFF"; the id 5 and the value
        // 3 come back in their own tags.
        LoginMessage message = LoginMessage.createAuthRequest(5L, "ssoauth", new byte[] {0x0a, (byte) 0xff}, null, 3);
        FixFieldMap sent = FixFieldMap.fromString(message.getText());
        assertEquals("5", sent.getFieldValue(7999));
        assertEquals("0AFF", sent.getFieldValue(FixTags.authMessage.getTag()));
        assertEquals("ssoauth", sent.getFieldValue(FixTags.serviceName.getTag()));
        assertEquals("3", sent.getFieldValue(34));
        // A null auth-params argument leaves its field out of the message.
        assertNull(sent.getFieldValue(FixTags.authParams.getTag()));
        // The logout message is checked only by its type tag 35, which is "5".
        assertEquals("5", FixFieldMap.fromString(LoginMessage.logout().getText()).getFieldValue(35));
    }
}
