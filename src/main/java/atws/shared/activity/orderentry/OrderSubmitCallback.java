/*
 * Routes the order service's submit outcomes to the host activity. A write shows warnings or
 * requests them, order details open an error dialog, completion shows a server-communication
 * message, and an error shows the service message or a default. Most paths end by refreshing the
 * host, and the write and order paths also set the persistent flag when allocations are stored.
 */
package atws.shared.activity.orderentry;

import java.util.Hashtable;

import app.allocation.AllocationDataHolder;
import app.LogUtils;
import app.StringUtils;
import atws.shared.AppResources.StringRes;
import atws.shared.activity.base.StatefulActivityBinder;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.lang.ResourceLookup;
import app.order.OrderDetails;
import app.order.OrderListener;
import app.order.ScanRequest;

public class OrderSubmitCallback implements OrderListener {

    private DialogHostActivity<?> target;

    public OrderSubmitCallback(DialogHostActivity<?> target_) {
        target = target_;
    }

    @Override
    public void onWrite(ScanRequest rq) {
        // A non-null tag map means warnings were already sent; they are shown with the request ID
        // as conid and the account ID as orderId. Otherwise the host asks for warnings with the
        // same two values.
        Hashtable fixables = rq.buildTagMap();
        Long conid = rq.getRequestId();
        Long orderId = rq.getAccountId();
        if (fixables != null) { // Warnings
            if (LogUtils.isVerbose()) {
                LogUtils.logRecord(StringUtils.concat(" warnings: ", fixables));
            }
            target.showWarnings(fixables, conid, orderId);
        } else {
            target.requestWarnings(conid, orderId);
        }
        target.refresh();
        updatePersistentFlag();
    }

    private void updatePersistentFlag() {
        // The flag is set only when an allocation is stored and the user settings are loaded;
        // otherwise nothing changes.
        if (AllocationDataHolder.isAllocationStored()) {
            PersistentSettings settings = UserPersistentStorage.getSettings();
            if (settings != null) {
                settings.setPersistentFlag(true);
            }
        }
    }

    @Override
    public void onOrder(OrderDetails details) {
        target.showErrorDialog(details);
        updatePersistentFlag();
    }

    @Override
    public void onComplete() {
        // Completion reaching this listener is handled as a timeout, and the host shows a server
        // communication error.
        LogUtils.logFailure("Order submit fail on timeout");
        target.showErrorMessage(ResourceLookup.getString(StringRes.ERROR_COMMUNICATING_WITH_SERVER));
        target.refresh();
    }

    @Override
    public void onError(String message) {
        // Clears the host's state before reporting. A blank message falls back to the generic
        // submit error text.
        target.setState((StatefulActivityBinder.State) null);
        LogUtils.logFailure("Order submit fail:" + message);
        target.showMessage(LogUtils.isNotBlank(message) ? message :
                ResourceLookup.getString(StringRes.ERR_ORDER_SUBMIT));
        target.refresh();
    }

    /**
     * The tracked order sent its current fields after a modify: they are logged and the host
     * shows the order again.
     */
    public void onData(Hashtable fields, Long orderId, Long lastActivity) {
        if (LogUtils.isVerbose()) {
            LogUtils.logRecord(StringUtils.concat(" order ", orderId, " at ", lastActivity, ": ", fields));
        }
        target.refresh();
    }

    /** Tracking of a modified order stopped: the host is refreshed to its final state. */
    public void onFinished() {
        target.refresh();
    }

    public void onSubmitWarnings(Hashtable fixables, Long conid, Long orderId) {
        target.showWarnings(fixables, conid, orderId);
    }
}
