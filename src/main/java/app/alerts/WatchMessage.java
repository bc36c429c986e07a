/*
 * Builds an outgoing "W" message; the constructor is private, so create() is the way to get one,
 * and it assigns the id.
 */
package app.alerts;

import messages.FixMessage;

public class WatchMessage extends FixMessage {
    private WatchMessage() {
        super("W");
    }

    public static WatchMessage create() {
        WatchMessage message = new WatchMessage();
        message.assignId();
        return message;
    }
}
