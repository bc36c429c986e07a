/*
 * Ties a portfolio table model to a screen subscription. Subscribing shows the model and starts
 * the base subscription, and when currencies are required it does so only after currency data
 * arrives; unsubscribing hides the model again. Binding an activity passes through onPortfolioBind
 * and onStartActivity to the base bind, while unbinding hides the model and then unbinds. The
 * state holder is an ExpandedRowSubscription, which getPresenter returns.
 */
package atws.activity.portfolio;

import android.app.Activity;
import android.widget.Toast;

import app.LogUtils;

import atws.app.AppRegistry;
import atws.app.R;
import atws.shared.activity.base.ActivityStateHolder;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.base.KeyedSubscriber;
import atws.shared.app2.ComponentLocator;
import atws.shared.currencies.CurrencyDataManager;
import atws.shared.currencies.CurrencyPair;
import atws.shared.util.ViewUtils;
import pricing.TradingControl;
import app.session.ServerRecord;
import contract.ComboContract;

import java.util.List;

public abstract class BasePortfolioFragment<PA extends BasePortfolioActivity, PM extends PortfolioTableModel>
    extends ActivityStateHolder<PA, ComboContract, ServerRecord> {

    private final PM model;
    /**
     * Holds the callback of the latest currency request. It is cleared by its own result and by
     * unsubscribe, so a result for an older or cancelled request is ignored.
     */
    private volatile CurrencyDataManager.CurrencyCallback pendingCurrencyCallback;

    /**
     * Binding the activity starts the portfolio (table attached, rows holder bound); unbinding
     * pauses it.
     */
    @Override
    protected void onBindActivity(PA activity) {
        onPortfolioBind(activity);
    }

    @Override
    protected void onUnbindActivity(PA activity) {
        onPauseActivity(activity);
    }

    protected void onPortfolioBind(Activity activity) {
        onStartActivity((PA) activity);
    }

    protected void onStartActivity(PA activity) {
        activity.getActiveActivity();
        super.onBindActivity(activity);
    }

    public PM getModel() {
        return model;
    }

    public BasePortfolioFragment(PM model, BaseSubscription.SubscriptionKey configAction) {
        super(configAction);
        this.model = model;
        atws.app.AppRegistry.register(this);
    }

    public ExpandedRowSubscription getPresenter() {
        // The cast expects the ExpandedRowSubscription that newStateHolder builds.
        return (ExpandedRowSubscription) getStateHolder();
    }

    @Override
    protected KeyedSubscriber<PA, ComboContract, ServerRecord> newStateHolder() {
        return new ExpandedRowSubscription<PA>(this);
    }

    @Override
    protected void subscribe() {
        // When currencies are required, subscribing waits for the currency list; otherwise it
        // happens at once.
        if (TradingControl.getInstance().getReadOnlyState().requiresCurrencies()) {
            pendingCurrencyCallback = new CurrencyDataManager.CurrencyCallback() {
                @Override
                public void onResult(List<CurrencyPair> result) {
                    // Only the callback still stored as pending goes on to subscribe. If
                    // unsubscribe ran or a newer request replaced it, the result is dropped.
                    if (pendingCurrencyCallback == this) {
                        pendingCurrencyCallback = null;
                        doSubscribe();
                    }
                }

                @Override
                public void onMessage(String text) {
                    // A message is shown as a generic error toast on the UI thread. The pending
                    // callback stays set, so a later result can still subscribe.
                    ViewUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ComponentLocator.application().getContext(), R.string.ERROR, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            };
            CurrencyDataManager.INSTANCE.requestCurrencies(pendingCurrencyCallback);
        } else {
            doSubscribe();
        }
    }

    private void doSubscribe() {
        // The model is shown before the base subscription starts.
        model.onShow();
        AppRegistry.register(this);
        LogUtils.logValue(getLogTag() + " subscribed", true);
        super.subscribe();
    }

    @Override
    protected void unsubscribe() {
        // Clearing the pending callback first stops a late currency result from subscribing after
        // this point.
        pendingCurrencyCallback = null;
        super.unsubscribe();
        model.onHide();
        LogUtils.logValue(getLogTag() + " unsubscribed", true);
    }

    protected void onPauseActivity(PA activity) {
        // The model is unsubscribed on pause, while the rows holder is unbound by the base.
        model.onHide();
        super.onUnbindActivity(activity);
    }

    public void reloadModel() {
        // Called from BasePortfolioActivity after the server applies the base currency setting.
        model.reload();
    }

    protected abstract String getLogTag();
}
