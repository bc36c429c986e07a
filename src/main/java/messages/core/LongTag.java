/*
 * Long tag written through the Long overload of appendValue, which writes nothing for null;
 * readLong reads a boxed Long from a FixFieldMap by tag.
 */
package messages.core;

import messages.FixFieldMap;

/**
 * Numeric field of signed integral type.
 */
public class LongTag extends FixTag<Long> {

	public LongTag(FixTags.TagDefinition tag, Long val) {
		super(tag, val);
	}

	@Override
	public void appendTo(StringBuffer buf) {
		appendValue(buf, getValue());
	}

	public static Long readLong(FixFieldMap fields, int tag) {
		return fields.getLong(tag);
	}
}
