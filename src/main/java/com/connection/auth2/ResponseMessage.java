package com.connection.auth2;

import com.connection.util.AppLog;
import com.connection.util.BaseUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Message for protocol type 777 (0x309). Id 1 is the client's response and carries a text payload
 * (for example the verify key in hex); id 2 is the server's answer, whose payload is a notice.
 */
public class ResponseMessage extends AuthenticationMessage {

	private int messageId = 0;
	private String payload;

	public ResponseMessage() {
	}

	public ResponseMessage(int messageId) {
		this.messageId = messageId;
	}

	@Override
	public int getProtocolType() {
		return 777;
	}

	@Override
	public int getMessageId() {
		return messageId;
	}

	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}

	/**
	 * True for the server's answer (id 2).
	 */
	public boolean isResponse() {
		return messageId == 2;
	}

	@Override
	public void reset() {
		messageId = 0;
		checkNoUserName(null);
		payload = null;
	}

	@Override
	public void fromByteArray(byte[] bytes) {
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
		try {
			readInt(byteArrayInputStream);
			readInt(byteArrayInputStream);
			readInt(byteArrayInputStream);
			this.messageId = readInt(byteArrayInputStream);
			// catch any errant attempts to send a user name
			checkNoUserName(readString(byteArrayInputStream));
			this.payload = readString(byteArrayInputStream);
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}

	@Override
	public byte[] toByteArray() {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(2000);
		try {
			writeInt(byteArrayOutputStream, 1);
			writeInt(byteArrayOutputStream, 777);
			writeInt(byteArrayOutputStream, 1);
			writeInt(byteArrayOutputStream, messageId);
			// catch any errant attempts to send a user name
			writeString(byteArrayOutputStream, null);
			writeString(byteArrayOutputStream, payload);
		} catch (Throwable t) {
			AppLog.error("ResponseMessage.toByteArray: " + AppLog.describe(t));
		}
		return byteArrayOutputStream.toByteArray();
	}

	@Override
	public void handle(AuthSession sender, AuthSession.Listener listener) {
		if (messageId == 2) {
			if (AuthenticationMessage.isLoggingEnabled()) {
				AppLog.logWithFlag("Received RESPONSE", true);
			}
			if (BaseUtils.isNotEmpty(payload)) {
				listener.onNotice(payload);
			}
		} else {
			AppLog.error("Received unknown msg id " + messageId);
		}
		listener.onMessage(null);
	}
}
