/*
 * Base for typed tag values: each holds a tag definition and a value and writes itself into a
 * buffer as tag number, '=', value and the SOH separator. Subclasses implement appendTo by calling
 * one of the appendValue overloads, and Java picks the overload at compile time from the value's
 * static type. A null value or empty text writes nothing, so absent fields do not appear in the
 * output.
 */
package messages.core;

import app.LogUtils;
import messages.Strings;

/**
 * Base class for all FIX tags.
 */
public abstract class FixTag<T> extends Strings {

	private final FixTags.TagDefinition definition;
	private final T value;

	public FixTags.TagDefinition getDefinition() {
		return definition;
	}

	public int getTagNumber() {
		return definition.getTag();
	}

	public T getValue() {
		return value;
	}

	public FixTag(FixTags.TagDefinition tag, T val) {
		definition = tag;
		value = val;
	}

	public String getValueString() {
		return value != null ? value.toString() : null;
	}

	protected void appendValue(StringBuffer buf, Character val) {
		if (val != null) {
			buf.append(definition.getTag());
			buf.append('=');
			buf.append(val);
			buf.append(SOH);
		}
	}

	/**
	 * A tag numbered 100 with Integer 7 appends "100=7" followed by SOH.
	 */
	protected void appendValue(StringBuffer buf, Integer val) {
		if (val != null) {
			buf.append(definition.getTag());
			buf.append('=');
			buf.append(val);
			buf.append(SOH);
		}
	}

	protected void appendValue(StringBuffer buf, Boolean val) {
		if (val != null) {
			buf.append(definition.getTag());
			buf.append('=');
			buf.append(formatBoolean(val));
			buf.append(SOH);
		}
	}

	/**
	 * true gives "1" and false gives "0"; parseBoolean accepts only the exact text "1", so "true",
	 * "Y" or null read as false.
	 */
	public static String formatBoolean(Boolean val) {
		return val ? "1" : "0";
	}

	public static Boolean parseBoolean(String val) {
		return "1".equals(val);
	}

	/**
	 * Empty text writes nothing; otherwise the field goes out through Strings.appendField rather
	 * than being written piece by piece.
	 */
	protected void appendValue(StringBuffer buf, String val) {
		if (!LogUtils.isEmptyText(val)) {
			appendField(buf, definition.getTag(), val);
		}
	}

	protected void appendValue(StringBuffer buf, Number val) {
		if (val != null) {
			buf.append(definition.getTag());
			buf.append('=');
			buf.append(val);
			buf.append(SOH);
		}
	}

	protected void appendValue(StringBuffer buf, Double val) {
		if (val != null) {
			buf.append(definition.getTag());
			buf.append('=');
			buf.append(val);
			buf.append(SOH);
		}
	}

	protected void appendValue(StringBuffer buf, Long val) {
		if (val != null) {
			buf.append(definition.getTag());
			buf.append('=');
			buf.append(val);
			buf.append(SOH);
		}
	}

	@Override
	public String toString() {
		Object val = getValue();
		return "FixTag[" + definition.getName() + '(' + definition.getTag() + ")=" + (val != null ? val.toString() : "null") + ']';
	}

	@Override
	protected void appendBody(StringBuffer buf) {
		// Tags are written through appendTo, so the inherited appendBody path is refused.
		throw new UnsupportedOperationException();
	}

	public abstract void appendTo(StringBuffer buf);
}
