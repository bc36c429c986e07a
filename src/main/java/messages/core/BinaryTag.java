/*
 * Wraps a byte-array field and writes it to a message as hexadecimal text through ByteCipher,
 * while decodeBytes turns such hex back into bytes. toString and getValueString instead build a
 * String from the raw bytes with the platform default charset, not as hex.
 */
package messages.core;

import app.LogUtils;
import com.connection.util.ByteCipher;

/**
 * Byte array field rendered as a string.
 */
public class BinaryTag extends FixTag<byte[]> {
	public BinaryTag(FixTags.TagDefinition tag, byte[] val) {
		super(tag, val);
	}

	@Override
	public void appendTo(StringBuffer buf) {
		appendValue(buf, ByteCipher.bytesToHex(getValue()));
	}

	public static byte[] decodeBytes(String hexValue) {
		// Empty text gives null rather than an empty array.
		return LogUtils.isNotEmpty(hexValue) ? ByteCipher.hexToBytes(hexValue) : null;
	}

	@Override
	public String toString() {
		byte[] val = getValue();
		return "FixTag[" + getDefinition().getName() + '(' + getDefinition().getTag() + ")=" + (val != null ? new String(getValue()) : "null") + ']';
	}

	@Override
	public String getValueString() {
		byte[] val = getValue();
		return val != null ? new String(val) : null;
	}
}
