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
}
