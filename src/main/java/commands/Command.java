package commands;

import app.handlers.CommandListener;

/**
 * A reply handler the session registers under the id of the message it sent.
 */
public interface Command extends CommandListener {
}
