/*
 * Presenter for the underlying section that keeps a second subscription, to the underlying
 * contract, alongside the section's own contract data. loadContract creates that contract record
 * once, from an id the section supplies. From then on, the section's subscribe and unsubscribe
 * calls also attach or detach contractSubscription. That holder's source is the section's
 * UnderlyingDataListener, set again on every bind.
 */
package atws.activity.contractdetails2;

import android.app.Activity;

import app.LogUtils;

import atws.shared.state.StateHolder;
import atws.shared.state.StateListener;
import atws.shared.persistent.CdSectionWrapperId;

import pricing.MarketRecord;
import pricing.TradingControl;

public class UnderlyingSubscriptionSection extends SectionSubscriptionBase {
    /**
     * Null until loadContract gets a non-empty id, then set at most once.
     */
    private MarketRecord contract;
    private StateHolder contractSubscription = new StateHolder();

    @Override
    protected String getSectionKey() {
        return CdSectionWrapperId.UNDERLYING.getName();
    }

    public MarketRecord getContract() {
        return contract;
    }

    public UnderlyingSubscriptionSection(Activity context) {
        super(context);
    }

    @Override
    protected void onActivityBound(ContractDetailsActivity2 context) {
        super.onActivityBound(context);
        UnderlyingSection section = (UnderlyingSection) getSection();
        contractSubscription.setSource(section.getListener());
        if (contract != null) {
            // Replays the known record so a rebound view is filled without waiting for new data.
            contractSubscription.onEvent(contract);
        }
    }

    @Override
    protected void onActivityUnbound(ContractDetailsActivity2 context) {
        super.onActivityUnbound(context);
        contractSubscription.setListener((StateListener) null);
    }

    public void loadContract(String underlyingContractId) {
        // Ignored for an empty id or once a contract is loaded, so repeated data changes do not
        // subscribe again.
        if (LogUtils.isNotEmpty(underlyingContractId) && contract == null) {
            contract = TradingControl.getInstance().getContractRecord(underlyingContractId);
            subscribeContract(false);
        }
    }

    @Override
    protected void subscribeSection(boolean internal) {
        super.subscribeSection(internal);
        subscribeContract(internal);
    }

    @Override
    protected void unsubscribeSection(boolean internal) {
        super.unsubscribeSection(internal);
        // Detaches contractSubscription from the underlying and, unless the call is internal,
        // unregisters the contract.
        subscribeUnderlyingContract(internal);
    }

    private void subscribeContract(boolean internally) {
        if (contract != null) {
            contract.subscribe(contractSubscription, true);
            if (!internally) {
                TradingControl.getInstance().register(contract);
            }
        }
    }

    private void subscribeUnderlyingContract(boolean internally) {
        if (contract != null) {
            contract.unsubscribe(contractSubscription, true);
            if (!internally) {
                TradingControl.getInstance().unregister(contract);
            }
        }
    }

    @Override
    public void refreshSubscription() {
        // Unlike the base version, this leaves the section's own subscription alone; it
        // re-attaches only the underlying, and only for an expanded section with a loaded
        // contract.
        UnderlyingSection section = (UnderlyingSection) getSection();
        if (contract != null && section != null && section.isExpanded()) {
            contractSubscription.setSource(section.getListener());
            subscribeContract(false);
        }
    }
}
