package atws.activity.portfolio;

import android.app.Activity;
import android.widget.Toast;

import app.LogUtils;

import atws.app.AppRegistry;
import atws.app.R;
import atws.shared.activity.base.ActivityStateHolder;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.base.Subscriber;
import atws.shared.app2.ComponentLocator;
import atws.shared.currency.CurrencyInfo;
import atws.shared.currency.CurrencyManager;
import atws.shared.util.ViewUtils;
import pricing.TradingControl;
import app.session.ServerRecord;
import contract.ComboContract;

import java.util.List;

/**
 * Keeps a portfolio model subscribed while its activity is active, and waits for the currency list
 * first when the session needs it.
 */
public abstract class BasePortfolioFragment<PA extends BasePortfolioActivity, PM extends PortfolioTableModel>
    extends ActivityStateHolder {

    private final PM model;

    @Override
    protected void onPauseActivity(Activity activity) {
        // The cast assumes this holder is only attached to activities of type PA.
        pausePortfolioActivity((PA) activity);
    }

    @Override
    protected void onResumeActivity(Activity activity) {
        resumePortfolioActivity((PA) activity);
    }

    @Override
    protected void onStartActivity(Activity activity) {
        startPortfolioActivity((PA) activity);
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
        return (ExpandedRowSubscription) getStateHolder();
    }

    @Override
    protected Subscriber<PA, ComboContract, ServerRecord> newStateHolder() {
        return new ExpandedRowSubscription<>(this);
    }

    protected void startPortfolioActivity(PA activity) {
        activity.getActiveActivity();
        super.onStartActivity(activity);
    }

    protected void resumePortfolioActivity(PA activity) {
        activity.refreshState();
        super.onResumeActivity(activity);
    }

    @Override
    protected void subscribe() {
        if (TradingControl.getInstance().getReadOnlyState().requiresCurrencies()) {
            CurrencyManager.instance.requestCurrencies(new CurrencyManager.CurrencyCallback() {
                @Override
                public void onResult(List<CurrencyInfo> result) {
                    // Subscription proceeds only once currencies arrive; on an error message only
                    // a toast is shown and no subscription is made.
                    doSubscribe();
                }

                @Override
                public void onMessage(String text) {
                    // The callback may come off the UI thread, so the toast is posted to it.
                    ViewUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ComponentLocator.application().getContext(), R.string.ERROR, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        } else {
            doSubscribe();
        }
    }

    private void doSubscribe() {
        model.subscribe();
        AppRegistry.register(this);
        LogUtils.logValue(getLogTag() + " subscribed", true);
        super.subscribe();
    }

    @Override
    protected void unsubscribe() {
        // Order is the reverse of doSubscribe: the base unsubscribes before the model.
        super.unsubscribe();
        model.unsubscribe();
        LogUtils.logValue(getLogTag() + " unsubscribed", true);
    }

    protected void pausePortfolioActivity(PA activity) {
        // The model is unsubscribed on pause, while the base subscription is left to the super
        // pause handling.
        model.unsubscribe();
        super.onPauseActivity(activity);
    }

    public void reloadModel() {
        model.reload();
    }

    protected abstract String getLogTag();
}
