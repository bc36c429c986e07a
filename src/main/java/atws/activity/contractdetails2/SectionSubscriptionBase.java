/*
 * Ties a contract details section to market data for the activity's contract. The constructor
 * takes the contract from the activity. onActivityBound finds the section by getSectionKey and
 * makes it the source of the stateHolder, and subscribeSection and unsubscribeSection attach or
 * detach that holder. The internal flag separates lifecycle calls, which pass true, from calls
 * made as the section is shown or hidden, which pass false and also register the contract with
 * TradingControl or unregister it.
 */
package atws.activity.contractdetails2;

import android.app.Activity;

import app.LogUtils;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.state.StateHolder;
import atws.shared.state.StateListener;

import pricing.MarketRecord;
import pricing.TradingControl;

public abstract class SectionSubscriptionBase extends BaseSubscription<ContractDetailsActivity2> {
    private ContractDetailsSection section;
    private StateHolder stateHolder = new StateHolder();
    private MarketRecord contract;

    @Override
    protected void onActivityBound(ContractDetailsActivity2 context) {
        ContractDetailsSection section2 = findSectionWrapper(context);
        // A missing section closes the activity; the null is still stored, which leaves the holder
        // with no source.
        if (section2 == null) {
            context.finish();
            LogUtils.logFailure( "No section wrapper for section subscription, id=" + getSectionKey());
        }

        section = section2;
        stateHolder.setSource(section);
    }

    @Override
    protected void onActivityUnbound(ContractDetailsActivity2 context) {
        stateHolder.setListener((StateListener)null);
        section = null;
    }

    public SectionSubscriptionBase(Activity activity) {
        super(activity);
        contract = ((ContractDetailsActivity2) activity).getContract();
    }

    protected ContractDetailsSection getSection() {
        return section;
    }

    protected abstract String getSectionKey();

    public void setChildrenSubscribed(boolean subscribed) {

    }

    /**
     * An expanded section receives the contract's data; a collapsed one does not.
     */
    public void setActive(boolean active) {
        // Passes false, so expanding or collapsing also registers or unregisters the contract with
        // TradingControl.
        if (active) {
            subscribeSection(false);
        } else {
            unsubscribeSection(false);
        }
    }

    /**
     * Stops the section's data and forgets the section.
     */
    public void release(boolean internal) {
        unsubscribeSection(internal);
        stateHolder.setListener((StateListener) null);
        section = null;
    }

    protected ContractDetailsSection findSectionWrapper(ContractDetailsActivity2 activity) {
        return activity.findSection( getSectionKey());
    }

    @Override
    protected void subscribe() {
        subscribeSection( true );
    }

    @Override
    protected void unsubscribe() {
        unsubscribeSection( true );
    }

    protected void subscribeSection(boolean internal) {
        // Registration happens only when subscribe returns true and the call is not internal;
        // unsubscribeSection follows the same rule for unregistering.
        if (contract.subscribe(stateHolder, true)) {
            if (!internal) {
                TradingControl.getInstance().register(contract);
            }
        }
    }

    protected void unsubscribeSection(boolean internal) {
        if (contract.unsubscribe(stateHolder, true)) {
            if (!internal) {
                TradingControl.getInstance().unregister(contract);
            }
        }
    }

    public void refreshSubscription() {
        // Detaching first, then pointing the holder at the current section, then subscribing with
        // false renews the data and registers the contract with TradingControl.
        unsubscribeSection( true );
        stateHolder.setSource(section);
        subscribeSection( false );
    }
}
