package callbacks;

import messages.MessageProxy;

/**
 * Receives each reply of a request whose result comes in one or more messages.
 */
public interface ResultCallback {
    void onMessage(MessageProxy msg);
}
