/*
 * Gives alert-list code access to the screen's activity, list view, content view and request
 * parameters, and creates the callbacks that list updates go through.
 */
package atws.shared.activity.alerts;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

public interface OrderRulesListScreen {

    OrderRulesCallbacks createCallbacks(AlertsListModel listModel);

    <T extends View> T findViewById(int id);

    Activity getActivity();

    atws.shared.activity.alerts.AlertsListModel getRequestParams();

    ListView getListView();

    View getContentView();
}
