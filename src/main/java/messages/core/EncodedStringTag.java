package messages.core;

import app.LogUtils;
import app.StringCipher;
import messages.FixFieldMap;
import messages.Strings;

/**
 * String field kept in encoded form.
 */
public class EncodedStringTag extends FixTag<String> {

	public EncodedStringTag(FixTags.TagDefinition tag, String val) {
		super(tag, val);
	}

	@Override
	public void appendTo(StringBuffer buf) {
		// The value is held in plain form and encrypted only while being written to the message.
		appendValue(buf, StringCipher.encrypt(Strings.normalizeValue(getValue())));
	}

	/** Reads the field value and encodes it when it is not empty. */
	public static String readEncodedString(FixFieldMap fields, int tag) {
		String val = fields.getString(tag);
		return LogUtils.isNotEmpty(val) ? StringCipher.encryptWithKey(val) : null;
	}
}
