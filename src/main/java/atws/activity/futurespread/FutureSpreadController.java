package atws.activity.futurespread;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StatefulActivityBinder;
import atws.shared.futurespread.FutureSpreadSubscription;
import atws.shared.futurespread.ListItem;

import app.quote.QuotePersistentItem;

import java.util.List;

public class FutureSpreadController extends StatefulActivityBinder<FutureSpreadActivity> {

    /**
     * Holds the choices shown by the watchlist dialog so they survive activity recreation along
     * with the controller.
     */
    private List<QuotePersistentItem> contracts;

    /**
     * Requests the spreads of the contract and keeps them across activity recreation.
     */
    private final FutureSpreadSubscription updater;

    @Override
    protected void onUnbindActivity(final FutureSpreadActivity prevActivity) {
        detachListener(prevActivity);
    }

    @Override
    protected void onBindActivity(final FutureSpreadActivity nextActivity) {
        attachListener(nextActivity);
    }

    public List<QuotePersistentItem> getContracts() {
        return contracts;
    }

    public void setContracts(List<QuotePersistentItem> contracts) {
        this.contracts = contracts;
    }

    public FutureSpreadController(BaseSubscription.SubscriptionKey key, String conidExchange, String exchange, String symbol, String secType, boolean isTargetActivity) {
        super(key);
        updater = new FutureSpreadSubscription(this, conidExchange, exchange, symbol, secType, isTargetActivity);
    }

    protected FutureSpreadSubscription getUpdater() {
        return updater;
    }

    public String getExchange() {
        return updater.getExchange();
    }

    public void setExchange(String exchange) {
        updater.setExchange(exchange);
    }

    /**
     * @return the spreads loaded, or null while they are requested.
     */
    public List<ListItem> getContractList() {
        return updater.getSpreads();
    }

    /**
     * Opens the chosen spread (its conid and exchange) as a combo contract.
     */
    public void submit(String contractId, boolean rightSide) {
        updater.notifyError(contractId, rightSide);
    }

    protected void attachListener(final FutureSpreadActivity activity) {
        // A new listener is set on every attach, tied to that activity instance, so updates
        // never reach an activity that has been recreated.
        getUpdater().setListener(new FutureSpreadListener(activity));
    }

    protected void detachListener(FutureSpreadActivity activity) {
        getUpdater().clearListener();
    }

    @Override
    protected void subscribe() {
        updater.subscribe();
    }

    @Override
    protected void unsubscribe() {
        updater.pause();
    }
}
