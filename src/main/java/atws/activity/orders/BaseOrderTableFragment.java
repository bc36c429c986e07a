/*
 * Lists live orders in a table and sends a click on a row to the order editor. setupAdapter builds
 * the ContractOrdersTable once, makes it the listener of the given orders table and attaches it to
 * the list view; later calls keep the adapter it first made. refreshOrders and updateEmptyState
 * redraw the list and show or hide the orders label from the adapter's row count, so
 * initEmptyLabel has to run before the label can change. A click looks up the LiveOrder at that
 * position, checks that its report has a conidExch and an absent or editable status, and opens
 * OrderEditActivity unless one is already in front, calling updateInstanceCount first.
 */
package atws.activity.orders;

import app.LogUtils;
import app.order.OrderReport;
import app.order.OrderStatusUtils;

import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import atws.activity.contractdetails.ContractOrdersTable;
import atws.activity.base.ActivityBaseTracker;
import atws.app.R;
import atws.shared.activity.liveorders.LiveOrdersData;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.liveorders.OrdersBaseTable;
import atws.shared.activity.liveorders.LiveOrder;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.TableView;
import atws.shared.ui.table.BoundTableAdapter;
import atws.shared.util.ViewUtils;
import atws.ui.table.TableActivity;

/**
 * Base table activity that lists live orders and opens a clicked order in the order editor.
 */

public abstract class BaseOrderTableFragment<T extends BaseSubscription<?>> extends TableActivity<T> {

    private ContractOrdersTable m_adapter;

    private View m_ordersLabel;

    /**
     * Casts the adapter item at the clicked position to LiveOrder; the listener is attached only
     * in setupAdapter, so m_adapter is set whenever it fires.
     */
    private final AdapterView.OnItemClickListener m_itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(final AdapterView<?> _parent, final View view, final int position, final long id) {
            LiveOrder order = (LiveOrder) m_adapter.getItem(position);
            onOrderClicked(order);
        }
    };

    @Override
    public TableView getProcessor() {
        return getOrderAdapter();
    }

    public BoundTableAdapter getOrderAdapter() {
        return m_adapter;
    }

    public View getOrdersLabel() {
        return m_ordersLabel;
    }

    /**
     * False both before setupAdapter has created the adapter and while it has zero rows.
     */
    public boolean hasOrders() {
        return m_adapter != null && m_adapter.getCount() > 0;
    }

    @SuppressWarnings("WeakerAccess")
    protected static boolean isPreNougat() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1;
    }

    public void updateEmptyState() {
        // List visibility follows the adapter's contents, and the label is shown only when at
        // least one order exists.
        ViewUtils.updateListVisibility(m_adapter, getListView2());
        boolean hasOrders = hasOrders();
        // The label is visible when there are orders.
        ViewUtils.setVisible(m_ordersLabel, hasOrders);
    }

    protected void initEmptyLabel() {
        m_ordersLabel = findViewById(R.id.orders_label);
    }

    protected void setupAdapter(OrdersBaseTable _livePortfolioTable) {
        // The null check makes setup one-time: a later call with a different table is ignored, and
        // the adapter stays bound to the first table.
        if (m_adapter == null) {
            m_adapter = new ContractOrdersTable(this, _livePortfolioTable);
            // The adapter is made the table's listener so that data updates reach the list.
            _livePortfolioTable.setListener(m_adapter);

            ListView lv = getListView2();
            lv.setAdapter(m_adapter);
            lv.setOnItemClickListener(m_itemClickListener);
            m_adapter.notifyDataSetChanged();

            getActiveActivity();
        }
    }

    public void onOrderClicked(LiveOrder _order) {
        OrderReport orderReport = _order.getItem();
        // An order without conidExch is not opened; the click is logged and the user sees a short
        // toast instead.
        if (LogUtils.isEmpty((CharSequence) orderReport.getConidExch())) {
            LogUtils.error("Click on order without conidExch: " + orderReport);
            Toast.makeText(this, ResourceLookup.getString(R.string.NOT_ENOUGH_DATA_DISPLAY_ORDER), Toast.LENGTH_SHORT).show();
        } else {
            String status = orderReport.getStatus();
            // A null status counts as editable; a non-null status opens the editor only when
            // OrderStatusUtils accepts it, and otherwise the click does nothing.
            if (status == null || OrderStatusUtils.isEditable(status)) {
                // No cumulative quantity is passed here; openOrderForReport is the path that
                // supplies one.
                editOrder(orderReport, null);
            }
        }
    }

    protected abstract void updateInstanceCount(boolean _isNewEditor);

    public boolean hasOrdersToShow() {
        return hasOrders();
    }

    public ListView getOrdersListView() {
        return getListView2();
    }

    /**
     * Shows the given live orders in the orders list.
     */
    protected void setLiveOrders(LiveOrdersData liveOrders) {
        // Delegates to setupAdapter, so only the first call binds data.
        setupAdapter(liveOrders);
    }

    /**
     * Redraws the orders list and its labels.
     */
    public void refreshOrders() {
        if (m_adapter != null) {
            m_adapter.notifyDataSetChanged();
        }
        // Runs even without an adapter, so the label and list visibility still update.
        updateEmptyState();
    }

    public void openOrderForReport(OrderReport order, Double cumQty) {
        editOrder(order, cumQty);
    }

    /**
     * True while an order editor is the screen in front.
     */
    protected boolean isEditorOpen() {
        return ActivityBaseTracker.getCurrentActivity() instanceof OrderEditActivity;
    }

    protected void editOrder(OrderReport order, Double _cumQty) {
        // Skipped when the tracked current activity is already an OrderEditActivity, so repeated
        // clicks do not stack editors; updateInstanceCount(true) runs just before the launch.
        if (!isEditorOpen()) {
            updateInstanceCount(true);
            OrderEditActivity.launchEditor(this, order, true, _cumQty);
        }
    }
}
