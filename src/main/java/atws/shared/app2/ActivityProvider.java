/*
 * Declares what an activity host exposes to shared code: a registry of subscriptions that are
 * added, looked up and removed by key or by instance, the presenters and listeners used by the
 * quote, option, scanner and alert screens, and the classes of two screens. The default methods
 * all derive from getQuotePageView, so an implementation supplies that one view and gets the
 * aliases and the current subscription from it.
 */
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
    void unsubscribeAll();
    /**
     * Registration is paired with removeSubscription.
     */
    void addSubscription(BaseSubscription<?> subscription);
    ComboPresenter getComboPresenter();
    /**
     * Removes by key; removeSubscription removes the given instance and is the counterpart of
     * addSubscription.
     */
    void removeByKey(BaseSubscription.SubscriptionKey key);
    void removeSubscription(BaseSubscription<?> subscription);
    QuotePageView getQuotePageView();
    SelectionListener getSelectionListener();
    OrderRulesCallbacks getOrderRulesCallbacks();
    BaseSubscription.SubscriptionKey getImageActivityKey();
    Editor getEditor();
    ListPresenter getListPresenter();
    void resetIdleSubscriptions();
    FyiLogicBase getFyiLogicBase();

    /**
     * Alias of getQuotePageView, as is getCurrentPageView; neither adds logic.
     */
    default QuotePageView getPageView() {
        return getQuotePageView();
    }

    /** The subscription of the quotes page shown. */
    default BaseSubscription<?> currentSubscription() {
        // The cast requires the quote page view to also be a BaseSubscription; any other view
        // throws ClassCastException here, and a null view gives null.
        return (BaseSubscription<?>) getQuotePageView();
    }

    default QuotePageView getCurrentPageView() {
        return getQuotePageView();
    }
    /** The screen that edits an alert condition. */
    Class<?> getConditionEditActivity();
    /** The combined orders-and-trades screen. */
    Class<?> getOrdersAndTradesActivity();
}
