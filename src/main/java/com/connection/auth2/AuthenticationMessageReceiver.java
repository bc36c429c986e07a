/*
 * Turns an incoming byte array into one of the auth2 message objects. It peeks at the protocol
 * type in the second header int and delegates the full parse to the matching message's
 * fromByteArray. One instance of each message type is created up front and reused. Each parse
 * resets that instance first, so a returned message holds its contents only until the next message
 * of the same type is parsed. Unknown protocol types, or a failure reading the header, return
 * null.
 */
package com.connection.auth2;

import com.connection.util.AppLog;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AuthenticationMessageReceiver {

	/**
	 * Fixed instances reused across calls, so overlapping parses of the same type would share one
	 * object's fields.
	 */
	private final AuthenticationMessageConfig configMessage = new AuthenticationMessageConfig();
	private final SessionMessage message771 = new SessionMessage();
	private final ResponseMessage message777 = new ResponseMessage();
	private final AuthenticationMessageBingo bingoMessage = new AuthenticationMessageBingo();
	private final SwcrMessage message774 = new SwcrMessage();
	private final AuthenticationMessageSWCR swcrMessage = new AuthenticationMessageSWCR();

	private final AuthenticationMessageST stMessage = new AuthenticationMessageST();

	private final AuthenticationMessageIBTK ibtkMessage = new AuthenticationMessageIBTK();

	public AuthenticationMessageReceiver() {
	}


	/**
	 * The local stream is used only to reach the protocol type; each message re-parses the whole
	 * array from its start, which is why data rather than the stream is passed on.
	 */
	public AuthenticationMessage parseMessage(byte[] data) {
		AuthenticationMessage message = null;
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
		try {
			int length = readInt(byteArrayInputStream);
			int protocolType = readInt(byteArrayInputStream);
			int auth_version = readInt(byteArrayInputStream);
			// Now the rest of the parsing is contained in the actual message so we just look for the protocol type from here.
			switch (protocolType) {

				// reset runs before fromByteArray so fields a short or failing parse never reaches
				// are null or zero rather than left from the previous message. 0x302 is 770, and
				// the cases run up to 0x309, 777.
				case 0x302:
					configMessage.reset();
					configMessage.fromByteArray(data);
					message = configMessage;
					break;
				case 0x303:
					message771.reset();
					message771.fromByteArray(data);
					message = message771;
					break;
				case 0x304:
					stMessage.reset();
					stMessage.fromByteArray(data);
					message = stMessage;
					break;
				case 0x305:
					bingoMessage.reset();
					bingoMessage.fromByteArray(data);
					message = bingoMessage;
					break;
				case 0x306:
					message774.reset();
					message774.fromByteArray(data);
					message = message774;
					break;
				case 0x307:
					swcrMessage.reset();
					swcrMessage.fromByteArray(data);
					message = swcrMessage;
					break;
				case 0x308:
					ibtkMessage.reset();
					ibtkMessage.fromByteArray(data);
					message = ibtkMessage;
					break;
				case 0x309:
					message777.reset();
					message777.fromByteArray(data);
					message = message777;
					break;
				// Unknown types leave message null and are not logged.
				default:
					break;
			}

		} catch (Exception e) {
			AppLog.logError("AuthenticationMessageReceiver.fromByteArray: " + AppLog.describe(e), e);
		}
		return message;
	}


	/**
	 * Same big-endian decoding as AuthenticationMessage.readInt; if fewer than four bytes remain,
	 * the missing low-order bytes stay zero.
	 */
	public static int readInt(InputStream inputStream) throws IOException {
		byte[] bytes = new byte[4];
		int len = inputStream.read(bytes, 0, 4);
		return bytesToInt(bytes);
	}

	public static int bytesToInt(byte[] b) {

		int i = (((b[0] & 0xFF) << 24) |
			((b[1] & 0xFF) << 16) |
			((b[2] & 0xFF) << 8) |
			((b[3] & 0xFF)));
		return i;
	}
}
