/*
 * Handles the 775 (0x307) exchange, in which a challenge is shown through a TwoFactorAuthMethod
 * and the user's answer goes back as the token. Its wire format is versioned by the first header
 * int. From version 5 a challenge (id 2) also carries a verifier string, and from version 6 a
 * useDsaViaSms int. An outgoing id-1 message with a payload is written as version 8 with that
 * payload appended. The method's submit also derives a new session token from the server's seed
 * key and the answer.
 */
package com.connection.auth2;

import com.connection.util.AppLog;
import com.connection.util.BigBytes;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class AuthenticationMessageSWCR extends AuthenticationMessage {

	private int messageId = 0;
	// challenge
	private String challenge;
	// response
	private String token;
	// result
	/** "PASSED" or "FAILED" **/
	private String result;
	private String verifier;
	private boolean useDsaViaSms;
	/**
	 * Set only through the two-argument constructor; written only on an id-1 message, where it
	 * also raises the version to 8.
	 */
	private String payload = null;

	public AuthenticationMessageSWCR() {
	}

	public AuthenticationMessageSWCR(int messageId,String payload) {
		this.messageId=messageId;
		this.payload = payload;
	}

	public int getMessageId() {
		return messageId;
	}

	public int getProtocolType()
	{
		return 775;
	}

	public String getChallenge() {
		return challenge;
	}

	public String getToken() {
		return token;
	}

	public String getResult() {
		return result;
	}

	public void setToken(String password) {
		this.token = password;
	}

	@Override
	public void reset() {
		messageId = 0;
		checkNoUserName(null);
		challenge = null;
		token = null;
		result = null;
	}

	public String toString() {
		return getHeaderString();
	}

	@Override
	public void fromByteArray(byte[] bytes) {
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
		try {
			// Here the first header int is treated as a format version that decides which trailing
			// fields follow.
			int version = readInt(byteArrayInputStream);
			int protocolType = readInt(byteArrayInputStream);
			int auth_version = readInt(byteArrayInputStream);
			this.messageId = readInt(byteArrayInputStream);

			// catch any errant attempts to send a user name
			String userName = readString(byteArrayInputStream);
			checkNoUserName(userName);

			this.challenge = readString(byteArrayInputStream);
			this.token = readString(byteArrayInputStream);
			this.result = readString(byteArrayInputStream);

			// Extra fields follow the result only on a challenge. For example, version 6 with id 2
			// adds a verifier string and then a 4-byte int, where any non-zero value means true.
			if (version >= 5 && messageId == 2) {
				verifier = readString(byteArrayInputStream);
				AppLog.info("verifier=" + verifier);
				if (version >= 6) {
					useDsaViaSms = readInt(byteArrayInputStream) != 0;
					AppLog.info("dsaViaSms=" + useDsaViaSms);
				}
			}
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}


	@Override
	public byte[] toByteArray() {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(2000);
		try {
			int version = computeVersion();
			writeInt(byteArrayOutputStream, version);
			writeInt(byteArrayOutputStream, 775);
			writeInt(byteArrayOutputStream, 1);
			writeInt(byteArrayOutputStream, messageId);

			// catch any errant attempts to send a user name
			writeString(byteArrayOutputStream, null);

			writeString(byteArrayOutputStream, challenge);
			writeString(byteArrayOutputStream, token);
			writeString(byteArrayOutputStream, result);

			// The write side mirrors the read side's version and id checks, so a receiver reading
			// this version finds exactly these fields.
			if (messageId == 2) {
				if (version >= 5) {
					writeString(byteArrayOutputStream, verifier);
					if (version >= 6) {
						writeInt(byteArrayOutputStream, useDsaViaSms ? 1 : 0);
					}
				}
			} else if (messageId == 1 && payload != null && version >= 8) {
				writeString(byteArrayOutputStream, payload);
			}
		} catch (Throwable t) {
			AppLog.error("AuthenticationMessageSWCR.toByteArray: " + AppLog.describe(t));
		}

		return byteArrayOutputStream.toByteArray();
	}

	/**
	 * Gives 8 for id 1 with a non-null payload and 1 otherwise. So new
	 * AuthenticationMessageSWCR(1, "x") is written as version 8 with the payload appended, while
	 * (3, "") is written as version 1 with nothing after the result.
	 */
	private int computeVersion() {
		int utilVersion = 1;
		if (messageId == 1 && payload != null) {
			int version = 8;
			return Math.max(utilVersion, version);
		}
		return utilVersion;
	}

	@Override
	public void handle(AuthSession sender, AuthSession.Listener listener) {
		int messageId = getMessageId();
		if (messageId == 2) {
			if (AuthenticationMessage.isLoggingEnabled()) {
				AppLog.logWithFlag("Received CHALLENGE: " + getChallenge(), true);
			}
			handleChallenge(sender,listener);
		} else if (messageId == 4) {
			if (AuthenticationMessage.isLoggingEnabled()) {
				AppLog.logWithFlag("Received Result", true);
			}
			String result = getResult();
			// Branch order matches the other token messages: a non-empty token goes to onText
			// before FAILED is considered.
			if ("PASSED".equals(result)) {
				if (AuthenticationMessage.isLoggingEnabled()) {
					AppLog.logWithFlag("Passed token authentication.", true);
				}
			} else if(getToken() != null && getToken().length() > 0){
				listener.onText(getToken());
			}else if ("FAILED".equals(result)) {
				if (AuthenticationMessage.isLoggingEnabled()) {
					AppLog.logWithFlag("Failed token authentication.", true);
				}
				listener.onError(AuthSession.ErrorCode.INCORRECT_SECURITY_CODE);
			}
		} else {
			// Unlike the other handlers, an unknown id also reports INTERNAL_ERROR to the
			// listener.
			listener.onError(AuthSession.ErrorCode.INTERNAL_ERROR);
			AppLog.error("Received unknown msg id " + messageId);
		}
		// Always null here; the id-3 reply is sent from submit.
		listener.onMessage(null);
	}
	private void handleChallenge(final AuthSession sender,final AuthSession.Listener listener) {
		// The challenge goes to the device that the verifier names, with the sub type the session asked for.
		listener.onCard(new TwoFactorAuthMethod(sender.getMethods(), verifier, getChallenge(), sender.getSubTypeId()) {
			// Remembers the token this method object set, so a later submit can replace its own
			// earlier token but leaves one the session got elsewhere.
			private XyzSessionToken issued;

			@Override
			public void submit(String input) {
				if (input == null) {
					input = "";
				}
				AuthenticationMessageSWCR m = new AuthenticationMessageSWCR(3,"");
				m.setToken(input);
				// The answer and the key the server gave at the start make the session's secret,
				// which becomes current once the server finishes the auth as passed.
				if ((sender.getToken() == null || sender.getToken() == issued) && sender.getSeedKey() != null) {
					issued = new XyzSessionToken(AuthenticationHandler.computeDigest(sender.getSeedKey(), input));
					sender.setToken(issued);
				}
				// The token is stored in the session before the reply is sent, so it is already in
				// place when the result arrives.
				listener.onMessage(m);
			}

			public BigBytes begin() {
				return createToken(sender,listener);
			}

		});
	}
}
