/*
 * Edits an order's account as a spinner whose selection is mirrored into an account chooser view.
 * The static factory creates, configures and attaches the chooser, then passes it to the
 * constructor. The spinner's edit view is cast to AccountChoicerView, so the view under spinnerId
 * must be one. Values arrive as Account objects or as names, which are matched against each
 * account's group and otherwise resolved through AllocationDataHolder. Every applied value ends in
 * selectAccount, which sets the spinner value and then updates the chooser's selection and
 * adapter.
 */
package atws.shared.activity.orderentry;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import alerts.AlertInfo;
import app.allocation.Account;
import app.allocation.AllocationDataHolder;
import app.allocation.AllocationDetailsHolder;
import app.order.OrderDisplay;
import atws.shared.AppResources;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.ui.component.AccountChooserHolder;
import atws.shared.ui.component.AccountComboBinder;

import java.util.ArrayList;
import java.util.List;

// Spinner with extra bindings to Account Chooser
public class AccountChoicerSpinner extends SpinnerEditor {

    private final AccountChooserHolder accountChoicer;

    @Override
    public void applyValue(Object value) {
        // Goes through selectAccount rather than only storing the value, so the chooser view
        // follows. A value that is not an Account fails the cast.
        selectAccount((Account) value);
    }

    @Override
    protected Object parseValue(String str) {
        // Turns displayed text back into an Account by group name; unmatched text gives null.
        return findAccountByName(str);
    }

    @Override
    protected String formatValue(Object value) {
        Account account = (Account) value;
        return accountName(account);
    }

    public static AccountChoicerSpinner createAccountSpinner(Activity activity, ArrayList<Account> accounts, ViewGroup root) {
        // The chooser is created, configured and its adapter refreshed before it is attached to
        // root. The spinner is then built from the acc_spinner and acc_label ids, which must exist
        // under root, with a no-op listener.
        AccountChooserHolder chooser = AccountChooserHolder.create(activity);
        AccountChoicerView chooserView = chooser.getChooser();
        chooserView.setGroupId(20L);
        chooserView.setSwitchOnSelect(false);
        chooserView.updateAdapter();
        chooser.attachTo(root);

        int spinnerAccountId = AppResources.ViewIds.acc_spinner;
        int textViewAccountId = AppResources.ViewIds.acc_label;

        return new AccountChoicerSpinner(activity, accounts, root, spinnerAccountId, textViewAccountId,
                FieldRow.Listener.NO_OP, chooser);
    }

    public AccountChoicerSpinner(Activity activity,
                                 ArrayList<Account> accounts, View rootView, int spinnerId, int labelId,
                                 FieldRow.Listener listener, AccountChooserHolder accountChooser) {
        super(activity, accounts, rootView, spinnerId, labelId, listener);
        accountChoicer = accountChooser;
    }

    @Override
    protected SpinnerAdapter2 createAdapter(final Activity activity, List values) {
        SpinnerAdapter2 adapter = new SpinnerAdapter2(activity, AppResources.LayoutIds.custom_combo_text, AppResources.ViewIds.custom_combo_text, values) {
            // One binder per adapter is reused for every drop-down row: the base row view is built
            // first, then the binder fills the account's extra fields into it.
            private final AccountComboBinder binder = new AccountComboBinder(activity);

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                binder.bind(view, (Account) getItem(position));
                return view;
            }
        };
        adapter.setDropDownViewResource(AppResources.LayoutIds.drop_down_with_extra_text_item);
        return adapter;
    }

    /**
     * Scans the list in order and returns the first account whose group equals the given text. A
     * null argument matches nothing and gives null.
     */
    protected Account findAccountByName(String currencyName) {
        for (Account acc : getAccounts()) {
            if (acc.getGroup().equals(currencyName)) {
                return acc;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    protected List<Account> getAccounts() {
        // The unchecked cast holds because the constructor receives a list of Account.
        return (List<Account>) getItems();
    }

    /**
     * @return the chooser spinner this row edits with.
     */
    protected View getView() {
        return getEditView();
    }

    protected String accountName(Account account) {
        return account.getGroup();
    }

    @Override
    public void bindModel(Object dataView) {
        // An OrderDisplay contributes its display text and an AlertInfo its account; any other
        // model leaves value null and the selection unchanged. A name is looked up in the local
        // list first and then by name through AllocationDataHolder; when both miss, null is
        // selected.
        Object value = null;
        if (dataView instanceof OrderDisplay) {
            value = ((OrderDisplay) dataView).getDisplayText();
        } else if (dataView instanceof AlertInfo) {
            value = ((AlertInfo) dataView).getAccount();
        }
        if (value instanceof Account) {
            selectAccount((Account) value);
        } else if (value != null) {
            String accountName = value.toString();
            Account account = findAccountByName(accountName);
            if (account == null) {
                account = AllocationDataHolder.resolveAllocation(accountName, AllocationDetailsHolder.SearchMode.NAME);
            }
            selectAccount(account);
        }
    }

    public void selectAccount(Account account) {
        // Calls the superclass applyValue directly, because this class's own override calls
        // selectAccount and would recurse.
        super.applyValue(account);
        ((AccountChoicerView) getView()).setSelectedAccount(account);
        ((AccountChoicerView) getView()).updateAdapter();
    }

    /**
     * Enabled shows the chooser; disabled shows the account label.
     */
    @Override
    public void setEnabledState(boolean isEnabled) {
        super.setEnabledState(isEnabled);
        if(!isEnabled) {
            accountChoicer.showAccountLabel();
        }else {
            AccountChooserHolder.showAccountChooser(accountChoicer.getChooser());
        }
    }
}
