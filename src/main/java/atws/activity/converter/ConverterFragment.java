/*
 * Builds the converter screen: two currency spinners, two amount editors, result labels, an
 * exchange-rate line, an optional account chooser and a login watermark. All state lives in the
 * shared ConverterController, and the views are rewritten from it. When a currency changes, the
 * balances, rate, results and controller notifications are refreshed in that order. When an amount
 * is edited on either side, the other editor is set to the converted value. The account chooser is
 * built by releaseLifecycle during view creation, and again once allocation data is ready when
 * order entry is enabled. onRestoreViewState pushes the stored selections back into the new views
 * before the listeners are reattached.
 */
package atws.activity.converter;

import app.allocation.Account;
import app.allocation.AllocationDataHolder;
import app.allocation.AllocationDataListener;
import app.order.OrderRulesResponse;
import app.LogUtils;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import atws.activity.base.BaseFragment;
import atws.app.AppRegistry;
import atws.app.R;
import atws.shared.accountchooser.DisplayMode;
import atws.shared.activity.account.PendingAccountDisclaimer;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.ui.component.AccountChooserHolder;
import atws.shared.ui.editor.TwsSpinnerEditor;
import atws.shared.util.ViewUtils;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;

import pricing.TradingControl;

public class ConverterFragment extends BaseFragment {
    /**
     * Created in createView. The "#" pattern with at most two fraction digits prints whole numbers
     * with no decimals and no grouping, so 150.0 becomes "150" and 1.4444 becomes "1.44". It uses
     * the default locale's decimal separator.
     */
    private DecimalFormat amountFormat;
    /**
     * Both strings are resolved once, when the class loads, and shared by all instances.
     */
    private final static String entireBalanceText = ResourceLookup.getString(R.string.ENTIRE_BALANCE);
    private final static String balanceLabel = ResourceLookup.getString(R.string.BALANCE) + ":";

    private TextView rateText;

    private CurrencyAmountEditor fromAmount;
    private Spinner fromCurrency;
    private TextView fromBalance;

    private CurrencyAmountEditor toAmount;
    private Spinner toCurrency;
    private TextView toBalance;

    private TextView fromCodeLabel;
    private TextView fromAmountLabel;
    private TextView fromResultLabel;
    private TextView toCodeLabel;
    private TextView toAmountLabel;
    private TextView toResultLabel;

    private View fromSelect;
    private View toSelect;

    private PendingAccountDisclaimer orderEntryHelper;
    private AccountChooserHolder accountChooser;
    private AllocationDataListener orderEntryLogic;
    private CurrencyAdapter toAdapter;
    private CurrencyAdapter fromAdapter;

    private FloatingActionButton fab;
    private ConverterController controller;
    private LinearLayout accountHolder;
    private TextView watermarkText;

    /**
     * The chooser may hold Account items or other entries. Other entries are resolved by their
     * toString name through AllocationDataHolder. If no account is found, the previous account
     * stays in the controller and the helper, but the watermark is still refreshed.
     */
    private final AdapterView.OnItemSelectedListener accountSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            AccountChoicerView chooser = accountChooser.getChooser();
            Object accItem = chooser.getItemAtPosition(position);
            Account account;
            if (accItem instanceof Account) {
                account = (Account) accItem;
            } else {
                account = AllocationDataHolder.findAllocationByName(accItem.toString());
            }
            if (null != account) {
                controller.setAccount(account);
                chooser.setSelectedAccount(account);
                orderEntryHelper.setAccount(account);
            }
            updateWatermark();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * One listener serves both currency spinners and tells them apart by the parent view. Position
     * 0 is CurrencyAdapter's header row, whose item is null, so selecting it clears that side in
     * the controller.
     */
    private final AdapterView.OnItemSelectedListener currencySelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (parent.equals(fromCurrency)) {
                Object object = fromAdapter.getItem(pos);
                controller.setFromCurrency(object != null ? (Currency) object : null);
                // The tap-to-select overlay is shown only while the header row is selected, that
                // is, while no currency is chosen on this side.
                ViewUtils.setVisible(fromSelect, pos == 0);

                // When both sides now hold the same code, the other spinner is reset to its header
                // row. The method returns early because that selection change on the other spinner
                // comes back through this listener, which clears that side and does the refresh.
                if (controller.isSameCurrency()) {
                    toCurrency.setSelection(0);
                    return;
                }
            } else if (parent.equals(toCurrency)) {
                Object object = toAdapter.getItem(pos);
                controller.setToCurrency(object != null ? (Currency) object : null);
                ViewUtils.setVisible(toSelect, pos == 0);

                if (controller.isSameCurrency()) {
                    fromCurrency.setSelection(0);
                    return;
                }
            }

            // An amount editor is active only while its side has a currency. The balance text of
            // an empty side is hidden here, and updateBalanceLabels hides it again later.
            ViewUtils.setActive(fromAmount, controller.getFromCurrency() != null);
            if (controller.getFromCurrency() == null) {
                fromBalance.setVisibility(View.GONE);
            }

            ViewUtils.setActive(toAmount, controller.getToCurrency() != null);
            if (controller.getToCurrency() == null) {
                toBalance.setVisibility(View.GONE);
            }

            // The button is enabled only when both currencies are chosen and both have a positive
            // balance. For example, USD to HUF enables it, and USD to ABC does not, because ABC
            // has no balance.
            fab.setEnabled(controller.hasBothCurrencies() && controller.getFromCurrency().hasBalance() && controller.getToCurrency().hasBalance());

            // refreshBalances runs first because it installs the amount adapters and sets the
            // "from" selection that the label and result updates then read.
            refreshBalances();
            updateRateText();
            updateConversion();
            Log.d("tester", "currency selector");
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Editing "from" stores the amount and writes the converted value into "to". Editing "to"
     * converts its value back into the "from" currency, stores that, and writes it into "from".
     * For example, with USD (rate 1.0) and HUF (rate 280.0), entering 150 USD shows 42000 HUF, and
     * entering 42000 HUF stores 150.
     */
    private final TwsSpinnerEditor.OnSelectionChangedListener amountEditedListener = new TwsSpinnerEditor.OnSelectionChangedListener() {
        @Override
        public void onItemSelected(TwsSpinnerEditor span, int pos) {
            // the opposite editor's listener is detached while it is updated, so the change does not bounce back
            if (span.equals(fromAmount)) {
                if (controller.hasBothCurrencies()) {
                    controller.setAmount((Double) span.getSelection());
                    toAmount.setOnItemSelectedListener(null);
                    toAmount.setSelection(amountFormat.format(Currency.convert(controller.getAmount(), controller.getFromCurrency(), controller.getToCurrency())));
                    toAmount.setOnItemSelectedListener(this);
                }
            } else if (span.equals(toAmount)) {
                if (controller.hasBothCurrencies()) {
                    fromAmount.setOnItemSelectedListener(null);
                    controller.setAmount(Currency.convert((Double) span.getSelection(), controller.getToCurrency(), controller.getFromCurrency()));
                    fromAmount.setSelection(amountFormat.format(controller.getAmount()));
                    fromAmount.setOnItemSelectedListener(this);
                }
            }

            // Labels and results are refreshed even when a side has no currency, so their texts
            // are cleared or hidden.
            updateBalanceLabels();
            updateResultTexts();
            Log.d("tester", "currency amount");
        }
    };



    /**
     * Returns the controller, looking it up or creating it first if needed.
     */
    @Override
    public BaseSubscription getContent() {
        return getController();
    }

    private ConverterActivity getConverterActivity() {
        return (ConverterActivity) getActivity();
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {

    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.converter, container, false);

        // Set up before any listener runs, because the amount listener and refreshBalances format
        // with it.
        this.amountFormat = new DecimalFormat("#");
        this.amountFormat.setMaximumFractionDigits(2);

        getArguments().getString("atws.converter.fx_currency");

        this.fab = (FloatingActionButton) view.findViewById(R.id.fab);

        this.rateText = view.findViewById(R.id.currency_rate);

        this.fromAmount = (CurrencyAmountEditor)view.findViewById(R.id.from_amount_spinner);
        this.fromCurrency = (Spinner)view.findViewById(R.id.from_currency_spinner);
        this.fromBalance = view.findViewById(R.id.from_balance);
        this.fromSelect = view.findViewById(R.id.from_select);

        this.toAmount = (CurrencyAmountEditor)view.findViewById(R.id.to_amount_spinner);
        this.toCurrency = (Spinner)view.findViewById(R.id.to_currency_spinner);
        this.toBalance = view.findViewById(R.id.to_balance);
        this.toSelect = view.findViewById(R.id.to_select);

        this.fromCodeLabel = view.findViewById(R.id.header_text_2);
        this.fromAmountLabel = view.findViewById(R.id.row_1_text_2);
        this.fromResultLabel = view.findViewById(R.id.row_2_text_2);

        this.toCodeLabel = view.findViewById(R.id.header_text_3);
        this.toAmountLabel = view.findViewById(R.id.row_1_text_3);
        this.toResultLabel = view.findViewById(R.id.row_2_text_3);

        accountHolder = view.findViewById(R.id.view_acc_holder);
        watermarkText = view.findViewById(R.id.watermark_text);

        // Called once here so the account chooser appears at once if allocation data already
        // allows it. It returns immediately while the controller is still unset.
        releaseLifecycle();


        orderEntryHelper = new PendingAccountDisclaimer(view, null);

        // With order entry enabled, an allocation data listener is subscribed. Its onReady
        // callback posts releaseLifecycle through BaseTwsPlatform.post, so the chooser is built or
        // resynchronized once data arrives. onDestroyView unsubscribes it.
        if (TradingControl.getInstance().getReadOnlyState().isOrderEntryEnabled()) {
            orderEntryLogic = new AllocationDataListener("BookTraderOrderEntryLogic") {
                @Override
                protected void onReady() {
                    BaseTwsPlatform.post(new Runnable() {
                        @Override
                        public void run() {
                            releaseLifecycle();
                        }
                    });
                }
            };
            orderEntryLogic.subscribe();
        } else {
            orderEntryLogic = null;
        }

        updateWatermark();

        // Each spinner has its own adapter because the two sides use different lists: four
        // currencies for "from" and seven for "to".
        fromAdapter = new CurrencyAdapter(getContext());
        toAdapter = new CurrencyAdapter(getContext());
        fromCurrency.setAdapter(fromAdapter);
        toCurrency.setAdapter(toAdapter);

        this.fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // This reads the controller field directly, so getController must have run earlier;
        // ConverterActivity.onAttachFragment does that.
        this.fromAdapter.setCurrencies(this.controller.getCurrencies());
        this.toAdapter.setCurrencies(this.controller.getExtendedCurrencies());

        // On a fresh start the listeners are attached here. On a restore, onRestoreViewState
        // attaches them after it has reapplied the controller's selections.
        if (savedInstanceState == null) {
            this.fromCurrency.setOnItemSelectedListener(currencySelectedListener);
            this.toCurrency.setOnItemSelectedListener(currencySelectedListener);
            this.fromAmount.setOnItemSelectedListener(amountEditedListener);
            this.toAmount.setOnItemSelectedListener(amountEditedListener);
        }

        // The overlay views only open their spinner's drop-down, so picking a currency still goes
        // through currencySelectedListener.
        this.fromSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fromCurrency.performClick();
            }
        });
        this.toSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toCurrency.performClick();
            }
        });

        return view;
    }

    /**
     * Adapter positions are the list index plus one because of the header row. A currency missing
     * from a list maps to position 0, which is the header.
     */
    @Override
    protected void onRestoreViewState(Bundle savedInstanceState) {
        if (this.controller.getFromCurrency() != null) {
            this.fromCurrency.setSelection(fromAdapter.getPosition(this.controller.getFromCurrency()));
        }

        if (this.controller.getToCurrency() != null) {
            this.toCurrency.setSelection(toAdapter.getPosition(this.controller.getToCurrency()));
        }

        this.fromCurrency.setOnItemSelectedListener(currencySelectedListener);
        this.toCurrency.setOnItemSelectedListener(currencySelectedListener);

        // Only the "from" amount is restored, because the controller stores the amount in the
        // "from" currency.
        if (this.controller.getAmount() != null) {
            this.fromAmount.setSelection(amountFormat.format(this.controller.getAmount()));
        }

        this.fromAmount.setOnItemSelectedListener(amountEditedListener);
        this.toAmount.setOnItemSelectedListener(amountEditedListener);
    }

    @Override
    public void onDestroyView() {
        // Drops the allocation listener tied to this view, so a later onReady does not rebuild the
        // chooser for a destroyed view.
        if (orderEntryLogic != null) {
            orderEntryLogic.unsubscribe();
            orderEntryLogic = null;
        }
        super.onDestroyView();
    }

    /**
     * Looks up the model already registered under ConverterKey first, so a recreated fragment gets
     * the same controller and selections. Otherwise it creates a controller and registers it in
     * AppRegistry for later lookups.
     */
    public ConverterController getController() {
        if (controller == null) {
            controller = (ConverterController) lookupModel(AppRegistry.ConverterKey);
        }
        if (controller == null) {
            controller = new ConverterController(AppRegistry.ConverterKey);
            AppRegistry.addSubscription(controller);
        }
        return controller;
    }

    protected void releaseLifecycle() {
        if (controller == null) {
            return;
        }
        OrderRulesResponse portfolio = controller.getPortfolio();
        // With no portfolio, the exchange list is empty, and that empty list is what both the
        // allocation check and setAllowedAccounts receive.
        List<String> exchanges = (portfolio != null) ? portfolio.getExchanges() : Collections.<String>emptyList();

        final boolean wasSectionVisible = TradingControl.getInstance().getAllocationManager().checkAllocation(DisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT, exchanges);
        // The chooser is built only the first time the check passes. Later passes, such as from
        // onReady, only resynchronize it with the controller's account.
        if (wasSectionVisible) {
            if (accountChooser == null) {
                accountChooser = AccountChooserHolder.create(getConverterActivity(), R.layout.account_chooser_order_entry, false, true,
                        ViewUtils.resolveAttr(getConverterActivity(), R.attr.secondary_text), true
                );
                AccountChoicerView chooser = accountChooser.getChooser();
                chooser.setGroupId(120L);
                chooser.setSwitchOnSelect(false);
                // If no account is chosen yet and an allocation is stored, Account.ALL is
                // preselected; otherwise the controller's account, which may be null, is used.
                chooser.setSelectedAccount(controller.getAccount() == null && AllocationDataHolder.isAllocationStored() ? Account.ALL : controller.getAccount());
                chooser.setChooserMode(DisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT);
                chooser.setAllowedAccounts(exchanges);
                accountChooser.attachTo(accountHolder);
                chooser.setOnItemSelectedListener(accountSelectedListener);
                syncAccountSelection();
            } else {
                syncAccountSelection();
            }
        }
    }

    /**
     * Requires accountChooser to exist; releaseLifecycle calls this only after creating it. The
     * adapter is refreshed first, so the search below runs over current items.
     */
    private void syncAccountSelection() {
        AccountChoicerView chooser = accountChooser.getChooser();
        Account account = controller.getAccount();
        chooser.updateAdapter();

        if (account != null) {
            // do not call onItemSelected if we are forcing selection
            chooser.setOnItemSelectedListener(null);
            chooser.setSelected(false);
            chooser.setSelection(0, false);
            chooser.setOnItemSelectedListener(accountSelectedListener);

            // Linear search using each item's equals. The matching item is selected with the
            // listener attached, so accountSelectedListener may run for it. With no match, the
            // selection stays at position 0.
            for (int i = 0, count = chooser.getCount(); i < count; i++) {
                Object o = chooser.getItemAtPosition(i);
                if (o.equals(account)) {
                    chooser.setSelection(i);
                    break;
                }
            }
        }

        // Runs even when the controller has no account, so the chooser's displayed selection is
        // refreshed in every case.
        chooser.updateSelection();
    }

    private void updateWatermark() {
        String loginName = TradingControl.getInstance().getLoginName();
        // The login name is shown in upper case. An empty or missing name hides the watermark
        // instead of showing blank text.
        if (LogUtils.isNotEmpty(loginName)) {
            watermarkText.setVisibility(View.VISIBLE);
            String uppercaseLogin = loginName.toUpperCase();
            watermarkText.setText(uppercaseLogin);
        } else {
            watermarkText.setVisibility(View.GONE);
        }
    }

    /**
     * New amount adapters are built from the current balances on each currency change. The "from"
     * editor is then set to the stored amount, or to 150 when no amount is stored yet. The "to"
     * editor's selection is left unset here.
     */
    private void refreshBalances() {
        if (controller.getToCurrency() != null) {
            CurrencyAmountAdapter toA = new CurrencyAmountAdapter(getContext(), 150.0, controller.getToCurrency().getBalance());
            toAmount.setAdapter(toA);
            toAmount.setBalanceFromCurrency(controller.getToCurrency());
        }

        if (controller.getFromCurrency() != null) {
            CurrencyAmountAdapter fromA = new CurrencyAmountAdapter(getContext(), 150.0, controller.getFromCurrency().getBalance());
            fromAmount.setAdapter(fromA);
            fromAmount.setBalanceFromCurrency(controller.getFromCurrency());
            if (controller.getAmount() != null) {
                fromAmount.setSelection(amountFormat.format(controller.getAmount()));
            } else {
                fromAmount.setSelection(amountFormat.format(150.0));
            }
        }
        updateBalanceLabels();
        updateResultTexts();
    }

    private void updateBalanceLabels() {
        boolean showFrom = controller.getFromCurrency() != null && controller.getFromCurrency().hasBalance();
        if (showFrom) {
            // The Double selection is unboxed, so the comparison is numeric. With a USD balance of
            // 1200.0, selecting 1200.0 shows the entire-balance text; selecting 150 shows the
            // balance label followed by 1200.0.
            boolean useEntireBalance = fromAmount.getSelection() != null && controller.getFromCurrency().getBalance() == (Double) fromAmount.getSelection();
            fromBalance.setText(useEntireBalance ? entireBalanceText : balanceLabel + controller.getFromCurrency().getBalance());
        }
        // Hidden when a side has no currency or a balance of zero or less.
        ViewUtils.setVisible(fromBalance, showFrom);
        boolean showTo = controller.getToCurrency() != null && controller.getToCurrency().hasBalance();
        if (showTo) {
            boolean useEntireBalance = toAmount.getSelection() != null && controller.getToCurrency().getBalance() == (Double) toAmount.getSelection();
            toBalance.setText(useEntireBalance ? entireBalanceText : balanceLabel + controller.getToCurrency().getBalance());
        }
        ViewUtils.setVisible(toBalance, showTo);
    }

    /**
     * Converts one unit with the same formula as the amount editors. The result is printed as a
     * raw double, not through amountFormat: USD to HUF gives "1 USD = 280.0 HUF", while EUR to JPY
     * prints about 1.444 with full double digits. With either side unset, the line is cleared.
     */
    private void updateRateText() {
        double rate;
        if (controller.hasBothCurrencies()) {
            rate = Currency.convert(1.0, controller.getFromCurrency(), controller.getToCurrency());
            String fromCode = controller.getFromCurrency().getCode();
            String toCode = controller.getToCurrency().getCode();
            rateText.setText("1 " + fromCode + " = " + rate + " " + toCode);
        } else {
            rateText.setText("");
        }
    }

    /**
     * Shows each balance before and after the trade. The "from" result is the balance minus its
     * selected amount, and the "to" result is the balance plus its selected amount; for example,
     * 1200 USD minus 150 gives 1050. It relies on both editors holding a Double selection.
     */
    private void updateResultTexts() {
        if (controller.hasBothCurrencies()) {
            fromCodeLabel.setText(controller.getFromCurrency().getCode());
            toCodeLabel.setText(controller.getToCurrency().getCode());

            fromAmountLabel.setText(amountFormat.format(controller.getFromCurrency().getBalance()));
            toAmountLabel.setText(amountFormat.format(controller.getToCurrency().getBalance()));

            fromResultLabel.setText(amountFormat.format(controller.getFromCurrency().getBalance() - (Double) fromAmount.getSelection()));
            toResultLabel.setText(amountFormat.format(controller.getToCurrency().getBalance() + (Double) toAmount.getSelection()));
        } else {
            fromCodeLabel.setText("");
            fromAmountLabel.setText("");
            fromResultLabel.setText("");
            toCodeLabel.setText("");
            toAmountLabel.setText("");
            toResultLabel.setText("");
        }
    }

    /**
     * A complete pair is passed to the controller. When either side is missing, the controller is
     * asked to refresh its rates instead.
     */
    private void updateConversion() {
        if (controller.hasBothCurrencies()) {
            controller.onCurrenciesChanged(controller.getFromCurrency(), controller.getToCurrency());
        } else {
            controller.refreshRates();
        }
    }
}
