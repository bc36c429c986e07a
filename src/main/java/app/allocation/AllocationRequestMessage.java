package app.allocation;

import messages.Message2;
import messages.core.FixTags;

// Allocation request message for a single account.
public class AllocationRequestMessage extends Message2 {
    public AllocationRequestMessage() {
        // Fixed message type; create fills in the account field after the id is assigned.
        super("b");
    }

    public static Message2 create(String account) {
        AllocationRequestMessage ar = new AllocationRequestMessage();
        ar.assignId();
        ar.addField(FixTags.account.create(account));
        return ar;
    }
}
