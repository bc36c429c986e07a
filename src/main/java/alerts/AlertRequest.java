/*
 * Base for alert request handlers that send an AlertMessage through TradingControl, with
 * themselves as the response handler, and report the outcome to an AlertCallback. A text reply
 * means failure: it is logged and kept as the error message, and onFailure runs. A message reply
 * is parsed first, then the error message is reset to an empty string and onSuccess runs, so the
 * callback can already read m_message. Subclasses list the tags they want in m_fields.
 */
package alerts;

import app.LogUtils;
import app.NamedSelector;
import app.ObjectVector;
import app.StringUtils;
import app.handlers.AbstractFixHandler;
import messages.Message2;
import messages.MessageParser;
import messages.MessageProxy;
import messages.core.FixTags;
import pricing.TradingControl;

/**
 * Implements FIX protocol support for AlertRequests.
 */
public abstract class AlertRequest extends AbstractFixHandler {
    private String m_errorMessage;
    private String m_requestName;
    protected Message2 m_message;
    protected AlertCallback m_callback;

    /**
     * Each entry is a FieldEntry naming one tag. When the list is empty, replies are not parsed
     * and m_message keeps its previous value.
     */
    protected ObjectVector m_fields = new ObjectVector();

    protected AlertRequest(String requestName) {
        m_requestName = requestName;
    }

    public String getErrorMessage() {
        return m_errorMessage;
    }

    protected void handleText( String text) {
        LogUtils.logFailure( m_requestName + " request failed: " + text);
        m_errorMessage = text;
        if (m_callback != null) {
            m_callback.onFailure();
        }
    }

    protected void handleMessage(MessageProxy mp) {
        if (LogUtils.isRecording()) {
            LogUtils.logMessage( StringUtils.concat( m_requestName, " request OK"));
        }
        parseResponse(mp);
        m_errorMessage = "";
        if (m_callback != null) {
            m_callback.onSuccess();
        }
    }

    /**
     * Replaces any earlier callback before the request goes out.
     */
    protected void send(AlertMessage message, AlertCallback callback) {
        m_callback = callback;
        TradingControl.getInstance().sendRequest(message, this);
    }

    /**
     * Only the first message parsed from the normalized reply is used.
     */
    protected void parseResponse(MessageProxy mp) {
        if ( m_fields.size() > 0) {
            m_message = buildMessage((Message2) MessageParser.parseInto(mp.getNormalized(), m_fields).get(0));
        }
    }

    /**
     * The result keeps the parsed message's type. Each entry, in m_fields order, applies the value
     * of the tag whose id its getCount returns.
     */
    private Message2 buildMessage(Message2 message) {
        Message2 result = new Message2(message.getMsgType2());
        for (int i = 0; i < m_fields.size(); i++) {
            FieldEntry entry = (FieldEntry) m_fields.get(i);
            entry.applyTo(result, message.getTagValue(FixTags.findTagById(entry.getCount())));
        }
        return result;
    }

    protected class FieldEntry extends NamedSelector {
        public FieldEntry(String realName, FixTags.FixTag tag) {
            super(realName, tag);
        }
    }
}
