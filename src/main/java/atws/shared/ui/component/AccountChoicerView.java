/*
 * Spinner-based account picker whose rows come from AllocationDataHolder.queryAllocations for the
 * current group, cut to the first accounts when setMaxAccounts is used. A tap opens an
 * ExpandableAccountDialog placed over the view instead of the usual dropdown. The dialog reports
 * back through accountCallback, which queues a spinner row change, notifies the registered
 * AccountChangeListeners and stores the choice. subscribe registers the inner AccountListener with
 * TradingControl and builds the adapter. unsubscribe detaches the listener, cancels a pending
 * refresh and clears the choice. Refresh and switch events from TradingControl rebuild the adapter
 * only when the account set differs, then reselect.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import app.LogUtils;
import app.allocation.Account;
import app.allocation.AccountChangeListener;
import app.allocation.AccountRefreshListener;
import app.allocation.AccountSelectionListener;
import app.allocation.AllocationDataHolder;

import atws.shared.AppResources;
import atws.shared.accountchooser.AccountSelectionCallback;
import atws.shared.accountchooser.DisplayMode;
import atws.shared.accountchooser.ExpandableAccountDialog;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.util.ViewUtils;

import pricing.TradingControl;

import java.util.ArrayList;
import java.util.List;

public class AccountChoicerView extends AppCompatSpinner {
    private float textSize;
    private boolean boldAppearance;
    protected final AccountSelectionCallback accountCallback;
    private int textColor;
    private Account selectedAccount;
    /**
     * Passed to switchAccount as isSpecificSwitchingEnabled, and to the dialog under its
     * send-change-request key.
     */
    private boolean globalSwitch = true;
    private final List<AccountChangeListener> listeners = new ArrayList<AccountChangeListener>();
    private ExpandableAccountDialog dialog;
    private final AccountListener accountListener = new AccountListener();
    /**
     * When true, the fallback account chosen in updateSelection switches the application account.
     * When false, it is only stored here. The flag is also sent to the dialog under its
     * change-account key.
     */
    private boolean switchOnSelect = true;
    /**
     * Group queried by getAccounts; each constructor sets it before init runs.
     */
    private long groupId;
    private long maxAccounts;
    private DisplayMode chooserMode = DisplayMode.PRIMARY_CHOOSER;
    /**
     * Empty or null means no filter: getAccountKeys then returns every account key from
     * getAccounts().
     */
    private List<String> allowedAccounts = new ArrayList<String>(1);

    /**
     * Scheduled by AccountListener.onRefresh and cancelled by unsubscribe. It rebuilds or
     * reselects first, then hands this view to AccountChooserHolder.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            updateAdapter();
            AccountChooserHolder.showAccountChooser(AccountChoicerView.this);
        }
    };

    /**
     * Null until the first updateAdapter call; replaced only when the account set changes.
     */
    private AccountAdapter adapter;

    public AccountChoicerView(Context context) {
        super(context);
        groupId = 65;
        textColor = ViewUtils.resolveColor(this, AppResources.ColorIds.primary_text);
        // onAccountSelected queues the row change, tells every listener, and only then stores the
        // account. So while a listener runs, getSelectedAccount still returns the previous value.
        accountCallback = new AccountSelectionCallback() {
            @Override
            public void onAccountSelected(Account account) {
                accountListener.onSelectionChanged(account);
                for (AccountChangeListener listener : listeners) {
                    listener.onAccountChanged(account);
                }
                setSelectedAccount(account);
            }

            @Override
            public void onDismissed() {
            }

            @Override
            public List<String> getAccountKeys() {
                List<String> result = new ArrayList<String>();
                for (Account acc : getAccounts()) {
                    String key = acc.getDisplayKey();
                    if (LogUtils.isNullOrEmpty(allowedAccounts) || allowedAccounts.contains(key))
                        result.add(key);
                }
                return result;
            }
        };
        init(context, null);
    }

    /**
     * Same setup as the one-argument constructor, except that style attributes are read from
     * attrs.
     */
    public AccountChoicerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        groupId = 65;
        textColor = ViewUtils.resolveColor(this, AppResources.ColorIds.primary_text);
        accountCallback = new AccountSelectionCallback() {
            @Override
            public void onAccountSelected(Account account) {
                accountListener.onSelectionChanged(account);
                for (AccountChangeListener listener : listeners) {
                    listener.onAccountChanged(account);
                }
                setSelectedAccount(account);
            }

            @Override
            public void onDismissed() {
            }

            @Override
            public List<String> getAccountKeys() {
                List<String> result = new ArrayList<String>();
                for (Account acc : getAccounts()) {
                    String key = acc.getDisplayKey();
                    if (LogUtils.isNullOrEmpty(allowedAccounts) || allowedAccounts.contains(key))
                        result.add(key);
                }
                return result;
            }
        };
        init(context, attrs);
    }

    /**
     * Same setup again, with a default style also passed to the superclass.
     */
    public AccountChoicerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        groupId = 65;
        textColor = ViewUtils.resolveColor(this, AppResources.ColorIds.primary_text);
        accountCallback = new AccountSelectionCallback() {
            @Override
            public void onAccountSelected(Account account) {
                accountListener.onSelectionChanged(account);
                for (AccountChangeListener listener : listeners) {
                    listener.onAccountChanged(account);
                }
                setSelectedAccount(account);
            }

            @Override
            public void onDismissed() {
            }

            @Override
            public List<String> getAccountKeys() {
                List<String> result = new ArrayList<String>();
                for (Account acc : getAccounts()) {
                    String key = acc.getDisplayKey();
                    if (LogUtils.isNullOrEmpty(allowedAccounts) || allowedAccounts.contains(key))
                        result.add(key);
                }
                return result;
            }
        };
        init(context, attrs);
    }

    protected AccountAdapter getAccountAdapter() {
        return adapter;
    }

    protected Account getSelectedAccount() {
        return selectedAccount;
    }

    /**
     * The setters for colour, bold and size store the value for adapters built later and also push
     * it into the current adapter, if one exists.
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
        if (getAccountAdapter() != null)
            getAccountAdapter().setItemTextColor(this.textColor);
    }

    public void addListener(AccountChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(AccountChangeListener listener) {
        listeners.remove(listener);
    }

    public void setBoldAppearance(boolean boldAppearance) {
        this.boldAppearance = boldAppearance;
        if (getAccountAdapter() != null)
            getAccountAdapter().setBoldText(boldAppearance);
    }

    public void setCustomtextSize(float textSize) {
        this.textSize = textSize;
        if (getAccountAdapter() != null)
            getAccountAdapter().setItemTextSize(this.textSize);
    }

    public void setSwitchOnSelect(boolean switchOnSelect) {
        this.switchOnSelect = switchOnSelect;
    }

    void setGlobalSwitch(boolean globalSwitch) {
        this.globalSwitch = globalSwitch;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public void setSelectedAccount(Account account) {
        selectedAccount = account;
    }

    public void setChooserMode(DisplayMode chooserMode) {
        this.chooserMode = chooserMode;
    }

    public void setAllowedAccounts(List<String> allowedAccounts) {
        this.allowedAccounts = allowedAccounts;
    }

    protected static TradingControl getTradingControl() {
        return TradingControl.getInstance();
    }

    /**
     * Null falls back to TradingControl's current account, which may itself be null.
     */
    public static Account orDefaultAccount(Account account) {
        return account == null ? getTradingControl().getAccount() : account;
    }

    protected int getItemLayoutId() {
        return AppResources.LayoutIds.custom_combo_text;
    }

    /**
     * Runs at the end of each constructor, after accountCallback is built, so the style attributes
     * override the colour resolved just before.
     */
    protected void init(Context context, AttributeSet attrs) {
        readStyleAttributes(context, attrs);
        setLongClickable(false);
    }

    /**
     * Static, so it can switch the application account without a chooser instance; the toast
     * appears only when the switch goes ahead.
     */
    public static void switchAccount(Account newAccount, boolean isSpecificSwitchingEnabled, Context context) {
        TradingControl tc = getTradingControl();
        AllocationDataHolder holder = tc.getAllocationHolder();
        boolean switchAllowed = true;
        // With no allocation holder, every account is allowed.
        if (holder != null && !holder.isAllowed(newAccount)) {
            switchAllowed = false;
            LogUtils.logFailure(String.format("Ignored to switch application to allocation %s " +
                            "since %s isn't allowed", newAccount, newAccount.getType()));
        }
        if (switchAllowed) {
            tc.selectAccount(newAccount, isSpecificSwitchingEnabled);
            Toast.makeText(context, AppResources.StringRes.SWITCH_ACCOUNT, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Compares the fresh account list with the adapter's copied items. The adapter is recreated
     * only when that comparison finds a difference.
     */
    public void updateAdapter() {
        List<Account> accounts = getAccounts();

        /**
         * No need to recreate adapter, count() and positions will stay the same,
         * if they are not changed. Just update selection after the change
         */
        boolean updateRequired = adapter == null || adapter.getCount() == 0 || adapter.getCount() != accounts.size()
                || !adapter.getItems().containsAll(accounts);

        if (updateRequired) {
            adapter = new AccountAdapter(getContext(), getItemLayoutId(), AppResources.ViewIds.custom_combo_text, accounts, textColor, textSize,
                    boldAppearance);
            adapter.setDropDownViewResource(AppResources.LayoutIds.drop_down_with_extra_text_item);
            setAdapter(adapter);
        }

        // A queued SELECT_MSG carries a position computed against the previous adapter; dropping
        // it leaves only the position queued by updateSelection below.
        accountListener.handler.removeMessages(AccountListener.SELECT_MSG);
        updateSelection();
    }

    /**
     * Dereferences getAccountAdapter(), so updateAdapter must have created the adapter first.
     */
    public void updateSelection() {
        Account globalAccount = orDefaultAccount(selectedAccount);
        Account account = globalAccount;

        // if global account is out of displayed screen range, we should change it to account, which is displayed
        if (selectedAccount == null && getAccountAdapter().getCount() > 0 &&
                getAccountAdapter().getPosition(globalAccount) < 0) {
            account = getAccountAdapter().getItem(0);
            if (switchOnSelect) {
                switchAccount(account, globalSwitch, getContext());
            } else {
                setSelectedAccount(account);
            }
            LogUtils.logValue(String.format(
                            "AccountChoicerView.updateAdapter: application global account %s is out of range" +
                            " for displaying screen, switching to %s", globalAccount, account),
                    true);
        }

        // select current account
        accountCallback.onAccountSelected(account);
    }

    protected List<Account> getAccounts() {
        List<Account> accounts = AllocationDataHolder.queryAllocations(groupId);
        // a limit set by setMaxAccounts keeps the first accounts only
        return maxAccounts > 0 && accounts != null && accounts.size() > maxAccounts
                ? new ArrayList<Account>(accounts.subList(0, (int) maxAccounts)) : accounts;
    }

    /**
     * Shows at most this many accounts; 0 shows all.
     */
    public void setMaxAccounts(long maxAccounts) {
        this.maxAccounts = maxAccounts;
    }

    /**
     * Shows the current account as a label next to the chooser in place of the chooser itself.
     */
    public void showAccountLabel() {
        // The label is looked up among the parent's views. The chooser is hidden even when no
        // label is found.
        View parent = getParent() instanceof View ? (View) getParent() : null;
        TextView label = parent != null ? (TextView) parent.findViewById(AppResources.ViewIds.acc_label) : null;
        if (label != null) {
            Account account = orDefaultAccount(selectedAccount);
            label.setText(account != null ? account.getDisplayName() : "");
            label.setVisibility(VISIBLE);
        }
        setVisibility(GONE);
    }

    // Every touch release opens the account dialog instead of the default dropdown.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_UP opens the dialog. Returning true consumes every event, so the spinner's
        // own touch handling never runs.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        showDialog();
        return true;
    }

    protected void showDialog() {
        // At most one dialog is open at a time; taps while it is open do nothing.
        if (dialog == null) {
            dialog = new ExpandableAccountDialog(getContext(), buildDialogArguments(), accountCallback);
            dialog.show();
            // Clearing the field on dismiss lets the next tap build a new dialog.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    AccountChoicerView.this.dialog = null;
                }
            });
            // adjust dialog position
            final int[] location = new int[2];
            // The window is moved after show(). Example: if the view's top is at 300 px on screen
            // and the view is 48 px high, the dialog's top is placed at y = 252.
            getLocationOnScreen(location);
            final Window window = dialog.getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(attributes);
            params.y = location[1] - getHeight();
            params.gravity = Gravity.TOP;
            window.setAttributes(params);
        }
    }

    protected Bundle buildDialogArguments() {
        Bundle argsToPass = new Bundle();
        argsToPass.putBoolean(ExpandableAccountDialog.sendChangeRequestKey, globalSwitch);
        argsToPass.putBoolean(ExpandableAccountDialog.changeAccountKey, switchOnSelect);
        // The current DisplayMode is sent by its enum name.
        argsToPass.putString("expandable_allocation_display_mode", chooserMode.name());
        if (selectedAccount != null) {
            argsToPass.putString(ExpandableAccountDialog.selectedAllocationKey, selectedAccount.getDisplayKey());
        }
        return argsToPass;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dismissing here stops the dialog from outliving the view that owns it.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    protected void readStyleAttributes(Context context, AttributeSet attrs) {
        Theme theme = context.getTheme();
        TypedArray typedArray = theme.obtainStyledAttributes(attrs, AppResources.StyleableIds.AccountChoicerView, 0, 0);
        try {
            textColor = typedArray.getColor(AppResources.StyleableIds.AccountChoicerView_text_color, textColor);
            // 0 means no size. AccountAdapter.getView applies the size, in pixels, only when it is
            // greater than 0.
            textSize = typedArray.getInt(AppResources.StyleableIds.AccountChoicerView_text_size, 0);
            boldAppearance = typedArray.getBoolean(AppResources.StyleableIds.AccountChoicerView_bold, false);
        } catch (Exception e) {
            LogUtils.logException(e);
        } finally {
            typedArray.recycle();
        }
    }

    /**
     * Reverses subscribe and also clears selectedAccount, so the next updateSelection can use the
     * first-row fallback again.
     */
    public void unsubscribe() {
        getTradingControl().removeAllocationListener(accountListener);
        accountListener.handler.removeCallbacks(refreshRunnable);
        setSelectedAccount(null);
    }

    /**
     * Registers the listener first, then builds the adapter and selects the current account.
     */
    public void subscribe() {
        final TradingControl model = getTradingControl();
        model.addAllocationListener(accountListener);
        updateAdapter();
    }

    protected class AccountListener implements AccountSelectionListener, AccountRefreshListener {
        /**
         * The no-argument Handler posts to the Looper of the thread that builds the view, so
         * setSelection runs later on that thread rather than inside the selection callback.
         */
        private final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case SELECT_MSG:
                        // getPosition returns -1 for an unknown account: nothing is selected then.
                        if (msg.arg1 >= 0 && msg.arg1 < getAdapter().getCount())
                            setSelection(msg.arg1);
                        break;
                    default:
                        break;
                }
            }
        };
        private static final int SELECT_MSG = 1;

        @Override
        public void onSelectionChanged(Account account) {
            // Nothing is queued when the spinner already shows this account, including when both
            // are null.
            if (!LogUtils.equalsNullSafe(getSelectedItem(), account)) {
                Message m = new Message();
                m.what = SELECT_MSG;
                m.arg1 = ((ArrayAdapter) getAdapter()).getPosition(account);
                handler.sendMessage(m);
            }
        }

        @Override
        public void onRefresh() {
            handler.removeCallbacks(refreshRunnable);
            // If the application's current account is already in the list, the refresh runs at
            // once. Otherwise it waits 1500 ms. Any earlier pending refresh is removed, so only
            // one is queued.
            if (getAccounts().contains(getTradingControl().getAccount())) {
                handler.post(refreshRunnable);
            } else {
                // delay update
                handler.postDelayed(refreshRunnable, 1500);
            }

        }

        @Override
        public void onAccountSwitched(final Account account) {
            // BaseTwsPlatform.post runs the rebuild outside this callback.
            BaseTwsPlatform.post(new Runnable() {
                @Override
                public void run() {
                    updateAdapter();
                }
            });
        }
    }

    /**
     * Adapter used for showing data in account choicer button
     */
    protected static class AccountAdapter extends ArrayAdapter<Account> {

        /**
         * Styling used by getView; the view's setters update these on the live adapter.
         */
        private int textColor;
        private float textSize;
        private boolean boldText;
        private final List<Account> items;
        private final AccountComboBinder rowRenderer;

        public void setItemTextColor(int itemTextColor) {
            textColor = itemTextColor;
        }

        public void setItemTextSize(float itemTextSize) {
            textSize = itemTextSize;
        }

        public void setBoldText(boolean boldText) {
            this.boldText = boldText;
        }

        public List<Account> getItems() {
            return items;
        }

        public AccountAdapter(Context context, int resource, int textViewResourceId, List<Account> objects, int textColor, float textSize,
                              boolean boldText) {
            super(context, resource, textViewResourceId, objects);
            // A private copy, so updateAdapter's containsAll check compares against the accounts
            // this adapter was built with.
            this.items = new ArrayList<Account>(objects);
            this.textColor = textColor;
            this.textSize = textSize;
            this.boldText = boldText;
            rowRenderer = new AccountComboBinder(context);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = super.getDropDownView(position, convertView, parent);
            rowRenderer.bind(view, getItem(position));
            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            Account acc = getItem(position);
            TextView textView = (TextView) v.findViewById(AppResources.ViewIds.custom_combo_text);
            // The all-accounts entry shows the ALL_ACCOUNTS text unless TradingControl reports a
            // read-only state; every other row shows its display name, or an empty string for a
            // null item.
            if (!getTradingControl().getReadOnlyState().isReadOnly() && acc != null && acc.isAllAccounts())
                textView.setText(AppResources.StringRes.ALL_ACCOUNTS);
            else
                textView.setText(acc != null ? acc.getDisplayName() : "");
            textView.setTextColor(textColor);
            if (textSize > 0)
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            if (boldText)
                textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
            return v;
        }
    }
}
