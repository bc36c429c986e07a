/*
 * Builds the Close All Positions form over an existing layout. Each editable row becomes a
 * drop-down control, kept in this list in creation order with a storage key and a default value.
 * Listeners tie the rows together: the order type shows or hides the relative and sell-limit rows,
 * the sell-limit type and offset fill two read-only buy rows, and changes to the amount or
 * position filter rewrite the warning text. save and restore round-trip every row through a shared
 * persistent storage map. createOrder turns the current selections into a ComboOrder, passing null
 * for any row that is hidden.
 */
package atws.shared.activity.closeallpositions;

import app.LogUtils;
import app.UserCredentials;
import app.allocation.Account;
import app.allocation.AllocationDetailsHolder;
import app.order.OrderTypeSpec;
import app.order.TimeInForceSpec;
import app.order.builder.ComboOrder;

import android.app.Activity;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.shared.AppResources;
import atws.shared.activity.orderentry.DialogHost;
import atws.shared.activity.orderentry.FieldRow;
import atws.shared.activity.watchlistsync.WatchlistSyncHelper;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.CommonPersistentStorage;
import atws.shared.ui.SimpleTextWatcher;

import pricing.TradingControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * "Close All Positions" screen.
 * <p/>
 */
public class CloseAllPositionsForm extends ArrayList<CloseAllRow<?>> {

    /**
     * Labels and warning templates are resolved once, when the class loads; updateWarningText
     * fills the warning templates with String.format.
     */
    private static final String capLimitPriceForBuyLabel = ResourceLookup.getString(AppResources.StringRes.CAP_LIMIT_PRICE_FOR_BUY);
    private static final String capOffsetLabel = ResourceLookup.getString(AppResources.StringRes.CAP_OFFSET);
    private static final String portfolioBuilderLabel = ResourceLookup.getString(AppResources.StringRes.PORTFOLIO_BUILDER);
    private static final String rebalanceToolLabel = ResourceLookup.getString(AppResources.StringRes.REBALANCE_TOOL);

    private static final String capWarningCloseAllText = ResourceLookup.getString(AppResources.StringRes.CAP_WARNING_CLOSE_ALL);
    private static final String capWarningClosePortionText = ResourceLookup.getString(AppResources.StringRes.CAP_WARNING_CLOSE_PORTION);
    private static final String capWarningCloseAllModelsText = ResourceLookup.getString(AppResources.StringRes.CAP_WARNING_CLOSE_ALL_INCLUDING_MODELS);
    private static final String capWarningClosePortionModelsText = ResourceLookup.getString(AppResources.StringRes.CAP_WARNING_CLOSE_PORTION_INCLUDING_MODELS);
    private static final String capWarningCloseModelAllText = ResourceLookup.getString(AppResources.StringRes.CAP_WARNING_CLOSE_MODEL_ALL);
    private static final String capWarningCloseModelPortionText = ResourceLookup.getString(AppResources.StringRes.CAP_WARNING_CLOSE_MODEL_PORTION);
    private static final String allAccountsText = ResourceLookup.getString(AppResources.StringRes.ALL_ACCOUNTS);
    private static final String allAccountsInGroupText = ResourceLookup.getString(AppResources.StringRes.ALL_ACCOUNTS_IN_GROUP);
    private static final String theAccountText = ResourceLookup.getString(AppResources.StringRes.THE_ACCOUNT);

    /**
     * Shared by rows whose changes affect no other row, so their changes trigger nothing.
     */
    private static final FieldRow.Listener noOpListener = new FieldRow.Listener() {
        @Override
        public void onChanged(Object oldValue, Object newValue) {}
    };

    /**
     * Visibility checks and createOrder compare the selected item to these instances by reference,
     * so only these exact instances match.
     */
    private static final OrderTypeSpec limitOrderType = new OrderTypeSpec("LIMIT");
    private static final OrderTypeSpec marketOrderType = new OrderTypeSpec("MARKET");
    private static final OrderTypeSpec relativeOrderType = new OrderTypeSpec("RELATIVE");

    private static final TimeInForceSpec dayTif = new TimeInForceSpec("DAY");
    private static final TimeInForceSpec gtcTif = new TimeInForceSpec("GTC");

    /**
     * Each entry pairs a code, which createOrder sends through getCode, with a localized name for
     * display; the array order is the spinner order.
     */
    private static final UserCredentials allSecTypes = new UserCredentials("ALL", ResourceLookup.getString(AppResources.StringRes.ALL));
    private static final UserCredentials stockSecType = new UserCredentials("Stock", ResourceLookup.getString(AppResources.StringRes.STOCK));
    private static final UserCredentials optionSecType = new UserCredentials("Option", ResourceLookup.getString(AppResources.StringRes.OPTIONS));
    private static final UserCredentials futuresSecType = new UserCredentials("Futures", ResourceLookup.getString(AppResources.StringRes.FUTURES));
    private static final UserCredentials futuresOptionSecType = new UserCredentials("Futures_Option", ResourceLookup.getString(AppResources.StringRes.FUTURES_OPTIONS));
    private static final UserCredentials warrantSecType = new UserCredentials("Warrant", ResourceLookup.getString(AppResources.StringRes.WARRANT));
    private static final UserCredentials bondSecType = new UserCredentials("Bond", ResourceLookup.getString(AppResources.StringRes.BOND));

    private static final UserCredentials[] secTypes = {allSecTypes, stockSecType, optionSecType, futuresSecType, futuresOptionSecType, warrantSecType, bondSecType};

    /**
     * The display name of the selected filter is also inserted into most warning texts built by
     * updateWarningText.
     */
    private static final UserCredentials shortLongFilter = new UserCredentials("SHORT_LONG", ResourceLookup.getString(AppResources.StringRes.LONG_AND_SHORT));
    private static final UserCredentials longFilter = new UserCredentials("LONG", ResourceLookup.getString(AppResources.StringRes.LONG_2));
    private static final UserCredentials shortFilter = new UserCredentials("SHORT", ResourceLookup.getString(AppResources.StringRes.SHORT_2));

    private static final UserCredentials[] positionFilters = {shortLongFilter, longFilter, shortFilter};

    /**
     * NONE means no sell limit price. With a LIMIT order it makes createOrder throw, and it hides
     * the sell offset row and both buy rows.
     */
    private static final UserCredentials noneSellType = new UserCredentials("NONE", ResourceLookup.getString(AppResources.StringRes.NONE));
    private static final UserCredentials bidSellType = new UserCredentials("BID", ResourceLookup.getString(AppResources.StringRes.BID));
    private static final UserCredentials askSellType = new UserCredentials("ASK", ResourceLookup.getString(AppResources.StringRes.ASK));
    private static final UserCredentials midpointSellType = new UserCredentials("BIDASK_MIDPOINT", ResourceLookup.getString(AppResources.StringRes.BID_ASK_MIDPOINT));

    private static final UserCredentials[] sellTypes = {noneSellType, bidSellType, askSellType, midpointSellType};

    /**
     * Row controls created by the init methods that initViews calls. Listeners read them only when
     * they fire, so every control must exist before any listener runs.
     */
    private AmountDropDown amountControl;
    private SpinnerDropDown secTypeControl;
    private SpinnerDropDown positionsControl;
    private ObjectDropDown orderTypeControl;
    private DoubleDropDown relOffsetControl;
    private ObjectDropDown relReplacementControl;
    private ItemDropDown tifControl;
    private SpinnerDropDown sellLimitTypeControl;
    private DoubleDropDown sellLimitOffsetControl;

    /**
     * Separator views that are shown and set to GONE together with the row they belong to.
     */
    private View relOffsetSeparator;
    private View relReplacementSeparator;
    private View sellOffsetSeparator;
    private View sellTypeSeparator;
    private View buyTypeSeparator;

    private View limitPriceSeparator;

    /**
     * Read-only buy rows that are not list items. Only the sell offset row's visibility logic
     * shows or hides them, and the two listeners below fill their values.
     */
    private View limitPriceBuyTypeRow;
    private View limitPriceBuyOffsetRow;

    private TextView limitPriceValueView;
    private TextView buyOffsetValueView;
    private TextView warningView;

    private Activity activity;
    private ViewGroup container;

    /**
     * Mirrors the chosen sell limit type onto the buy side: a BID sell limit shows ASK for buying,
     * ASK shows BID, and midpoint and NONE show themselves. It first refreshes the sell offset
     * row, which is hidden when the type is NONE.
     */
    private FieldRow.Listener sellTypeListener = new FieldRow.Listener() {
        @Override
        public void onChanged(Object oldValue, Object newValue) {
            sellLimitOffsetControl.updateVisibility();
            UserCredentials sellType = (UserCredentials) sellLimitTypeControl.getValue();
            if (bidSellType == sellType) {
                limitPriceValueView.setText(askSellType.getDisplayName());
            } else if (askSellType == sellType) {
                limitPriceValueView.setText(bidSellType.getDisplayName());
            } else if (midpointSellType == sellType) {
                limitPriceValueView.setText(midpointSellType.getDisplayName());
            } else {
                limitPriceValueView.setText(noneSellType.getDisplayName());
            }
        }
    };

    /**
     * Shows the buy offset as the negation of the sell offset, formatted by the same control; a
     * sell offset of 0.25 puts the formatted value of -0.25 in the buy row.
     */
    private FieldRow.Listener sellOffsetListener = new FieldRow.Listener() {
        @Override
        public void onChanged(Object oldValue, Object newValue) {
            Double offset = (Double) sellLimitOffsetControl.getValue();
            String text = sellLimitOffsetControl.formatValue(0.0 - offset);
            buyOffsetValueView.setText(text);
        }
    };

    /**
     * Gives the drop-down controls access to the activity and to this form's container; account
     * changes are not supported and are only logged.
     */
    private DialogHost activityProvider = new DialogHost() {

        @Override
        public Activity getActivity() {
            return activity;
        }

        @Override
        public ViewGroup getContainer() {
            return container;
        }

        @Override
        public View findViewById(int id) {
            return activity.findViewById(id);
        }

        @Override
        public void setAccount(Account newAccount) {
            LogUtils.logVerbose("CloseAllPositionsLogic.m_provider.notifyAccountChanged is not supported");
        }

    };

    /**
     * Constructs a new CloseAllPositionsForm instance.
     */
    public CloseAllPositionsForm(Activity activity, ViewGroup container) {
        // Both fields must be set before initViews, which looks up every view inside the
        // container.
        this.activity = activity;
        this.container = container;

        initViews();
    }

    /**
     * Saves current data.
     */
    public void save() {

        // The storage is shared, so the whole map is loaded and only this form's keys are
        // overwritten before it is saved back. Nothing is saved when no storage is available.
        CommonPersistentStorage storage = WatchlistSyncHelper.getWatchlistStorage();
        if (storage != null) {

            Map<String, String> values = storage.load();
            for (CloseAllRow<?> field : this) {
                values.put(field.getKey(), field.getStringValue());
            }

            storage.save(values);
        }
    }

    /**
     * Restores previously saved data.
     */
    public void restore() {
        // Rows are processed in list order, which matters for visibility: each row's
        // updateVisibility reads rows applied before it, such as the order type before the
        // relative and sell rows, and the sell limit type before the sell offset.
        CommonPersistentStorage storage = WatchlistSyncHelper.getWatchlistStorage();
        if (storage != null) {

            Map<String, String> values = storage.load();

            for (CloseAllRow<?> field : this) {

                String text = values.get(field.getKey());

                @SuppressWarnings("unchecked")
                CloseAllRow<Object> tmp = (CloseAllRow<Object>) field;

                // A missing or empty stored string falls back to the row's default; an amount with
                // no saved value becomes 100.
                tmp.applyValue(LogUtils.isNotEmpty(text) ? field.parseValue3(text) : field.getDefaultValue());
                field.updateVisibility();
            }

            // The buy-side texts and the warning are recomputed here from the restored values,
            // rather than relying on change listeners having run during applyValue.
            notifySellLimitChanged();

            updateWarningText();
        }
    }

    /**
     * Resets all data to default values.
     */
    public void reset() {
        // Only each row's own reset runs; visibility, the buy-side texts and the warning are not
        // refreshed here.
        for (CloseAllRow<?> field : this) {
            field.reset();
        }
    }

    /**
     * Creates ComboOrder with current filter criteria.
     *
     * @return new ComboOrder object.
     */
    public ComboOrder createOrder() throws NoLimitPriceException {
        // A LIMIT order needs a source for the sell limit price, so NONE is rejected before any
        // order is built.
        Double sellLimitOffset = null;
        if (orderTypeControl.getSelectedItem() == limitOrderType && sellLimitTypeControl.getValue() == noneSellType) {
            throw new NoLimitPriceException();
        } else {
            // Hidden rows contribute null. For a MARKET order the relative offset, relative
            // replacement, sell limit type and sell offset rows are all hidden, so only amount,
            // security type, position filter, order type and time in force carry values.
            if (sellLimitOffsetControl.isVisible()) {
                sellLimitOffset = (Double) sellLimitOffsetControl.getValue();
            }
            return ComboOrder.create(
                    amountControl.getValue(),
                    ((UserCredentials) secTypeControl.getValue()).getCode(),
                    ((UserCredentials) positionsControl.getValue()).getCode(),
                    orderTypeControl.getSelectedItem().getOrderType().getCode(),
                    relOffsetControl.isVisible() ? (Double) relOffsetControl.getValue() : null,
                    relReplacementControl.isVisible() ? relReplacementControl.getSelectedItem().getOrderType().getCode() : null,
                    ((TimeInForceSpec) tifControl.getValue()).getTimeInForce().getCode(),
                    sellLimitTypeControl.isVisible() ? ((UserCredentials) sellLimitTypeControl.getValue()).getCode() : null,
                    sellLimitOffset
            );
        }
    }

    /**
     * Initializes all child views.
     */
    public void initViews() {
        // Get references to some child views
        relOffsetSeparator = container.findViewById(AppResources.ViewIds.cap_rel_offset_separator);
        // The separators and the warning view are fetched before the rows are created because the
        // overridden updateVisibility methods and updateWarningText use them.
        relReplacementSeparator = container.findViewById(AppResources.ViewIds.cap_rel_replacement_separator);
        sellTypeSeparator = container.findViewById(AppResources.ViewIds.cap_sell_type_separator);
        limitPriceSeparator = container.findViewById(AppResources.ViewIds.cap_limit_price_separator);
        sellOffsetSeparator = container.findViewById(AppResources.ViewIds.cap_sell_offset_separator);
        warningView = (TextView) container.findViewById(AppResources.ViewIds.cap_warning);

        // Create rows (in order)
        initAccountRow();
        // The buy rows must exist before the sell offset row, whose visibility logic shows and
        // hides them. The order of these calls also fixes the list order that save, restore and
        // reset follow.
        initBuyTypeRows();
        initAmountRow();
        initSecTypeRow();
        initPositionsRow();
        initOrderTypeRow();
        initRelOffsetRow();
        initRelReplacementRow();
        initTifRow();
        initSellTypeRow();
        initSellOffsetRow();
    }

    /**
     * Initializes "Account" row.
     */
    private void initAccountRow() {
        // Shows the account name when the read-only state allows it, otherwise the account's
        // group, with the group named All replaced by the localized all-accounts text; a group G1
        // appears as (G1).
        Account account = TradingControl.getInstance().getAccount();
        String text;
        if (account != null) {
            if (TradingControl.getInstance().getReadOnlyState().showAccountName()) {
                text = account.getDisplayName();
            } else {
                text = LogUtils.isEqual(account.getGroup(), "All") ? allAccountsText : account.getGroup();
            }
        } else {
            text = "No account selected";
        }

        text = "(" + text + ')';

        TextView accountNameView = (TextView) container.findViewById(AppResources.ViewIds.cap_account_name);
        accountNameView.setText(text);
    }

    /**
     * Initializes rows containing Limit Price and Offset for Buy orders.
     * These rows are not added as items; their visibility follows the sell offset row.
     *
     * @see #initSellOffsetRow()
     */
    private void initBuyTypeRows() {
        // Fetched from the layout and labelled here only; sellTypeListener and sellOffsetListener
        // fill their value views.
        buyTypeSeparator = container.findViewById(AppResources.ViewIds.cap_buy_type_separator);
        limitPriceBuyTypeRow = container.findViewById(AppResources.ViewIds.cap_limit_price_buy_type);
        TextView label = (TextView) limitPriceBuyTypeRow.findViewById(AppResources.ViewIds.cap_row_label);
        label.setText(capLimitPriceForBuyLabel);
        limitPriceValueView = (TextView) limitPriceBuyTypeRow.findViewById(AppResources.ViewIds.cap_value);

        limitPriceBuyOffsetRow = container.findViewById(AppResources.ViewIds.cap_limit_price_buy_offset);
        label = (TextView) limitPriceBuyOffsetRow.findViewById(AppResources.ViewIds.cap_row_label);
        label.setText(capOffsetLabel);
        buyOffsetValueView = (TextView) limitPriceBuyOffsetRow.findViewById(AppResources.ViewIds.cap_value);
    }

    /**
     * Initializes "Amount" row.
     */
    private void initAmountRow() {
        final View amountRow = container.findViewById(AppResources.ViewIds.cap_amount);
        setRowLabel(amountRow, AppResources.ViewIds.cap_row_label, AppResources.StringRes.AMOUNT);
        // The warning is refreshed both when a value is picked from the drop-down and on each edit
        // of its text.
        amountControl = new AmountDropDown(activityProvider.getContainer(), activity, null, amountRow, new FieldRow.Listener() {
            @Override
            public void onChanged(Object oldValue, Object newValue) {
                updateWarningText();
            }
        }, new SimpleTextWatcher() {

            @Override
            public void afterTextChanged(Editable string) {
                updateWarningText();
            }
        });
        // The default of 100 is the case updateWarningText treats as closing everything; any
        // amount below 100 is treated as a portion.
        addItem(amountControl, "cap_amount", 100);
    }

    /**
     * Initializes security type row.
     */
    private void initSecTypeRow() {
        // This row carries the positions filter label; the positions row below gets no label set
        // here.
        View securitiesRow = container.findViewById(AppResources.ViewIds.cap_sec_type_position_filter);
        setRowLabel(securitiesRow, AppResources.ViewIds.cap_row_label, AppResources.StringRes.POSITIONS_FILTER);

        List<UserCredentials> models = Arrays.asList(secTypes);
        secTypeControl = new SpinnerDropDown(activityProvider, models, securitiesRow, noOpListener);
        addItem(secTypeControl, "cap_sectype", allSecTypes);
    }

    /**
     * Initializes "Positions Filter" row.
     */
    private void initPositionsRow() {
        View positionsRow = container.findViewById(AppResources.ViewIds.cap_positions_filter);

        List<UserCredentials> models = Arrays.asList(positionFilters);
        // Changes to the position filter rewrite the warning, which names the chosen filter.
        positionsControl = new SpinnerDropDown(activityProvider, models, positionsRow, new FieldRow.Listener() {
            @Override
            public void onChanged(Object oldValue, Object newValue) {
                updateWarningText();
            }
        });
        addItem(positionsControl, "cap_positions_filter", shortLongFilter);
    }

    /**
     * Initializes "Order Type" row.
     */
    private void initOrderTypeRow() {

        View orderTypeRow = container.findViewById(AppResources.ViewIds.cap_order_type);
        setRowLabel(orderTypeRow, AppResources.ViewIds.cap_row_label, AppResources.StringRes.ORDER_TYPE_2);

        ArrayList<OrderTypeSpec> arrayList = new ArrayList<OrderTypeSpec>();
        arrayList.add(limitOrderType);
        arrayList.add(marketOrderType);
        arrayList.add(relativeOrderType);

        // Changing the order type re-evaluates every dependent row: the relative rows show only
        // for RELATIVE, the sell limit type row hides for MARKET, and the sell offset row follows
        // the sell limit type.
        orderTypeControl = new ObjectDropDown(activityProvider, arrayList, orderTypeRow, AppResources.ViewIds.cap_spinner, AppResources.ViewIds.cap_value, AppResources.ViewIds.cap_spinner_label, new FieldRow.Listener() {
            @Override
            public void onChanged(Object oldValue, Object newValue) {
                relOffsetControl.updateVisibility();
                relReplacementControl.updateVisibility();

                sellLimitTypeControl.updateVisibility();
                sellLimitOffsetControl.updateVisibility();
            }
        });
        // LIMIT is the default, which together with the BID default for the sell limit type lets
        // createOrder build an order without throwing.
        addItem(orderTypeControl, "cap_order_type", limitOrderType);

    }

    /**
     * Initializes "Offset" row for relative order.
     */
    private void initRelOffsetRow() {
        View relOffsetRow = container.findViewById(AppResources.ViewIds.cap_relative_offset);
        setRowLabel(relOffsetRow, AppResources.ViewIds.cap_row_label, AppResources.StringRes.CAP_OFFSET);

        // updateVisibility is overridden so that this row and its separator follow the RELATIVE
        // order type through updateRelVisibility.
        relOffsetControl = new DoubleDropDown(activityProvider.getContainer(), null, activity, null, relOffsetRow, Integer.MAX_VALUE, AppResources.ViewIds.cap_value, AppResources.ViewIds.cap_dropdown, AppResources.ViewIds.cap_editor, AppResources.ViewIds.cap_minus, AppResources.ViewIds.cap_plus, noOpListener) {

            @Override
            public void updateVisibility() {
                updateRelVisibility(this, relOffsetSeparator);
            }

        };
        addItem(relOffsetControl, "cap_rel_offset", 0.0);

    }

    /**
     * Initializes "Order type of relative order replacement" row.
     */
    private void initRelReplacementRow() {
        View relReplacement = container.findViewById(AppResources.ViewIds.cap_relative_replacement);
        setRowLabel(relReplacement, AppResources.ViewIds.cap_row_label, AppResources.StringRes.RELATIVE_REPLACEMENT);

        // Only LIMIT and MARKET are offered as the replacement type for a relative order.
        ArrayList<OrderTypeSpec> arrayList = new ArrayList<OrderTypeSpec>();
        arrayList.add(limitOrderType);
        arrayList.add(marketOrderType);

        relReplacementControl = new ObjectDropDown(activityProvider, arrayList, relReplacement, AppResources.ViewIds.cap_spinner, AppResources.ViewIds.cap_value, AppResources.ViewIds.cap_spinner_label, noOpListener) {

            @Override
            public void updateVisibility() {
                updateRelVisibility(this, relReplacementSeparator);
            }

        };
        addItem(relReplacementControl, "cap_rel_replacement", limitOrderType);
    }

    /**
     * Initializes "Time in force" row.
     */
    private void initTifRow() {
        View tifRow = container.findViewById(AppResources.ViewIds.cap_tif);
        setRowLabel(tifRow, AppResources.ViewIds.cap_row_label, AppResources.StringRes.TIME_IN_FORCE);

        ArrayList<TimeInForceSpec> arrayList = new ArrayList<TimeInForceSpec>();
        arrayList.add(dayTif);
        arrayList.add(gtcTif);

        // DAY and GTC are the only time-in-force choices, and DAY is the default.
        tifControl = new ItemDropDown(activityProvider, arrayList, tifRow, AppResources.ViewIds.cap_spinner, AppResources.ViewIds.cap_value, AppResources.ViewIds.cap_spinner_label, noOpListener, "Close All Position");
        addItem(tifControl, "cap_tif", dayTif);

    }

    /**
     * Initializes "Limit Price For Selling" row.
     */
    private void initSellTypeRow() {
        View sellType = container.findViewById(AppResources.ViewIds.cap_limit_price_sell_type);
        setRowLabel(sellType, AppResources.ViewIds.cap_row_label, AppResources.StringRes.LIMIT_PRICE_FOR_SELL);

        List<UserCredentials> models = Arrays.asList(sellTypes);
        // Hidden only for MARKET, so both LIMIT and RELATIVE orders carry a sell limit type.
        sellLimitTypeControl = new SpinnerDropDown(activityProvider, models, sellType, sellTypeListener) {

            @Override
            public void updateVisibility() {
                boolean visible = orderTypeControl.getSelectedItem() != marketOrderType;
                setVisible(visible);
                limitPriceSeparator.setVisibility(visible ? View.VISIBLE : View.GONE);
            }

        };
        addItem(sellLimitTypeControl, "cap_sell_limit_type", bidSellType);
    }

    /**
     * Initializes "Limit Price Offset For Selling" row.
     */
    private void initSellOffsetRow() {
        View sellOffset = container.findViewById(AppResources.ViewIds.cap_limit_price_sell_offset);
        setRowLabel(sellOffset, AppResources.ViewIds.cap_row_label, AppResources.StringRes.CAP_OFFSET);

        // Visible only while the sell limit type row is visible and its value is not NONE. The
        // same flag toggles both buy rows and the related separators, so the buy side appears
        // exactly when a sell offset can be entered.
        sellLimitOffsetControl = new DoubleDropDown(activityProvider.getContainer(), null, activity, null, sellOffset, Integer.MAX_VALUE, AppResources.ViewIds.cap_value, AppResources.ViewIds.cap_dropdown, AppResources.ViewIds.cap_editor, AppResources.ViewIds.cap_minus, AppResources.ViewIds.cap_plus, sellOffsetListener) {

            @Override
            public void updateVisibility() {
                boolean visible = sellLimitTypeControl.isVisible() && sellLimitTypeControl.getValue() != noneSellType;
                sellOffsetSeparator.setVisibility(visible ? View.VISIBLE : View.GONE);
                sellTypeSeparator.setVisibility(visible ? View.VISIBLE : View.GONE);
                limitPriceBuyTypeRow.setVisibility(visible ? View.VISIBLE : View.GONE);
                limitPriceBuyOffsetRow.setVisibility(visible ? View.VISIBLE : View.GONE);
                buyTypeSeparator.setVisibility(visible ? View.VISIBLE : View.GONE);

                setVisible(visible);
            }

        };
        addItem(sellLimitOffsetControl, "cap_sell_limit_offset", 0.0);
    }

    /**
     * Fires a change event for selling limit-price controls to update synthetic limit-price and its offset values.
     */
    private void notifySellLimitChanged() {
        // Calls both listeners directly so the buy rows match the restored values; neither
        // listener reads the arguments passed here.
        sellTypeListener.onChanged(sellLimitTypeControl, sellLimitTypeControl.getValue());
        sellOffsetListener.onChanged(sellLimitOffsetControl, sellLimitOffsetControl.getValue());
    }

    /**
     * Updates warning text depending on currently selected filters.
     */
    private void updateWarningText() {
        // manageModel is true when the read-only state manages models or when either the rebalance
        // tool or the portfolio builder is enabled. snapshot picks which tool's label is inserted,
        // with the rebalance tool taking precedence.
        TradingControl control = TradingControl.getInstance();
        boolean snapshot = control.getSnapshotHolder().isRebalanceToolEnabled();
        boolean manageModel = control.getReadOnlyState().manageModels() || snapshot || control.getSnapshotHolder().isPortfolioBuilderEnabled();

        Integer amount = amountControl.getValue();
        Account account = control.getAccount();
        // The warning is left unchanged when there is no amount, position filter or account: restore
        // applies the amount before the position filter, and computes the warning once all are set.
        if (amount == null || positionsControl.getValue() == null || account == null) return;

        // Amounts below 100 count as a percentage: 40 yields a portion warning that includes 40,
        // while 100 yields a close-all warning without the number.
        boolean percentage = amount < 100;

        AllocationDetailsHolder.AllocationType allocType = account.getType();
        String currentGroup = account.getGroup();

        String text;
        // Model accounts get warnings that name the position filter and the group. Other accounts
        // name their scope as all accounts, all accounts in the group, or the single account.
        if (LogUtils.isEqual(AllocationDetailsHolder.AllocationType.MODEL, allocType)) {
            text = percentage ? String.format(capWarningCloseModelPortionText, amount, ((UserCredentials) positionsControl.getValue()).getDisplayName(), currentGroup) : String.format(capWarningCloseModelAllText, ((UserCredentials) positionsControl.getValue()).getDisplayName(), currentGroup);
        } else {
            String accountString;
            if (account.isAllGroup()) {
                accountString = allAccountsText;
            } else if (LogUtils.isEqual(AllocationDetailsHolder.AllocationType.GROUP, allocType)) {
                accountString = String.format(allAccountsInGroupText, currentGroup);
            } else {
                accountString = theAccountText;
            }
            // With manageModel set, the text uses the account scope and the tool label; otherwise
            // it uses the position filter name and ignores the account scope.
            text = manageModel ? percentage ? String.format(capWarningClosePortionText, accountString, amount, snapshot ? rebalanceToolLabel : portfolioBuilderLabel) : String.format(capWarningCloseAllText, accountString, snapshot ? rebalanceToolLabel : portfolioBuilderLabel) : percentage ? String.format(capWarningClosePortionModelsText, amount, ((UserCredentials) positionsControl.getValue()).getDisplayName()) : String.format(capWarningCloseAllModelsText, ((UserCredentials) positionsControl.getValue()).getDisplayName());
        }
        warningView.setText(text);
    }

    /*
     * Helper methods
     */

    /**
     * Adds specified controls to this container.
     */
    private void addItem(CloseAllRow field, String key, Object defaultValue) {
        // The row's place in this list sets its processing order in save, restore and reset. The
        // key passed to setLabel identifies the row, and the default is what reset and restore
        // fall back to.
        add(field);
        field.setLabel(key);
        field.setDefaultValue(defaultValue);
    }

    /**
     * Helper method for setting a row label in specified root.
     */
    private void setRowLabel(View root, int labelId, int labelTextId) {
        // Looks up the localized text for labelTextId and puts it in the view found by labelId
        // inside root.
        TextView label = (TextView) root.findViewById(labelId);
        label.setText(ResourceLookup.getString(labelTextId));
    }

    /**
     * Shared by both relative rows: the row and its separator are shown only when RELATIVE is the
     * selected order type, and are set to GONE otherwise.
     */
    private void updateRelVisibility(FieldRow field, View separator) {
        boolean visible = orderTypeControl.getSelectedItem() == relativeOrderType;
        field.setVisible(visible);
        separator.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
