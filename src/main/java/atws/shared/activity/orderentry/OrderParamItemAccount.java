/*
 * A drop-down order-entry field that holds the account an order is placed in. Its list comes from
 * AccountUtils.getAccounts on the current rules response, and selectAccount picks the shown
 * account from that list or from the stored one. The selection is locked when forceDefault is set,
 * when the field is read-only, or when checkAllocation fails for the primary-chooser mode. When
 * accounts load on demand, initTask, updateTask, subAllocationsListener and a delayed retry re-run
 * selection once allocation data arrives, and destroy() releases these listeners. Accounts picked
 * in the ExpandableAccountDialog go through onAccountPicked, which updates the holder UI, applies
 * the account and refreshes the page's fields.
 */
package atws.shared.activity.orderentry;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.account.AccountUtils;
import app.allocation.Account;
import app.allocation.AllocationDataHolder;
import app.allocation.AllocationDataListener;
import app.allocation.AllocationDataRequestManager;
import app.order.OrderDisplay;
import app.order.OrderRulesResponse;
import atws.shared.AppResources;
import atws.shared.accountchooser.AccountSelectionCallback;
import atws.shared.accountchooser.DisplayMode;
import atws.shared.accountchooser.ExpandableAccountDialog;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.component.AccountComboBinder;
import atws.shared.util.TouchDelegateGroup;
import atws.shared.util.ViewUtils;
import pricing.AllowedFeatures;
import pricing.TradingControl;

import static com.connection.util.BaseUtils.equalsSafe;
import static com.connection.util.BaseUtils.isEmptyList;
import static com.connection.util.BaseUtils.isEmptyText;
import static com.connection.util.BaseUtils.logFailure;
import static com.connection.util.BaseUtils.logMessage;
import static com.connection.util.BaseUtils.logValue;

/**
 * Spinner to select account to place order at
 */
public class OrderParamItemAccount extends DropDownParamItem {

  /**
   * Visible only while isPrimaryChooser() holds; the constructor, initTask and applyAccount each
   * re-apply that check.
   */
  private final View sectionHeader;
  private final AllocationDataListener initTask;
  private AllocationDataListener updateTask;
  /**
   * Posted after 800 ms when the selected account is not in the loaded list. Runs with retryCount
   * 0 to 4 pass deferred=true and may re-post. The run with retryCount 5 passes false, so it stops
   * waiting and selects or re-applies the account.
   */
  private final Runnable retryRunnable = new Runnable() {
    public void run() {
      updateSelection(retryCount < 5);
      retryCount += 1;
    }
  };
  /**
   * Created at the end of the constructor, so it is bound to the Looper of the thread that builds
   * this field.
   */
  private Handler handler;
  private final OrderPage orderPage;
  /**
   * Re-runs default selection when sub-accounts or model allocations requested in onRulesUpdated
   * arrive. destroy() removes it from the allocation observer.
   */
  private final Runnable subAllocationsListener = new Runnable() {
    public void run() {
      selectDefault();
    }

    public String toString() {
      return "OrderParamItemAccount.subAllocationsListener";
    }
  };
  /**
   * Counts runs of retryRunnable; initTask and setForceDefault reset it to 0 to give a fresh round
   * of retries.
   */
  private int retryCount = 0;
  /**
   * When true, isSelectionLocked() reports a lock whatever the allocation check or the read-only
   * state says.
   */
  private boolean forceDefault = false;

  @Override
  protected void onSelectionChanged(Object previous, Object newOne) {
    // Routes through onAccountSelectionChanged so that the ALL entry is dropped from the adapter
    // after any change.
    onAccountSelectionChanged((Account) previous, (Account) newOne);
  }

  @Override
  public void applyValue(Object value) {
    applyAccount((Account) value);
  }

  @Override
  protected Object parseValue(String value) {
    return parseAccount(value);
  }

  @Override
  protected String formatValue(Object value) {
    return formatAccount((Account) value);
  }

  @Override
  public Object getCurrentValue() {
    return getSelectedAccount();
  }

  @Override
  protected Object parseItem(String displayText) {
    // Any display text maps to Account.ALL, so that entry always parses to the same shared value.
    return allAccount(displayText);
  }

  @Override
  public boolean isValidValue(Object value) {
    return isAccountAllowed((Account) value);
  }

  public OrderParamItemAccount(OrderPage m_orderPage, DialogActivityContract activity, final FieldRow.Listener listener) {
    // The field starts with an empty list; the list is filled when selectAccount calls setItems.
    super(
        activity,
        new ArrayList<Account>(),
        activity.findViewById(AppResources.ViewIds.LinearLayoutAccHolder),
        AppResources.ViewIds.SpinnerAccount,
        AppResources.ViewIds.TextViewAccountValue,
        AppResources.ViewIds.SpinnerAccountLabel,
        listener);

    orderPage = m_orderPage;
    sectionHeader = activity.findViewById(AppResources.ViewIds.account_selector_section_header);
    sectionHeader.setVisibility(isPrimaryChooser() ? View.VISIBLE : View.GONE);
    // Cleaning visual representation of section header
    View label = ViewUtils.findChildView(sectionHeader, AppResources.ViewIds.acc_label);
    if (label != null) {
      label.setVisibility(View.GONE);
    }

    // This listener exists only when the account list is loaded on demand. Otherwise initTask
    // stays null and addPendingItem and destroy skip it.
    if (appState().getReadOnlyState().isOnDemandAccountList()) {
      initTask = new AllocationDataListener("OrderParamItemAccount") {
        @Override
        protected void onReady() {
          final android.app.Activity activity = orderPage.getHolderUi().getActivity();
          // Skip when activity is not active.
          if (activity.isDestroyed() || activity.isFinishing()) {
            return;
          }
          // The data has just arrived, so the full set of five deferred retries is available
          // again.
          retryCount = 0;
          updateSelection(true);
          sectionHeader.setVisibility(isPrimaryChooser() ? View.VISIBLE : View.GONE);
          orderPage.refreshFields();
        }
      };
      initTask.subscribe();
    } else {
      initTask = null;
    }
    handler = new Handler();
  }

  static TradingControl appState() {
    return TradingControl.getInstance();
  }

  /**
   * Acts only in on-demand mode with a selection in place. It checks whether the selected account
   * is in the current account list: it matches by allocId when there is one, and swaps in the
   * list's own instance, or else uses equals. If the account is missing and deferred is true, it
   * retries later. Otherwise an unlocked field re-selects with forceAllowed, which may replace the
   * account, and a locked one re-applies it.
   */
  private void updateSelection(boolean deferred) {
    Account selectedAccount = getSelectedAccount();
    if (selectedAccount == null || !appState().getReadOnlyState().isOnDemandAccountList()) {
      return;
    }

    OrderRulesResponse response = getRowModel();
    List<String> exchanges = response != null ? response.getExchanges() : Collections.<String>emptyList();

    // Cancels any queued retry so at most one retryRunnable is pending at a time.
    handler.removeCallbacks(retryRunnable);
    List<Account> accounts = AccountUtils.getAccounts(response);
    boolean selectedLoaded = false;

    if (selectedAccount.getAllocId() != null) {
      for (Account account : accounts) {
        // If several entries share the allocId, the last match is the one kept.
        if (selectedAccount.getAllocId().equals(account.getAllocId())) {
          selectedLoaded = true;
          selectedAccount = account;
        }
      }
    } else {
      selectedLoaded = accounts.contains(selectedAccount);
    }

    if (!selectedLoaded && deferred) {
      handler.postDelayed(retryRunnable, 800);
    } else if (!isSelectionLocked()) {
      selectAccount(true);
    } else {
      applyAccount(selectedAccount);
    }
  }

  /**
   * Subscribes initTask again so its onReady can run on the next data load; it does nothing when
   * the account list is not on demand.
   */
  public void addPendingItem() {
    if (initTask != null) {
      initTask.subscribe();
    }
  }

  /**
   * 'ALL' item value
   */
  @SuppressWarnings("UnusedDeclaration")
  protected Account allAccount(String displayText) {
    return Account.ALL;
  }

  /**
   * FA or on-demand sessions resolve the text as an allocation key, others as a name. The result
   * can be null, which selectParsed checks for.
   */
  protected Account parseAccount(String value) {
    AllowedFeatures readOnlyState = appState().getReadOnlyState();
    return (readOnlyState.isFa() || readOnlyState.isOnDemandAccountList())
        ? AllocationDataHolder.findAllocationByKey(value)
        : AllocationDataHolder.findAllocationByName(value);
  }

  protected String formatAccount(Account value) {
    return value.getGroup();
  }


  @Override
  public void bindModel(Object displayObject) {
    // An OrderDisplay is unwrapped to its display text. An Account is applied directly, and
    // anything else is resolved from its string form.
    Object obj = displayObject instanceof OrderDisplay
        ? ((OrderDisplay) displayObject).getDisplayText()
        : displayObject;
    if (obj instanceof Account) {
      applyAccount((Account)obj);
    } else if (obj != null && selectParsed(obj.toString()) == null) {
      // If the text cannot be resolved yet and accounts load on demand, the lookup is retried once
      // allocation data is ready. A pending updateTask is unsubscribed and replaced by one that
      // parses the newer obj.
      if (appState().getReadOnlyState().isOnDemandAccountList()) {
        if (updateTask != null) {
          updateTask.unsubscribe();
        }
        // The final copy is captured by the listener, so a later call cannot change the text it
        // resolves.
        final Object pending = obj;
        updateTask = new AllocationDataListener("OrderParamItemAccount#update") {
          @Override
          protected void onReady() {
            selectParsed(pending.toString());
          }
        };
        updateTask.subscribe();
      }
    }
  }

  /**
   * Applies the account and pushes it to the holder UI only when the text resolves; on null the
   * selection is left unchanged.
   */
  private Account selectParsed(String text) {
    Account toSel = parseAccount(text);
    if (toSel != null) {
      applyAccount(toSel);
      orderPage.getHolderUi().setAccount(toSel);
    }
    return toSel;
  }

  /**
   * Listen to response.
   */
  @Override
  public void applyRules(OrderRulesResponse response) {
    // The base class stores the response first, so getRowModel() and the lock checks below read
    // the new rules.
    super.applyRules(response);
    List<String> exchanges = response != null ? response.getExchanges() : Collections.<String>emptyList();
    final TradingControl appState = appState();
    final AllocationDataHolder allocationHolder = appState.getAllocationHolder();
    boolean checkResult = allocationHolder.checkAllocation(DisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT, exchanges);
    // The chooser is available, so the default is re-picked right away. Otherwise, in on-demand
    // mode, sub-accounts or models are requested for the current real account, and
    // subAllocationsListener re-runs selectDefault when they arrive.
    if (checkResult) {
      selectDefault();
    } else if (appState.getReadOnlyState().isOnDemandAccountList()) {
      Account curAccount = getSelectedAccount();
      final boolean hasRequiredAccount = curAccount != null && !Account.isAllAccount(curAccount);
      // Check if we need sub-allocations for selected account.
      if (hasRequiredAccount && allocationHolder.hasSubAllocMarker()) {
        allocationHolder.getObserver().subscribe(AllocationDataRequestManager.DataType.SUB_ACCOUNTS, curAccount, subAllocationsListener);
      }
      // Check if we need model allocations to fill-up selectable account list.
      if (hasRequiredAccount && !allocationHolder.hasModelAllocation()) {
        allocationHolder.getObserver().subscribe(AllocationDataRequestManager.DataType.SUB_MODELS, curAccount, subAllocationsListener);
      }
    }
  }

  /**
   * First fill: the preferred account is selected.
   */
  public void initialize() {
    selectDefault();
  }

  /**
   * A read-only page keeps its account: the selection is locked.
   */
  public void setReadOnlyState(boolean readOnly) {
    setReadOnly(readOnly);
    // Refreshing after setReadOnly makes isSelectionLocked() see the new read-only flag.
    refreshState();
  }

  /**
   * Locks or unlocks the selection as the rules and the read-only state now require.
   */
  public void refreshState() {
    setSelectionLocked(isSelectionLocked());
  }

  /**
   * Select preferred one(available or allowed).
   */
  public void selectDefault() {
    selectAccount(false);
  }

  /*
    Updates control with rules.
   */
  @SuppressWarnings({"unchecked"})
  public void selectAccount(boolean forceAllowed) {
    final Account selectedAccount = getSelectedAccount();
    // Fallback to stored one during the initialization.
    final Account defaultAccount = selectedAccount != null ? selectedAccount : appState().getAccount();
    Account finalAccount;
    OrderRulesResponse response = getRowModel();
    if (!isSelectionLocked()) {
      setSelectionLocked(false);
      final List<Account> accounts = AccountUtils.getAccounts(response);
      // Worked case: default A and accounts [A, B] keep A in either mode, and no log line is
      // written because default and final are equal.
      finalAccount = defaultAccount != null && (!forceAllowed || isEmptyList(accounts) || accounts.contains(defaultAccount))
          ? defaultAccount :
          AccountUtils.pickAccount(accounts, defaultAccount);

      if (!equalsSafe(defaultAccount, finalAccount)) {
        logValue(String.format("OrderParamItemAccount.postInit: ignoring default account %s since is out of range %s, selecting %s",
            defaultAccount,
            accounts,
            finalAccount), true);
      }

      setItems(accounts);
    } else {
      setSelectionLocked(true);
      finalAccount = defaultAccount;
    }

    applyAccount(finalAccount);
    // A null result is applied to the field but never sent to the holder UI.
    if (finalAccount != null) {
      orderPage.getHolderUi().setAccount(finalAccount);
    }
  }

  public void applyAccount(Account value) {
    // The previous value is read before super.applyValue replaces it, so the holder is told only
    // about a real change. The header and the page's fields are refreshed on every call.
    Account previous = getSelectedAccount();
    super.applyValue(value);
    if (!equalsSafe(previous, value)) {
      orderPage.getHolderUi().onAccountChanged(value);
    }
    ViewUtils.applyVisibility(sectionHeader, isPrimaryChooser());
    orderPage.refreshFields();
  }

  @Override
  public void setItems(List items) {
    // clear() notifies once. Notifications are then turned off so addAll does not notify, and the
    // single notifyDataSetChanged call at the end turns them back on.
    setItems2(items);
    ArrayAdapter<Account> adp = getAdapter();
    adp.clear();
    adp.setNotifyOnChange(false);
    adp.addAll(items);
    adp.notifyDataSetChanged();
  }

  /**
   * Listens to base value changes and removes 'ALL' from the list.
   */
  protected void onAccountSelectionChanged(Account previous, Account newOne) {
    super.onSelectionChanged(previous, newOne);
    // ALL is removed whatever the new value is, so after the first change it can be offered again
    // only by a later setItems.
    getAdapter().remove(Account.ALL);
    getAdapter().notifyDataSetChanged();
  }

  /**
   * Subclasses can decide if the account is allowed or not.
   */
  @SuppressWarnings( {"UnusedDeclaration"})
  public boolean isAccountAllowed(Account account) {
    return true;
  }

  public Account getSelectedAccount() {
    return (Account)getValue();
  }

  @Override
  public void destroy() {
    super.destroy();
    // Removes the listener that applyRules may have subscribed for sub-accounts or models.
    appState().getAllocationHolder().getObserver().removeListener(subAllocationsListener);
    if (initTask != null) {
      initTask.unsubscribe();
    }
    if (updateTask != null) {
      updateTask.unsubscribe();
    }
  }

  @Override
  protected boolean hasSingleItem() {
    // A single item counts as single only when the primary-chooser check fails; while the chooser
    // is available the field is not treated as having one item.
    boolean hasSingle = super.hasSingleItem();
    if (hasSingle) {
      final OrderRulesResponse rules = getRowModel();
      final List<String> exchanges = rules != null ? rules.getExchanges() : Collections.<String>emptyList();
      hasSingle = !appState().getAllocationHolder().checkAllocation(DisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT,
          exchanges);
    }
    return hasSingle;
  }

  @Override
  protected DropDownFieldBase.DropDownAdapter createAdapter(Activity activity, List items, DropDownFieldBase fieldWheel) {
    // The custom AccountAdapter is used only while an allocation is active; otherwise the base
    // adapter is used.
    return !appState().hasActiveAllocation()
        ? super.createAdapter(activity, items, fieldWheel)
        : new AccountAdapter(activity, AppResources.LayoutIds.order_entry_account_drop_down_item,
            AppResources.ViewIds.custom_combo_text, items, fieldWheel);
  }

  @Override
  protected DropDownFieldBase makeWheel(final DropDownHost host) {
    return new DropDownFieldBase<Account>(host) {
      @Override
      protected void onSelectionChanged(Account a, Account newOne) {
        onAccountPicked(newOne);
      }

      private void onAccountPicked(Account picked) {
        // The previous account is captured before applyAccount so that onAccountSelectionChanged
        // receives the real old value.
        Account previous = getSelectedAccount();
        orderPage.getHolderUi().setAccount(picked);
        applyAccount(picked);
        onAccountSelectionChanged(previous, picked);
        logMessage("OrderParamItemAccount.onAccountSelected " + picked);
      }

      @Override
      protected int getPreferredWidth() {
        int preferred = super.getPreferredWidth();
        // Adds 80% of the PENDING string's measured width; for example, 200 px preferred with a 50
        // px string gives 240.
        return appState().hasActiveAllocation()
            ? (int)(preferred + getPaint().measureText(ResourceLookup.getString(AppResources.StringRes.PENDING)) * 0.8)
            : preferred;
      }

      @Override
      protected void showDropDown(Activity activity, View anchor) {
        // The extras turn off the change request and the account change, and open the dialog in
        // primary-chooser display mode.
        Bundle extras = new Bundle();
        extras.putBoolean(ExpandableAccountDialog.sendChangeRequestKey, false);
        extras.putBoolean(ExpandableAccountDialog.changeAccountKey, false);
        extras.putString("expandable_allocation_display_mode", DisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT.name());
        AccountSelectionCallback callback = new AccountSelectionCallback() {
          @Override
          public void onAccountSelected(Account account) {
            // Only accounts already in the adapter are accepted; any other account is logged as a
            // failure and ignored.
            if (getAdapter().getPosition(account) >= 0) {
              onAccountPicked(account);
            } else {
              logFailure(String.format("OrderParamItemAccount: failed to select %s sine not found in spinner model ", account));
            }
          }

          @Override
          public void onDismissed() {
          }

          @Override
          public List<String> getAccountKeys() {
            OrderRulesResponse response = getRowModel();
            List<String> exchanges = response != null ? response.getExchanges() : null;
            // When the rules give no exchanges, or null, keys are built from the account list
            // using the allocId, or the alias when the allocId is empty.
            if (isEmptyList(exchanges)) {
              // Fall back to the static account list.
              exchanges = new ArrayList<String>();
              for (Account a : AccountUtils.getAccounts(response)) {
                String allocId = a.getAllocId();
                exchanges.add(!isEmptyText(allocId) ? allocId : a.getAlias());
              }
            }
            return exchanges;
          }
        };
        ExpandableAccountDialog dialog = new ExpandableAccountDialog(activity, extras, callback) {
          @Override
          protected void notifyAccountSelected(final Account selectedAccount) {
            // Overridden to only dismiss the dialog; the pick reaches this field through the
            // callback.
            dismiss();
          }

          @Override
          protected Account getSelectedAccount() {
            return OrderParamItemAccount.this.getSelectedAccount();
          }

        };
        showDialog(dialog);
        dialog.show();
      }

      @Override
      public TouchDelegateGroup createTouchDelegate() {
        return null;
      }
    };
  }

  @Override
  protected DialogAnchoredControl createDialogHost(Activity activity) {
    DialogAnchoredControl wheelHost = super.createDialogHost(activity);
    // The row view is set as the click target of the dialog host.
    wheelHost.setClickTarget(getRowView());
    return wheelHost;
  }

  @Override
  protected void onValidityChanged(boolean invalidated) {
    super.onValidityChanged(invalidated);
    // The row is disabled while the value is invalid.
    getRowView().setEnabled(!invalidated);
  }

  public void setForceDefault(boolean flag) {
    forceDefault = flag;
    retryCount = 0;
    // retryCount is reset and a deferred update runs, so the new flag takes effect through
    // isSelectionLocked.
    updateSelection(true);
  }

  /**
   * A locked selection cannot be changed by the user.
   */
  private void setSelectionLocked(boolean locked) {
    setEnabledState(!locked);
  }

  /**
   * True if any one of three holds: forceDefault is set, the primary-chooser allocation check
   * fails for the rules' exchanges, or the field is read-only.
   */
  private boolean isSelectionLocked() {
    OrderRulesResponse response = getRowModel();
    List<String> exchanges = response != null ? response.getExchanges() : Collections.<String>emptyList();
    return forceDefault ||
        !appState().getAllocationHolder()
            .checkAllocation(DisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT, exchanges) || isReadOnly();
  }

  private boolean isPrimaryChooser() {
    OrderRulesResponse response = getRowModel();
    List<String> exchanges = response != null ? response.getExchanges() : Collections.<String>emptyList();
    return appState().getAllocationHolder()
        .checkAllocation(DisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT, exchanges);
  }

  private static class AccountAdapter extends DropDownFieldBase.DropDownAdapter<Account> {
    private final AccountComboBinder binder;

    public AccountAdapter(Context context, int resource, int textViewResourceId, List<Account> objects, DropDownFieldBase<Account> fieldWheel) {
      super(context, resource, textViewResourceId, objects, fieldWheel);
      binder = new AccountComboBinder(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View row = super.getView(position, convertView, parent);
      final Account account = getItem(position);
      binder.bind(row, account);
      // The highlight flag is false only for pending accounts; a null item counts as not pending.
      applyHighlight(position, row, account == null || !account.isPending());
      return row;
    }
  }
}
