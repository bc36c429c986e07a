/*
 * Decimal tag that writes "tag=value" through the Double overload of appendValue, which writes
 * nothing for null, and reads values from a FixFieldMap either by tag or by tag and index.
 */
package messages.core;

import messages.FixFieldMap;

/**
 * Decimal field.
 */
public class DoubleTag extends FixTag<Double> {

	public DoubleTag(FixTags.TagDefinition tag, Double val) {
		super(tag, val);
	}

	@Override
	public void appendTo(StringBuffer buf) {
		appendValue(buf, getValue());
	}

	public static Double readDouble(FixFieldMap fields, int tag) {
		return fields.getDoubleObject(tag);
	}

	public static Double readDoubleRange(FixFieldMap fields, int tag, int index) {
		return fields.getDoubleAt(tag, index);
	}
}
