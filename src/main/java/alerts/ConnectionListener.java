package alerts;

import app.LogUtils;
import messages.MessageProxy;

/**
 * Turns alert list replies into AlertResponse objects for its listener; a null listener drops
 * them.
 */
public class ConnectionListener extends AlertsHandler {
    private final LinePriceType m_listener;

    public ConnectionListener(LinePriceType listener) {
        m_listener = listener;
    }

    @Override
    protected void handleText(String errorMsg) {
        if (m_listener != null) {
            m_listener.onError(errorMsg);
        } else {
            LogUtils.logFailure("alerts reply ignored: " + errorMsg);
        }
    }

    @Override
    public void handleMessage(MessageProxy msg) {
        if (m_listener != null) {
            m_listener.onResponse(new AlertResponse(msg));
        }
    }
}
