package login;

/**
 * Told of events the server raises on a logged-in session.
 */
public interface SessionEventListener {
    /**
     * The session has been switched to read-write.
     */
    void onReadWriteSwitch();
}
