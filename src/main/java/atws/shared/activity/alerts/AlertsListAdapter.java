/*
 * Wraps an alerts list model in a single-column table adapter whose rows use the alerts list row
 * layout and whose only column is a ConditionTableHeader, and getAlertsListModel hands the bound
 * model back to the controller already typed.
 */
package atws.shared.activity.alerts;

import android.app.Activity;

import atws.shared.AppResources;
import atws.shared.ui.table.BoundTableAdapter;
import atws.shared.ui.table.ProxyTableModel;
import atws.shared.ui.table.TableColumn;

public class AlertsListAdapter extends BoundTableAdapter {

    public AlertsListModel getAlertsListModel() {
        return (AlertsListModel) getModel();
    }

    public AlertsListAdapter(Activity activity, AlertsListModel model) {
        super(activity, model, AppResources.LayoutIds.alerts_list_row, new TableColumn[]{
                new ConditionTableHeader()
        });
    }

    @Override
    protected ProxyTableModel createModel(BoundTableAdapter adapter) {
        // Returns the model that getAlertsListModel casts back to AlertsListModel.
        return new AlertsListModel(this);
    }
}
