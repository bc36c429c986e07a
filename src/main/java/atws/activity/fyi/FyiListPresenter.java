/*
 * Holds the FYI list subscription and its FyiListModel. Subscribing marks the model as loading,
 * clears its rows and requests the FYI configurations. When they arrive, rows start loading only
 * if the presenter is still subscribed and the user is not logged out. Unsubscribing stops the
 * loading. Binding a table fragment refreshes its table and sets the state to no notifications,
 * and unbinding resets that table.
 */
package atws.activity.fyi;

import app.LogUtils;

import atws.activity.base.DialogFragmentHost;
import atws.app.AppRegistry;
import atws.app.SessionClient;
import atws.shared.activity.base.BaseSubscription.SubscriptionKey;
import atws.shared.app.AutoLogout;
import atws.shared.fyi.FyiListModel;
import atws.shared.fyi.FyiLogicBase;
import atws.ui.table.TableListFragment;
import app.config.FyiConfiguration;
import app.config.ConfigurationObserver;

import java.util.List;

public class FyiListPresenter<T extends NotificationActivity> extends FyiLogicBase<T> {

    /**
     * One model per presenter; it stays in place while fragments bind and unbind.
     */
    private final FyiListModel fyiModel = new FyiListModel();

    protected FyiListPresenter(SubscriptionKey key) {
        super(key);
        AppRegistry.register(this);
    }

    @Override
    protected void subscribe() {
        AppRegistry.register(this);
        // The state is set to loading before the rows are cleared, so an empty list is shown as
        // loading, not as having no notifications.
        fyiModel.onLoadStateChanged(FyiListModel.LoadState.LOADING);
        fyiModel.resetRows();

        SessionClient.configureLoginMonitor().getConfigManager().requestConfigurations(new ConfigurationObserver() {
            @Override
            public void onIntValue(int status) {
                // the status of the request is not shown
            }

            @Override
            public void onStringValue(String text) {
                // the error text of a failed request
                LogUtils.logFailure(text);
            }

            @Override
            public void onConfigurationsReceived(int requestId, List<FyiConfiguration> conf2) {
                // The reply may come after unsubscribe or logout; in either case no rows are
                // loaded and only the cancellation is logged.
                if (isSubscribed() && !AutoLogout.isLoggedOut()) {
                    fyiModel.startLoadingRows();
                    LogUtils.logValue("FyiSubscription subscribed", true);
                } else {
                    LogUtils.logValue("FyiSubscription subscribe cancelled", true);
                }
            }
        });
    }

    @Override
    protected void unsubscribe() {
        String msg = "FyiSubscription unsubscribed";
        fyiModel.stopLoading();
        LogUtils.logValue(msg, true);
    }

    @Override
    protected void onBindFragment(DialogFragmentHost fragment) {
        if (fragment instanceof TableListFragment) {
            ((TableListFragment) fragment).refreshTable();
        }
        // Runs for every bound fragment, not only table fragments, and replaces whatever load
        // state was set before.
        fyiModel.onLoadStateChanged(FyiListModel.LoadState.NO_NOTIFICATIONS);
    }

    @Override
    protected void onUnbindFragment(DialogFragmentHost fragment) {
        if (fragment instanceof TableListFragment) {
            ((TableListFragment) fragment).resetTable();
        }
    }

    @Override
    public FyiListModel getModel() {
        return fyiModel;
    }
}
