/*
 * Builds the account screen, where the pager adapter shows the model kept by the
 * AccountSubscriptions window component, so the model survives recreation. prepareChoosers creates
 * and resumes the chooser holder, while configureAccountChooser, releaseChoosers and
 * refreshChoosers act on the chooser only once that holder exists. At most one listener of this
 * activity sits on the chooser at a time.
 */
package atws.activity.account;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import app.allocation.Account;
import app.allocation.AccountChangeListener;
import app.accountdata.AccountType;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.Marker;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.ui.component.AccountChooserHolder;

/**
 * Account screen: an account chooser above a pager with one page of account values per account
 * data type.
 */
public class AccountActivity extends BaseActivity<AccountSubscriptions> implements Marker {
    private AccountPagerAdapter pagerAdapter;
    private AccountChooserHolder chooserHolder;
    /**
     * The listener last added to the chooser, kept so it can be removed before a replacement is
     * added or when the choosers are released.
     */
    private AccountChangeListener chooserListener;

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        setContentView(R.layout.account_activity);
        AccountSubscriptions subscriptions = getWindowComponent();
        // The subscription keeps the account model across recreation; a new one registers itself.
        pagerAdapter = new AccountPagerAdapter(this, subscriptions != null ? subscriptions.getAccountModel() : null);
        // With no window component the adapter got a null model, so the new subscription takes its
        // account from the adapter.
        if (subscriptions == null) {
            new AccountSubscriptions(getActivityState(), pagerAdapter.getAccount());
        }
        pagerAdapter.setViewPager((ViewPager) findViewById(R.id.account_pager));
    }

    @Override
    protected void setActiveState(boolean active) {
        pagerAdapter.setActive(active);
    }

    @Override
    public BaseSubscription<?> getDefaultState() {
        AccountSubscriptions subscriptions = getWindowComponent();
        // NULL_SUBSCRIPTION keeps the result non-null before any subscription is registered.
        return subscriptions != null ? subscriptions : BaseSubscription.NULL_SUBSCRIPTION;
    }

    /**
     * @return the account data type shown now.
     */
    public AccountType getContract() {
        AccountSubscriptions subscriptions = getWindowComponent();
        return subscriptions != null ? subscriptions.getAccountModel().getDataType() : null;
    }

    void prepareChoosers() {
        // Created and attached once; later calls only resume the existing holder.
        if (chooserHolder == null) {
            chooserHolder = AccountChooserHolder.create(this);
            chooserHolder.attachTo((ViewGroup) findViewById(R.id.account_chooser_holder));
        }
        chooserHolder.resume();
    }

    void configureAccountChooser(AccountChangeListener listener, Account account) {
        // Before prepareChoosers, or with no chooser in the holder, nothing happens and the
        // listener is not stored.
        AccountChoicerView chooser = chooserHolder != null ? chooserHolder.getChooser() : null;
        if (chooser != null) {
            if (chooserListener != null) {
                chooser.removeListener(chooserListener);
            }
            chooserListener = listener;
            chooser.addListener(listener);
            chooser.setSelectedAccount(account);
        }
    }

    void releaseChoosers() {
        if (chooserHolder != null) {
            AccountChoicerView chooser = chooserHolder.getChooser();
            if (chooser != null && chooserListener != null) {
                chooser.removeListener(chooserListener);
            }
            chooserListener = null;
            chooserHolder.pause();
        }
    }

    void refreshChoosers() {
        // Posted to the UI thread so callers on other threads can trigger it; the pager is
        // refreshed even when there is no chooser.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AccountChoicerView chooser = chooserHolder != null ? chooserHolder.getChooser() : null;
                if (chooser != null) {
                    chooser.updateAdapter();
                    chooser.updateSelection();
                }
                pagerAdapter.notifyDataSetChanged();
            }
        });
    }
}
