package commands;

import java.util.List;

/**
 * Receiver of command replies: the parsed disclaimer accounts of a custom string reply, or the
 * answered command requests of a batch. Each user overrides the one it asked for.
 */
public abstract class CommandHandler {
    public void handle(List<DisclaimerAccount> items) {
    }

    public void onResponse(List<CommandRequest> responses) {
    }
}
