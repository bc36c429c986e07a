package atws.shared.state;

import app.market.SubscriptionSet;

import marketdata.Flags;

import pricing.DetailedStateListener;
import pricing.MarketRecord;

public class StateHolder implements DetailedStateListener {
    private StateListener m_listener;
    private Flags m_state;
    private SubscriptionSet m_subscriptions;

    @Override
    public Flags getState() {
        return m_state;
    }

    @Override
    public SubscriptionSet getDetails() {
        return m_subscriptions;
    }

    public void setListener(StateListener listener) {
        m_listener = listener;
    }

    /**
     * The source becomes the listener; a null source clears the listener but keeps the current
     * state and subscriptions.
     */
    public void setSource(StateSource src) {
        m_listener = src;
        if (src != null) {
            m_state = src.getConfig();
            m_subscriptions = src.getStyle();
        }
    }

    /**
     * Takes the fields the record's listeners now ask for as the state, and shows the record to
     * the listener at once. The listener and the subscriptions stay; a null record changes nothing.
     */
    public void setSource(MarketRecord record) {
        if (record != null) {
            m_state = record.fields();
            onEvent(record);
        }
    }

    public StateHolder() {
        this(null, Flags.EMPTY);
    }

    public StateHolder(StateListener listener, Flags state) {
        this(listener, state, SubscriptionSet.EMPTY);
    }

    /**
     * The flags are copied, so later changes to the caller's object do not affect this holder; the
     * subscription set is stored as given.
     */
    public StateHolder(StateListener listener, Flags state, SubscriptionSet subscriptions) {
        m_listener = listener;
        m_state = new Flags(state);
        m_subscriptions = subscriptions;
    }

    @Override
    public void onEvent(MarketRecord marketRecord) {
        if (m_listener != null) {
            m_listener.onStateChanged(marketRecord);
        }
    }
}
