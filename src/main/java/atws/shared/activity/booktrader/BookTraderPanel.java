/*
 * Drives the book trader order-entry screen. The constructor reads the side, contract/exchange,
 * base price, tool id and security type from the intent and sets up the pending-account
 * disclaimer. When order entry is allowed, it also subscribes to allocation data so the account
 * chooser is built once that data is ready. bind attaches a BookTraderOrderEntryState, then wires
 * the account, the five order buttons, the price ladder and the container visibility, in that
 * order. A button tap is checked against a pending account and the app lock, and ends in the
 * host's setIndex. Subclasses supply the spinner layout, change handling, order type and price
 * refresh; onDestroy releases the disclaimer and unsubscribes.
 */
package atws.shared.activity.booktrader;

import app.LogUtils;
import app.allocation.Account;
import app.allocation.AllocationDataHolder;
import app.allocation.AllocationDataListener;
import app.order.OrderRulesResponse;
import app.order.OrderType;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import atws.shared.AppResources;
import atws.shared.accountchooser.DisplayMode;
import atws.shared.activity.account.PendingAccountDisclaimer;
import atws.shared.activity.alerts.Dialogs;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.ui.component.AccountChooserHolder;
import atws.shared.ui.component.CenterScrollView;
import atws.shared.util.ViewUtils;

import pricing.PriceRule;
import pricing.TradingControl;

import java.util.Collections;
import java.util.List;

/**
 * Abstract base class for the order entry panel in Book Trader mode.
 * Manages the price ladder, order buttons, and account selection.
 */
public abstract class BookTraderPanel {
    /**
     * Null until bind; most methods below dereference it without a check, so they expect bind to
     * have run.
     */
    protected BookTraderOrderEntryState state;
    protected PriceLadderView bookAdapter;
    protected BookTraderHost activity;
    /**
     * Read from the listener in bind; chooses whether the simple or the complex button container
     * is shown.
     */
    protected boolean complexMode;
    private String conidExchange;
    private String toolId;
    private String secType;
    /**
     * Defaults to '0' when the extra is missing. Any value other than 'B' gets the sell label and
     * the red background.
     */
    private char orderSide;
    /**
     * Raw price string from the intent. It seeds the state price in formatPrice and is the
     * fallback text when that price stays negative.
     */
    protected String basePrice;
    private int sideColor;
    /**
     * Kept after the tap so the dialog with id 94 can receive and run it later.
     */
    private Runnable pendingAction;
    private boolean flipped;
    private View simpleButtonsContainer;
    private View complexButtonsContainer;

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Prefers the account chosen on the state and falls back to the account held by
            // TradingControl.
            Account acct;
            if (state != null && state.getRow() != null) {
                acct = state.getRow();
            } else {
                acct = TradingControl.getInstance().getAccount();
            }
            if (acct != null && acct.isPending()) {
                // Dialog 91 is built in createDialog as the pending-account dialog, and no action
                // is created in that case.
                activity.getActivity().showDialog(91);
            } else {
                final Integer num = (Integer) v.getTag();
                // The button tag is one of 100 to 104, set in bindOrderButtons.
                pendingAction = new OrderTypeRunnable(num);
                if (!ComponentLocator.getAppHost().isLocked()) {
                    pendingAction.run();
                } else {
                    // While the app host is locked, the action is handed to dialog 94, whose
                    // builder receives pendingAction.
                    activity.getActivity().showDialog(94);
                }
            }
        }
    };

    private final PendingAccountDisclaimer refresher;
    private final AllocationDataListener logic;

    /**
     * Creates a new panel for the given host activity and extracts order parameters from the intent.
     */
    public BookTraderPanel(final BookTraderHost act, final Intent intent) {
        activity = act;
        orderSide = intent.getCharExtra("atws.act.contractdetails.orderSide", '0');
        conidExchange = intent.getStringExtra("atws.activity.conidExchange");
        basePrice = intent.getStringExtra("atws.activity.booktrader.basePrice");
        toolId = intent.getStringExtra("atws.activity.booktrader.toolId");
        secType = intent.getStringExtra("atws.activity.secType");
        final Window wnd = activity.getActivity().getWindow();
        final View decor = wnd.getDecorView();
        // Subclassed so that every disclaimer visibility update also re-applies the simple/complex
        // button visibility.
        refresher = new PendingAccountDisclaimer(decor, null) {
            @Override
            protected void updateVisibility() {
                super.updateVisibility();
                updateButtonVisibility();
            }
        };
        // In a read-only state logic stays null, so no account chooser is ever created from
        // allocation data; onDestroy checks for this null.
        if (TradingControl.getInstance().getReadOnlyState().isOrderEntryAllowed()) {
            logic = new AllocationDataListener("BookTraderOrderEntryLogic") {
                @Override
                protected void onReady() {
                    // Posted through the platform rather than run inside the listener callback.
                    BaseTwsPlatform.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshAccountChooser();
                        }
                    });
                }
            };
            logic.subscribe();
        } else {
            logic = null;
        }
    }

    public boolean isFlipped() {
        return flipped;
    }

    public String getConidExchange() {
        return conidExchange;
    }

    public String getToolId() {
        return toolId;
    }

    public String getSecType() {
        return secType;
    }

    /**
     * Does nothing before bind. Allowed exchanges come from the formatter, or an empty list when
     * it is missing. The chooser is built only the first time checkAllocation passes; later calls
     * only resynchronize it.
     */
    protected void refreshAccountChooser() {
        if (state != null) {
            final OrderRulesResponse formatter = state.getFormatter();
            List<String> exchanges;
            if (formatter != null) {
                exchanges = formatter.getExchanges();
            } else {
                exchanges = Collections.emptyList();
            }
            if (TradingControl.getInstance().getAllocationHolder().checkAllocation(DisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT, exchanges)) {
                if (accountChooser == null) {
                    accountChooser = AccountChooserHolder.create(activity.getActivity(), AppResources.LayoutRes.account_chooser_order_entry, false, true, Integer.valueOf(ViewUtils.resolveColor(activity.getActivity(), AppResources.ColorIds.secondary_text)), true);
                    final AccountChoicerView accChooser = accountChooser.getChooser();
                    accChooser.setGroupId(120L);
                    accChooser.setSwitchOnSelect(false);
                    // With no chosen account and allocations stored, "All" is preselected;
                    // otherwise the state's account is used, which may be null.
                    final Account toSelect = state.getRow() == null && AllocationDataHolder.isAllocationStored() ? Account.ALL : state.getRow();
                    accChooser.setSelectedAccount(toSelect);
                    accChooser.setChooserMode(DisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT);
                    accChooser.setAllowedAccounts(exchanges);
                    final RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    ((LinearLayout) findViewById(AppResources.IdRes.view_acc_holder)).addView(accountChooser.getRootView(), lParams);
                    // The listener is attached only after the initial selection is set.
                    accChooser.setOnItemSelectedListener(spinnerListener);
                    syncAccountChooser();
                } else {
                    syncAccountChooser();
                }
            }
        }
    }

    /**
     * Requires accountChooser to exist. If nothing matches the state's account, the selection
     * stays at position 0.
     */
    private void syncAccountChooser() {
        final AccountChoicerView accChooser = accountChooser.getChooser();
        final Account acct = state.getRow();
        accChooser.updateAdapter();
        if (acct != null) {
            // reset the selection without notifying the listener
            accChooser.setOnItemSelectedListener(null);
            accChooser.setSelected(false);
            accChooser.setSelection(0, false);
            accChooser.setOnItemSelectedListener(spinnerListener);
            // Unlike the reset above, this selection is made with the listener attached. The first
            // item equal to the account wins.
            final int cnt = accChooser.getCount();
            for (int i = 0; i < cnt; i++) {
                final Object obj = accChooser.getItemAtPosition(i);
                if (obj.equals(acct)) {
                    accChooser.setSelection(i);
                    break;
                }
            }
        }
        accChooser.updateSelection();
    }

    /**
     * The state is stored first because refreshAccountChooser and all later steps read it.
     */
    public void bind(final BookTraderOrderEntryState c) {
        state = c;
        complexMode = state.getListener().isComplexMode();
        flipped = state.getListener().isDefaultFlipped();
        refreshAccountChooser();
        // A null chooser means allocation selection is not in use or not ready yet. In that case
        // the order still needs an account: the current TradingControl account, or "All".
        if (accountChooser == null) {
            // ensure that we have selected (at least "All") account to place order
            final Account selectedAcct = TradingControl.getInstance().getAccount();
            if (state.getRow() == null) {
                state.setRow(selectedAcct != null ? selectedAcct : Account.ALL);
            }
        }
        // Must run before updateButtonVisibility, which uses the containers looked up here.
        bindOrderButtons();
        final LinearLayout acc = (LinearLayout) findViewById(AppResources.IdRes.view_acc_holder);
        ViewUtils.hideKeyboard(activity.getActivity(), acc.getWindowToken());
        rebuildPriceAdapter();
        adjustPriceListHeight();
        onDataChanged();
        updateButtonVisibility();
        onTypeChanged();
        final Account account = state != null ? state.getRow() : null;
        refresher.setAccount(account);
    }

    private void bindOrderButtons() {
        // Resolved before the setupButton calls, which paint each button with this color.
        sideColor = ViewUtils.resolveColor(activity.getActivity(), orderSide == 'B' ? AppResources.ColorIds.buy_blue_background : AppResources.ColorIds.negative_red_background);
        final Button limit = (Button) findViewById(AppResources.IdRes.button_trade_limit);
        final Button stop = (Button) findViewById(AppResources.IdRes.button_trade_stop);
        final Button target = (Button) findViewById(AppResources.IdRes.button_trade_w_target);
        final Button bracket = (Button) findViewById(AppResources.IdRes.button_trade_w_bracket);
        final Button withStop = (Button) findViewById(AppResources.IdRes.button_trade_w_stop);
        simpleButtonsContainer = findViewById(AppResources.IdRes.simple_order_buttons_container);
        complexButtonsContainer = findViewById(AppResources.IdRes.complex_order_buttons_container);
        final String key = (orderSide == 'B' ? ResourceLookup.getString(AppResources.StringRes.BUY) : ResourceLookup.getString(AppResources.StringRes.SELL)) + " ";
        // Tags 100 to 104 are the same index values that BookTraderOrderBuilder dispatches on.
        setupButton(limit, key + ResourceLookup.getString(AppResources.StringRes.LIMIT), Integer.valueOf(100));
        setupButton(stop, key + ResourceLookup.getString(AppResources.StringRes.STOP), Integer.valueOf(101));
        setupButton(target, key + ResourceLookup.getString(AppResources.StringRes.WITH_TARGET), Integer.valueOf(102));
        setupButton(bracket, key + ResourceLookup.getString(AppResources.StringRes.WITH_BRACKET), Integer.valueOf(103));
        setupButton(withStop, key + ResourceLookup.getString(AppResources.StringRes.WITH_STOP), Integer.valueOf(104));
    }

    /**
     * Shows the login name in upper case when it is non-empty, and hides the view entirely
     * otherwise.
     */
    protected void updateWatermark() {
        final TradingControl control = TradingControl.getInstance();
        final String paperName = control.getLoginName();
        final TextView watermark = (TextView) findViewById(AppResources.IdRes.watermark_text);
        if (LogUtils.isNotEmpty((CharSequence) paperName)) {
            watermark.setVisibility(View.VISIBLE);
            watermark.setText(paperName.toUpperCase());
        } else {
            watermark.setVisibility(View.GONE);
        }
    }

    /**
     * Enables the precision rules object taken from the formatter and returns that same object.
     */
    public PriceRule createPriceFormatter() {
        final PriceRule pr = state.getFormatter().getPrecisionRules();
        pr.setEnabled(true);
        return pr;
    }

    private void adjustPriceListHeight() {
        // Grow the price list by the missing height of the scroll panel, up to a limit.
        final View scrollPanel = findViewById(AppResources.IdRes.be_scroll_panel);
        final View topPanel = findViewById(AppResources.IdRes.view_top_panel);
        // Applies only on tablets or in portrait orientation.
        if (activity.getActivity() != null && (ViewUtils.isTablet(activity.getActivity()) || activity.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
            scrollPanel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // For example, a top panel of 600 and a scroll panel of 500 give delta 100. A
                    // list height of 300 becomes 400, capped at the minimum row height times
                    // ROW_COUNT.
                    if (scrollPanel.getHeight() < topPanel.getHeight()) {
                        final CenterScrollView view = (CenterScrollView) findViewById(AppResources.IdRes.price_list);
                        final ViewGroup.LayoutParams params = view.getLayoutParams();
                        final int delta = topPanel.getHeight() - scrollPanel.getHeight();
                        final int maxHeight = ResourceLookup.getDimensionPixels(AppResources.DimenRes.booktrader_price_list_min_height) * PriceLadderView.ROW_COUNT;

                        params.height = Math.min(params.height + delta, maxHeight);
                        view.resetScroll();
                    }
                    // One-shot: the listener removes itself after the first layout pass, whether
                    // or not the height was changed.
                    scrollPanel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    /**
     * Returns null for unknown ids, and for id 94 when no button action is pending. Ids 13 and 16
     * are delegated to the state.
     */
    public Dialog createDialog(final int id) {
        Dialog r = null;
        switch (id) {
            case 91:
                r = Dialogs.createPendingAccountDialog(activity.getActivity(), id);
                break;
            case 13:
                r = state.createConfirmDialog();
                break;
            case 16:
                r = state.createErrorDialog();
                break;
            case 94:
                if (pendingAction != null) {
                    r = Dialogs.createPaperAccountDialog(activity.getActivity(), pendingAction, null, true, id);
                }
                break;
            default:
                break;
        }
        return r;
    }

    protected abstract int getSpinnerLayout();

    protected abstract void onDataChanged();

    protected abstract void onTypeChanged();

    public abstract PriceItem getOrderType();

    public abstract void refreshPrices();

    private final AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(final AdapterView<?> parent, final View v, final int index, final long id) {
            // Items may be Account objects or other entries resolved by name through
            // AllocationDataHolder.
            final AccountChoicerView accChooser = accountChooser.getChooser();
            final Object obj = accChooser.getItemAtPosition(index);
            Account account;
            if (obj instanceof Account) {
                account = (Account) obj;
            } else {
                account = AllocationDataHolder.findAllocationByName(obj.toString());
            }
            // If no account is resolved, the state keeps its previous account, but the watermark
            // is still refreshed.
            if (account != null) {
                state.setRow(account);
                accChooser.setSelectedAccount(account);
                refresher.setAccount(account);
            }
            updateWatermark();
        }

        @Override
        public void onNothingSelected(final AdapterView<?> arg0) {
        }
    };

    /**
     * Prices are refreshed before the selection is passed to the state together with the current
     * flipped flag.
     */
    public void applyOrderType(final int orderType) {
        refreshPrices();
        state.setSelected(orderType, flipped);
    }

    protected void setupSpinner(final Spinner spinner) {
        final PriceItem items[] = {
            new PriceItem(OrderType.STOP),
            new PriceItem(OrderType.STOP_LIMIT),
        };
        final ArrayAdapter<PriceItem> adapter = new ArrayAdapter<PriceItem>(activity.getActivity(), getSpinnerLayout(), items);
        spinner.setAdapter(adapter);
        // Index 0 is STOP and index 1 is STOP_LIMIT. Any token other than STOP_LIMIT selects index
        // 0, and false suppresses the selection animation.
        spinner.setSelection(OrderType.fromToken(state.getListener().getOrderTypeToken()) != OrderType.STOP_LIMIT ? 0 : 1, false);
    }

    /**
     * Replaces bookAdapter with a new ladder view on every call.
     */
    public void rebuildPriceAdapter() {
        PriceRule pr = state.getFormatter().getPrecisionRules();
        final String ask = formatPrice(pr);
        // The increment is the value of the price increment for the current ask price.
        final double increment = pr.parseAuto(state.getFormatter().formatPriceIncrement(ask)).getValue();
        bookAdapter = new PriceLadderView(activity.getActivity(), activity.getLayoutInflater(), pr, basePrice, ask, increment, activity.getIndex());
    }

    /**
     * A negative state price means it is unset, so the price is first parsed from basePrice. If it
     * is still negative, the raw basePrice string is returned unformatted.
     */
    protected String formatPrice(final PriceRule pr) {
        if (state.getPrice() < 0) {
            state.setPrice(pr.parse(basePrice).getValue());
        }
        return state.getPrice() >= 0 ? pr.toPrice(state.getPrice()).toString() : basePrice;
    }

    protected View findViewById(final int res) {
        return activity.findViewById(res);
    }

    public void updateButtonVisibility() {
        // INVISIBLE rather than GONE, so the hidden container keeps its layout space.
        simpleButtonsContainer.setVisibility(complexMode ? View.INVISIBLE : View.VISIBLE);
        complexButtonsContainer.setVisibility(complexMode ? View.VISIBLE : View.INVISIBLE);
    }

    private void setupButton(final Button b, final String s, final Integer tag) {
        b.setText(s);
        b.setTag(tag);
        b.setOnClickListener(clickListener);
        b.setBackgroundColor(sideColor);
    }

    protected boolean isSellSelected() {
        return getOrderType().getItem() == OrderType.STOP_LIMIT;
    }

    public char getOrderSide() {
        return orderSide;
    }

    public void toggleFlipped() {
        // Only flips the flag; it takes effect on the next applyOrderType call.
        flipped = !flipped;
    }

    /**
     * Null until refreshAccountChooser creates it; bind uses this null to decide whether to set a
     * default account.
     */
    private AccountChooserHolder accountChooser = null;

    private final class OrderTypeRunnable implements Runnable {
        /**
         * The tapped button's tag, which may be null.
         */
        private final Integer index;

        private OrderTypeRunnable(final Integer index) {
            this.index = index;
        }

        @Override
        public void run() {
            // The index is applied only while a screen of the app is in front and a tag was
            // present.
            if (ComponentLocator.isInForeground() && index != null) {
                activity.setIndex(index);
            }
        }
    }

    /**
     * Must be called once the panel is finished with, so the disclaimer is released and the
     * allocation subscription, if any, is ended.
     */
    public void onDestroy() {
        refresher.release();
        if (logic != null) {
            logic.unsubscribe();
        }
    }

}
