/*
 * Shows the user's alerts through an AlertsListController, while an AlertsController registered in
 * AppRegistry outlives the activity and keeps the list model. onCreateContent registers that
 * controller only when none exists, then sets up a fresh list controller. The model is stored
 * through createCallbacks and read back by getRequestParams, so a recreated screen reuses it.
 * Resume, pause and context menu events are forwarded to the list controller.
 */
package atws.activity.alerts;

import android.app.Activity;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import atws.activity.base.BaseActivity;
import atws.app.AppRegistry;
import atws.app.R;
import atws.shared.activity.alerts.AlertsListController;
import atws.shared.activity.alerts.AlertsListModel;
import atws.shared.activity.alerts.OrderRulesCallbacks;
import atws.shared.activity.alerts.OrderRulesListScreen;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.Marker;
import atws.shared.activity.pageconfig.PageConfigMenuItem;
import atws.shared.activity.pageconfig.MenuItemsProvider;
import atws.shared.lang.ResourceLookup;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of the user's alerts; tapping an alert opens it, its context menu activates,
 * deactivates or deletes it, and the page menu's create item opens the form of a new alert.
 */
public class AlertsListActivity extends BaseActivity<AlertsController> implements OrderRulesListScreen, MenuItemsProvider, Marker {
    /**
     * Recreated with each activity, unlike the registered AlertsController that holds the model.
     */
    private AlertsListController listController;
    private View contentView;

    /**
     * All instances of this screen share the AlertsListKey key, the one the controller is
     * registered under in onCreateContent.
     */
    @Override
    public BaseSubscription.SubscriptionKey getActivityState() {
        return AppRegistry.AlertsListKey;
    }

    @Override
    protected int getTitleLayoutId() {
        return R.layout.window_title_default_3dot;
    }

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        contentView = getLayoutInflater().inflate(R.layout.alerts_list, null);
        setContentView(contentView);
        // The controller survives recreation in the registry; it keeps the list model.
        if (getWindowComponent() == null) {
            AppRegistry.addSubscription(new AlertsController(getActivityState()));
        }
        // Set up after the registration above, which createCallbacks needs because it calls the
        // window component without a null check.
        listController = new AlertsListController(this);
        listController.setUp();
    }

    @Override
    protected BaseSubscription<?> getDefaultState() {
        AlertsController controller = getWindowComponent();
        return controller != null ? controller : BaseSubscription.NULL_SUBSCRIPTION;
    }

    @Override
    public OrderRulesCallbacks createCallbacks(AlertsListModel listModel) {
        AlertsController controller = getWindowComponent();
        // The controller keeps the model across recreation and subscribes it at once if the list
        // is subscribed.
        controller.setListModel(listModel);
        return controller;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * The model the list shows: the one kept by the controller, or a new one on first start.
     */
    @Override
    public AlertsListModel getRequestParams() {
        AlertsController controller = getWindowComponent();
        AlertsListModel model = controller != null ? controller.getListModel() : null;
        // A new model with a null argument is returned, but it is not stored by this method.
        return model != null ? model : new AlertsListModel(null);
    }

    @Override
    public ListView getListView() {
        return (ListView) findViewById(R.id.live_orders_list);
    }

    @Override
    public View getContentView() {
        return contentView;
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        // Assumes onCreateContent has set listController, whereas onPause tolerates a null one.
        listController.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (listController != null) {
            listController.onPause();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        listController.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Falls back to the base handling when the list controller does not consume the item.
        return listController.onContextItemSelected(item) || super.onContextItemSelected(item);
    }

    @Override
    public List<PageConfigMenuItem<? extends Object>> getItems() {
        List<PageConfigMenuItem<? extends Object>> items = new ArrayList<>();
        // A new list with the single create action is built on each call; the Runnable reaches the
        // list controller only when run.
        Runnable onCreate = new Runnable() {
            @Override
            public void run() {
                listController.launchAlertNames();
            }
        };
        items.add(new PageConfigMenuItem<>(ResourceLookup.getString(R.string.CREATE_ALERT), PageConfigMenuItem.MenuItemType.ACTION, onCreate, null, "CreateAlert"));
        return items;
    }
}
