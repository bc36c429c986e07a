/*
 * Builds the combo subscription from the fragment arguments that the activity copied from its
 * intent extras. When the view is torn down, it stops the subscription and drops it from the app
 * registry.
 */
package atws.activity.combo.webapp;

import android.os.Bundle;

import app.LogUtils;

import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.app.AppRegistry;

public class WebAppComboFragment<T extends WebAppComboSubscription> extends WebDrivenFragment<T> {

    @Override
    protected WebDrivenSubscription createSubscription(Bundle savedInstance) {
        // getActivity() must be non-null here, because the subscription state is created from the
        // hosting activity.
        WebAppComboSubscription subscription = new WebAppComboSubscription(getActivity());

        Bundle args = getArguments();
        // When the arguments are missing, every value is null. The nulls are still passed to
        // setContract, and the handshake JSON then simply lacks those keys.
        String conid = (args != null) ? args.getString("atws.activity.conid") : null;
        String symbol = (args != null) ? args.getString("atws.activity.symbol") : null;
        String undSecType = (args != null) ? args.getString("atws.activity.underlying.secType") : null;
        String exchange = (args != null) ? args.getString("atws.activity.exchange") : null;
        String secType = (args != null) ? args.getString("atws.activity.secType") : null;

        LogUtils.logValue(String.format("WebAppComboFragment: conid=%s, symbol=%s, undSecType=%s, exch=%s, secType=%s)",
                conid, symbol, undSecType, exchange, secType), true);
        subscription.setContract(conid, symbol, undSecType, exchange, secType);
        return subscription;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The subscription is first marked unsubscribed and only then removed from the registry,
        // so it is inactive before it is deregistered.
        WebDrivenSubscription subscription = getSubscription();
        if (subscription != null) {
            subscription.setSubscribed(false);
            AppRegistry.removeSubscription(subscription);
        }
    }
}
