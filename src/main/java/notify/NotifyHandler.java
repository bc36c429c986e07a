package notify;

import com.connection.connect.FixMessage;

/**
 * Receiver of the server's notify messages ("u"), set on the dispatcher.
 */
public interface NotifyHandler {
    void onNotify(FixMessage message);
}
