/*
 * Binds one contract's order rows into a single-column table whose cells show a colour-coded
 * status marker, short name, price label and child-order gap. After every immediate or paced
 * refresh it compares the row count with the last one seen and, when they differ, posts a
 * UI-thread task that asks the host to update its empty state.
 */
package atws.activity.contractdetails;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import app.LogUtils;
import atws.activity.orders.BaseOrderTableFragment;
import atws.app.R;
import atws.helper.ActivityUtils;
import atws.shared.activity.liveorders.ChildOrderGapCell;
import atws.shared.activity.liveorders.OrdersBaseTable;
import atws.shared.activity.liveorders.StatusView;
import atws.shared.ui.table.BoundTableAdapter;
import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.ProxyTableModel;
import atws.shared.ui.table.TableColumn;
import app.orders.ListItem;
import app.rows.Row;

public class ContractOrdersTable extends BoundTableAdapter {

    /**
     * -1 can never equal a real count, so the first refresh always triggers an empty-state update.
     */
    private int lastCount = -1;

    public ContractOrdersTable(Activity activity, OrdersBaseTable data) {
        super(activity, data, R.layout.contract_details_order_row_new, new TableColumn[] {new OrderRowDescriptor()});
    }

    public boolean showsHeader() {
        return true;
    }

    @Override
    protected ProxyTableModel createModel(BoundTableAdapter table) {
        return null;
    }

    @Override
    public void refreshImmediately() {
        super.refreshImmediately();
        refreshCount();
    }

    @Override
    public void notifyPaced() {
        super.notifyPaced();
        refreshCount();
    }

    private void refreshCount() {
        final int count = getCount();
        if (count != lastCount) {
            // The empty-state update and the lastCount write both happen on the UI thread; until
            // the task runs, further refreshes that see the same new count post again. Example:
            // count goes from 0 to 3, the task runs and stores 3, and a later refresh that still
            // sees 3 posts nothing.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BaseOrderTableFragment fragment = (BaseOrderTableFragment) (getActivity());
                    fragment.updateEmptyState();
                    lastCount = count;
                }
            });
        }
    }

    private static class OrderRowDescriptor extends TableColumn {
        public OrderRowDescriptor() {
            super(100, 3, -1, new String[] {""});
        }

        @Override
        public CellHolder createHolder(View convertView) {
            return new OrderRowHolder(convertView);
        }

        private class OrderRowHolder extends CellHolder {
            private final TextView descriptionView;
            private final StatusView statusView;
            private final TextView fillView;
            private final ChildOrderGapCell orderStatusHelper;

            OrderRowHolder(View root) {
                super(root);
                descriptionView = ActivityUtils.findTextView(root, R.id.text_description);
                statusView = (StatusView) root.findViewById(R.id.view_status);
                fillView = ActivityUtils.findTextView(root, R.id.text_fill);
                orderStatusHelper = new ChildOrderGapCell(root);
            }

            void bindOrder(ListItem item) {
                // Only the status marker colour is set here, from the order type.
                statusView.applyColor(item.getOrderType(), true);
            }

            @Override
            public void bindRow(Row row) {
                // Rows that are not ListItem are skipped, so the cell keeps whatever it showed
                // before.
                if (row instanceof ListItem) {
                    ListItem item = (ListItem) row;
                    bindOrder(item);
                    // The short name goes through LogUtils.sanitize before display; the price
                    // label is shown as given.
                    descriptionView.setText(LogUtils.sanitize(item.getShortName()));
                    fillView.setText(item.getPriceLabel());
                    orderStatusHelper.updateGap(item);
                }
            }
        }
    }
}
