/*
 * Binds an OptionChainActivity to an OptionChainSubscription and exposes that subscription as the
 * ComboPresenter the chain screens use. Most public methods delegate straight to the subscription.
 * The ComboPresenter overrides mostly call sibling methods of this class, which then delegate, so
 * both paths reach the same subscription. Lifecycle flows through the binder hooks: binding
 * installs a fresh OptionChainActivityAdapter and resumes the subscription, unbinding pauses it,
 * and subscribe and unsubscribe pass straight through. The anonymous subscription subclass adds
 * the chosen contracts to a watchlist by handing them to a selection listener and finishing the
 * activity.
 */
package atws.activity.combo;

import android.app.Activity;

import app.ObjectVector;

import atws.shared.activity.base.StatefulActivityBinder;
import atws.shared.activity.optionchain.ComboPresenter;
import atws.shared.activity.optionchain.OptionChainPage;
import atws.shared.activity.optionchain.OptionChainPageTracker;
import atws.shared.activity.optionchain.OptionChainRow;
import atws.shared.activity.optionchain.OptionChainSubscription;
import atws.shared.activity.options.ContractSelection;
import atws.shared.activity.options.SelectionListener;
import atws.shared.app2.ComponentLocator;
import atws.shared.state.StateHolder;

import optionchain.OptionChain;
import optionchain.OptionChainLegData;

import contract.Right;
import contract.SecType;

import app.quote.QuotePersistentItem;

import pricing.MarketRecord;

import java.util.List;

public class OptionChainController extends StatefulActivityBinder<OptionChainActivity> implements ComboPresenter {

    /**
     * Created once in the constructor and kept for the controller's life; each binding only swaps
     * its view, so the same subscription object serves every activity that is bound.
     */
    private final OptionChainSubscription presenter;

    /**
     * Unbinding hands the activity to presenter.onPause through pauseActivity; it does not attach
     * a new view.
     */
    @Override
    protected void onUnbindActivity(OptionChainActivity activity) {
        // Pausing happens before the superclass unbind, while this activity is still the bound
        // one.
        pauseActivity(activity);
        super.onUnbindActivity(activity);
    }

    @Override
    protected void onBindActivity(OptionChainActivity activity) {
        super.onBindActivity(activity);
        // Each binding builds a fresh OptionChainActivityAdapter so the presenter talks to the
        // activity instance now bound.
        initialize(activity);
    }

    public OptionChainController(OptionChainActivity view, String code, String secType, String tradingClass, MarketRecord record) {
        super(view);
        // The constructor starts the subscription with an adapter for the first view; initialize
        // replaces that adapter each time an activity is bound.
        presenter = new OptionChainSubscription(this, new OptionChainActivityAdapter(view), code, secType, tradingClass, record) {
            @Override
            protected void addContractsToWatchlist(ContractSelection[] selection) {
                // The subscription's item list is cleared and refilled with each selected
                // contract's quote item in selection order, so afterwards it holds the current
                // selection and nothing else.
                List<QuotePersistentItem> selectedItems = getItems();
                selectedItems.clear();
                for (int i = 0; i < selection.length; i++) {
                    selectedItems.add(selection[i].getQuoteItem());
                }
                // getHost may be null when no activity is bound; in that case the items are still
                // stored, but nothing is shown or finished.
                Activity activity = OptionChainController.this.getHost();
                if (activity != null && !activity.isFinishing()) {
                    SelectionListener listener = ComponentLocator.getActivityProvider().getSelectionListener();
                    if (listener != null) {
                        // With a listener, a single contract goes through addChild and several go
                        // through onContractsSelected, and either way the activity returns
                        // RESULT_OK and finishes. An empty selection takes the onContractsSelected
                        // path.
                        if (selection.length == 1) {
                            listener.addChild(selection[0]);
                        } else {
                            listener.onContractsSelected(selection);
                        }
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                    } else {
                        // Dialog 37 is shown both when no selection listener is registered and
                        // when the activity is already finishing.
                        activity.showDialog(37);
                    }
                } else if (activity != null) {
                    activity.showDialog(37);
                }
            }

            @Override
            protected void onRequestFinished(String actionLabel) {
                // Each finished request's action label is passed to PerfTracer.
                PerfTracer.log(actionLabel);
            }
        };
    }

    @Override
    protected void subscribe() {
        presenter.subscribe();
    }

    @Override
    protected void unsubscribe() {
        presenter.unsubscribe();
    }

    @Override
    public void resubscribe() {
        // After the superclass step, the subscription is taken down and set up again, always in
        // that order.
        super.resubscribe();
        presenter.unsubscribe();
        presenter.subscribe();
    }

    /**
     * The new adapter is set before onResume, so anything the resumed subscription reports goes to
     * the activity just bound and not to the previous one.
     */
    protected void initialize(OptionChainActivity activity) {
        presenter.setView(new OptionChainActivityAdapter(activity));
        presenter.onResume(activity);
    }

    protected void pauseActivity(OptionChainActivity activity) {
        presenter.onPause(activity);
    }

    public void addSelectedToWatchlist() {
        presenter.addSelectedToWatchlist();
    }

    public void placeOrder() {
        presenter.placeOrder();
    }

    public void submitComboOrder() {
        presenter.submitComboOrder();
    }

    /** The strategy builder's order button: the combo of the chosen legs, asked for whole, goes to the order form. */
    public void stopRefreshing() {
        presenter.submitComboOrder();
    }

    /** The strategy builder is on while the presenter is active. */
    public boolean setActive(boolean active) {
        return presenter.setActive(active);
    }

    @Override
    public boolean setComboEnabled(boolean enabled) {
        // Enabling combo mode is the same as activating the subscription, and the subscription's
        // result is returned unchanged.
        return setActive(enabled);
    }

    public boolean isStrategyBuilder() {
        return isActive();
    }

    /** Drops every selected leg. */
    public void clearCurrentSelection() {
        presenter.getSelection().resetLegs(false);
    }

    @Override
    public boolean addLeg(OptionChainLegData row, Right right, String expiry, boolean force) {
        // The expiry argument reaches updateSelection as its columnId, and force reaches it as the
        // replayStored flag.
        return updateSelection(row, right, expiry, force);
    }

    @Override
    public void registerPrimary(StateHolder holder) {
        setPrimarySubscription(holder);
    }

    @Override
    public void registerSecondary(StateHolder holder) {
        setSecondarySubscription(holder);
    }

    /**
     * These ComboPresenter getters reach the subscription through the public getters further down,
     * so overriding one of those getters in a subclass changes both paths.
     */
    @Override
    public OptionChainRow getClickedRow() {
        return getDataProvider();
    }

    @Override
    public OptionChain getOptionChain() {
        return getSelection();
    }

    @Override
    public OptionChainPageTracker getPageTracker() {
        return getDisplayState();
    }

    @Override
    public StateHolder getPrimaryHolder() {
        return getPrimarySubscription();
    }

    @Override
    public StateHolder getSecondaryHolder() {
        return getSecondarySubscription();
    }

    @Override
    public List<QuotePersistentItem> getSavedItems() {
        return getItems();
    }

    @Override
    public boolean isFutureCombo() {
        return isFutureSecurity();
    }

    public boolean isEnabled() {
        return presenter.isEnabled();
    }

    public void setEnabled(boolean enabled) {
        presenter.setEnabled(enabled);
    }

    /** The chain's add-to-watchlist button: the combo of the chosen legs, asked for whole, goes to the watchlist. */
    public void reloadData() {
        presenter.submitCombo();
    }

    /** The strategy builder's add-to-watchlist button: the combo of the chosen legs, asked for whole, goes to the watchlist. */
    public void startRefreshing() {
        presenter.submitCombo();
    }

    public OptionChainRow getDataProvider() {
        return presenter.getDataProvider();
    }

    @Override
    public boolean isActive() {
        return presenter.isActive();
    }

    public boolean isPendingStockLegs() {
        return presenter.isPendingStockLegs();
    }

    public List<QuotePersistentItem> getItems() {
        return presenter.getItems();
    }

    public OptionChain getSelection() {
        return presenter.getSelection();
    }

    public boolean updateSelection(OptionChainLegData selected, Right right, String columnId, boolean replayStored) {
        return presenter.updateSelection(selected, right, columnId, replayStored);
    }

    public OptionChainPageTracker getDisplayState() {
        return presenter.getDisplayState();
    }

    public StateHolder getPrimarySubscription() {
        return presenter.getPrimarySubscription();
    }

    public void setPrimarySubscription(StateHolder mktDataSubscription) {
        presenter.setPrimarySubscription(mktDataSubscription);
    }

    public StateHolder getSecondarySubscription() {
        return presenter.getSecondarySubscription();
    }

    public void setSecondarySubscription(StateHolder secondary) {
        presenter.setSecondarySubscription(secondary);
    }

    @Override
    public void requestLegDetails(OptionChainPage page, ObjectVector secondaryContracts) {
        presenter.requestLegDetails(page, secondaryContracts);
    }

    @Override
    public void requestStrikes(OptionChainPage page) {
        presenter.requestStrikes(page);
    }

    public boolean setSelectedExpiry(String expiry) {
        return presenter.setSelectedExpiry(expiry);
    }

    /**
     * Makes the page of the expiry current; true when the expiry is not the one last selected (the
     * chain's first page too, which is current from the start), so its strikes get requested.
     */
    @Override
    public boolean selectExpiry(String expiry) {
        // The non-short-circuit | makes both the default selectExpiry and setSelectedExpiry run on
        // every call. With || the subscription's expiry would go unset whenever the default
        // returned true.
        return ComboPresenter.super.selectExpiry(expiry) | setSelectedExpiry(expiry);
    }

    public void viewQuoteDetails() {
        presenter.viewQuoteDetails();
    }

    @Override
    public String getComboKey() {
        return presenter.getComboKey();
    }

    @Override
    public OptionChainSubscription.FailAction getFailAction() {
        return presenter.getFailAction();
    }

    public boolean setExchange(String exchange) {
        return presenter.setExchange(exchange);
    }

    public void restoreDefaults() {
        presenter.restoreSettings(false);
    }

    public boolean isFutureSecurity() {
        // equals is called on the subscription's value, so a null security type throws
        // NullPointerException instead of returning false.
        return presenter.getSecurityType().equals(SecType.FUTURE.toString());
    }

    /**
     * Unlike setExchange, this returns nothing to the caller.
     */
    public void changeExchange(String exchange) {
        presenter.changeExchange(exchange);
    }

    public String getUnderlyingKey() {
        return presenter.getUnderlyingKey();
    }

    public boolean isDisplay() {
        return presenter.isDisplay();
    }

    @Override
    public void setComboKey(String comboKey) {
        presenter.setComboKey(comboKey);
    }

    @Override
    public boolean isExchangeAvailable(String exchangeFilter) {
        return presenter.isExchangeAvailable(exchangeFilter);
    }

    @Override
    public void setPendingStockLegs(boolean pendingStockLegs) {
        presenter.setPendingStockLegs(pendingStockLegs);
    }

    @Override
    public boolean isStockLegEnabled() {
        return presenter.isStockLegEnabled();
    }

    @Override
    public boolean isFrontLegEnabled() {
        return presenter.isFrontLegEnabled();
    }

    @Override
    public boolean isBusy() {
        return presenter.isBusy();
    }

    /** The chain is keyed by its underlying, so the underlying key is the symbol shown. */
    @Override
    public String getSymbol() {
        return presenter.getUnderlyingKey();
    }
}
