package commands;

/**
 * One custom string key of a disclaimer request and the server's answer for it: the value on
 * success, or the error text.
 */
public class DisclaimerAccount {
    /** Custom string key under which the pending disclaimers are requested. */
    public static final String TOPIC = "PENDING_DISCLAIMERS";

    private final String m_key;
    private final String m_response;
    private String m_text;

    public DisclaimerAccount(String key) {
        this(key, null);
    }

    public DisclaimerAccount(String key, String response) {
        m_key = key;
        m_response = response;
    }

    public String getKey() {
        return m_key;
    }

    public String getResponse() {
        return m_response;
    }

    public String getText() {
        return m_text;
    }

    public void setText(String text) {
        m_text = text;
    }

    public boolean isFailed() {
        return m_text != null;
    }

    @Override
    public String toString() {
        return "DisclaimerAccount[" + m_key + (m_text != null ? ", error=" + m_text : "") + "]";
    }
}
