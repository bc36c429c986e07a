package messages.core;

import messages.FixFieldMap;

/**
 * Single character field.
 */
public class CharTag extends FixTag<Character> {

	public CharTag(FixTags.TagDefinition tag, Character val) {
		super(tag, val);
	}

	@Override
	public void appendTo(StringBuffer buf) {
		appendValue(buf, getValue());
	}

	/**
	 * Null when the map has no value for the tag.
	 */
	public static Character readChar(FixFieldMap fields, int tag) {
		return FixFieldMap.toCharacter(fields.getString(tag));
	}
}
