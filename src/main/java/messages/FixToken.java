/*
 * Splits one "tag=value" string at its first '=' into an integer tag and a string value. For
 * example, "58=x=y" gives tag 58 and value "x=y".
 */
package messages;

import app.LogUtils;

public class FixToken {
	public int getTag() {
		return tag;
	}

	private final String tagValue;
	private final int tag;
	private final String value;

	FixToken(String message) throws InvalidDataException {
		tagValue = message;
		int index = tagValue.indexOf('=');
		if (index == -1) {
			// A token without '=' is rejected here; a non-numeric tag part instead fails in
			// Integer.parseInt with NumberFormatException.
			throw new InvalidDataException("can't locate '=' in tagValue [" + message + "]");
		}
		tag = Integer.parseInt(tagValue.substring(0, index));
		value = tagValue.substring(index + 1);
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "FixToken tagValue [" + tagValue + "]";
	}

	/**
	 * Builds the placeholder token with tag 0 and an empty value, which TokenReader returns in
	 * place of unparsable tokens.
	 */
	static FixToken empty() {
		FixToken token = null;
		try {
			token = new FixToken("0=");
		} catch (InvalidDataException e) {
			LogUtils.logException(e);
		}
		return token;
	}
}
