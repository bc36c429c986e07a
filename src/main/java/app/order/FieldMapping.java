/*
 * Abstract pairing of a label with a FIX tag definition; the constructor adds each new instance to
 * the FieldMappings registry, so subclasses only supply convert.
 */
package app.order;

import messages.core.FixTag;
import messages.core.FixTags;

public abstract class FieldMapping {
	private final String label;

	private final FixTags.FixTag field;

	public FixTags.FixTag getField() {
		return this.field;
	}

	public FieldMapping(String label, FixTags.FixTag field) {
		this.label = label;
		this.field = field;

		FieldMappings.register(this);
	}

	protected abstract FixTag convert(ContractDetails paramContractDetails);
}
