/*
 * Integer tag written through the Integer overload of appendValue. readInt returns a primitive int
 * from FixFieldMap.getInt, while readInteger and readIntegerRange return boxed values, read by tag
 * or by tag and index.
 */
package messages.core;

import messages.FixFieldMap;

/**
 * Numeric field of signed integral type.
 */
public class IntegerTag extends FixTag<Integer> {

	public IntegerTag(FixTags.TagDefinition tag, Integer val) {
		super(tag, val);
	}

	@Override
	public void appendTo(StringBuffer buf) {
		appendValue(buf, getValue());
	}

	public static int readInt(FixFieldMap fields, int tag) {
		return fields.getInt(tag);
	}

	public static Integer readInteger(FixFieldMap fields, int tag) {
		return fields.getInteger(tag);
	}

	public static Integer readIntegerRange(FixFieldMap fields, int tag, int index) {
		return fields.getIntegerAt(tag, index);
	}

}
