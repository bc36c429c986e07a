/*
 * Backs the FYI settings screen with a subscription that hands all its work to one
 * FyiSettingsSubscriptionLogic. The logic is built in the constructor with this binder as its
 * model, after the presenter registers with AppRegistry. Subscribe, unsubscribe, reading the
 * configuration and saving it are all forwarded to it. Subscribing needs a logged-in session.
 */
package atws.activity.fyi;

import android.app.Activity;

import atws.app.AppRegistry;
import atws.shared.activity.base.BaseSubscription.SubscriptionKey;
import atws.shared.activity.base.StatefulActivityBinder;
import atws.shared.fyi.FyiPresenter;
import atws.shared.fyi.FyiSettingsSubscriptionLogic;
import atws.shared.fyi.FyiSettingsSubscriptionLogic.FyiConfigurationData;

public class FyiSettingsPresenter extends StatefulActivityBinder<FyiSettingsActivity> implements FyiPresenter {

    private final FyiSettingsSubscriptionLogic fyiConfig;

    @Override
    protected boolean allowSubscribeWithoutLogin() {
        return false;
    }

    public FyiSettingsPresenter(SubscriptionKey key) {
        super(key);
        AppRegistry.register(this);
        fyiConfig = createFyiConfig(this);
    }

    /**
     * A static factory called from the constructor; the logic it returns is given this binder as
     * its model.
     */
    protected static FyiSettingsSubscriptionLogic createFyiConfig(StatefulActivityBinder<? extends Activity> model) {
        return new FyiSettingsSubscriptionLogic(model);
    }

    @Override
    protected void subscribe() {
        fyiConfig.subscribe();
    }

    @Override
    protected void unsubscribe() {
        fyiConfig.unsubscribe();
    }

    @Override
    public FyiConfigurationData getConfigData() {
        return fyiConfig.getConfigData();
    }

    @Override
    public void save() {
        fyiConfig.saveFyiConfig();
    }
}
