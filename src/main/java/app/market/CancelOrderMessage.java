/*
 * Builds an outgoing "CO" message that carries an id and two boolean flags.
 */
package app.market;

import messages.FixMessage;
import messages.core.FixTags;

public class CancelOrderMessage extends FixMessage {
    public CancelOrderMessage() {
        super("CO");
    }

    public static CancelOrderMessage create(boolean isOk, boolean allAccounts) {
        CancelOrderMessage message = new CancelOrderMessage();
        message.assignId();
        // isOk is sent inverted: passing true writes false.
        message.addField(FixTags.isOk.withValue(!isOk));
        // allAccounts is carried in the countFxPositions tag.
        message.addField(FixTags.countFxPositions.withValue(allAccounts));
        return message;
    }
}
