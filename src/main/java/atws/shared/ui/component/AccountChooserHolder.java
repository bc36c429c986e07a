/*
 * Builds and controls an account-selection header inflated from a layout. Every create overload
 * funnels through createWithWatermark, which inflates the layout, hands the root to fromView, then
 * fills or hides the login-name watermark. fromView uses TradingControl's selection state to
 * decide whether the spinner (AccountChoicerView) or a plain account label is shown, and keeps the
 * spinner only in the cases where it is not dropped. The holder forwards subscribe, unsubscribe
 * and enable calls to that spinner, each a no-op when none was kept. showAccountLabel and
 * showAccountChooser switch an already built view between label mode and spinner mode.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.allocation.Account;
import app.LogUtils;
import atws.shared.AppResources.LayoutIds;
import atws.shared.AppResources.ViewIds;
import atws.shared.util.ViewUtils;
import pricing.TradingControl;

public class AccountChooserHolder {

    /**
     * Null when fromView switched to label mode, which turns every forwarding method below into a
     * no-op.
     */
    private final AccountChoicerView chooser;
    private final View rootView;

    private static TradingControl getAccountManager() {
        return TradingControl.getInstance();
    }

    public View getRootView() {
        return rootView;
    }

    public AccountChoicerView getChooser() {
        return chooser;
    }

    /**
     * Returns the same view as getRootView.
     */
    public View getView() {
        return rootView;
    }

    /**
     * Stops following account changes while the screen is paused.
     */
    public void pause() {
        if (chooser != null) {
            chooser.unsubscribe();
        }
    }

    /**
     * Follows account changes again and refreshes the accounts shown.
     */
    public void resume() {
        if (chooser != null) {
            chooser.subscribe();
        }
    }

    private AccountChooserHolder(AccountChoicerView chooser, View rootView) {
        this.chooser = chooser;
        this.rootView = rootView;
    }

    public void setChooserEnabled(boolean enabled) {
        if (chooser != null) {
            chooser.setGlobalSwitch(enabled);
        }
    }

    /**
     * Has the same effect as pause: it only unsubscribes the kept chooser.
     */
    public void refreshAccounts() {
        if (chooser != null) {
            chooser.unsubscribe();
        }
    }

    /**
     * Has the same effect as resume: it only subscribes the kept chooser.
     */
    public void resetChooser() {
        if (chooser != null) {
            chooser.subscribe();
        }
    }

    public void attachTo(ViewGroup parent) {
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        parent.addView(getRootView(), layoutParams);
    }

    public static AccountChooserHolder create(Context context) {
        // Uses the general account selector layout, with tooltips and alwaysChooseable both true.
        return create(context, true, true);
    }

    /**
     * px is used as the layout resource id to inflate, not as a pixel size.
     */
    public static AccountChooserHolder create(Context context, int px, boolean tooltips, boolean alwaysChooseable, Integer forceColor) {
        return createWithWatermark(context, px, tooltips, alwaysChooseable, forceColor, false);
    }

    public static AccountChooserHolder create(Context context, int px, boolean tooltips, boolean alwaysChooseable, Integer forceColor, boolean forceTradingAccounts) {
        return createWithWatermark(context, px, tooltips, alwaysChooseable, forceColor, forceTradingAccounts);
    }

    public static AccountChooserHolder create(Context context, boolean tooltips, boolean alwaysChooseable) {
        return createWithWatermark(context, LayoutIds.account_selector_general, tooltips, alwaysChooseable, null, false);
    }

    private static AccountChooserHolder createWithWatermark(Context context, int px, boolean tooltips, boolean alwaysChooseable,
            Integer forceColor, boolean forceTradingAccounts) {
        // alwaysChooseable is passed on here and reaches fromView as its tooltips argument; this
        // method's own tooltips only governs the watermark below.
        AccountChooserHolder accountChooserHolder = inflateAndCreate(context, px, alwaysChooseable, forceColor, forceTradingAccounts);
        View view = accountChooserHolder.getRootView();
        String name = getAccountManager().getLoginName();
        TextView watermark = ViewUtils.findTextView(view, ViewIds.watermark_text);
        // A layout without a watermark view skips this step. The upper-cased login name is shown
        // only when it is non-empty and tooltips is true; otherwise the watermark is removed from
        // layout with GONE.
        if (watermark != null) {
            if (LogUtils.isNotEmpty(name) && tooltips) {
                watermark.setText(name.toUpperCase());
            } else {
                watermark.setVisibility(View.GONE);
            }
        }
        return accountChooserHolder;
    }

    private static AccountChooserHolder inflateAndCreate(Context context, int layoutId, boolean tooltips, Integer forceColor, boolean forceTradingAccounts) {
        ViewGroup rootView = (ViewGroup)(LayoutInflater.from(context)).inflate(layoutId, null);
        return fromView(rootView, tooltips, forceColor, forceTradingAccounts);
    }

    public static AccountChooserHolder fromView(View rootView, boolean tooltips, Integer forceColor, boolean forceTradingAccounts) {
        TextView accLabel = ViewUtils.findTextView(rootView, ViewIds.acc_label);
        AccountChoicerView accountChooser = (AccountChoicerView)rootView.findViewById(ViewIds.acc_spinner);
        // Spinner mode applies when an account is selected or trading accounts are forced. The
        // static label is hidden, and forceColor, when given, recolors the spinner text.
        if (getAccountManager().isAccountSelected() || forceTradingAccounts) {
            if (accLabel != null) {
                accLabel.setVisibility(View.GONE);
            }
            if (forceColor != null) {
                accountChooser.setTextColor(forceColor);
            }
        } else {
            // With no account selected and the flag set, the whole container is hidden but the
            // spinner is still kept. Otherwise the label shows the current account, and the
            // spinner is hidden and dropped, leaving the holder without a chooser.
            if (tooltips) {
                View parent = rootView.findViewById(ViewIds.account_chooser_container);
                parent.setVisibility(View.GONE);
            } else {
                setAccountLabel(accLabel);
                accountChooser.setVisibility(View.GONE);
                accountChooser = null;
            }
        }
        return new AccountChooserHolder(accountChooser, rootView);
    }

    private static void setAccountLabel(TextView accLabel) {
        Account account = getAccountManager().getAccount();
        // An absent account yields an empty label rather than leaving stale text.
        String accountCode = (account != null) ? account.getDisplayName() : "";
        accLabel.setText(accountCode);
    }

    /**
     * Switches an existing holder to label mode. The spinner is found by id, so this works even
     * when the chooser field is null, though that field itself is left unchanged.
     */
    public void showAccountLabel() {
        TextView accLabel = ViewUtils.findTextView(rootView, ViewIds.acc_label);

        // show account label if exists
        if (accLabel != null) {
            if (accLabel.getVisibility() != View.VISIBLE) {
                accLabel.setVisibility(View.VISIBLE);
            }
            setAccountLabel(accLabel);
        }

        // show container
        View parent = rootView.findViewById(ViewIds.account_chooser_container);
        if (parent != null && parent.getVisibility() != View.VISIBLE) {
            parent.setVisibility(View.VISIBLE);
        }

        // hide spinner
        View chooser = rootView.findViewById(ViewIds.acc_spinner);
        if (chooser != null && chooser.getVisibility() != View.GONE) {
            chooser.setVisibility(View.GONE);
        }
    }

    /**
     * Reverse of showAccountLabel, acting only while an account is selected; with no selection
     * nothing changes. The container and label are looked up starting from the chooser, and each
     * visibility is set only when it differs.
     */
    public static void showAccountChooser(AccountChoicerView chooser) {
        if (getAccountManager().isAccountSelected()) {
            View parent = ViewUtils.findView(chooser, ViewIds.account_chooser_container);
            if (parent != null && parent.getVisibility() != View.VISIBLE) {
                parent.setVisibility(View.VISIBLE);
            }
            View accLabel = parent != null ? parent.findViewById(ViewIds.acc_label) : null;
            if (accLabel != null && accLabel.getVisibility() != View.GONE) {
                accLabel.setVisibility(View.GONE);
            }
            if (chooser.getVisibility() != View.VISIBLE) {
                chooser.setVisibility(View.VISIBLE);
            }
        }
    }
}
