/*
 * Holds an encoded dollar amount and writes it in decoded form: formatDollar normalizes the value,
 * decodes it with StringCipher.decrypt and prefixes '$'.
 */
package messages.core;

import app.StringCipher;
import messages.Strings;

/**
 * String field containing a dollar amount.
 */
public class DollarTag extends FixTag<String> {
	public DollarTag(FixTags.TagDefinition tag, String val) {
		super(tag, val);
	}

	@Override
	public void appendTo(StringBuffer buf) {
		appendValue(buf, formatDollar(getValue()));
	}

	public static String formatDollar(String encrypted) {
		return '$' + StringCipher.decrypt(Strings.normalizeValue(encrypted));
	}
}
