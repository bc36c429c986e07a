/*
 * Handles the 0x302 (770) configuration message. After the header, id and empty user name, it
 * carries three ints and a long. For id 2, handle copies the three ints into the AuthSession as
 * option count, stage and pending error. It then either hands over to sender.dispatchStage or
 * replies with an id-1 ResponseMessage holding the session's verify key in hexadecimal.
 */
package com.connection.auth2;

import com.connection.util.AppLog;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class AuthenticationMessageConfig extends AuthenticationMessage {

	private int messageId = 0;
	private int seed;
	private int index;
	private int count;
	private long time;

	public int getMessageId() {
		return messageId;
	}

	@Override
	public int getProtocolType() {
		return 0x302;
	}

	public int getSeed() {
		return seed;
	}

	public int getIndex() {
		return index;
	}

	public int getCount() {
		return count;
	}

	@Override
	public void reset() {
		messageId = 0;
		checkNoUserName(null);
		seed = 0;
		index = 0;
		count = 0;
		time=0L;
	}

	public String toString() {
		return getHeaderString();
	}

	@Override
	public void fromByteArray(byte[] bytes) {
		// Field order must match toByteArray: seed, index, count, then the 8-byte time.
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
		try {
			int length = readInt(byteArrayInputStream);
			int protocolType = readInt(byteArrayInputStream);
			int auth_version = readInt(byteArrayInputStream);
			this.messageId = readInt(byteArrayInputStream);
			// catch any errant attempts to send a user name

			String userName = readString(byteArrayInputStream);
			checkNoUserName(userName);
			this.seed = readInt(byteArrayInputStream);
			this.index = readInt(byteArrayInputStream);
			this.count = readInt(byteArrayInputStream);
			this.time = readLong(byteArrayInputStream);
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}


	@Override
	public byte[] toByteArray() {
		// 770 is 0x302, matching getProtocolType.
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(2000);
		try {
			writeInt(byteArrayOutputStream, 1);
			writeInt(byteArrayOutputStream, 770);
			writeInt(byteArrayOutputStream, 1);
			writeInt(byteArrayOutputStream, messageId);

			// catch any errant attempts to send a user name
			writeString(byteArrayOutputStream, null);
			writeInt(byteArrayOutputStream, seed);
			writeInt(byteArrayOutputStream, index);
			writeInt(byteArrayOutputStream, count);
			writeLong(byteArrayOutputStream,time);
		} catch (Throwable t) {
			AppLog.error("AuthenticationMessageConfig.toByteArray: " + AppLog.describe(t));
		}

		return byteArrayOutputStream.toByteArray();
	}
	@Override
	public void handle(AuthSession sender,AuthSession.Listener listener)
	{

		ResponseMessage response = null;
		int messageId = getMessageId();
		if (messageId == 2) {
			// These three setters must run before the stage check, since getStage reads back the
			// value just set from index.
			sender.setOptionCount(getSeed());
			sender.setStage(getIndex());
			sender.setPendingError(getCount());

			// A non-zero stage passes control to dispatchStage, and the return skips the onMessage
			// call below, so no response is sent from here.
			if (sender.getStage() != 0) {
				sender.dispatchStage(listener);
				return;
			}
			ResponseMessage m = new ResponseMessage(1);

			final String payload = sender.getVerifyKey().toRadixString(0x10);
			m.setPayload(payload);
			response = m;
		} else {
			AppLog.error("Received unknown msg id " + messageId);
		}
		// Unknown ids leave response null, so the listener receives null.
		listener.onMessage(response);
	}
}
