/*
 * Couples a chart presenter with a live-orders subscription for one contract. The constructor
 * gives the presenter the contract and its market record, and only when the chart trader supports
 * the contract does it create a LiveOrdersData with a fixed column set and pass it to the
 * presenter; otherwise liveOrders stays null and every orders call does nothing. subscribe starts
 * the orders feed before the base subscription, unsubscribe stops it after the base one, and
 * binding an activity or a fragment refreshes it. setRow switches the account by stopping and
 * restarting the feed.
 */
package atws.activity.orders;

import android.app.Activity;

import app.allocation.Account;
import app.LogUtils;
import app.order.OrdersCommand;

import atws.activity.base.BaseActivity;
import atws.activity.base.DialogFragmentHost;
import atws.shared.activity.base.ActivityStateHolder;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartPresenter;
import atws.shared.activity.base.KeyedSubscriber;
import atws.shared.activity.liveorders.LiveOrdersData;
import atws.shared.chart.ChartView;
import atws.shared.chart.ChartTraderModel;

import contract.ComboContract;
import marketdata.ColumnIds;
import pricing.MarketRecord;
import pricing.TradingControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OrderChartController<PA extends BaseActivity> extends ActivityStateHolder<PA, ComboContract, MarketRecord> {
    /**
     * Columns requested for the orders drawn on the chart; each LiveOrdersData gets its own copy
     * of the list.
     */
    private static final List<Integer> chartColumns = Arrays.asList(
            ColumnIds.FIELD_LIVE_ORDERS_STATUS_WITH_FILL,
            ColumnIds.FIELD_LIVE_ORDERS_PRIMARY_PRICE_VALUE,
            ColumnIds.FIELD_LIVE_ORDERS_PRIMARY_PRICE_PERCENT,
            ColumnIds.FIELD_LIVE_ORDERS_ORDER_TYPE,
            ColumnIds.FIELD_LIVE_ORDERS_QUANTITY,
            ColumnIds.FIELD_LIVE_ORDERS_OPEN_ORDER_TIF
    );
    private final LiveOrdersData liveOrders;
    /**
     * Account whose orders are shown; null until the first start, which falls back to the trading
     * control's account.
     */
    private Account dataSource;

    OrderChartController(MarketRecord marketRecord) {
        super(new BaseSubscription.SubscriptionKey(OrderChartController.class.getSimpleName()));

        ChartPresenter<PA> presenter = getActivityController();
        presenter.setKeyAndParam(marketRecord.getContract(), marketRecord);

        if (ChartTraderModel.isContractSupported(marketRecord)) {
            liveOrders = new LiveOrdersData(marketRecord.getContract(), new ArrayList<>(chartColumns)) {
                @Override
                protected long getFlags() {
                    // Adds fixed flag bits to the flags of the base class.
                    return super.getFlags() | 0x1800000L;
                }

                /** The subscription starts in subscribe, not with the table. */
                @Override
                protected boolean isAutoSubscribe() {
                    // Turning off auto-subscribe leaves the timing of the feed to subscribe and
                    // setRow.
                    return false;
                }

                @Override
                @SuppressWarnings("StringConcatenationMissingWhitespace")
                protected String getStorageKey() {
                    // Each call takes the next command id, so keys come out as "ps" followed by a
                    // fresh id.
                    return "ps" + OrdersCommand.nextCommandId();
                }
            };

            presenter.setOrdersModel(liveOrders);
        } else {
            liveOrders = null;
        }
    }

    /**
     * Binds the controller to the activity and refreshes the live orders.
     */
    @Override
    protected void onBindActivity(PA activity) {
        super.onBindActivity(activity);

        refreshLiveOrders();
    }

    @Override
    protected void onBindFragment(DialogFragmentHost fragmentHost) {
        super.onBindFragment(fragmentHost);
        refreshLiveOrders();
    }

    private void refreshLiveOrders() {
        if (liveOrders != null) {
            liveOrders.refresh();
        }
    }

    @Override
    protected KeyedSubscriber<PA, ComboContract, MarketRecord> newStateHolder() {
        return new ChartPresenter<>(this, true, ChartView.ChartMode.priceSelect);
    }

    /**
     * Returns the chart presenter of this controller.
     */
    public ChartPresenter<PA> getActivityController() {
        return (ChartPresenter<PA>) getStateHolder();
    }

    public ChartPresenter<PA> getPresenter() {
        return getActivityController();
    }

    @Override
    protected void subscribe() {
        startLiveOrders();

        super.subscribe();
    }

    @Override
    protected void unsubscribe() {
        super.unsubscribe();

        onDisconnected();
    }

    private void startLiveOrders() {
        // The isSubscribed check keeps repeated subscribe calls from subscribing twice.
        if (liveOrders != null && !liveOrders.isSubscribed()) {
            // The account is looked up once and then kept, so an account set by setRow is not
            // replaced.
            if (dataSource == null) {
                dataSource = TradingControl.getInstance().getAccount();
            }
            // The account is set on the orders logic before subscribing, so the feed is for that
            // account.
            liveOrders.getOrdersLogic().setAccount(dataSource);
            liveOrders.subscribe();
        }
    }

    private void onDisconnected() {
        // Only a running feed is stopped, so calling this twice is harmless.
        if (liveOrders != null && liveOrders.isSubscribed()) {
            liveOrders.unsubscribe();
        }
    }

    public void setRow(Account row) {
        // An equal account does nothing; otherwise the old feed stops, the account changes and a
        // new feed starts, even if no feed was running before.
        if (!LogUtils.areEqual(dataSource, row)) {
            onDisconnected();
            dataSource = row;
            startLiveOrders();
        }
    }
}
