package atws.activity.futurespread;

import android.app.Activity;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.futurespread.FutureSpreadSubscription;

import app.quote.QuotePersistentItem;

import java.util.List;

public class FutureSpreadController extends FutureSpreadSubscription {

    /**
     * Holds the choices shown by the watchlist dialog so they survive activity recreation along
     * with the controller.
     */
    private List<QuotePersistentItem> contracts;

    @Override
    protected void onActivityDetached(final Activity prevActivity) {
        // Detaching stops the whole updater rather than removing one listener, so each attach must
        // add a fresh listener.
        detachListener((FutureSpreadActivity) prevActivity);
    }

    @Override
    protected void onActivityAttached(final Activity nextActivity) {
        attachListener((FutureSpreadActivity) nextActivity);
    }

    public List<QuotePersistentItem> getContracts() {
        return contracts;
    }

    public void setContracts(List<QuotePersistentItem> contracts) {
        this.contracts = contracts;
    }

    public FutureSpreadController(BaseSubscription.SubscriptionKey key, String conidExchange, String exchange, String symbol, String secType, boolean isTargetActivity) {
        super(key, conidExchange, exchange, symbol, secType, isTargetActivity);
    }

    protected void attachListener(final FutureSpreadActivity activity) {
        // A new listener is added on every attach, tied to that activity instance, so updates
        // never reach an activity that has been recreated.
        getUpdater().addListener(new FutureSpreadListener(activity));
    }

    protected void detachListener(FutureSpreadActivity activity) {
        getUpdater().stop();
    }
}
