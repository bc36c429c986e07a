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

public class OptionChainController extends StatefulActivityBinder implements ComboPresenter {

    private final OptionChainSubscription presenter;

    /**
     * Pausing hands the activity to presenter.onPause through attachActivity; it does not attach a
     * new view.
     */
    @Override
    protected void onPauseActivity(Activity activity) {
        attachActivity((OptionChainActivity) activity);
    }

    @Override
    protected void onResumeActivity(Activity activity) {
        // Each resume builds a fresh OptionChainActivityAdapter so the presenter talks to the
        // activity instance now resumed.
        initialize((OptionChainActivity) activity);
    }

    public OptionChainController(OptionChainActivity view, String code, String secType, String tradingClass, MarketRecord record) {
        super(view.getStateHolder());
        // The presenter receives this controller and an adapter on the creating activity;
        // initialize later swaps in an adapter for the resumed one.
        presenter = new OptionChainSubscription(this, new OptionChainActivityAdapter(view), code, secType, tradingClass, record) {
            @Override
            protected void addContractsToWatchlist(ContractSelection[] selection) {
                // The previous selection is discarded and replaced by this one, before the host
                // checks, so it is kept even when a dialog is shown instead.
                selectedItems.clear();
                for (int i = 0; i < selection.length; i++) {
                    selectedItems.add(selection[i].getQuoteItem());
                }
                Activity activity = screen.getHost();
                if (activity != null && host.isAttached()) {
                    SelectionListener listener = ComponentLocator.getInstance().getSelectionListener();
                    if (listener != null) {
                        // One contract goes to addChild; any other count, including an empty
                        // array, goes to onContractsSelected.
                        if (selection.length == 1) {
                            listener.addChild(selection[0]);
                        } else {
                            listener.onContractsSelected(selection);
                        }
                        // The activity finishes with RESULT_OK only when a selection listener took
                        // the contracts.
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                    } else {
                        // Dialog 37 is shown when no listener is registered or the host is not
                        // attached; with a null activity nothing is shown.
                        activity.showDialog(37);
                    }
                } else if (activity != null) {
                    activity.showDialog(37);
                }
            }

            @Override
            protected void onRequestFinished(String actionLabel) {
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
        // The superclass resubscribes first, then the presenter.
        super.resubscribe();
        presenter.resubscribe();
    }

    protected void initialize(OptionChainActivity activity) {
        presenter.setView(new OptionChainActivityAdapter(activity));
        presenter.onResume(activity);
    }

    protected void attachActivity(OptionChainActivity activity) {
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

    @Override
    public boolean setActive(boolean active) {
        return presenter.setActive(active);
    }

    @Override
    public boolean isEnabled() {
        return presenter.isEnabled();
    }

    @Override
    public void setEnabled(boolean enabled) {
        presenter.setEnabled(enabled);
    }

    public void submitCombo() {
        presenter.submitCombo();
    }

    @Override
    public OptionChainRow getDataProvider() {
        return presenter.getDataProvider();
    }

    @Override
    public boolean isActive() {
        return presenter.isActive();
    }

    @Override
    public boolean isPendingStockLegs() {
        return presenter.isPendingStockLegs();
    }

    @Override
    public List<QuotePersistentItem> getItems() {
        return presenter.getItems();
    }

    @Override
    public OptionChain getSelection() {
        return presenter.getSelection();
    }

    @Override
    public boolean updateSelection(OptionChainLegData selected, Right right, String columnId, boolean replayStored) {
        return presenter.updateSelection(selected, right, columnId, replayStored);
    }

    @Override
    public OptionChainPageTracker getDisplayState() {
        return presenter.getDisplayState();
    }

    @Override
    public StateHolder getPrimarySubscription() {
        return presenter.getPrimarySubscription();
    }

    @Override
    public void setPrimarySubscription(StateHolder mktDataSubscription) {
        presenter.setPrimarySubscription(mktDataSubscription);
    }

    @Override
    public StateHolder getSecondarySubscription() {
        return presenter.getSecondarySubscription();
    }

    @Override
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

    @Override
    public boolean setSelectedExpiry(String expiry) {
        return presenter.setSelectedExpiry(expiry);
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
        // false is passed to restoreSettings for a plain defaults reset.
        presenter.restoreSettings(false);
    }

    @Override
    public boolean isFutureSecurity() {
        // Compares the presenter's security type string with FUTURE's string form; a null type
        // throws NullPointerException.
        return presenter.getSecurityType().equals(SecType.FUTURE.toString());
    }

    @Override
    public void changeExchange(String exchange) {
        presenter.changeExchange(exchange);
    }

    public String getUnderlyingKey() {
        return presenter.getUnderlyingKey();
    }

    public boolean isDisplay() {
        return presenter.isDisplay();
    }
}
