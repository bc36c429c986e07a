/*
 * Hosts the swift order web page and serves as the callback target for its subscription.
 * createSubscription reuses a SwiftOrderSubscription already registered under
 * AppRegistry.SwiftOrderKey, or creates a new one, and in both cases gives it the conidExchange
 * argument. Snapshot and consolidated requests post a SnapshotDialog on the UI thread. Working
 * quantity updates are passed on to the owning SwiftOrderActivity.
 */
package atws.activity.swiftorder;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.app.AppRegistry;
import atws.shared.activity.snapshot.SnapshotDialog;

public class SwiftOrderFragment<T extends WebDrivenSubscription<?>> extends WebDrivenFragment<T> implements SwiftOrderCallbacks {

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    protected WebDrivenSubscription createSubscription(Bundle args) {
        SwiftOrderSubscription dataListener;

        // Reusing the model found under the key lets an existing subscription, with its cached
        // working quantity, carry over. The conid is set on it in either case.
        WebDrivenSubscription tmpDataListener = (WebDrivenSubscription) lookupModel(AppRegistry.SwiftOrderKey);
        if (tmpDataListener != null) {
            dataListener = (SwiftOrderSubscription) tmpDataListener;
        } else {
            dataListener = new SwiftOrderSubscription(AppRegistry.SwiftOrderKey);
        }
        dataListener.setConidExchange(getArguments().getString("atws.activity.conidExchange"));
        return dataListener;
    }

    @Override
    public void updateBboHeader() {
        final Activity activity = getActivity();
        // A null activity means the fragment is not attached, so the snapshot request is dropped.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    SnapshotDialog.show(activity, getArguments().getString("atws.activity.conidExchange"), getArguments().getString("atws.activity.bbo_exchange"));

                }
            });
        }
    }

    @Override
    public void onConsolidated() {
        // A consolidated request is handled exactly like a snapshot request.
        updateBboHeader();
    }

    @Override
    public void setWorkingQty(String workingQty) {
        FragmentActivity fa = getActivity();
        // Only a SwiftOrderActivity host shows the working quantity. Any other host ignores it.
        if (fa instanceof SwiftOrderActivity) {
            ((SwiftOrderActivity<?>) fa).setWorkingQty(workingQty);
        }
    }
}
