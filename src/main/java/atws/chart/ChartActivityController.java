/*
 * Ties a full-screen chart screen to its subscriptions. The constructor builds a ChartSubscription
 * and registers the holder with AppRegistry. The base class then asks createStateHolder or
 * newStateHolder for the ChartPresenter that serves as its keyed subscriber. Binding and
 * subscribing each run as a pair of steps in mirrored order, with the base class step first on the
 * way in and last on the way out. The holder's key adds a contract details index to the parent
 * key, and a valid index lets the chart reuse that contract details screen's chart model and live
 * orders.
 */
package atws.chart;

import android.app.Activity;

import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.activity.contractdetails2.ContractDetailsSubscription;
import atws.app.AppRegistry;
import atws.shared.activity.base.ActivityStateHolder;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartPresenter;
import atws.shared.activity.base.KeyedSubscriber;
import atws.shared.activity.liveorders.LiveOrdersData;
import atws.shared.chart.ChartHost;
import atws.shared.chart.ChartHostProvider;
import atws.shared.chart.ChartSubscription;
import atws.shared.chart.ChartTraderModel;
import atws.shared.chart.ChartView;
import atws.shared.state.StateHolder;

import contract.ComboContract;

import pricing.MarketRecord;

public class ChartActivityController extends ActivityStateHolder<FullScreenChartActivity, ComboContract, MarketRecord> {

    /**
     * Kept apart from the base-class state holder: getChartStateHolder and setStateHolder read and
     * write this subscription's StateHolder, while getChartPresenter returns the base-class one.
     */
    private final ChartSubscription presenter;

    /**
     * What the chart screen logic asks of its host, answered by this holder. A separate object,
     * because the provider's getStateHolder and the base class's one return different types.
     */
    private final ChartHostProvider hostProvider = new ChartHostProvider() {
        @Override
        public void setStateHolder(StateHolder stateHolder) {
            ChartActivityController.this.setStateHolder(stateHolder);
        }

        @Override
        public StateHolder getStateHolder() {
            return getChartStateHolder();
        }

        @Override
        public ChartPresenter getPresenter() {
            return getChartPresenter();
        }

        @Override
        public ActivityStateHolder getActivityState() {
            return getActivityStateHolder();
        }
    };

    @Override
    protected void onUnbindActivity(final FullScreenChartActivity activity) {
        detachChartActivity(activity);
    }

    @Override
    protected void onBindActivity(final FullScreenChartActivity activity) {
        attachChartActivity(activity);
    }

    public ChartHostProvider getHostProvider() {
        return hostProvider;
    }

    public StateHolder getChartStateHolder() {
        return presenter.getStateHolder();
    }

    public void setStateHolder(StateHolder stateHolder) {
        presenter.setStateHolder(stateHolder);
    }

    ChartActivityController(MarketRecord symbol, final BaseSubscription.SubscriptionKey parentActivityKey, final int contractIndex) {
        super(new ChartActivityKey(parentActivityKey, contractIndex));
        // The ChartSubscription gets the parent key itself, while the base class got the
        // ChartActivityKey built from it.
        presenter = new ChartSubscription(this, symbol, parentActivityKey);
        AppRegistry.registerStateHolder(this);
    }

    public ChartPresenter<?> getChartPresenter() {
        // The cast holds because both createStateHolder and newStateHolder return a
        // ChartPresenter.
        return (ChartPresenter<?>) getStateHolder();
    }

    @Override
    protected KeyedSubscriber<FullScreenChartActivity, ComboContract, MarketRecord> createStateHolder(final BaseSubscription.SubscriptionKey parentActivityKey) {
        ChartTraderModel parentChart = null;
        LiveOrdersData orders = null;

        // reuse the chart and orders of the contract details screen this chart was opened from
        final int contractIndex = ((ChartActivityKey) parentActivityKey).contractIndex;
        if (contractIndex != -1) {
            // The contract details subscription is keyed by its activity class name plus the same
            // index, so the lookup finds only that screen's subscription.
            final BaseSubscription.SubscriptionKey key = new BaseSubscription.SubscriptionKey(ContractDetailsActivity2.class.getName(), contractIndex);
            final ContractDetailsSubscription parentSubscription = (ContractDetailsSubscription) AppRegistry.getSubscription(key);
            if (parentSubscription != null) {
                final ChartPresenter<ContractDetailsActivity2> contractActivity = parentSubscription.getActivityDelegate();
                if (contractActivity != null) {
                    parentChart = contractActivity.getChart();
                    orders = contractActivity.getOrdersModel();
                }
            }
        }

        // Reached when the index is -1, when no subscription is registered, when it has no
        // activity delegate, or when that delegate has no chart. In each case a new chart-trader
        // model is made.
        if (parentChart == null) {
            parentChart = new ChartTraderModel(ChartView.ChartMode.chartTrader);
        }

        final ChartPresenter<FullScreenChartActivity> result = new ChartPresenter<>(this, true, parentChart);
        if (orders != null) {
            result.setLiveOrders(orders);
        }
        return result;
    }

    @Override
    protected KeyedSubscriber<FullScreenChartActivity, ComboContract, MarketRecord> newStateHolder() {
        // Unlike createStateHolder, this builds a presenter with its own chart-trader model and
        // takes no orders from a contract details screen.
        return new ChartPresenter<FullScreenChartActivity>(this, true, ChartView.ChartMode.chartTrader);
    }

    protected void attachChartActivity(final FullScreenChartActivity activity) {
        super.onBindActivity(activity);
        // The cast holds because FullScreenChartActivity implements ChartHost.
        presenter.attach((ChartHost) activity);
    }

    protected void detachChartActivity(final FullScreenChartActivity activity) {
        // Detaching comes before the base unbind, the reverse of attachChartActivity.
        presenter.detach((Activity) activity);
        super.onUnbindActivity(activity);
    }

    @Override
    protected void subscribe() {
        // Registered again here as well as in the constructor, before the base and
        // ChartSubscription subscriptions start.
        AppRegistry.registerStateHolder(this);
        super.subscribe();
        presenter.subscribe();
    }

    @Override
    protected void unsubscribe() {
        // Stopped in the reverse order of subscribe.
        presenter.unsubscribe();
        super.unsubscribe();
    }

    public ActivityStateHolder getActivityStateHolder() {
        return this;
    }

    private static final class ChartActivityKey extends BaseSubscription.SubscriptionKey {

        private final int contractIndex;

        ChartActivityKey(final BaseSubscription.SubscriptionKey parentKey, final int contractIndex) {
            super(parentKey);
            this.contractIndex = contractIndex;
        }

        @Override
        public boolean equals(final Object o) {
            // Keys are equal only for the same parent key and the same index. So two charts opened
            // from contract details entries 2 and 3 of one parent get separate holders.
            return o instanceof ChartActivityKey && super.equals(o) && contractIndex == ((ChartActivityKey) o).contractIndex;
        }

        @Override
        public int hashCode() {
            // Combines the parent hash with the index: a parent hash of 10 and index 2 give 31 *
            // 10 + 2 = 312.
            return 31 * super.hashCode() + contractIndex;
        }
    }
}
