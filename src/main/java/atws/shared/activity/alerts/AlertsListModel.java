/*
 * Builds AlertRow items for the alerts table from OrderReport records, hands data loading and
 * refresh to the AlertsLogic model it creates, and reports errors through the current screen's
 * callbacks when there are any.
 */
package atws.shared.activity.alerts;

import android.widget.Toast;

import app.BaseDataRecord;

import atws.shared.AppResources;
import atws.shared.activity.liveorders.OrderRowBase;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.BaseTableAdapter;

import data.orders.alerts.AlertRow;
import app.orders.AlertsLogic;
import app.orders.ListItem;
import app.rows.Row;

import app.order.OrderReport;

public class AlertsListModel extends OrderRowBase<AlertsLogic> {

    @Override
    public Row createItem(BaseDataRecord data, Row parent) {
        // Row creation goes through createRow, so each record becomes an AlertRow whose parent is
        // cast to ListItem.
        return createRow(data, parent);
    }

    public ListItem createRow(BaseDataRecord data, Row parent) {
        return new AlertRow((OrderReport) data, (ListItem) parent);
    }

    public AlertsListModel(BaseTableAdapter adapter) {
        setModel(new AlertsLogic(this, this));
    }

    @Override
    public void showError(String text) {
        // Errors go to the OrderRulesCallbacks error handler whenever the activity provider
        // returns callbacks.
        OrderRulesCallbacks alertManager = ComponentLocator.getActivityProvider().getOrderRulesCallbacks();
        if (alertManager != null) {
            alertManager.getErrorHandler().showError(text);
        } else {
            // no screen callbacks available, fall back to a toast
            Toast.makeText(ComponentLocator.getAppSettings().getContext(), text, Toast.LENGTH_LONG).show();
        }
    }

    public void refresh() {
        getModel().refresh();
    }

    @Override
    public String getEmptyMessage() {
        return ResourceLookup.getString(AppResources.StringRes.NO_ALERTS);
    }
}
