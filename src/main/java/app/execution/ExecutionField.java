/*
 * Pairs a label and number with a FixTags tag descriptor, and registers itself in the
 * ExecutionFields lookup as soon as it is constructed.
 */
package app.execution;

import messages.core.FixTags;

public class ExecutionField {

    private final String label;
    private final long id;

    private final FixTags.FixTag descriptor;

    public FixTags.FixTag getDescriptor() {
        return descriptor;
    }

    public ExecutionField(String tagLabel, long tagId, FixTags.FixTag descriptor) {
        this.label = tagLabel;
        this.id = tagId;
        this.descriptor = descriptor;
        ExecutionFields.register(this);
    }

    /**
     * The key is the descriptor's tag number, not the id passed in, and register uses it as the
     * map key.
     */
    public Integer getKey() {
        return new Integer(descriptor.getTag());
    }
}
