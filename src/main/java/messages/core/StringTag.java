/*
 * Free-text tag written through the String overload of appendValue, so empty text produces no
 * field; readString and readStringRange fetch text from a FixFieldMap by tag or by tag and index.
 */
package messages.core;

import messages.FixFieldMap;

/**
 * String field with arbitrary content.
 */
public class StringTag extends FixTag<String> {
	public StringTag(FixTags.TagDefinition tag, String val) {
		super(tag, val);
	}

	@Override
	public void appendTo(StringBuffer buf) {
		appendValue(buf, getValue());
	}

	public static String readString(FixFieldMap fields, int tag) {
		return fields.getString(tag);
	}

	public static String readStringRange(FixFieldMap fields, int tag, int index) {
		return fields.getStringAt(tag, index);
	}
}
