package atws.shared.activity.orderentry;

import messages.Message2;
import messages.core.FixTag;

/**
 * Every subclass is built with the fixed tag "ap".
 */
public abstract class ActivityMessages extends Message2 {

    public ActivityMessages() {
        super("ap");
    }

    /**
     * Gives the message a request id, under which the reply handler is registered when the
     * message is sent.
     */
    protected void addCommonFields() {
        assignId();
    }

    /** Adds the body of the message (its JSON payload field). */
    protected void sendMessage(FixTag payload) {
        addField(payload);
    }
}
