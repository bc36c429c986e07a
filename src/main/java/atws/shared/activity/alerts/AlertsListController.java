/*
 * Drives the alerts list screen for an OrderRulesListScreen host. setUp builds the adapter from
 * the host's model, wires it into the host's ListView with click and context-menu handling, and
 * obtains the OrderRulesCallbacks that perform activate, deactivate and delete. onResume and
 * onPause bind and unbind that adapter, so setUp must run first; on tablets setUp also creates an
 * account selector. Tapping a row opens the alert edit screen for one order, and launchAlertNames
 * opens the same screen with the messages of every listed alert.
 */
package atws.shared.activity.alerts;

import android.app.Activity;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.LogUtils;

import alerts.AlertItem;

import atws.shared.AppResources;
import atws.shared.app2.ComponentLocator;
import atws.shared.ui.component.AccountChooserHolder;
import atws.shared.ui.table.BoundTableAdapter;
import atws.shared.util.ViewUtils;

import data.orders.alerts.AlertRow;
import app.rows.RowList;

import java.util.ArrayList;

import app.order.OrderReport;

public class AlertsListController {
    /**
     * Supplies the activity, list view, content view, request model and callbacks; every view
     * lookup in this class goes through it.
     */
    private final OrderRulesListScreen host;
    private AlertsListAdapter adapter;
    /**
     * Created only on tablets in setUp and null otherwise, which is why onResume and onPause check
     * it before use.
     */
    private AccountChooserHolder accountSelector;
    /**
     * Assigned only at the end of setUp; setAlertActive and deleteAlert dereference it, so they
     * must not run before setUp.
     */
    private OrderRulesCallbacks alertManager;

    public int getListLayoutId() {
        return AppResources.ViewIds.live_orders_list;
    }

    public BoundTableAdapter getTable() {
        return adapter;
    }

    public AlertsListController(OrderRulesListScreen host) {
        this.host = host;
    }

    protected Intent createOrderDetailIntent() {
        return new Intent(getActivity(), ComponentLocator.getScreenRouter().getAlertEditClass());
    }

    protected void startIntent(final Intent intent) {
        getActivity().startActivity(intent);
    }

    final private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> adapterView, final View view, final int i, final long l) {
            final AlertRow item = (AlertRow) adapter.getItem(i);
            // A click on an auxiliary row is only logged and opens nothing; for a real row the
            // order's record id goes under the orderId extra so the edit screen knows which order
            // to show.
            if (item.isAuxiliary()) {
                LogUtils.logFailure("Auxiliary (fake) row is clicked in Alerts list, but there should not be any auxiliary row.");
            } else {
                final OrderReport o = item.getItem();
                Intent intent = createOrderDetailIntent();
                intent.putExtra("atws.act.order.orderId", o.getRecordId());
                startIntent(intent);
            }
        }
    };

    public void setUp() {
        // The account selector exists only on tablets, lists at most four accounts with a label,
        // and is attached to the host's account_selector_container view.
        if (ComponentLocator.getAppHost().isTablet()) {
            accountSelector = AccountChooserHolder.create(getActivity());
            accountSelector.getChooser().setMaxAccounts(4L);
            accountSelector.getChooser().showAccountLabel();
            ViewGroup container = (ViewGroup) findViewById(AppResources.ViewIds.account_selector_container);
            accountSelector.attachTo(container);
        }

        final AlertsListModel model = host.getRequestParams();
        final ListView list = host.getListView();
        // The adapter must exist before the list is wired, since the list, the setup helper and
        // the callbacks below all use it.
        adapter = createAdapter(model);
        list.setAdapter(adapter);
        list.setOnItemClickListener(itemClickListener);
        // This registration is what routes long presses on the list to onCreateContextMenu and
        // onContextItemSelected below.
        getActivity().registerForContextMenu(list);

        ViewUtils.setupListView(host.getContentView(), list, adapter);
        AlertsListModel alertsListModel = adapter.getAlertsListModel();
        // The callbacks are built from the adapter's typed model, after the list is fully wired.
        alertManager = host.createCallbacks(alertsListModel);
    }

    protected AlertsListAdapter createAdapter(AlertsListModel model) {
        return new AlertsListAdapter(getActivity(), model);
    }

    /*
     * Alert Names
     */

    public void launchAlertNames() {
        // Collects the message of every non-auxiliary row in list order; for rows [auxiliary, A,
        // B] the extra holds [A, B].
        RowList rows = adapter.getAlertsListModel().getRowList();
        ArrayList<String> names = new ArrayList<String>();
        for (AlertRow alertItem : (Iterable<AlertRow>) rows) {
            if (!alertItem.isAuxiliary()) {
                String alertMsg = alertItem.getMessage();
                names.add(alertMsg);
            }
        }
        Intent intent = createAlertNamesIntent();
        // The names travel as a string array list under this key, to the same alert edit class
        // that a row tap opens.
        intent.putStringArrayListExtra("atws.activity.alerts.AlertNames", names);
        startAlertNames(intent);
    }

    protected Intent createAlertNamesIntent() {
        return new Intent(getActivity(), ComponentLocator.getScreenRouter().getAlertEditClass());
    }

    protected void startAlertNames(final Intent intent) {
        getActivity().startActivity(intent);
    }

    /**
     * Pairs with the unbind in onPause; the adapter created in setUp must already exist here.
     */
    public void onResume() {
        adapter.bind();
        if (accountSelector != null) {
            accountSelector.resetChooser();
        }
    }

    public void onPause() {
        adapter.unbind();
        if (accountSelector != null) {
            accountSelector.refreshAccounts();
        }
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The menu is inflated only for real rows, so a long press on an auxiliary row adds no
        // menu items.
        final AlertRow item = (AlertRow) adapter.getRows2().getRow(info.position);
        if (!item.isAuxiliary()) {
            getActivity().getMenuInflater().inflate(AppResources.MenuRes.alerts_list_context_menu, menu);
            final AlertItem alert = item.getAlert();
            // For an inactive alert, shows either the deactivate or the activate item, chosen by
            // the active flag; a null flag would fail on unboxing.
            if (!isAlertActive(alert)) {
                Boolean active = alert.getActive();
                MenuItem visibleItem = menu.findItem(active ? AppResources.ViewIds.deactivate_alert : AppResources.ViewIds.activate_alert);
                visibleItem.setVisible(true);
            }
        }
    }

    /**
     * Active means the repeatable flag is null or false and the triggered flag is true; a null alert
     * is inactive.
     */
    public static boolean isAlertActive(final AlertItem alert) {
        return alert != null && (alert.getRepeatable() == null || !alert.getRepeatable()) && alert.getTriggered() != null && alert.getTriggered();
    }

    public boolean onContextItemSelected(MenuItem item) {
        final AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The alert id is read with getValue5 from the row at the long-pressed position.
        final Long condId = ((AlertRow) adapter.getRows2().getRow(contextMenuInfo.position)).getValue5();
        boolean result = false;
        // Returns true only for activate, deactivate and delete; any other item returns false so
        // the platform can pass it on to other handlers.
        if (item.getItemId() == AppResources.ViewIds.activate_alert || item.getItemId() == AppResources.ViewIds.deactivate_alert) {
            setAlertActive(condId, item.getItemId() == AppResources.ViewIds.activate_alert);
            result = true;
        } else if (item.getItemId() == AppResources.ViewIds.delete_alert) {
            deleteAlert(condId);
            result = true;
        }
        return result;
    }

    public View findViewById(int id) {
        return host.findViewById(id);
    }

    private Activity getActivity() {
        return host.getActivity();
    }

    public void setAlertActive(Long alertId, Boolean activate) {
        this.alertManager.applyUpdate(alertId, activate, false);
    }

    public void deleteAlert(Long alertId) {
        // Deletion asks for confirmation and keeps the list open afterwards.
        alertManager.getRuleModel().startDelete(alertId, false);
    }
}
