package atws.shared.activity.liveorders;

import app.orders.LimitOrdersLogic;
import app.orders.OrdersLogic;

import contract.ComboContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Orders table filtered through LimitOrdersLogic, with plain Runnable listeners called after every
 * table change.
 */
public class LiveOrdersData extends OrdersBaseTable<LimitOrdersLogic> {

    public Integer getConId() {
        return getModel().getLimitValue();
    }

    protected String getTag() {
        return "c\u001eo";
    }

    public LiveOrdersData(ComboContract combo, List<Integer> orderIds) {
        this(combo, orderIds, OrdersLogic.TYPE_BY_PRICE);
    }

    public LiveOrdersData(ComboContract combo, List<Integer> orderIds, int type) {
        super();
        // The model is built after super() so it can take this table as both host and listener.
        setModel(new LimitOrdersLogic(this, this, combo, getDataSource(), orderIds, type, getTag(), isAutoSubscribe()));
    }

    @Override
    public void notifyAdded() {
        super.notifyAdded();
        notifyListeners();
    }

    @Override
    public void notifyChanged(int[] updated) {
        super.notifyChanged(updated);
        notifyListeners();
    }

    @Override
    public void notifyUpdated(int updated) {
        super.notifyUpdated(updated);
        notifyListeners();
    }

    @Override
    protected void fireChanged(int[] updated) {
        super.fireChanged(updated);
        notifyListeners();
    }

    @Override
    protected void fireEvent(int type, final int idx) {
        super.fireEvent(type, idx);
        notifyListeners();
    }

    /**
     * Created on the first addListener; the list may hold duplicates, and remove drops only one
     * entry.
     */
    private List<java.lang.Runnable> m_listeners;

    public void addListener(Runnable listener) {
        if (m_listeners == null) {
            m_listeners = new ArrayList<Runnable>();
        }
        m_listeners.add(listener);
    }

    public void removeListener(Runnable listener) {
        if (m_listeners != null) {
            m_listeners.remove(listener);
        }
    }

    private void notifyListeners() {
        if (m_listeners != null) {
            // Listeners run synchronously in the order added; a listener that adds or removes
            // listeners here would break the iteration.
            for (java.lang.Runnable listener: m_listeners) {
                listener.run();
            }
        }
    }

}
