/*
 * Table model base that holds an orders logic model and subscribes it when shown and unsubscribes
 * it when hidden. setModel must be called before onShow or onHide, because both dereference the
 * model.
 */
package atws.shared.activity.liveorders;

import app.orders.AbstractOrdersLogic;
import app.orders.OrdersHost;

import atws.shared.ui.table.BoundTableAdapter;
import atws.shared.ui.table.ProxyTableModel;

public abstract class OrderRowBase<T extends AbstractOrdersLogic> extends ProxyTableModel implements OrdersHost {

    protected void setModel(T model) {
        m_model = model;
    }

    public T getModel() {
        return m_model;
    }

    protected OrderRowBase() {
        // Passes a null parent adapter.
        this(null);
    }

    private OrderRowBase(BoundTableAdapter parent) {
        super(parent);
    }

    @Override
    public void onShow() {
        m_model.subscribe();
    }

    @Override
    public void onHide() {
        super.onHide();
        m_model.unsubscribe();
    }

    /**
     * Active orders model.
     */
    private T m_model;
}
