/*
 * Builds an outgoing "p" message with an id; the subscribe argument is sent in the
 * predefinedScanners tag.
 */
package app.store;

import messages.FixMessage;
import messages.core.FixTags;

public class PingMessage extends FixMessage {
    public PingMessage() {
        super("p");
    }

    public static PingMessage create(boolean subscribe) {
        PingMessage message = new PingMessage();
        message.assignId();
        message.addField(FixTags.predefinedScanners.withValue(subscribe));
        return message;
    }
}
