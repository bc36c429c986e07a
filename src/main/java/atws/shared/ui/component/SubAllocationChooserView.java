/*
 * Account chooser that offers all allocations from AllocationDataHolder and hides itself when its
 * adapter is empty. updateSelection picks an account that is in the adapter. It tries the current
 * selection first, then the trading control's pending account, then the first item. It passes that
 * account, or its first sub-account or pinned account, to the account callback. subscribe rebuilds
 * the adapter and unsubscribe clears the selection. The dialog opens only when there are
 * allocations.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import app.allocation.Account;
import app.allocation.AllocationDataHolder;
import app.LogUtils;
import atws.shared.accountchooser.DisplayMode;
import atws.shared.accountchooser.ExpandableAccountDialog;
import atws.shared.util.ViewUtils;
import pricing.TradingControl;

import java.util.List;

public class SubAllocationChooserView extends AccountChoicerView {

    public SubAllocationChooserView(Context context) {
        super(context);
        init(context, null);
    }

    public SubAllocationChooserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SubAllocationChooserView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @Override
    protected Bundle buildDialogArguments() {
        Bundle arguments = super.buildDialogArguments();
        // The dialog shows sub-accounts as a secondary chooser and is told not to change the
        // account itself.
        arguments.putString("expandable_allocation_display_mode", DisplayMode.SECONDARY_CHOOSER_WITH_SUB_ACCOUNTS.name());
        arguments.putBoolean(ExpandableAccountDialog.changeAccountKey, false);
        return arguments;
    }

    @Override
    public void updateAdapter() {
        super.updateAdapter();
        // Visibility is recomputed on every adapter refresh.
        ViewUtils.setViewVisible(this, getAccountAdapter().getCount() > 0);
    }

    @Override
    public void updateSelection() {
        AccountAdapter aa = getAccountAdapter();
        Account currentAccount = getSelectedAccount();
        // Example: if selection A is not in the adapter but pending account B is, B is used. If
        // neither is present, the first item is chosen.
        if (aa != null && (currentAccount == null || aa.getPosition(currentAccount) < 0)) {
            currentAccount = TradingControl.getInstance().getPendingAccount();
            if (currentAccount == null || aa.getPosition(currentAccount) < 0) {
                if (aa.getCount() > 0) {
                    Account firstAcc = aa.getItem(0);
                    LogUtils.logValue(String.format("SubAllocationChooserView.updateAdapterSelection: %s is outside of %s, selecting %s", currentAccount, aa.getItems(), firstAcc), true);
                    currentAccount = firstAcc;
                } else {
                    // With an empty adapter, the pending account, possibly null, becomes the
                    // selection. The callback below is then skipped because no account is in the
                    // adapter.
                    setSelectedAccount(currentAccount);
                }
            }
        }

        if (currentAccount != null && aa.getPosition(currentAccount) >= 0) {
            Account selected;
            // A tracked account resolves to its first sub-account and a pinned one to its first
            // pinned account, so each of those lists must be non-empty here.
            if (currentAccount.isTracked()) {
                selected = currentAccount.getSubAccounts().get(0);
            } else if (currentAccount.isPinned()) {
                selected = currentAccount.getPinnedAccounts().get(0);
            } else {
                selected = currentAccount;
            }
            if (!LogUtils.isDescendantOf(currentAccount, selected)) {
                LogUtils.logValue(String.format("SubAllocationChooserView.updateAdapterSelection: default account %s has children, selecting first child %s", currentAccount, selected), true);
            }
            accountCallback.onAccountSelected(selected);
        }
    }

    @Override
    protected void showDialog() {
        List<Account> accounts = getAccounts();
        if (!LogUtils.isEmpty(accounts)) {
            super.showDialog();
        } else {
            LogUtils.logFailure("SubAllocationChooserView.showAllocationDialog: skipped due empty list");
        }
    }


    @Override
    protected List<Account> getAccounts() {
        return AllocationDataHolder.getAllAllocations();
    }


    @Override
    public void unsubscribe() {
        // Clearing the selection is the whole of unsubscribe.
        setSelectedAccount((Account) null);
    }

    @Override
    public void subscribe() {
        updateAdapter();
    }

}
