/*
 * Checks the security-code message in three ways. A request is written to bytes and parsed back.
 * Server results are handled with a recording listener. A length field that runs past the data
 * must be refused. The listener is a dynamic proxy that logs each call's name and first argument
 * into calls. session builds an AuthSession over a LoginSettings proxy and sets the protocol
 * version and subtype. serverResult writes the fields of a server reply in order. TestDevice is
 * installed before each test.
 */
package com.connection.auth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.TestDevice;

import com.connection.connect.LoginSettings;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The security-code (SWCR, protocol 774) step of the login negotiation. */
@RunWith(RobolectricTestRunner.class)
@Config(application = atws.app.TwsApp.class)
public class SecurityCodeStepTest {

    @Before
    public void startDevice() {
        TestDevice.install();
    }

    /**
     * JUnit makes a new instance for each test, so each test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();

    /**
     * Each listener call is logged as its name, or as "name:firstArg" when it has arguments, and
     * returns null.
     */
    private final AuthSession.Listener listener = (AuthSession.Listener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {AuthSession.Listener.class},
            (proxy, method, args) -> {
                calls.add(method.getName() + (args == null ? "" : ":" + args[0]));
                return null;
            });

    /**
     * Every LoginSettings call answers null, so the session gets no settings from it.
     */
    private static AuthSession session(int protocolVersion, int subType) {
        LoginSettings settings = (LoginSettings) Proxy.newProxyInstance(
                SecurityCodeStepTest.class.getClassLoader(), new Class<?>[] {LoginSettings.class},
                (proxy, method, args) -> null);
        AuthSession session = new AuthSession(settings, "user");
        session.setProtocolVersion(protocolVersion);
        session.setSubTypeId(subType);
        return session;
    }

    /**
     * Four ints and then three strings are written with the message's own writers, so the bytes
     * match what fromByteArray reads. The two last strings are the code and the status.
     */
    private static byte[] serverResult(String code, String status) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AuthenticationMessage.writeInt(out, 1);
        AuthenticationMessage.writeInt(out, 774);
        AuthenticationMessage.writeInt(out, 1);
        AuthenticationMessage.writeInt(out, 2);
        AuthenticationMessage.writeString(out, "");
        AuthenticationMessage.writeString(out, code);
        AuthenticationMessage.writeString(out, status);
        return out.toByteArray();
    }

    @Test
    public void submittedCodeReachesTheServerSide() {
        SwcrMessage request = new SwcrMessage(1, session(36, 2));
        request.setSecurityCode("12345");
        SwcrMessage received = new SwcrMessage();
        // The bytes from toByteArray are parsed by a fresh message, so the id and the code must
        // survive the round trip.
        received.fromByteArray(request.toByteArray());
        assertEquals(1, received.getMessageId());
        assertEquals("12345", received.getSecurityCode());
    }

    @Test
    public void failedResultReportsIncorrectCodeAndPassedDoesNot() throws Exception {
        SwcrMessage failed = new SwcrMessage();
        failed.fromByteArray(serverResult("", "FAILED"));
        // Both results are handled in turn. The log then holds, in order, an onError with the
        // incorrect-code error and two onMessage calls with a null argument.
        failed.handle(session(36, 2), listener);
        SwcrMessage passed = new SwcrMessage();
        passed.fromByteArray(serverResult("", "PASSED"));
        passed.handle(session(36, 2), listener);
        assertEquals("[onError:" + AuthSession.ErrorCode.INCORRECT_SECURITY_CODE
                + ", onMessage:null, onMessage:null]", calls.toString());
    }

    @Test
    public void lengthPastTheDataIsRejectedNotAllocated() throws Exception {
        byte[] bytes = serverResult("12345", "FAILED");
        // 0x7f makes the declared length larger than the bytes that are left.
        bytes[23] = 0x7f; // length of the security code field, past the end of the data
        SwcrMessage message = new SwcrMessage();
        message.fromByteArray(bytes);
        // The message id comes before the bad length and is still read. The code and status after
        // it stay null, and no buffer of the declared size is made.
        assertEquals(2, message.getMessageId());
        assertNull(message.getSecurityCode());
        assertNull(message.getStatus());
    }
}
