/*
 * Binds an activity to one FutureSpreadSubscription, which is built in the constructor from the
 * symbol, conid, exchange, currency and auto-update flag. Every lifecycle hook and data call goes
 * straight to that subscription. subscribe starts it, and unsubscribe pauses it rather than
 * replacing it. Spreads, errors and the exchange are all read or set through it.
 */
package atws.shared.futurespread;

import android.app.Activity;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StatefulActivityBinder;

import java.util.List;

public abstract class AbstractFutureSpreadActivity<T extends Activity> extends StatefulActivityBinder<T> {

    private final FutureSpreadSubscription subscription;
    protected FutureSpreadSubscription getSubscription() { return subscription; }

    public AbstractFutureSpreadActivity(BaseSubscription.SubscriptionKey _subscriptionKey, String _symbol, String conid, String exchange, String ibCurrency,boolean autoUpdate)
    {
        super(_subscriptionKey);
        // The subscription is handed this binder and is created before any subscribe call can
        // reach it, so it lasts as long as the binder does.
        subscription = createSubscription(this, _symbol, conid, exchange, ibCurrency, autoUpdate);
    }

    /**
     * Static factory that the constructor goes through to build the one subscription instance.
     */
    protected static FutureSpreadSubscription createSubscription(AbstractFutureSpreadActivity baseActivity, String _symbol, String conid, String exchange, String ibCurrency,boolean autoUpdate) {
        return  new FutureSpreadSubscription(baseActivity, _symbol, conid, exchange, ibCurrency, autoUpdate);
    }

    @Override protected void subscribe() {
        subscription.subscribe();
    }

    @Override protected void unsubscribe() {
        // The subscription is only paused, so a later subscribe call reaches the same instance.
        subscription.pause();
    }

    public List<ListItem> getSpreads ()
    {
        return subscription.getSpreads();
    }

    public void notifyError(String errorMessage, boolean finalError) {
        subscription.notifyError(errorMessage, finalError);
    }

    public void setExchange (String exchange) { subscription.setExchange(exchange); }
    public String getExchange () { return subscription.getExchange(); }
}
