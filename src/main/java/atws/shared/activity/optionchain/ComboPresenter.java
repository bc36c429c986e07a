package atws.shared.activity.optionchain;

import app.ObjectVector;

import atws.shared.state.StateHolder;

import contract.Right;

import optionchain.OptionChain;
import optionchain.OptionChainLegData;

import app.quote.QuotePersistentItem;

import java.util.List;

/**
 * Combo state and operations shared by the option chain views.
 */
public interface ComboPresenter {
    boolean addLeg(OptionChainLegData row, Right right, String expiry, boolean force);

    boolean isExchangeAvailable(String exchangeFilter);

    void registerPrimary(StateHolder holder);

    void registerSecondary(StateHolder holder);

    boolean setComboEnabled(boolean selectAll);

    void setPendingStockLegs(boolean pendingStockLegs);

    /**
     * ComboLegsSection uses the result without a null check.
     */
    OptionChainRow getClickedRow();

    boolean isStockLegEnabled();

    OptionChain getOptionChain();

    OptionChainPageTracker getPageTracker();

    StateHolder getPrimaryHolder();

    StateHolder getSecondaryHolder();

    String getSymbol();

    OptionChainSubscription.FailAction getFailAction();

    boolean isBusy();

    void requestLegDetails(OptionChainPage page, ObjectVector expiries);

    void requestStrikes(OptionChainPage page);

    boolean isFrontLegEnabled();

    void setComboKey(String comboKey);

    List<QuotePersistentItem> getSavedItems();

    boolean isFutureCombo();

    /** The text the server gave with the last failed request. */
    String getComboKey();

    default String getFailMessage() {
        return getComboKey();
    }

    /** The quotes the chain offers to add to a watchlist. */
    default List<QuotePersistentItem> getPages() {
        return getSavedItems();
    }

    /** The holder of the underlying's market data shown in the header. */
    default StateHolder getStateHolder() {
        return getSecondaryHolder();
    }

    default void setStateHolder(StateHolder holder) {
        registerSecondary(holder);
    }

    /** Adds the leg for the tapped option; force is passed as given. */
    default boolean submitOrder(OptionChainLegData leg, Right right, String expiry, boolean force) {
        return addLeg(leg, right, expiry, force);
    }

    /** Makes the page of the expiry current; false when it is unknown or already current. */
    default boolean selectExpiry(String expiry) {
        OptionChainPageTracker tracker = getPageTracker();
        if (tracker == null || !tracker.hasPage(expiry)) {
            return false;
        }
        int before = tracker.getCurrentIndex();
        return tracker.selectPageByKey(expiry) != before;
    }

    /**
     * The page of the expiry is on screen; handled as when the pager settles on a page (see
     * OptionChainRowsCallback): a page with strikes subscribes the rows on screen, another page
     * requests its strikes.
     */
    default void onPageDisplayed(String expiry) {
        OptionChainPageTracker tracker = getPageTracker();
        if (tracker != null && tracker.hasPage(expiry)) {
            OptionChainPage page = tracker.getPages().get(tracker.indexOf(expiry));
            if (page.hasStrikes()) {
                TouchHandler view = page.getView();
                if (view != null) {
                    view.subscribeDisplayedRowsDelayed();
                }
            } else {
                requestStrikes(page);
            }
        }
    }
}
