package requests;

/**
 * Told when the server signals that new notifications are waiting.
 */
public interface NotificationListener {
    void onNotify();
}
