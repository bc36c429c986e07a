/*
 * A message of type "v"; MessageHandler fills one with the recognized fields of a response.
 */
package app.store;

import messages.FixMessage;

public class ListMessage extends FixMessage {
    public ListMessage() {
        super("v");
    }
}
