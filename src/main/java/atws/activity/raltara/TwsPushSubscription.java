/*
 * A subscription that owns one PushMessageListFragment model and registers itself in AppRegistry
 * when constructed. Subscribing and unsubscribing show and hide the model. Binding a
 * TwsPushFragment refreshes its table, and unbinding resets it.
 */
package atws.activity.raltara;

import android.app.Activity;

import app.LogUtils;

import atws.activity.base.DialogFragmentHost;
import atws.app.AppRegistry;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StatefulActivityBinder;
import atws.shared.raltara.messages.PushMessageListFragment;

public class TwsPushSubscription<T extends Activity> extends StatefulActivityBinder<T> {

    private final PushMessageListFragment pushModel = new PushMessageListFragment();

    /**
     * Each instance adds itself to AppRegistry as soon as the base constructor has run.
     */
    protected TwsPushSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
        AppRegistry.addSubscription(this);
    }

    @Override
    protected void subscribe() {
        pushModel.onShow();
        LogUtils.logValue("TwsPushListSubscription subscribed", true);
    }

    @Override
    protected void unsubscribe() {
        pushModel.onHide();
        LogUtils.logValue("TwsPushListSubscription un-subscribed", true);
    }

    public PushMessageListFragment getPushModel() {
        return pushModel;
    }

    @Override
    protected void onBindFragment(DialogFragmentHost dialogFragmentHost) {
        super.onBindFragment(dialogFragmentHost);

        // The cast assumes the host is a TwsPushFragment; any other host type throws
        // ClassCastException.
        TwsPushFragment fragment = (TwsPushFragment) dialogFragmentHost;
        fragment.refreshTable();
    }

    @Override
    protected void onUnbindFragment(DialogFragmentHost dialogFragmentHost) {
        super.onUnbindFragment(dialogFragmentHost);

        TwsPushFragment fragment = (TwsPushFragment) dialogFragmentHost;
        // Resetting the table on unbind leaves nothing drawn from the model while the fragment is
        // detached.
        fragment.resetTable();
    }
}
