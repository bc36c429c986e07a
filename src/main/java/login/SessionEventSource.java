package login;

/**
 * A listener that also asks for session events of one type.
 */
public interface SessionEventSource extends SessionEventListener {
    String eventType();
}
