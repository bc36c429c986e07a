package descriptors;

import messages.Message2;
import messages.core.FixTags;

/**
 * Requests a descriptor of one kind. The client sends the descriptor it holds, so the server can
 * answer with what changed; full asks for the whole descriptor regardless. An id names one
 * descriptor of the kind; without one the default descriptor is meant.
 */
public class DescriptorRequest extends Message2 {
    private final String id;
    private final String current;
    private final String kind;
    private final boolean full;

    private DescriptorRequest(String id, String current, String kind, boolean full) {
        super("DS");
        this.id = id;
        this.current = current;
        this.kind = kind;
        this.full = full;
    }

    public static DescriptorRequest create(String id, String current, String kind, boolean full) {
        DescriptorRequest request = new DescriptorRequest(id, current, kind, full);
        request.assignId();
        return request;
    }

    @Override
    protected void appendBody(StringBuffer msg) {
        FixTags.subType.appendString(msg, kind);
        if (id != null) {
            FixTags.serverId.appendString(msg, id);
        }
        if (current != null) {
            FixTags.jsonPayload.appendString(msg, current);
        }
        FixTags.reqMore.appendBoolean(msg, full);
    }
}
