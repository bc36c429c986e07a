/*
 * Handles the 776 (0x308) exchange, whose challenge arrives as a hexadecimal string. On a
 * challenge (id 2), handle offers the listener an AuthProcessor. Its submit upper-cases the user's
 * input, then writes the challenge bytes and then the input bytes, each passed through
 * stripLeadingZeros, into a CipherProvider. The provider's output goes back as hex in an id-3
 * message. A FAILED result (id 4) with no token, or any error message (id 5), also clears the
 * session token. Every field after the id travels as a length-prefixed string.
 */
package com.connection.auth2;

import com.connection.util.AppLog;
import com.connection.util.BigBytes;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class AuthenticationMessageIBTK extends AuthenticationMessage {

	private int messageId = 0;

	// challenge
	private String challenge;
	// response
	private String token;
	// result
	/** "PASSED", "FAILED" or "EXPIRED" **/
	private String result;


	public AuthenticationMessageIBTK() {
	}

	public AuthenticationMessageIBTK(int messageId) {
		this.messageId=messageId;
	}
	public int getProtocolType()
	{
		return 776;
	}
	public int getMessageId() {
		return messageId;
	}

	public String getChallenge() {
		return challenge;
	}

	public String getResult() {
		return result;
	}

	public String getToken() {
		return token;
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

	/**
	 * Reads the same string fields in the order toByteArray writes them; a parse failure leaves
	 * later fields at their reset values.
	 */
	@Override
	public void fromByteArray(byte[] bytes) {
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
		try {
			int length = readInt(byteArrayInputStream);
			int protocolType = readInt(byteArrayInputStream);
			int auth_version = readInt(byteArrayInputStream);
			this.messageId = readInt(byteArrayInputStream);

			// catch any errant attempts to send a user name
			String userName = readString(byteArrayInputStream);
			checkNoUserName(userName);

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
			// 776 is 0x308, the value the receiver switches on.
			writeInt(byteArrayOutputStream, 776);
			writeInt(byteArrayOutputStream, 1);
			writeInt(byteArrayOutputStream, messageId);

			// catch any errant attempts to send a user name
			writeString(byteArrayOutputStream, null);
			writeString(byteArrayOutputStream, challenge);
			writeString(byteArrayOutputStream, token);
			writeString(byteArrayOutputStream, result);

		} catch (Throwable t) {
			AppLog.error("AuthenticationMessageIBTK.toByteArray: " + AppLog.describe(t));
		}

		return byteArrayOutputStream.toByteArray();
	}

	@Override
	public void handle(AuthSession sender, AuthSession.Listener listener)
	{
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
			// Same branch order as the other token messages: a non-empty token wins over FAILED.
			// Only FAILED with no token reports the error and clears the session token.
			if("PASSED".equals(result)){
				if (AuthenticationMessage.isLoggingEnabled()) {
					AppLog.logWithFlag("Passed token authentication.", true);
				}
			} else if (getToken() != null && getToken().length() > 0){
				listener.onText(getToken());
			} else if("FAILED".equals(result)) {
				if (AuthenticationMessage.isLoggingEnabled()) {
					AppLog.logWithFlag("Failed token authentication.", true);
				}
				listener.onError(AuthSession.ErrorCode.INCORRECT_SECURITY_CODE);
				sender.setToken(null);
			}
		} else if (messageId == 5) {
			if (AuthenticationMessage.isLoggingEnabled()) {
				AppLog.logWithFlag("Received ERROR", true);
			}

			// EXPIRED only adds a log line; the session token is cleared for every error result.
			if("EXPIRED".equals(getResult())){
				if (AuthenticationMessage.isLoggingEnabled()) {
					AppLog.logWithFlag("Token expired.", true);
				}
			}
			sender.setToken(null);
		} else {
			AppLog.error("Received unknown msg id " + messageId);
		}
		// Always null here; the id-3 reply comes later from submit.
		listener.onMessage(null);
	}
	private void handleChallenge(final AuthSession sender,final AuthSession.Listener listener) {
		listener.onMethod(new AuthProcessor(sender.getMethods()) {
			@Override
			public void submit(String input) {
				try {
					if (input == null) {
						input = "";
					}
					// Locale.ROOT keeps the result independent of the default locale. Under a
					// Turkish locale "i" would become a dotted capital I, which US-ASCII encoding
					// turns into '?'.
					input = input.toUpperCase(java.util.Locale.ROOT);

					// hash of the challenge followed by the upper-cased input
					CipherProvider ibtkCipherProvider = CipherProvider.getInstance();
					// The challenge is parsed as base-16, so "1f" becomes the single byte 0x1f
					// before stripping.
					BigBytes converted2 = new BigBytes(getChallenge(), 0x10);

					BigBytes converted = new BigBytes(1, input.getBytes("US-ASCII"));

					ibtkCipherProvider.writeBytes(AuthUtils.stripLeadingZeros(converted2.toBytes()));
					ibtkCipherProvider.writeBytes(AuthUtils.stripLeadingZeros(converted.toBytes()));
					byte[] userCipher = ibtkCipherProvider.readBytes();

					BigBytes result = new BigBytes(1, userCipher);
					AuthenticationMessageIBTK m = new AuthenticationMessageIBTK(3);
					// The output goes back as a hex string, the same radix the challenge arrived
					// in.
					m.setToken(result.toRadixString(0x10));
					listener.onMessage(m);
				}catch (Exception e){
					AppLog.logError("Processing temporary login authentication response error: " + AppLog.describe(e),e);
				}
			}

			public BigBytes begin() {
				return createToken(sender,listener);
			}
		});
	}

}
