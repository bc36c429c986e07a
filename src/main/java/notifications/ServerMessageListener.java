package notifications;

/**
 * Told of each plain message the server sends.
 */
public interface ServerMessageListener {
    void onMessage(ServerMessage message);
}
