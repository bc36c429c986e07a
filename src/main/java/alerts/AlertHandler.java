/*
 * Routes the reply to one sent alert to its callback. Error text is logged with the alert id and
 * tag and reported as a failure; any parsed message counts as a success.
 */
package alerts;

import app.LogUtils;
import app.handlers.AbstractFixHandler;
import commands.Command;
import messages.MessageProxy;

/**
 * Reply handler of one sent alert: an error reply is a failure, any other reply a success.
 */
public class AlertHandler extends AbstractFixHandler implements Command {
    private final AlertCallback m_callback;
    private final String m_alertId;
    private final String m_tag;

    public AlertHandler(AlertCallback callback, String alertId, String tag) {
        m_callback = callback;
        m_alertId = alertId;
        m_tag = tag;
    }

    public String getAlertId() {
        return m_alertId;
    }

    public String getTag() {
        return m_tag;
    }

    @Override
    protected void handleText(String errorMsg) {
        LogUtils.logFailure("alert " + m_alertId + " [" + m_tag + "] failed: " + errorMsg);
        // The error text goes only to the log; the callback learns just that the request failed.
        m_callback.onFailure();
    }

    @Override
    protected void handleMessage(MessageProxy msg) {
        m_callback.onSuccess();
    }
}
