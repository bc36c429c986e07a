/*
 * Holds the account screen's subscription state: the summary model, a saved list key per account
 * type and, while the main model is read-only, a tree of sub-account and sub-model requests.
 * subscribe(Account) clears old requests and, for a non-MODEL account, starts one request of each
 * kind; each request files itself in its map and subscribes through the allocation request
 * manager. When the manager runs a sub-account request, it spawns requests for sub-accounts not
 * yet pending. Each request then removes and cancels itself, and once both maps are empty the
 * activity's choosers are refreshed.
 */
package atws.activity.account;

import app.allocation.Account;
import app.allocation.AccountChangeListener;
import app.allocation.AllocationDataRequestManager;
import app.allocation.AllocationDetailsHolder;

import android.app.Activity;

import app.Filter;
import app.LogUtils;
import app.StringVector;

import atws.app.AppRegistry;
import atws.shared.activity.account.AccountSummaryItem;
import atws.shared.activity.base.BaseSubscription;

import app.accountdata.AccountType;

import java.util.HashMap;
import java.util.Map;

import pricing.TradingControl;

public class AccountSubscriptions extends BaseSubscription<Activity> {
    /**
     * Written by setKey under the model's current type and read by getPosition.
     */
    private HashMap<AccountType, String> keys = new HashMap<>();

    /**
     * An account sits in a map from request construction until its run finishes, a failed
     * subscription drops it, or unsubscribeAll clears all.
     */
    private final Map<Account, SubAllocationRequest> accountSubscriptions = new HashMap<>();
    private final Map<Account, SubAllocationRequest> modelSubscriptions = new HashMap<>();

    private abstract class SubAllocationRequest implements Runnable {
        protected final Account account;

        private SubAllocationRequest(Account account) {
            this.account = account;
            // Filed before request() so a failing callback can remove it, and so a parent's onRun
            // already sees it as pending.
            getSubscriptions().put(account, this);
            request();
        }

        protected abstract Map<Account, SubAllocationRequest> getSubscriptions();

        protected abstract AllocationDataRequestManager.DataType getSubscriptionType();

        protected abstract void onRun();

        @Override
        public void run() {
            onRun();

            // onRun may add child requests before this one is removed, so the emptiness check only
            // passes once the whole tree has run. For example, an account with two sub-accounts
            // that have none of their own refreshes only after all six requests finish.
            getSubscriptions().remove(account);
            cancel();
            if (accountSubscriptions.isEmpty() && modelSubscriptions.isEmpty()) {
                refreshActivity();
            }
        }

        protected void request() {
            if (account == null) {
                LogUtils.logFailure(".AccountSubscription.requestSubAllocations failed since Account is null.");
            } else {
                getMainModel().getAllocationHolder().getRequestManager().subscribe(getSubscriptionType(), account,
                        SubAllocationRequest.this, new AllocationDataRequestManager.ResultCallback() {
                            @Override
                            public void onResult(boolean result) {
                                // A failed subscription only drops the entry; run is not called,
                                // so it triggers no refresh by itself.
                                if (!result) {
                                    getSubscriptions().remove(account);
                                }
                            }
                        });
            }
        }

        private void cancel() {
            getMainModel().getAllocationHolder().getRequestManager().removeListener(this);
        }

        @Override
        public String toString() {
            return "AccountSubscription.requestSubAllocations-" + account;
        }
    }

    private class AccountSubscription extends SubAllocationRequest {
        private AccountSubscription(Account account) {
            super(account);
        }

        @Override
        protected Map<Account, SubAllocationRequest> getSubscriptions() {
            return accountSubscriptions;
        }

        @Override
        protected void onRun() {
            // The containsKey checks keep one request per kind per account when an account is
            // reached again.
            for (Account subAccount : getMainModel().getAllocationHolder().getSubAccounts(account)) {
                if (!modelSubscriptions.containsKey(subAccount)) {
                    new ModelSubscription(subAccount);
                }
                if (!accountSubscriptions.containsKey(subAccount)) {
                    new AccountSubscription(subAccount);
                }
            }
        }

        @Override
        protected AllocationDataRequestManager.DataType getSubscriptionType() {
            return AllocationDataRequestManager.DataType.SUB_ACCOUNTS;
        }
    }

    private class ModelSubscription extends SubAllocationRequest {
        private ModelSubscription(Account account) {
            super(account);
        }

        @Override
        protected Map<Account, SubAllocationRequest> getSubscriptions() {
            return modelSubscriptions;
        }

        /**
         * Sub-model data needs no follow-up; run just removes and cancels the request.
         */
        @Override
        protected void onRun() {
        }

        @Override
        protected AllocationDataRequestManager.DataType getSubscriptionType() {
            return AllocationDataRequestManager.DataType.SUB_MODELS;
        }
    }

    private final AccountChangeListener accountListener = new AccountChangeListener() {
        @Override
        public void onAccountChanged(Account account) {
            // A main model account change rebuilds requests for the new account and refreshes the
            // choosers right away.
            subscribe(account);
            refreshActivity();
        }
    };

    private final AccountChangeListener subscribeListener = new AccountChangeListener() {
        @Override
        public void onAccountChanged(Account account) {
            // Only an account different from the pending one is stored, so picking the same
            // account again does not resubscribe.
            if (!LogUtils.isSameAccount(account, AccountSubscriptions.this.getMainModel().getPendingAccount())) {
                AccountSubscriptions.this.getMainModel().setPendingAccount(account);
                resubscribe();
            }
        }
    };

    @Override
    protected void onActivityBound(Activity activity) {
        subscribeActivity((AccountActivity) activity);
    }

    @Override
    protected void onActivityUnbound(Activity activity) {
        unsubscribeActivity((AccountActivity) activity);
    }

    AccountSummaryItem getAccountModel() {
        return accountModel;
    }

    private AccountSummaryItem accountModel;

    public AccountSubscriptions(SubscriptionKey subscriptionKey, AccountSummaryItem accountModel) {
        super(subscriptionKey);
        this.accountModel = accountModel;
        AppRegistry.addSubscription(this);
    }

    private static TradingControl getMainModel() {
        return TradingControl.getInstance();
    }

    public void subscribe(Account account) {
        // Outside read-only mode, or with a null account, nothing changes, existing requests
        // included.
        if (account != null && getMainModel().getReadOnlyState().isReadOnly()) {
            unsubscribeAll();
            // A MODEL account gets no requests, though the old ones were already cleared.
            if (!account.getType().equals(AllocationDetailsHolder.AllocationType.MODEL)) {
                new AccountSubscription(account);
                new ModelSubscription(account);
            }
        }
    }

    private void unsubscribeAll() {
        if (getMainModel().getReadOnlyState().isReadOnly()) {
            // Each request is cancelled before the maps are cleared, since cancel only removes the
            // manager listener and leaves the maps alone.
            for (SubAllocationRequest subAllocationRequest : accountSubscriptions.values()) {
                subAllocationRequest.cancel();
            }
            for (SubAllocationRequest subAllocationRequest : modelSubscriptions.values()) {
                subAllocationRequest.cancel();
            }
            accountSubscriptions.clear();
            modelSubscriptions.clear();
        }
    }

    protected void subscribeActivity(AccountActivity accountActivity) {
        accountActivity.prepareChoosers();
        accountActivity.configureAccountChooser(subscribeListener, getMainModel().getPendingAccount());
    }

    protected void unsubscribeActivity(AccountActivity accountActivity) {
        accountActivity.releaseChoosers();
    }

    @Override
    protected void subscribe() {
        // Shows the model and listens for account changes, then subscribes for the account the
        // main model currently holds.
        accountModel.onShow();
        AppRegistry.addSubscription(this);
        TradingControl mainModel = getMainModel();
        mainModel.addListener(accountListener);
        subscribe(mainModel.getAccount());
    }

    @Override
    protected void unsubscribe() {
        // Reverses subscribe(): hides the model, stops listening and drops all requests.
        accountModel.onHide();
        getMainModel().unregisterListener(accountListener);
        unsubscribeAll();
    }

    void setContract(AccountType accountType) {
        accountModel.setDataType(accountType);
    }

    String getKey(AccountType position) {
        return keys.get(position);
    }

    /**
     * A null key or summary, or any index not above 0, yields 0; a key found at index 3 yields 3.
     */
    int getPosition(AccountType contract) {
        final String key = getKey(contract);
        StringVector accountSummary = accountModel.getAccountSummary();
        int i = 0;
        if (!(accountSummary == null || key == null)) {
            i = accountSummary.indexWhere(new Filter() {
                @Override
                public boolean accept(Object data) {
                    return key.equals(data);
                }
            });
        }
        return i <= 0 ? 0 : i;
    }

    void setKey(String key) {
        // Filed under whatever type the model holds now, so the key follows setContract's latest
        // type.
        keys.put(accountModel.getDataType(), key);
    }

    private void refreshActivity() {
        AccountActivity activity = (AccountActivity) getHost();
        // With no host bound, nothing is refreshed.
        if (activity != null) {
            activity.refreshChoosers();
        }
    }
}
