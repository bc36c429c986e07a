/*
 * A mutable holder: the name is fixed at construction, while the text and the error start null
 * until the reply reader sets them.
 */
package commands;

/**
 * One named command sent to the server; the reply fills its text or its error.
 */
public class CommandRequest {
    private final String m_name;
    private String m_text;
    private String m_error;

    public CommandRequest(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }

    public String getText() {
        return m_text;
    }

    public String getError() {
        return m_error;
    }

    public void setText(String text) {
        m_text = text;
    }

    public void setError(String error) {
        m_error = error;
    }

    /**
     * Answered as soon as either field is non-null; setting both back to null makes it unanswered
     * again.
     */
    public boolean isAnswered() {
        return m_text != null || m_error != null;
    }

    @Override
    public String toString() {
        // Only the error appears in the string, never the text.
        return "CommandRequest[" + m_name + (m_error != null ? ", error=" + m_error : "") + "]";
    }
}
