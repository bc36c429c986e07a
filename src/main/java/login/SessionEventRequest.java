package login;

import messages.Message2;
import messages.core.FixTags;

/**
 * Asks the server to raise the session events of one type.
 */
public class SessionEventRequest extends Message2 {
    private final String eventType;

    public SessionEventRequest(String eventType) {
        super("SE");
        this.eventType = eventType;
        assignId();
    }

    @Override
    protected void appendBody(StringBuffer msg) {
        FixTags.subType.appendString(msg, eventType);
    }
}
