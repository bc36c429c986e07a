/*
 * Pairs a label with a FIX tag definition, registers itself with OrderFields on construction, and
 * exposes the tag number and the string parsing that populateOrder uses.
 */
package app.order;

import messages.core.FixTag;
import messages.core.FixTags;

public class OrderFieldKey {
	private final String label;

	private final FixTags.FixTag definition;

	public OrderFieldKey(String definition, FixTags.FixTag parseObject) {
		this.label = definition;
		this.definition = parseObject;
		OrderFields.register(this);
	}

	public int getCode() {
		return this.definition.getTag();
	}

	protected FixTag encode(String value) {
		return this.definition.parseValue(value);
	}
}
