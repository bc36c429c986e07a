/*
 * Checks the secure-session handshake under Robolectric. It builds the key exchange request from a
 * fresh KeyContext, and it feeds server replies through MessageParser into SecureSessionHandler.
 * Every SessionCallback method appends a string to events, so each test checks the whole sequence
 * of outcomes, in order, with one assertion.
 */
package com.connection.message;

import static org.junit.Assert.assertEquals;

import app.TestDevice;

import com.connection.cert.CertificateStatus;
import com.connection.connect.ConnectionParams;
import com.connection.crypto.CryptoFactory;
import com.connection.crypto.KeyContext;
import com.connection.util.BaseUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = atws.app.TwsApp.class)
public class SecureSessionTest {

    @Before
    public void startDevice() {
        TestDevice.install();
    }

    private final List<String> events = new ArrayList<>();

    /**
     * The two onSecureConnectError overloads are told apart by what they record: the one given a
     * CertificateStatus writes "error:" plus the status, and the other writes only "error".
     */
    private final SessionCallback callback = new SessionCallback() {
        @Override public void onSecureConnectError(CertificateStatus status) { events.add("error:" + status); }
        @Override public void onSecureConnect() { events.add("connect"); }
        @Override public void onRedirect(String address) { events.add("redirect:" + address); }
        @Override public void onSecureConnectError() { events.add("error"); }
    };

    /**
     * The header ends in a four-digit zero field, which writeLength is given to set. The assertion
     * requires the parser to report the whole frame's size before the body is parsed. Each call
     * uses a new parser and handler, but the shared callback keeps adding to events.
     */
    private void receive(String body) {
        byte[] frame = ("#%#%0000" + body).getBytes(StandardCharsets.US_ASCII);
        MessageParser.writeLength(frame, true);
        MessageParser parser = new MessageParser();
        int length = parser.parseLength(frame);
        assertEquals(frame.length, length);
        parser.parseMessage(frame, length,  true,
                new SecureSessionHandler(callback, "test", ConnectionParams.localParams));
    }

    @Test
    public void keyExchangeRequestCarriesTheClientValues() {
        KeyContext context = CryptoFactory.createKeyContext(ConnectionParams.localParams);
        String text = new KeyExchangeHeader(context).toMessageString();
        assertEquals("#%#%0000", text.substring(0, 8));
        String[] parts = text.substring(8).split(";");
        assertEquals("8", parts[0]);
        assertEquals("532", parts[1]);
        byte[] random = BaseUtils.decodeBase64(parts[4]);
        byte[] publicValue = BaseUtils.decodeBase64(parts[5]);
        assertEquals(32, random.length);
        assertEquals(128, publicValue.length);
        // The public value is read as an unsigned magnitude, while the random is read as a signed
        // two's-complement number. Each comparison therefore fixes the byte form the request must
        // use for that value.
        assertEquals(context.getPublicValue(), new BigInteger(1, publicValue));
        assertEquals(context.getClientRandom(), new BigInteger(random));
    }

    @Test
    public void serverRepliesReachTheirCallbacks() {
        // Code 524 carries the redirect address. Code 535 ends in a flag: 1 is expected to connect
        // and 0 to fail. Code 519 is expected to fail without a status.
        receive("1;524;gateway.example:4001;");
        receive("1;535;certificate warning;1;");
        receive("1;535;refused;0;");
        receive("1;519;3;no such user;");
        assertEquals("[redirect:gateway.example:4001, connect, error, error]", events.toString());
    }

    @Test
    public void badKeyDataOrUnparsableStartFailsTheHandshake() {
        // A 533 reply whose key and certificate fields don't decode is expected to report status
        // OK. A code written as 0533 is expected to give the status-less error.
        receive("1;533;bm90;a2V5;c2ln;1;bm90LWEtY2VydA==");
        receive("1;0533;whatever");
        assertEquals("[error:" + CertificateStatus.OK + ", error]", events.toString());
    }
}
