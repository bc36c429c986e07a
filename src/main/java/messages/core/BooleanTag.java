package messages.core;

import messages.FixFieldMap;

/**
 * Boolean field, sent as "1" or "0".
 */
public class BooleanTag extends FixTag<Boolean> {

	public BooleanTag(FixTags.TagDefinition tag, Boolean val) {
		super(tag, val);
	}

	@Override
	public void appendTo(StringBuffer buf) {
		appendValue(buf, getValue());
	}

	/**
	 * Null when the map has no value for the tag.
	 */
	public static Boolean readBoolean(FixFieldMap fields, int tag) {
		return fields.getBooleanObject(tag);
	}
}
