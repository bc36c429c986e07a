package app.handlers;

import app.LogUtils;
import messages.MessageProxy;

/**
 * Receives the replies to a command sent to the server. The dispatcher delivers each reply to
 * onMessage. An implementation overrides onMessage or one of the named steps below: each default
 * step hands the reply on to the next one, so the reply reaches whichever step is overridden.
 */
public interface CommandListener {

    default void onMessage(MessageProxy msg) {
        handle(msg);
    }

    default void handle(MessageProxy msg) {
        process(msg);
    }

    default void process(MessageProxy msg) {
        handleResponse(msg);
    }

    default void handleResponse(MessageProxy msg) {
        onResponse(msg);
    }

    /**
     * The last step; a listener that overrides none of the steps only logs the reply.
     */
    default void onResponse(MessageProxy msg) {
        LogUtils.logFailure("reply not handled by " + getClass().getName() + ": " + msg);
    }
}
