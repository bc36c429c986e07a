/*
 * Handles the 772 (0x304) exchange, which answers a hexadecimal challenge with the token the
 * session already holds rather than with user input. On a challenge (id 2), handle writes the
 * challenge bytes and then the token value into a CipherProvider. It replies at once with an id-3
 * message carrying the output in hexadecimal. On a result (id 4), anything but PASSED sends the
 * notice "wrongSoftToken" and clears the session token. This message writes an explicit empty user
 * name and only logs an incoming one.
 */
package com.connection.auth2;

import com.connection.util.AppLog;
import com.connection.util.BaseUtils;
import com.connection.util.BigBytes;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.DigestException;
import java.security.NoSuchAlgorithmException;

public class AuthenticationMessageST extends AuthenticationMessage {

	private int messageId = 0;

	// challenge
	private String challenge;
	// response
	private String token;
	// result
	/** "PASSED" or "FAILED" **/
	private String result;

	/**
	 * Static, so shared by every instance. While true, the next challenge is answered with a
	 * zero-valued token instead of the session's token, and the flag is then cleared.
	 */
	private static boolean firstChallenge;

	public AuthenticationMessageST() {
	}

	public AuthenticationMessageST(int messageId) {
		this.messageId=messageId;
	}

	public String getChallenge() {
		return challenge;
	}

	public String getResult() {
		return result;
	}

	public int getMessageId() {
		return messageId;
	}

	public int getProtocolType()
	{
		return 772;
	}
	/**
	 * Id 3 is the reply form that handle builds.
	 */
	public boolean isResponse() {
		return messageId == 3;
	}

	public void setToken(String password) {
		this.token = password;
	}

	public void reset() {
		messageId = 0;
		challenge = null;
		token = null;
		result = null;
	}

	public String toString() {
		return getHeaderString();
	}

	/**
	 * Unlike the other messages, a non-empty user name is not treated as an error. It is logged
	 * only when AuthenticationHandler.isEnabled() is true, and parsing continues.
	 */
	@Override
	public void fromByteArray(byte[] bytes) {
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
		try {
			int length = readInt(byteArrayInputStream);
			int protocolType = readInt(byteArrayInputStream);
			int auth_version = readInt(byteArrayInputStream);
			this.messageId = readInt(byteArrayInputStream);
			String userName = readString(byteArrayInputStream);

			// catch any errant attempts to send a user name
			if (BaseUtils.isNotEmpty(userName) &&
				AuthenticationHandler.isEnabled()) {
				AppLog.info("AuthenticationMessageST: read from stream user name " +
					userName);
			}

			this.challenge = readString(byteArrayInputStream);
			this.token = readString(byteArrayInputStream);
			this.result = readString(byteArrayInputStream);
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}


	@Override
	public byte[] toByteArray() {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(2000);
		try {
			writeInt(byteArrayOutputStream, 1);
			writeInt(byteArrayOutputStream, 772);
			writeInt(byteArrayOutputStream, 1);
			writeInt(byteArrayOutputStream, messageId);

			// empty user name
			writeString(byteArrayOutputStream, "");

			writeString(byteArrayOutputStream, challenge);
			writeString(byteArrayOutputStream, token);
			writeString(byteArrayOutputStream, result);

		} catch (Throwable t) {
			AppLog.error("AuthenticationMessageST.toByteArray: " + AppLog.describe(t));
		}

		return byteArrayOutputStream.toByteArray();
	}

	@Override
	public void handle(AuthSession sender, AuthSession.Listener listener) throws DigestException, NoSuchAlgorithmException {
		AuthenticationMessageST response = null;
		int messageId = getMessageId();
		if (messageId == 2) {
			if (AuthenticationMessage.isLoggingEnabled()) {
				AppLog.logWithFlag("Received ST CHALLENGE: " + getChallenge(), true);
			}
			CipherProvider provider = CipherProvider.getInstance();
			// The challenge is parsed as base-16 and goes into the provider before the token
			// value; both pass through stripLeadingZeros.
			provider.writeBytes(AuthUtils.stripLeadingZeros(new BigBytes(getChallenge(), 0x10).toBytes()));
			XyzSessionToken t = sender.getToken();
			if (firstChallenge) {
				t = new XyzSessionToken(BigBytes.ZERO);
				firstChallenge = false;
			}
			provider.writeBytes(AuthUtils.stripLeadingZeros(t.getTokenValue().toBytes()));
			byte[] cipheredBytes = provider.readBytes();
			BigBytes b = new BigBytes(1, cipheredBytes);
			AuthenticationMessageST m = new AuthenticationMessageST(3);
			m.setToken(b.toRadixString(0x10));
			// The reply is ready immediately and is sent by the onMessage call at the end, with no
			// user prompt.
			response = m;
		} else if (messageId == 4) {
			String result = getResult();
			if ("PASSED".equals(result)) {
				if (AuthenticationMessage.isLoggingEnabled()) {
					AppLog.logWithFlag("Passed token authentication.", true);
				}
			} else {
				listener.onNotice("wrongSoftToken");
				sender.setToken(null);
			}
		} else {
			AppLog.error("Received unknown msg id " + messageId);
		}
		// Null for results and unknown ids; only a challenge produces a reply.
		listener.onMessage(response);
	}
}
