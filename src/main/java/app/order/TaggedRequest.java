package app.order;

import messages.core.FixTags.FixTag;
import app.NamedSelector;

public class TaggedRequest extends NamedSelector {
    public TaggedRequest(String label, FixTag tag) {
        super(label, tag);
        // Each new instance registers itself with OrderListFields as it is built.
        OrderListFields.register(this);
    }
}
