/*
 * Connects a market record to a state holder for a chart. The constructor registers the record
 * with the presenter under its combo contract, and the presenter is the activity state's holder
 * cast to ChartPresenter. attach makes the host the holder's listener and the record its source;
 * subscribe and unsubscribe add or remove the holder on the record.
 */
package atws.shared.chart;

import android.app.Activity;

import atws.shared.activity.base.ActivityStateHolder;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartPresenter;
import atws.shared.state.StateHolder;
import pricing.MarketRecord;
import app.LogUtils;

public class ChartSubscription {

    private final MarketRecord record;
    private final ActivityStateHolder activityState;

    public StateHolder getStateHolder() {
        return stateHolder;
    }

    /**
     * Must be set before attach, detach, subscribe or unsubscribe, which all use the holder
     * directly.
     */
    public void setStateHolder(StateHolder stateHolder) {
        this.stateHolder = stateHolder;
    }

    private StateHolder stateHolder;

    public ChartSubscription(ActivityStateHolder activityState,
                             MarketRecord r,
                             BaseSubscription.SubscriptionKey key) {
        this.record = r;
        this.activityState = activityState;
        getPresenter().attachRecord(r.getComboContract(), r);
    }

    public ChartPresenter<?> getPresenter() {
        return (ChartPresenter) activityState.getStateHolder();
    }

    public void attach(ChartHost host) {
        stateHolder.setListener(host);
        stateHolder.setSource(record);
    }

    /**
     * Only clears the listener. The record stays subscribed until unsubscribe is called.
     */
    public void detach(Activity activity) {
        stateHolder.setListener(null);
    }

    public void subscribe() {
        record.subscribe(stateHolder);
        LogUtils.logValue("FullScreenChartSubscription subscribed", true);
    }

    public void unsubscribe() {
        record.unsubscribe(stateHolder);
        LogUtils.logValue("FullScreenChartSubscription unsubscribed", true);
    }
}
