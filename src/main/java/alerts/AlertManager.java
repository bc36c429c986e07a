/*
 * Keeps a snapshot cache of alert records for one account subscription and relays request outcomes
 * to a status listener. subscribe stores the listener, sends a list request for the account alias
 * and marks that account as pending. Each response goes to onUpdate, which fills the cache through
 * createRecord. An error is reported to the listener and clears the pending account. Only one
 * request is outstanding at a time, because each new request first cancels the one held under
 * m_requestKey.
 */
package alerts;

import app.allocation.Account;
import app.BaseDataRecord;
import app.LogUtils;
import app.SnapshotCache;
import app.StringUtils;
import messages.Message2;
import app.order.StatusListener;
import pricing.TradingControl;

public class AlertManager extends SnapshotCache implements LinePriceType {
    /**
     * Key of the outstanding request, replaced on each send and cancelled before the next one.
     */
    private String m_requestKey;
    /**
     * Account of the current subscription, set after its request is sent and cleared by onError
     * and unsubscribe.
     */
    private Account m_pendingRequest;

    protected void onOrderRemoved(Object key) {
    }

    protected BaseDataRecord createRecord(Message2 message2) {
        return new AlertItem(message2);
    }

    /**
     * The alert record with this id from the last snapshot, or null when there is none.
     */
    public BaseDataRecord getAlertItem(Long alertId) {
        return orders != null && alertId != null ? (BaseDataRecord) orders.get(alertId) : null;
    }

    public Account getPendingRequest() {
        return m_pendingRequest;
    }

    private static TradingControl getAppManager() {
        return TradingControl.getInstance();
    }

    public void onError(String failureMessage) {
        LogUtils.logFailure( "requestAlerts fail: " + failureMessage);
        StatusListener statusListener = getListener();
        if (statusListener != null) {
            statusListener.onError(failureMessage);
        }
        m_pendingRequest = null;
    }

    public void onResponse(AlertResponse orders) {
        if (LogUtils.isRecording()) {
            LogUtils.logMessage( StringUtils.concat( "requestAlerts OK: ", orders));
            LogUtils.logMessage( StringUtils.concat( "Received " , Integer.toString( orders.getOrders().size()), " alert records."));
        }
        onUpdate(orders);
    }

    public void subscribe(Account account, final StatusListener listener) {
        setListener(listener);
        requestAlerts(account.getAlias(), this);
        m_pendingRequest = account;
    }

    /**
     * Cancelling first means a reply to the previous request is no longer delivered here once the
     * new key is stored.
     */
    private void requestAlerts(final String symbol, final LinePriceType listener) {
        getAppManager().cancelRequest(m_requestKey);
        AlertMessage rm = AlertMessage.forSymbol(symbol);
        ConnectionListener connectionListener = new ConnectionListener(listener);
        m_requestKey = getAppManager().sendRequest(rm, connectionListener);
    }

    /**
     * Sends an empty account to end the subscription; the callback cancels the request, which drops
     * its connection listener, and clears the request key either way.
     */
    public void unsubscribe() {
        m_pendingRequest = null;
        requestAlerts("", new LinePriceType() {
            public void onError(String failureMessage) {
                cleanup();
                LogUtils.logFailure( "requestAlerts fail: " + failureMessage);
            }

            public void onResponse(AlertResponse alerts) {
                cleanup();
                if (LogUtils.isRecording()) {
                    LogUtils.logMessage( "unsubscribeAlerts OK");
                }
            }

            protected void cleanup() {
                getAppManager().cancelRequest(m_requestKey);
                m_requestKey = null;
            }
        });
        setListener((StatusListener) null);
    }
}
