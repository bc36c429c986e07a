package atws.shared.app2;

import atws.shared.activity.alerts.OrderRulesCallbacks;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.optionchain.ComboPresenter;
import atws.shared.activity.options.SelectionListener;
import atws.shared.activity.quotes.QuotePageView;
import atws.shared.activity.scanner.Editor;
import atws.shared.activity.scanner.ListPresenter;
import atws.shared.fyi.FyiLogicBase;

/**
 * Provides access to the activities
 *
 */
public interface ActivityProvider {
    BaseSubscription<?> getSubscription(BaseSubscription.SubscriptionKey key);
    void resetSubscriptions();
    /**
     * Registration is paired with unregisterSubscription.
     */
    void registerSubscription(BaseSubscription<?> subscription);
    ComboPresenter getComboPresenter();
    void removeSubscriptionKey(BaseSubscription.SubscriptionKey key);
    void unregisterSubscription(BaseSubscription<?> subscription);
    QuotePageView getQuotePageView();
    SelectionListener getSelectionListener();
    OrderRulesCallbacks getOrderRulesCallbacks();
    BaseSubscription.SubscriptionKey getCurrentKey();
    Editor getEditor();
    ListPresenter getListPresenter();
    void resetAll();
    FyiLogicBase getFyiLogic();
}
