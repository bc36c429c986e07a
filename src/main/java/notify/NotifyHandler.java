package notify;

import messages.MessageProxy;

/**
 * Receiver of the server's notify messages ("u"), set on the dispatcher.
 */
public interface NotifyHandler {
    void onNotify(MessageProxy message);
}
