/*
 * Wraps an order status tracker created for one conid and relays its events. A start closes the
 * warning dialogs and makes the attached dialog submit, data shows warnings, and an error or a
 * stop shows a message. subscribe and unsubscribe keep at most one subscription through the
 * subscribed flag, while attach and detach swap the dialog that the listener reports to.
 */
package atws.shared.activity.orderentry;

import java.util.Hashtable;

import atws.shared.AppResources.StringRes;
import atws.shared.lang.ResourceLookup;
import app.order.MarketDataListener;
import app.order.OrderDisplay;
import app.order.OrderRulesResponse;
import app.order.OrderStatusTracker;
import pricing.TradingControl;

public class OrderSubscription {

    private boolean m_subscribed;

    private SubscriptionListener m_listener = new SubscriptionListener();

    private WarningHandler m_callback;

    private final OrderStatusTracker m_subscription;

    OrderStatusTracker getSubscription() {
        return m_subscription;
    }

    public OrderSubscription(WarningHandler callback, Long conid) {
        m_callback = callback;
        m_subscription = TradingControl.getInstance().createStatusTracker(conid);
    }

    protected OrderDisplay createRequest(OrderRulesResponse entity) {
        return new OrderDisplay.OrderDisplayWrapper(m_subscription, entity);
    }

    public void attach (DialogActivityContract dialog) {
        m_listener.setHost(dialog);
        // If the tracker is already present, the start event is replayed at once, so a reattached
        // dialog submits without waiting.
        if (m_subscription.isPresent()) {
            m_listener.onStart();
        }
    }

    public void detach () {
        m_listener.setHost((DialogActivityContract) null);
    }

    protected void subscribe(boolean silent) {
        // Skips a second subscribe and any subscribe while disconnected; a call that is not silent
        // first tells the handler that dialogs are shown.
        if (m_subscription == null || m_subscribed || !TradingControl.getInstance().isConnected()) {
            return;
        }
        if (!silent) {
            m_callback.onDialogsShown();
        }
        m_subscription.subscribe(m_listener);
        m_subscribed = true;
    }

    protected void unsubscribe() {
        // Unsubscribes only a live subscription, so calling it twice is harmless.
        if (m_subscription == null || !m_subscribed) {
            return;
        }
        m_subscription.unsubscribe();
        m_subscribed = false;
    }

    private class SubscriptionListener implements MarketDataListener {

        private DialogActivityContract host;

        void setHost (DialogActivityContract value) {
            host = value;
        }

        @Override
        public void onError(String message) {
            if (m_callback != null) {
                m_callback.showMessage(message);
            }
        }

        @Override
        public void onStop() {
            if (m_callback != null) {
                // A stop is reported to the user as a timeout message.
                m_callback.showMessage(ResourceLookup.getString(StringRes.TIMEOUT));
            }
        }

        @Override
        public void onStart() {
            // The dialog submit runs only while a dialog is attached.
            m_callback.onDialogsClosed();
            if (host != null) {
                host.onSubmit();
            }
        }

        @Override
        public void onData(Hashtable fixedError, Long conid, Long orderId) {
            m_callback.showWarnings(fixedError, conid, orderId);
        }
    }
}
