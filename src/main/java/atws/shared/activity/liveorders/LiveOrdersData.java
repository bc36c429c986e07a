package atws.shared.activity.liveorders;

import app.LogUtils;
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

    /** The key the orders feed and the stored table settings are kept under. */
    protected String getStorageKey() {
        return "c\u001eo";
    }

    /** The order fields requested from the feed; subclasses add their own bits. */
    protected long getFlags() {
        return 0L;
    }

    /** False leaves the feed unsubscribed until subscribe is called. */
    protected boolean isAutoSubscribe() {
        return true;
    }

    public LiveOrdersData(ComboContract combo, List<Integer> orderIds) {
        this(combo, orderIds, OrdersLogic.TYPE_BY_PRICE);
    }

    public LiveOrdersData(ComboContract combo, List<Integer> orderIds, int type) {
        super();
        // The model is built after super() so it can take this table as both host and listener.
        setModel(new LimitOrdersLogic(this, this, combo, getFlags(), orderIds, type, getStorageKey(), getStorageKey()));
        getModel().setAutoSubscribe(isAutoSubscribe());
    }

    private boolean subscribed;
    private LiveOrdersView attachedView;

    public LimitOrdersLogic getOrdersLogic() {
        return getModel();
    }

    public LimitOrdersLogic getCollection() {
        return getModel();
    }

    public int getOrderCount() {
        return getRowCount();
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void subscribe() {
        subscribed = true;
        getModel().subscribe();
    }

    public void unsubscribe() {
        subscribed = false;
        getModel().unsubscribe();
    }

    public void refresh() {
        reloadOrders();
    }

    /** Binds the view showing these orders and starts the feed when it subscribes by itself. */
    public void attachView(LiveOrdersView view) {
        attachedView = view;
        if (!subscribed && isAutoSubscribe()) {
            subscribe();
        }
    }

    public LiveOrdersView getAttachedView() {
        return attachedView;
    }

    /** Drops the view and the listeners and stops the feed. */
    public void detach() {
        attachedView = null;
        m_listeners = null;
        if (subscribed) {
            unsubscribe();
        }
    }

    @Override
    public void showError(String message) {
        onError(message);
    }

    /** A feed error; the screen showing the orders overrides this to show it. */
    public void onError(String error) {
        LogUtils.logFailure("LiveOrdersData: " + error);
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
