/*
 * Carries the 0x305 (773) exchange, whose challenge is a raw byte array rather than a string. The
 * receiver parses an incoming message with fromByteArray, then handle dispatches on its id: 2 is a
 * challenge, 4 a result and 5 an error. For a challenge, the listener is prompted with a
 * BinaryToken. That token's submit builds an id-3 reply holding the user's input as token and
 * passes it to listener.onMessage. After the header and id, the wire carries an empty user name,
 * the challenge bytes, the token and the result.
 */
package com.connection.auth2;

import com.connection.util.AppLog;
import com.connection.util.BigBytes;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class AuthenticationMessageBingo extends AuthenticationMessage {

	private int messageId = 0;
	// challenge
	private byte[] challenge;
	// response
	private String token;
	// result
	/** "PASSED", "FAILED" or "EXPIRED" **/
	private String result;

	public AuthenticationMessageBingo() {
	}

	public AuthenticationMessageBingo(int messageId) {
		this.messageId=messageId;
	}

	public int getMessageId() {
		return messageId;
	}

	@Override
	public int getProtocolType() {
		return 0x305;
	}

	public byte[] getChallenge() {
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
			int length = readInt(byteArrayInputStream);
			int protocolType = readInt(byteArrayInputStream);
			int auth_version = readInt(byteArrayInputStream);
			this.messageId = readInt(byteArrayInputStream);

			// catch any errant attempts to send a user name
			checkNoUserName(readString(byteArrayInputStream));

			this.challenge = readByteArray(byteArrayInputStream);
			this.token = readString(byteArrayInputStream);
			this.result = readString(byteArrayInputStream);

		} catch (Exception e) {
			AppLog.logException(e);
		}
	}


	@Override
	public byte[] toByteArray() {
		// 773 is 0x305, matching getProtocolType; field order must stay identical to
		// fromByteArray.
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(2000);
		try {
			writeInt(byteArrayOutputStream, 1);
			writeInt(byteArrayOutputStream, 773);
			writeInt(byteArrayOutputStream, 1);
			writeInt(byteArrayOutputStream, messageId);

			// catch any errant attempts to send a user name
			writeString(byteArrayOutputStream, null);

			writeByteArray(byteArrayOutputStream, challenge);
			writeString(byteArrayOutputStream, token);
			writeString(byteArrayOutputStream, result);

		} catch (Throwable t) {
			AppLog.error("AuthenticationMessageBingo.toByteArray: " + AppLog.describe(t));
		}

		return byteArrayOutputStream.toByteArray();
	}

	/**
	 * getBytes reads this object's challenge field when called. The receiver reuses one instance
	 * and resets it on every parse, so a later parse changes what an earlier prompt returns.
	 */
	private void handleChallenge(final AuthSession sender,final AuthSession.Listener listener) {
		listener.onPrompt(new BinaryToken(sender.getMethods()) {
			public byte[] getBytes() {
				return getChallenge();
			}

			public void submit(String input) {
				// A null answer is sent as an empty token rather than skipping the reply.
				if (input == null) {
					input = "";
				}
				AuthenticationMessageBingo m = new AuthenticationMessageBingo(3);
				m.setToken(input);
				listener.onMessage(m);
			}

			public BigBytes begin() {
				return createToken(sender,listener);
			}
		});
	}

	@Override
	public void handle(AuthSession sender,AuthSession.Listener listener) {


		int messageId = getMessageId();
		if (messageId == 2) {
			// getChallenge() is null if no challenge field was parsed; that is an auth error, no prompt.
			if (getChallenge() == null) {
				AppLog.error("Bingo: Received CHALLENGE without a valid challenge field");
				listener.onError(AuthSession.ErrorCode.INTERNAL_ERROR);
			} else {
				AppLog.logWithFlag("Bingo: Received CHALLENGE: " + getChallenge().length, true);
				handleChallenge(sender,listener);
			}
		} else if (messageId == 4) {
			String result = getResult();
			AppLog.logWithFlag("Bingo: Received Result: " + result, true);
			// Branches are tried in order. PASSED only logs, and any non-empty token goes to
			// onText even when the result is FAILED. Only FAILED with no token reports
			// INCORRECT_SECURITY_CODE, and other results without a token do nothing.
			if ("PASSED".equals(result)) {
				if (AuthenticationMessage.isLoggingEnabled()) {
					AppLog.logWithFlag("Passed token authentication.", true);
				}
			} else if (getToken() != null && getToken().length() > 0){
				listener.onText(getToken());
			}else if("FAILED".equals(result)){
				AppLog.warn("Bingo: Failed token authentication.");
				listener.onError(AuthSession.ErrorCode.INCORRECT_SECURITY_CODE);
			}
		} else if (messageId == 5) {
			String result = getResult();
			if (AuthenticationMessage.isLoggingEnabled()) {
				AppLog.logWithFlag("Bingo: Received ERROR: " + result, true);
			}

			// Only the EXPIRED result reports an error; any other error text is just logged.
			if("EXPIRED".equals(result)){
				AppLog.warn("Bingo: Your secure code card has expired.");
				listener.onError(AuthSession.ErrorCode.SECURE_CODE_CARD_HAS_EXPIRED);
			}
		} else {
			AppLog.error("Received unknown msg id " + messageId);
		}
		// Reached on every path, including after a prompt, so the listener always gets null here;
		// the id-3 reply is sent later from submit.
		listener.onMessage(null);
	}
}
