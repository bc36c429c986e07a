/*
 * Holds every row of the order entry screen as one list of FieldRow objects, built against the
 * activity's views through DialogActivityContract, and keeps their values, visibility and enabled
 * state consistent with each other. Data comes in through applyOrderRules, which loads the allowed
 * order types, time in force values, sizes and price rules, and through setOrderData, which pushes
 * an OrderDisplay into the rows the user has not edited. Row edits arrive at changeListener or
 * valuesListener, which set off visibility passes, limit and offset syncing, attached order prices
 * and new rule requests through the contract. Data goes out through buildContractDetails,
 * buildRuleRequestJson and buildOrderInfo. The fields abstractOrder, side, uiState, rulesLoaded
 * and finalizing are read by most checks: editing stays locked until rules are loaded, and once
 * finish runs the last order data is applied to every row.
 */
package atws.shared.activity.orderentry;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.NestedScrollView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import atws.shared.AppResources;
import atws.shared.activity.account.PendingAccountDisclaimer;
import atws.shared.activity.bot.BotActivityLauncher;
import atws.shared.dialog.ActionDialog;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.component.OrdersChevronDrawable;
import atws.shared.ui.component.TwsSlider;
import atws.shared.util.ViewUtils;

import app.Filter;
import app.LogUtils;
import app.NumberUtils;
import app.ObjectVector;
import app.StringUtils;
import app.StringVector;
import app.allocation.Account;
import app.allocation.AllocationDetailsHolder;
import app.allocation.AllocationMethod;
import app.color.Color2;
import app.order.AttachOrderDisplayStatus;
import app.order.ContractDetails;
import app.order.DecisionMakerRegistry;
import app.order.FieldTag;
import app.order.OptAccLabels;
import app.order.OrderChangeType;
import app.order.OrderDisplay;
import app.order.OrderPreset;
import app.order.OrderRules;
import app.order.OrderRulesResponse;
import app.order.OrderType;
import app.order.OrderTypeList;
import app.order.OrderTypeSpec;
import app.order.StopType;
import app.order.TimeInForce;
import app.order.TimeInForceSpec;
import app.order.callback.OrderPreviewMessage;
import contract.SecType;
import messages.InvalidDataException;
import messages.core.FixTags;
import pricing.AllowedFeatures;
import pricing.OrderSide;
import pricing.Price;
import pricing.PriceRule;
import pricing.TradingControl;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the order entry rows and the rules for their visibility and values.
 */
public class OrderPage extends ArrayList<FieldRow<?>> implements OrderEntryDataProvider {
    /**
     * Delay in milliseconds that checkVisibility waits before running the visibility pass; zero
     * posts it without delay, and any other value is also written to the log. It is static, so it
     * applies to every page.
     */
    public static long checkVisibilityDelay = 0L;
    /**
     * The ids of these tags are what setFieldValue matches against each row's
     * getFieldTag().getId(); it stops at the first match, so two rows that report the same id
     * cannot both be reached that way.
     */
    public static final FieldTag noneParam = new FieldTag(0, "");
    public static final FieldTag limitPriceParam = new FieldTag(1, ResourceLookup.getString(AppResources.StringRes.LIMIT_PRICE));
    public static final FieldTag quantityParam = new FieldTag(2, ResourceLookup.getString(AppResources.StringRes.QUANTITY));
    public static final FieldTag displaySizeParam = new FieldTag(3, ResourceLookup.getString(AppResources.StringRes.DISPLAY_SIZE));
    public static final FieldTag trailingAmountParam = new FieldTag(4, ResourceLookup.getString(AppResources.StringRes.TRAILING_AMOUNT));
    public static final FieldTag stopPriceParam = new FieldTag(5, ResourceLookup.getString(AppResources.StringRes.STOP_PRICE));
    public static final FieldTag triggerPriceParam = new FieldTag(18, ResourceLookup.getString(AppResources.StringRes.TRIGGER_PRICE));
    public static final FieldTag priceCapParam = new FieldTag(19, ResourceLookup.getString(AppResources.StringRes.PRICE_CAP));
    public static final FieldTag relOffsetParam = new FieldTag(6, ResourceLookup.getString(AppResources.StringRes.REL_OFFSET));
    public static final FieldTag relPrcOffsetParam = new FieldTag(7, ResourceLookup.getString(AppResources.StringRes.REL_PRC_OFFSET));
    public static final FieldTag timeInForceParam = new FieldTag(8, ResourceLookup.getString(AppResources.StringRes.TIME_IN_FORCE));
    public static final FieldTag profitTakerLimitPriceParam = new FieldTag(9, ResourceLookup.getString(AppResources.StringRes.PROFIT_TAKER_LIMIT_PRICE));
    public static final FieldTag stopLossStopPriceParam = new FieldTag(10, ResourceLookup.getString(AppResources.StringRes.STOP_LOSS_STOP_PRICE));
    public static final FieldTag stopLossTypeParam = new FieldTag(11, ResourceLookup.getString(AppResources.StringRes.STOP_LOSS_TYPE));
    public static final FieldTag stopLossLimitPriceParam = new FieldTag(12, ResourceLookup.getString(AppResources.StringRes.STOP_LOSS_LIMIT_PRICE));
    public static final FieldTag lmtOffsetParam = new FieldTag(13, ResourceLookup.getString(AppResources.StringRes.LMT_OFFSET));
    /**
     * The profit taker and stop loss TIF tags share the time in force label but keep ids of their
     * own, so setFieldValue can reach each TIF row separately; errorText adds the leg name to
     * their errors because the labels alone would read the same.
     */
    public static final FieldTag profitTakerTifParam = new FieldTag(14, ResourceLookup.getString(AppResources.StringRes.TIME_IN_FORCE));
    public static final FieldTag stopLossTifParam = new FieldTag(15, ResourceLookup.getString(AppResources.StringRes.TIME_IN_FORCE));
    public static final FieldTag orderTypeParam = new FieldTag(16, ResourceLookup.getString(AppResources.StringRes.ORDER_TYPE));
    public static final FieldTag trailingUnitParam = new FieldTag(17, "");
    public static final FieldTag DISPLAY_FIELD = displaySizeParam;
    public static final FieldTag TRAILING_AMOUNT_TAG = trailingAmountParam;
    public static final FieldTag TRIGGER_PRICE_TAG = triggerPriceParam;
    /**
     * The profit taker leg is always built as this order type, and its outside RTH check looks up
     * the spec of this type in the order type list.
     */
    private static final OrderType LIMIT_TYPE = OrderType.LIMIT;
    public static final String ATTACH_ORDER_LABEL = ResourceLookup.getString(AppResources.StringRes.ATTACH_ORDER);
    public static final String YES_LABEL = ResourceLookup.getString(AppResources.StringRes.YES);
    public static final String NO_LABEL = ResourceLookup.getString(AppResources.StringRes.NO);
    /** Texts a yes/no switch row shows for true and false. */
    public static final String TRUE_TEXT = YES_LABEL;
    public static final String FALSE_TEXT = NO_LABEL;
    public static final String TIF_LABEL = ResourceLookup.getString(AppResources.StringRes.TIME_IN_FORCE);
    public static final String INVALID_LABEL = ResourceLookup.getString(AppResources.StringRes.INVALID);
    /**
     * Heading of getErrorMessage when more than one shown row fails validation; the single-error
     * case uses a formatted string instead.
     */
    public static final String CORRECT_ERRORS_PLURAL_LABEL =
            ResourceLookup.getString(AppResources.StringRes.CORRECT_ERRORS_BEFORE_SUBMITTING_PLURAL_V2);
    /**
     * Last OrderDisplay given to setRowsData, null until the first call. isNewOrder,
     * isActiveStatus, hasPriceRules, enableRuleFields and the status parts of buildOrderInfo all
     * read it, and finish reapplies it to every row.
     */
    private OrderDisplay abstractOrder;
    /**
     * Set only by finish. While true, setRowsData applies data to every row whatever its modified
     * state, and isEditingLocked reports the page as locked.
     */
    private boolean finalizing;
    /**
     * Set by setVisible along with the scroll view's visibility; buildOrderInfo returns null while
     * it is false.
     */
    private boolean visible;
    /**
     * False until applyOrderRules runs; isEditingLocked keeps every editor locked until then.
     */
    private boolean rulesLoaded;
    private char side; //'B' for Buy and 'S' for Sell
    /**
     * Price rule of the last rules response, stored at the end of applyOrderRules.
     */
    private PriceRule priceRule;
    /**
     * Created lazily by updateAccountDataPanel when the account data container is shown and
     * dropped again when it is hidden, so it may be null.
     */
    private AccountSummaryPanel accountPanel;
    /**
     * disableAll moves the page to 2 and finish to 3. Outside state 1 the main TIF selection is
     * locked, Ask IBot is not allowed, and applyOrderRules does not set a default order type.
     */
    private int uiState = 1; // 1 - normal, 2 - disabled, 3 - finishing
    /**
     * Maps an order type to the editor that receives an amount in applyBaseAmount; filled in
     * initOrderRows. Types not in the map, such as MARKET, make applyBaseAmount do nothing.
     */
    private final Map<OrderType, AbstractValueEditor> orderTypeEditors = new HashMap<>();
    /**
     * Posted by scrollToAttached 200 ms after a change to the attach rows; it expands the app bar
     * and asks for the attached orders container to be brought into view.
     */
    private final Runnable scrollToAttachedTask = new Runnable() {
        @Override
        public void run() {
            OrderPage.this.appBarHelper.expandAndRequestRect(OrderPage.this.attachedOrdersContainer);
        }
    };
    /**
     * Posted by scrollToIbot 200 ms after the Ask IBot toggle changes; it makes the same request
     * for the attached orders container rectangle.
     */
    private final Runnable scrollToIbotTask = new Runnable() {
        @Override
        public void run() {
            OrderPage.this.appBarHelper.expandAndRequestRect(OrderPage.this.attachedOrdersContainer);
        }
    };
    /**
     * Filter set on all three TIF spinners. When the order is not in an active status every TIF
     * passes. For an active order, a TIF passes when both it and the order's current TIF are among
     * TimeInForce.DEFAULTS, or when it equals the order's TIF, so an active order can move only
     * between default values or keep its own.
     */
    private final Filter tifFilter = new Filter() {
        @Override
        public boolean accept(Object element) {
            boolean accepted;
            if (!OrderPage.this.isActiveStatus()) {
                accepted = true;
            } else {
                String tifName;
                if (OrderPage.this.abstractOrder != null && OrderPage.this.abstractOrder.getTimeInForce() != null) {
                    tifName = OrderPage.this.abstractOrder.getTimeInForce().toString();
                } else {
                    tifName = "";
                }
                // An active order that carries no TIF text accepts no candidate at all, leaving
                // the list empty.
                if (LogUtils.isEmpty((CharSequence) tifName)) {
                    accepted = false;
                } else {
                    TimeInForce orderTif = TimeInForce.fromName(tifName, true);
                    List defaults = Arrays.asList(TimeInForce.DEFAULTS);
                    TimeInForce candidateTif = ((TimeInForceSpec) element).getTimeInForce();
                    // Example: an active order whose TIF is in DEFAULTS accepts every default
                    // candidate; if its TIF is not in DEFAULTS, only a candidate equal to that TIF
                    // passes and the other defaults are dropped.
                    accepted = defaults.contains(orderTif) && defaults.contains(candidateTif) ? true
                            : LogUtils.equalsNullSafe(orderTif, candidateTif);
                }
            }
            return accepted;
        }
    };
    private final FieldRow.ManagedCallback changeListener = new FieldRow.ManagedCallback() {
        // Central handler for most rows. While the callback is disabled (ensureVisibleAfterPreview
        // turns it off around its scroll) changes are only logged. Otherwise it classifies the
        // source, updates visibility and order type state, marks the row modified, reacts per row,
        // and last collapses the preview and tells the contract and preset banner about the
        // change.
        @Override
        public void onValueChanged(Object source, Object value) {
            if (!isEnabled()) {
                LogUtils.log("OrderEntryDataHolder.ManagedOrderChangeCallback ignored " + source + "|value" + value, true);
            } else {
                // Any of these sources changes which bracket rows should show, so they all lead to
                // a visibility pass and a scroll to the attached rows.
                boolean attachRowChanged = source == OrderPage.this.profitTakerSwitch || source == OrderPage.this.stopLossSwitch
                        || source == OrderPage.this.attachOrdersToggle || source == OrderPage.this.stopTypeItem;
                boolean askIbotChanged = source == OrderPage.this.askIBotToggle;
                boolean orderTypeChanged = source == OrderPage.this.orderTypeItem;
                // Opening or closing the attach section flags both legs' display status with
                // DISPLAYED_CONTROLS; a switch without a status object is skipped.
                if (source == OrderPage.this.attachOrdersToggle) {
                    AttachOrderDisplayStatus profitTakerStatus = OrderPage.this.profitTakerSwitch.getControlsState();
                    if (profitTakerStatus != null) {
                        profitTakerStatus.addFlag(AttachOrderDisplayStatus.Flag.DISPLAYED_CONTROLS);
                    }
                    AttachOrderDisplayStatus stopLossStatus = OrderPage.this.stopLossSwitch.getControlsState();
                    if (stopLossStatus != null) {
                        stopLossStatus.addFlag(AttachOrderDisplayStatus.Flag.DISPLAYED_CONTROLS);
                    }
                }
                // checkVisibility is posted when the scroll view has a handler, so rows read by
                // the steps below still report their previous visibility; without a handler the
                // pass runs here at once.
                if (orderTypeChanged || attachRowChanged) {
                    OrderPage.this.checkVisibility();
                }
                if (orderTypeChanged) {
                    OrderPage.this.onOrderTypeChanged();
                }
                // The first change to a row marks it modified and refreshes its state; modified
                // rows are then left alone by later setRowsData calls and counted by hasChanges.
                if (source instanceof FieldRow && !((FieldRow) source).isModified()) {
                    ((FieldRow) source).setModified(true);
                    ((FieldRow) source).updateState();
                }
                if (source == OrderPage.this.profitTakerSwitch) {
                    // The attach switches deliver a Boolean, and only turning a leg on fills its
                    // prices and TIF.
                    OrderPage.this.onProfitTakerToggled((Boolean) value);
                } else if (source == OrderPage.this.stopLossSwitch) {
                    OrderPage.this.onStopLossToggled((Boolean) value);
                }
                if (attachRowChanged) {
                    OrderPage.this.scrollToAttached();
                }
                // The IBot row is flipped to the opposite of its current shown state each time the
                // toggle changes.
                if (askIbotChanged) {
                    OrderPage.this.scrollToIbot();
                    OrderPage.this.iBotRowView.setVisible(!OrderPage.this.iBotRowView.isShown());
                }
                // The chain below pairs each source with its follow-up: limit price recomputes the
                // limit offset, the price cap needs nothing more, the limit offset recomputes the
                // limit price, the stop price refreshes trailing stop limit fields, quantity
                // clamps display size, account and allocation refresh the allocation rows, and
                // stop type may request new rules.
                if (source == OrderPage.this.limitPriceItem) {
                    OrderPage.this.updateLmtOffset((Double) value);
                } else if (source != OrderPage.this.priceCapItem) {
                    if (source == OrderPage.this.limitOffsetItem) {
                        OrderPage.this.updateLimitFromOffset((Double) value);
                    } else if (source == OrderPage.this.stopPriceEditor) {
                        OrderPage.this.refreshOrderTypeFields();
                    } else if (source == OrderPage.this.quantityEditor) {
                        OrderPage.this.updateSizeAndPrice();
                    } else if (source == OrderPage.this.accountItem) {
                        Account account = OrderPage.this.accountItem.getSelectedAccount();
                        OrderPage.this.disclaimer.updateAccount(account);
                        // An account with its own allocation method preselects that method before
                        // the allocation and percent change rows re-evaluate their visibility.
                        if (account.getAllocationInfo() != null && account.getAllocationInfo().getMethod() != null) {
                            OrderPage.this.allocationSpinner.setValue(account.getAllocationInfo().getMethod());
                        }
                        OrderPage.this.allocationSpinner.updateVisibility();
                        OrderPage.this.pctChangeItem.updateVisibility();
                        OrderPage.this.contract.onAccountChanged(account);
                    } else if (source == OrderPage.this.allocationSpinner) {
                        OrderPage.this.pctChangeItem.updateVisibility();
                    } else if (source == OrderPage.this.stopTypeItem) {
                        OrderPage.this.onStopTypeChanged();
                    }
                }
                // Any change collapses an expanded preview, so the preview never stays open over
                // values it was not computed for.
                if (OrderPage.this.previewHeader != null && OrderPage.this.previewHeader.isExpanded()) {
                    OrderPage.this.previewHeader.setExpanded(false);
                }
                OrderPage.this.contract.onDataChanged();
                // Once any row is modified, onPresetToggled hides a preset banner that is still in
                // its hideable state.
                OrderPage.this.presetHolder.onPresetToggled(OrderPage.this.hasChanges());
            }
        }
    };
    /**
     * Callback for the TIF and trailing rows. It first runs the common changeListener, then
     * onRowValueChanged with the previous value; a plain onValueChanged passes null as the
     * previous value.
     */
    private final FieldRow.ExtendedCallback valuesListener = new FieldRow.ExtendedCallback() {
        @Override
        public void onValueChanged(Object source, Object value) {
            onValueReplaced(source, value, null);
        }

        @Override
        public void onValueReplaced(Object source, Object value, Object previousValue) {
            OrderPage.this.changeListener.onValueChanged(source, value);
            OrderPage.this.onRowValueChanged(source, value, previousValue);
        }
    };
    /**
     * Bridge to the hosting activity: view lookup, settings, key side character, rule requests and
     * change notifications all go through it.
     */
    private final DialogActivityContract contract;
    private final NestedScrollView scrollView;
    /**
     * The main rows filled in initOrderRows; the page list holds these plus the attached leg rows
     * and the limit offset row, and setMainRowsData applies data to this list only.
     */
    private final ArrayList<FieldRow<?>> rows;
    private final View placeholderView;
    private AppBarLayout appBarLayout;
    private final AppBarExpandHelper appBarHelper;
    /**
     * The buy and sell colours are resolved once here and reused by the slider and preview header
     * styling.
     */
    private int buyTextColor;
    private int buyBackgroundColor;
    private int sellTextColor;
    private int sellBackgroundColor;
    private int buyAccentColor;
    private int sellAccentColor;
    private final StringParamItem statusItem;
    private final OrderParamItemAccount accountItem;
    private final StringParamItem actionItem;
    private final DropDownParamItem decisionMakerRow;
    private final QuantityEditor quantityEditor;
    private final TifSpinner tifItem;
    private final TifSpinner tifProfitTakerItem;
    private final TifSpinner tifStopLossItem;
    private final OrderTypeSpinner orderTypeItem;
    private final StringParamItem orderSubtypeItem;
    private final LimitPriceParamItem limitPriceItem;
    private final PriceCapEditor priceCapItem;
    private final TrailingAmountPriceItem trailingAmountItem;
    private final TrailingAmountUnitItem trailingUnitItem;
    private final AbstractValueEditor stopPriceEditor;
    private final AbstractValueEditor triggerPriceItem;
    private final AbstractValueEditor relOffsetEditor;
    private final RelPctParamItem relPctItem;
    private final OrderParamItemNumeric displaySizeItem;
    private final DropDownParamItem<Character> optAccItem;
    private final View attachedOrdersContainer;
    private final ControlsVisibilityToggle attachOrdersToggle;
    private final ControlsVisibilityToggle askIBotToggle;
    private final ConditionalVisibilityView iBotRowView;
    private final AttachedOrderSwitch profitTakerSwitch;
    private final AttachedOrderSwitch stopLossSwitch;
    private final GroupedButtonsEnabler attachEnabler;
    private final AbstractValueEditor profitTakerPriceItem;
    private final AbstractValueEditor stopLossPriceItem;
    private final DropDownParamItem<StopType> stopTypeItem;
    private final AbstractValueEditor stopLossLimitPriceItem;
    private final LimitOffsetParamItem limitOffsetItem;
    private final OrderPreviewHeader previewHeader;
    private final AllocationMethodSpinner allocationSpinner;
    private final AllocationPctChangeParamItem pctChangeItem;
    private PresetAppliedHolder presetHolder;
    private final DynamicLabelPanel labelPanel;
    private final PendingAccountDisclaimer disclaimer;
    private OrdersChevronDrawable chevron;

    /**
     * Builds every row against its view ids, most of them anonymous subclasses whose hooks read
     * page state, then calls initOrderRows to order them. Rows that read other rows (the TIF
     * spinners, the bracket rows) rely on those being assigned before any callback runs.
     */
    public OrderPage(DialogActivityContract dialogContract) {
        contract = dialogContract;
        scrollView = (NestedScrollView) dialogContract.findViewById(AppResources.ViewIds.oe_scroll);
        rows = new ArrayList<>();
        placeholderView = dialogContract.findViewById(AppResources.ViewIds.placeholder);
        appBarLayout = (AppBarLayout) contract.findViewById(AppResources.ViewIds.appBarLayout);
        appBarHelper = new AppBarExpandHelper(appBarLayout, placeholderView);
        Activity activity = dialogContract.getActivity();
        buyTextColor = ViewUtils.getColor(activity, AppResources.ColorIds.buy_blue_100);
        buyBackgroundColor = ViewUtils.getColor(activity, AppResources.ColorIds.buy_blue_background);
        sellTextColor = ViewUtils.getColor(activity, AppResources.ColorIds.negative_red_100);
        sellBackgroundColor = ViewUtils.getColor(activity, AppResources.ColorIds.negative_red_background);
        buyAccentColor = ViewUtils.getColor(activity, AppResources.ColorIds.buy_blue_5);
        sellAccentColor = ViewUtils.getColor(activity, AppResources.ColorIds.negative_red_5);
        // Status row: a numeric status of 0 shows as empty and any other number as its text;
        // colour and background come from the display when present.
        statusItem = new StringParamItem(dialogContract.getActivity(),
                dialogContract.findViewById(AppResources.ViewIds.LinearLayoutStatusHolder),
                AppResources.ViewIds.TextViewStatusValue) {
            @Override
            public void applyData(Object data) {
                OrderDisplay display = (OrderDisplay) data;
                Object status = display.getStatusText();
                // Example: status 0 shows "", status 5 shows "5", null shows "", and any
                // non-number shows its toString.
                String text = status instanceof Number ? ((Number) status).intValue() == 0 ? "" : status.toString()
                        : status == null ? "" : status.toString();
                getView().setText(text);
                if (display.getStatusColor() != null) {
                    getView().setTextColor(Color2.parse(display.getStatusColor().toString()));
                }
                if (display.getStatusBackground() != null) {
                    // The parsed background is forced to alpha 255, so the status background is
                    // always opaque.
                    getView().setBackgroundColor(Color2.withAlpha(255, Color2.parse(display.getStatusBackground().toString())));
                }
            }
        };
        accountItem = new OrderParamItemAccount(this, dialogContract, changeListener);
        // A Character side is shown as the label of its OrderSide; any other value is shown as
        // text, and null as empty.
        actionItem = new StringParamItem(dialogContract.getActivity(),
                dialogContract.findViewById(AppResources.ViewIds.LinearLayoutActionHolder),
                AppResources.ViewIds.TextViewActionValue) {
            @Override
            public void applyData(Object data) {
                OrderDisplay display = (OrderDisplay) data;
                if (display.getSide() instanceof Character) {
                    Character sideCode = (Character) display.getSide();
                    getView().setText(OrderSide.fromCode(sideCode.charValue()).getLabel());
                } else {
                    getView().setText(display.getSide() == null ? "" : display.getSide().toString());
                }
            }
        };
        // The decision maker row is enabled only while the order has an active status; opening the
        // picker is left to the contract.
        decisionMakerRow = new DecisionMakerRow(dialogContract,
                dialogContract.findViewById(AppResources.ViewIds.LinearLayoutDecisionMakersHolder), changeListener) {
            @Override
            protected boolean isEnabledForOrder() {
                return OrderPage.this.isActiveStatus();
            }

            @Override
            protected void openDecisionMaker() {
                OrderPage.this.getHolderUi().openDecisionMakers();
            }
        };
        quantityEditor = new QuantityEditor(this, dialogContract.getActivity(), null,
                dialogContract.findViewById(AppResources.ViewIds.LinearLayoutQTYHolder),
                AppResources.ViewIds.TextViewQTYValue, AppResources.ViewIds.QtyDropDown, AppResources.ViewIds.QtyEditor,
                AppResources.ViewIds.QtyMinus, AppResources.ViewIds.QtyPlus, changeListener);
        // Main TIF spinner; it reports through valuesListener so onTifChanged receives both the
        // new and the previous TIF.
        tifItem = new TifSpinner(dialogContract, new ArrayList<TimeInForceSpec>(),
                dialogContract.findViewById(AppResources.ViewIds.order_entry_tif_holder), valuesListener, "OE regular") {
            @Override
            public FieldTag getFieldTag() {
                return OrderPage.timeInForceParam;
            }

            @Override
            public boolean isActive() {
                return OrderPage.this.isActiveStatus();
            }

            @Override
            public void onTifSelected(TimeInForceSpec tif, boolean fromField) {
                // A TIF chosen other than from the field, and restricting order types, filters the
                // order type list to those types; a choice from the field drops a TIF-based
                // filter. setItems(null) reloads the list through the current filter.
                if (!fromField && !tif.getOrderTypes().isEmpty()) {
                    OrderPage.this.orderTypeItem.setFilter(new OrderPage.TifOrderTypeCriteria(tif.getOrderTypes()));
                    OrderPage.this.orderTypeItem.setItems((List) null);
                } else if (fromField && OrderPage.this.orderTypeItem.getFilter() instanceof OrderPage.TifOrderTypeCriteria) {
                    OrderPage.this.orderTypeItem.setFilter((Filter) null);
                    OrderPage.this.orderTypeItem.setItems((List) null);
                }
            }

            @Override
            public void updateVisibility() {
                super.updateVisibility();
                // The TIF row hides while the side code maps to the none side.
                setVisible(!OrderSide.fromCode(OrderPage.this.side).isNone());
            }

            @Override
            public boolean isOutsideRthAvailable() {
                return OrderPage.this.isOutsideRthSupported(OrderPage.this.orderTypeItem.getSelectedSpec(),
                        (TimeInForceSpec) OrderPage.this.tifItem.getCurrentValue());
            }

            @Override
            public Object extractSecondaryValue(OrderDisplay display) {
                return display.getOutsideRth();
            }

            @Override
            protected boolean isSelectionLocked() {
                // Selection is locked for read-only rows and whenever the page is disabled or
                // finishing.
                return isReadOnly() || OrderPage.this.uiState != 1;
            }

            @Override
            protected boolean isOptionLocked() {
                return isReadOnly();
            }

            @Override
            public boolean isAlgoAvailable() {
                return OrderPage.this.isAlgoSupported(OrderPage.this.orderTypeItem.getSelectedSpec(),
                        (TimeInForceSpec) OrderPage.this.tifItem.getCurrentValue());
            }

            // Copies the main row's algo flag to both attached TIF rows. Those final fields are
            // null until the constructor assigns them, so a call during construction skips the
            // copy.
            @Override
            public void onStateChanged() {
                if (OrderPage.this.tifProfitTakerItem != null && OrderPage.this.tifStopLossItem != null) {
                    OrderPage.this.tifProfitTakerItem.setAlgoOn(Boolean.valueOf(OrderPage.this.tifItem.isAlgoOn()));
                    OrderPage.this.tifStopLossItem.setAlgoOn(Boolean.valueOf(OrderPage.this.tifItem.isAlgoOn()));
                }
            }
        };
        tifItem.setFilter(tifFilter);
        // Profit taker TIF: never offers outside RTH through supportsOutsideRth, keeps options
        // locked, shows only for a profit taker or bracket, and takes algo availability from the
        // main order type and TIF.
        tifProfitTakerItem = new TifSpinner(dialogContract, new ArrayList<TimeInForceSpec>(),
                dialogContract.findViewById(AppResources.ViewIds.order_entry_tif_profit_taker_holder), valuesListener,
                "OE Profit Taker") {
            @Override
            public FieldTag getFieldTag() {
                return OrderPage.profitTakerTifParam;
            }

            @Override
            public boolean supportsOutsideRth() {
                return false;
            }

            @Override
            public boolean isActive() {
                return OrderPage.this.isActiveStatus();
            }

            @Override
            public void updateVisibility() {
                super.updateVisibility();
                BracketType type = OrderPage.getBracketType(OrderPage.this.profitTakerSwitch, OrderPage.this.stopLossSwitch);
                setVisible(type == BracketType.PROFIT_TAKER || type == BracketType.BRACKET);
            }

            @Override
            protected Object extractValue(OrderDisplay display) {
                return display.getProfitTakerTif();
            }

            @Override
            public boolean isOutsideRthAvailable() {
                // The profit taker is always a limit order, so its outside RTH check uses the
                // LIMIT spec rather than the selected order type.
                return OrderPage.this.isProfitTakerOutsideRthSupported(OrderPage.this.findOrderTypeSpec(OrderPage.LIMIT_TYPE),
                        (TimeInForceSpec) OrderPage.this.tifProfitTakerItem.getCurrentValue());
            }

            @Override
            protected Object extractSecondaryValue(OrderDisplay display) {
                return display.getProfitTakerOutsideRth();
            }

            @Override
            public boolean isAlgoAvailable() {
                return OrderPage.this.isAlgoSupported(OrderPage.this.orderTypeItem.getSelectedSpec(),
                        (TimeInForceSpec) OrderPage.this.tifItem.getCurrentValue());
            }

            @Override
            protected boolean isOptionLocked() {
                return true;
            }
        };
        tifProfitTakerItem.setFilter(tifFilter);
        // Stop loss TIF: isModified is always false, so it never counts in hasChanges and
        // setRowsData never skips it for user edits.
        tifStopLossItem = new TifSpinner(dialogContract, new ArrayList<TimeInForceSpec>(),
                dialogContract.findViewById(AppResources.ViewIds.order_entry_tif_stop_loss_holder), valuesListener,
                "OE Stop Loss") {
            @Override
            public FieldTag getFieldTag() {
                return OrderPage.stopLossTifParam;
            }

            @Override
            public boolean isModified() {
                return false;
            }

            @Override
            public boolean isActive() {
                return OrderPage.this.isActiveStatus();
            }

            @Override
            public void updateVisibility() {
                super.updateVisibility();
                BracketType type = OrderPage.getBracketType(OrderPage.this.profitTakerSwitch, OrderPage.this.stopLossSwitch);
                setVisible(type == BracketType.STOP_LOSS || type == BracketType.BRACKET);
            }

            @Override
            protected Object extractValue(OrderDisplay display) {
                return display.getStopLossTif();
            }

            @Override
            public boolean isOutsideRthAvailable() {
                // Outside RTH for the stop loss uses the spec of the stop type's order type from
                // the order type list; no stop type means not available.
                return OrderPage.this.isStopLossOutsideRthSupported(OrderPage.this.stopTypeItem.getCurrentValue(),
                        (TimeInForceSpec) OrderPage.this.tifStopLossItem.getCurrentValue());
            }

            @Override
            protected Object extractSecondaryValue(OrderDisplay display) {
                return display.getStopLossOutsideRth();
            }

            @Override
            public boolean isAlgoAvailable() {
                return OrderPage.this.isAlgoSupported(OrderPage.this.orderTypeItem.getSelectedSpec(),
                        (TimeInForceSpec) OrderPage.this.tifItem.getCurrentValue());
            }

            @Override
            protected boolean isOptionLocked() {
                return true;
            }
        };
        tifStopLossItem.setFilter(tifFilter);
        // Order type row; it reports straight to changeListener, so a new type triggers a
        // visibility pass and onOrderTypeChanged.
        orderTypeItem = new OrderTypeSpinner(dialogContract, new ArrayList<OrderTypeSpec>(),
                dialogContract.findViewById(AppResources.ViewIds.LinearLayoutOTypeHolder), changeListener) {
            @Override
            public FieldTag getFieldTag() {
                return OrderPage.orderTypeParam;
            }

            @Override
            protected Object extractValue(OrderDisplay display) {
                // The display's order type is under getDescription; getOrderType holds the display size.
                return display.getDescription();
            }

            // Besides visibility by side, each pass refreshes the enabled state from the order
            // status and updates state and extras.
            @Override
            public void updateVisibility() {
                setVisible(!OrderSide.fromCode(OrderPage.this.side).isNone());
                setEnabledState(OrderPage.this.isActiveStatus());
                onStateChanged();
                updateExtras();
            }

            // A failure to build order info for the bot is shown as a short toast with the
            // exception message.
            @Override
            protected void openBotForOrderType() {
                try {
                    BotActivityLauncher.launchBotActivity(OrderPage.this.getHolderUi().getActivity(), "OrderType",
                            OrderPage.this.getHolderUi().getSettings(), OrderPage.this.getOrderInfoForBot());
                } catch (InvalidDataException e) {
                    Toast.makeText(OrderPage.this.getHolderUi().getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected void onBotUnavailable() {
                OrderPage.this.contract.setEnabled(true);
            }

            // The spec is selected a second time only when consumeMidPriceHighlight reports the
            // first Midprice pick for this user; that call also records the highlight as shown.
            @Override
            public void onOrderTypeSelected(OrderTypeSpec spec) {
                if (spec != null && OrderPage.consumeMidPriceHighlight(spec.getOrderType())) {
                    selectOrderType(spec);
                }
            }

            @Override
            protected void selectOrderType(OrderTypeSpec spec) {
                super.selectOrderType(spec);
                // Selecting Midprice is also reported to the contract.
                if (LogUtils.equalsNullSafe(spec.getOrderType(), OrderType.MIDPRICE)) {
                    dialogContract.onMidPriceSelected();
                }
            }
        };
        // The subtype row shows only while its text is not empty.
        orderSubtypeItem = new StringParamItem(dialogContract.getActivity(),
                dialogContract.findViewById(AppResources.ViewIds.order_subtype_holder),
                AppResources.ViewIds.order_subtype_row_value) {
            @Override
            public void applyData(Object data) {
                Object description = ((OrderDisplay) data).getOrderSubtype();
                getView().setText(description == null ? "" : description.toString());
            }

            @Override
            public void updateVisibility() {
                setVisible(LogUtils.isNotEmpty(getView().getText()));
            }
        };
        limitPriceItem = new LimitPriceParamItem(dialogContract, changeListener, this);
        priceCapItem = new PriceCapEditor(dialogContract, changeListener, this) {
            @Override
            public void applyValue(Double newValue) {
                // For an active order, an empty cap is stored as the rule's none value instead of
                // null when the editor allows an empty cap.
                super.applyValue(newValue == null && isEmptyValueAllowed() && OrderPage.this.isActiveStatus()
                        ? PriceRule.NONE_VALUE : newValue);
            }
        };
        // The trailing amount and unit are valid only as a pair: each row's validity also checks
        // the other, so both rows show invalid when either value is.
        trailingAmountItem = new TrailingAmountPriceItem(dialogContract, valuesListener, this) {
            @Override
            protected void updateValidity() {
                applyValidity(isValidValue(getDoubleValue())
                        && OrderPage.this.trailingUnitItem.isValid(OrderPage.this.trailingUnitItem.getCurrentValue()));
            }
        };
        trailingUnitItem = new TrailingAmountUnitItem(dialogContract, valuesListener, this) {
            @Override
            public FieldTag getFieldTag() {
                return OrderPage.trailingUnitParam;
            }

            @Override
            protected void updateValidity() {
                applyValidity(isValid(getCurrentValue())
                        && OrderPage.this.trailingAmountItem.isValidValue(OrderPage.this.trailingAmountItem.getDoubleValue()));
            }
        };
        stopPriceEditor = new StopPriceEditor(dialogContract, changeListener, this);
        triggerPriceItem = new TriggerPriceItem(dialogContract, changeListener, this) {
            @Override
            public boolean isActive() {
                return OrderPage.this.isActiveStatus();
            }
        };
        relOffsetEditor = new RelOffsetEditor(dialogContract, changeListener, this);
        relPctItem = new RelPctParamItem(dialogContract, changeListener, this);
        displaySizeItem = new OrderParamItemNumeric(this, dialogContract.getActivity(), null,
                dialogContract.findViewById(AppResources.ViewIds.LinearLayoutDSizeHolder),
                AppResources.ViewIds.TextViewDSizeValue, changeListener);
        // Option account row. Values are Characters from OptAccLabels.TYPE_CODES and are shown
        // through describeCode. An unknown list item parses to '?', and every code is accepted as
        // valid.
        optAccItem = new DropDownParamItem(dialogContract, new ArrayList<>(),
                dialogContract.findViewById(AppResources.ViewIds.LinearLayoutOptAccHolder), AppResources.ViewIds.SpinnerOptAcc,
                AppResources.ViewIds.TextViewOptAccValue, AppResources.ViewIds.SpinnerOptAccLabel, changeListener) {
            @Override
            protected Object parseValue(String value) {
                return codeFromLabel(value);
            }

            @Override
            protected String formatValue(Object value) {
                return labelFromCode((Character) value);
            }

            @Override
            protected Object parseItem(String value) {
                return fallbackCode(value);
            }

            @Override
            public boolean isValid(Object value) {
                return isValidCode((Character) value);
            }

            // Searches TYPE_CODES in order for the code whose description equals the label and
            // returns null when none matches.
            protected Character codeFromLabel(String label) {
                char[] codes = OptAccLabels.TYPE_CODES;
                Character code;
                for (char candidate : codes) {
                    code = candidate;
                    if (OptAccLabels.describeCode(code).equals(label)) {
                        return code;
                    }
                }
                code = null;
                return code;
            }

            protected String labelFromCode(Character code) {
                return OptAccLabels.describeCode(code);
            }

            @Override
            public void bindModel(Object model) {
                applyData(model);
            }

            @Override
            public void applyData(Object data) {
                // The display may carry the code itself or its label text; the text is converted
                // back through codeFromLabel.
                Object optAcc = ((OrderDisplay) data).getOptAcc();
                if (optAcc instanceof Character) {
                    setValue((Character) optAcc);
                } else {
                    setValue(optAcc != null ? codeFromLabel(optAcc.toString()) : null);
                }
            }

            @Override
            public void updateVisibility() {
                ObjectVector optAccTypes;
                if (getRules() != null) {
                    optAccTypes = getRules().getOptAccTypes();
                } else {
                    optAccTypes = null;
                }
                // Shown when the rules offer at least one type, or when the row is read-only and
                // already holds a value.
                setVisible(optAccTypes != null && optAccTypes.size() > 0 || isReadOnly() && getCurrentValue() != null);
            }

            // Visibility depends on the read-only state, so it is recomputed each time the
            // disabled flag changes.
            @Override
            public void setDisabled(boolean disabled) {
                super.setDisabled(disabled);
                updateVisibility();
            }

            @Override
            protected int getRowIdRes() {
                return AppResources.ViewIds.hidden_focus_requester_opt_acc;
            }

            protected Character fallbackCode(String value) {
                return '?';
            }

            public boolean isValidCode(Character code) {
                return true;
            }
        };
        attachedOrdersContainer = dialogContract.findViewById(AppResources.ViewIds.attached_orders_container);
        View attachOrdersButton = dialogContract.findViewById(AppResources.ViewIds.attachOrdersButton);
        // The attach orders button shows only while it is not yet expanded and an order type has a
        // value; once expanded it hides itself.
        attachOrdersToggle = new ControlsVisibilityToggle(attachOrdersButton, dialogContract.getActivity(), changeListener,
                orderTypeItem) {
            @Override
            public void updateVisibility() {
                if (!isActive() && OrderPage.this.orderTypeItem.isValueSet()) {
                    super.updateVisibility();
                } else {
                    setVisible(false);
                }
            }
        };
        View askIbotButton = dialogContract.findViewById(AppResources.ViewIds.askIBotButton);
        // With the IBot shortcuts feature off the button view is hidden, though the toggle around
        // it is still created.
        if (!TradingControl.getInstance().getFeatures().isIbotShortcuts()) {
            askIbotButton.setVisibility(View.GONE);
        }
        askIBotToggle = new ControlsVisibilityToggle(askIbotButton, dialogContract.getActivity(), changeListener,
                orderTypeItem) {
            @Override
            public void updateVisibility() {
                if (!isActive() && OrderPage.this.orderTypeItem.isValueSet()) {
                    super.updateVisibility();
                } else {
                    setVisible(false);
                }
            }
        };
        View iBotRow = dialogContract.findViewById(AppResources.ViewIds.iBotRow);
        View iBotSeparator = dialogContract.findViewById(AppResources.ViewIds.iBotSeparator);
        // The IBot row starts hidden; updateAskIbotRow then sets both the toggle and the row from
        // isAskIBotAllowed.
        iBotRowView = new ConditionalVisibilityView(iBotRow, iBotSeparator, dialogContract.getActivity(), changeListener);
        iBotRowView.setVisible(false);
        updateAskIbotRow();
        ((TextView) iBotRow.findViewById(AppResources.ViewIds.iBotRowLabel))
                .setText(AppResources.StringRes.ACCESS_IBOT_OPTIONS);
        TextView advOptionsView = (TextView) iBotRow.findViewById(AppResources.ViewIds.iBotAdvOptions);
        advOptionsView.setText(AppResources.StringRes.MORE_ORDER_TYPES_ON_IBOT);
        advOptionsView.setLines(4);
        ((Button) iBotRow.findViewById(AppResources.ViewIds.askIBotLink)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    BotActivityLauncher.launchBotActivity(OrderPage.this.getHolderUi().getActivity(), "OrderParams",
                            OrderPage.this.getHolderUi().getSettings(), OrderPage.this.getOrderInfoForBot());
                } catch (InvalidDataException e) {
                    Toast.makeText(OrderPage.this.getHolderUi().getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        View profitTakerRow = dialogContract.findViewById(AppResources.ViewIds.attachProfitTakerRow);
        View profitTakerSeparator = dialogContract.findViewById(AppResources.ViewIds.attachProfitTakerSeparator);
        // Profit taker switch: its value comes from the display's attached flag, and hasFlag tests
        // the profit taker bit of a bracket flag.
        profitTakerSwitch = new AttachedOrderSwitch(profitTakerRow, AppResources.ViewIds.attachProfitTakerSwitch,
                profitTakerSeparator, attachOrdersToggle, dialogContract.getActivity(), changeListener, orderTypeItem) {
            @Override
            protected Object extractValue(OrderDisplay display) {
                return display.getProfitTakerAttached();
            }

            @Override
            protected boolean hasFlag(int flag) {
                return BracketCheckBase.BracketLeg.PROFIT_TAKER.isSetIn(flag);
            }
        };
        View stopLossRow = dialogContract.findViewById(AppResources.ViewIds.attachStopLossRow);
        View stopLossSeparator = dialogContract.findViewById(AppResources.ViewIds.attachStopLossSeparator);
        stopLossSwitch = new AttachedOrderSwitch(stopLossRow, AppResources.ViewIds.attachStopLossSwitch, stopLossSeparator,
                attachOrdersToggle, dialogContract.getActivity(), changeListener, orderTypeItem) {
            @Override
            protected Object extractValue(OrderDisplay display) {
                return display.getStopLossAttached();
            }

            @Override
            protected boolean hasFlag(int flag) {
                return BracketCheckBase.BracketLeg.STOP_LOSS.isSetIn(flag);
            }
        };
        View attachDescription = dialogContract.findViewById(AppResources.ViewIds.attachOrderDescription);
        // Groups the attach description with the order type, attach toggle, IBot row and both
        // switches; as a row it takes part in each visibility pass.
        attachEnabler = new GroupedButtonsEnabler<>(attachDescription, dialogContract.getActivity(), orderTypeItem,
                attachOrdersToggle, iBotRowView, profitTakerSwitch, stopLossSwitch);
        // Profit taker limit price, shown only for a profit taker or bracket; applyData sets the
        // raw value from the display without going through the parser.
        profitTakerPriceItem = new DoubleListSpinnerBase(this, dialogContract, null,
                dialogContract.findViewById(AppResources.ViewIds.TargetPriceHolder), AppResources.ViewIds.EditTargetPrice,
                AppResources.ViewIds.TextViewTargetPriceValue, changeListener, AppResources.ViewIds.TargetPriceDropDown,
                AppResources.ViewIds.TargetPriceEditor, AppResources.ViewIds.TargetPriceMinus,
                AppResources.ViewIds.TargetPricePlus, AppResources.ViewIds.RowLabel,
                AppResources.StringRes.PROFIT_TAKER_LIMIT_PRICE) {
            @Override
            public FieldTag getFieldTag() {
                return OrderPage.profitTakerLimitPriceParam;
            }

            protected boolean isAttachedOrderPrice() {
                return true;
            }

            @Override
            public void applyData(Object data) {
                setRawValue(((OrderDisplay) data).getProfitTakerPrice());
            }

            @Override
            public void updateVisibility() {
                BracketType type = OrderPage.getBracketType(OrderPage.this.profitTakerSwitch, OrderPage.this.stopLossSwitch);
                setVisible(type == BracketType.PROFIT_TAKER || type == BracketType.BRACKET);
            }

            @Override
            public String toString() {
                return "TargetPrice[OrderParamItemPrice]";
            }

            @Override
            protected int getRowIdRes() {
                return AppResources.ViewIds.hidden_focus_requester_target_price;
            }
        };
        // Stop loss stop price, shown only for a stop loss or bracket.
        stopLossPriceItem = new DoubleListSpinnerBase(this, dialogContract, null,
                dialogContract.findViewById(AppResources.ViewIds.StopPriceHolder), AppResources.ViewIds.EditStopPrice,
                AppResources.ViewIds.TextViewStopPriceValue, changeListener, AppResources.ViewIds.StopLossDropDown,
                AppResources.ViewIds.StopLossEditor, AppResources.ViewIds.StopLossMinus, AppResources.ViewIds.StopLossPlus,
                AppResources.ViewIds.RowLabel, AppResources.StringRes.STOP_LOSS_STOP_PRICE) {
            @Override
            public FieldTag getFieldTag() {
                return OrderPage.stopLossStopPriceParam;
            }

            protected boolean isAttachedOrderPrice() {
                return true;
            }

            @Override
            public void applyData(Object data) {
                setRawValue(((OrderDisplay) data).getStopLossPrice());
            }

            @Override
            public void updateVisibility() {
                BracketType type = OrderPage.getBracketType(OrderPage.this.profitTakerSwitch, OrderPage.this.stopLossSwitch);
                setVisible(type == BracketType.STOP_LOSS || type == BracketType.BRACKET);
            }

            @Override
            public String toString() {
                return "StopPrice[OrderParamItemPrice]";
            }

            @Override
            protected int getRowIdRes() {
                return AppResources.ViewIds.hidden_focus_requester_loss_stop_price;
            }
        };
        // Stop loss type. Text that is not a known type parses to StopType.INVALID; bindModel
        // converts the display's type text through StopType.fromString and clears the value when
        // the display has none.
        stopTypeItem = new DropDownParamItem(dialogContract, StopType.getStopTypes(),
                dialogContract.findViewById(AppResources.ViewIds.StopTypeHolder), AppResources.ViewIds.SpinnerStopType,
                AppResources.ViewIds.TextViewStopTypeValue, AppResources.ViewIds.SpinnerStopTypeLabel, changeListener) {
            @Override
            protected Object parseValue(String value) {
                return stopTypeOf(value);
            }

            @Override
            protected String formatValue(Object value) {
                return labelOf((StopType) value);
            }

            @Override
            protected Object parseItem(String value) {
                return fallbackStopType(value);
            }

            @Override
            public FieldTag getFieldTag() {
                return OrderPage.stopLossTypeParam;
            }

            public boolean supportsOutsideRth() {
                return false;
            }

            protected String labelOf(StopType type) {
                return type != null ? type.getToken() : "";
            }

            protected StopType stopTypeOf(String value) {
                return StopType.fromString(value);
            }

            @Override
            public void bindModel(Object data) {
                Object type = ((OrderDisplay) data).getStopLossType();
                if (type != null) {
                    setValue(stopTypeOf(type.toString()));
                } else {
                    setValue((StopType) null);
                }
            }

            protected StopType fallbackStopType(String value) {
                return StopType.INVALID;
            }

            @Override
            public void updateVisibility() {
                BracketType type = OrderPage.getBracketType(OrderPage.this.profitTakerSwitch, OrderPage.this.stopLossSwitch);
                setVisible(type == BracketType.STOP_LOSS || type == BracketType.BRACKET);
            }

            @Override
            public String toString() {
                return "StopType[OrderParamItemDropDown]";
            }

            @Override
            protected int getRowIdRes() {
                return AppResources.ViewIds.hidden_focus_requester_stop_type;
            }
        };
        stopLossLimitPriceItem = new DoubleListSpinnerBase(this, dialogContract, null,
                dialogContract.findViewById(AppResources.ViewIds.StopLimitPriceHolder), AppResources.ViewIds.EditStopLimitPrice,
                AppResources.ViewIds.TextViewStopLimitPriceValue, changeListener, AppResources.ViewIds.StopLossLimitDropDown,
                AppResources.ViewIds.StopLossLimitEditor, AppResources.ViewIds.StopLossLimitMinus,
                AppResources.ViewIds.StopLossLimitPlus, AppResources.ViewIds.RowLabel,
                AppResources.StringRes.STOP_LOSS_LIMIT_PRICE) {
            @Override
            public FieldTag getFieldTag() {
                return OrderPage.stopLossLimitPriceParam;
            }

            protected boolean isAttachedOrderPrice() {
                return true;
            }

            @Override
            public void applyData(Object data) {
                setRawValue(((OrderDisplay) data).getStopLossLimitPrice());
            }

            @Override
            public void updateVisibility() {
                // The stop limit price shows only while the stop type row is shown and set to
                // STOP_LIMIT; checkVisibility reaches the stop type row first, so the check reads
                // its fresh state.
                setVisible(OrderPage.this.stopTypeItem.isShown()
                        ? (StopType) OrderPage.this.stopTypeItem.getCurrentValue() == StopType.STOP_LIMIT : false);
            }

            @Override
            public String toString() {
                return "stopLimitPrice[OrderParamItemPrice]";
            }

            @Override
            protected int getRowIdRes() {
                return AppResources.ViewIds.hidden_focus_requester_stp_lmt_price;
            }
        };
        limitOffsetItem = new LimitOffsetParamItem(contract, changeListener, this);
        // Without the preview feature the header is null and its container is hidden; every
        // preview method on the page checks for null.
        if (TradingControl.getInstance().getFeatures().isPreviewEnabled()) {
            previewHeader = new OrderPreviewHeader(contract);
        } else {
            previewHeader = null;
            contract.findViewById(AppResources.ViewIds.preview_panel_container).setVisibility(View.GONE);
        }
        allocationSpinner = new AllocationMethodSpinner(this, AllocationMethod.getSelectableMethods(),
                dialogContract.findViewById(AppResources.ViewIds.order_entry_allocation_method_holder), changeListener);
        pctChangeItem = new AllocationPctChangeParamItem(dialogContract, changeListener, this);
        presetHolder = new PresetAppliedHolder(dialogContract);
        labelPanel = new DynamicLabelPanel(dialogContract.getActivity(),
                (ViewGroup) dialogContract.findViewById(AppResources.ViewIds.algo_params));
        View decorView = contract.getActivity().getWindow().getDecorView();
        // After the disclaimer is dismissed, onDataChanged is posted on the decor view so the
        // contract re-evaluates once the dismissal has finished.
        disclaimer = new PendingAccountDisclaimer(decorView, null) {
            @Override
            protected void onDismiss() {
                super.onDismiss();
                decorView.post(new Runnable() {
                    @Override
                    public void run() {
                        OrderPage.this.contract.onDataChanged();
                    }
                });
            }
        };
        chevron = new OrdersChevronDrawable();
        // Runs last because it adds the rows to the lists and configures them, which needs every
        // field assigned.
        initOrderRows();
    }

    public boolean hasEditableOrder() {
        return abstractOrder != null && abstractOrder.isEditable();
    }

    public boolean isModifiable() {
        return abstractOrder != null && !abstractOrder.isReadOnly();
    }

    public boolean isOrderActive() {
        return abstractOrder != null && abstractOrder.isActive();
    }

    public boolean isOrderOpen() {
        return abstractOrder != null && abstractOrder.isOpen();
    }

    /**
     * True only for a valid order whose price rules list is not empty.
     */
    public boolean hasPriceRules() {
        if (abstractOrder != null && abstractOrder.isValid()) {
            List tags = (List) abstractOrder.getPriceRulesList();
            if (tags != null && !tags.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * An order without price rules gives false even for an empty tag list; with rules, every tag's
     * getTag() value must be in the list, so an empty tag list gives true.
     */
    public boolean containsAllTags(List<FixTags.FixTag> tags) {
        if (abstractOrder != null && abstractOrder.isValid()) {
            List selectedTags = (List) abstractOrder.getPriceRulesList();
            if (selectedTags != null && !selectedTags.isEmpty()) {
                for (FixTags.FixTag tag : tags) {
                    if (!selectedTags.contains(tag.getTag())) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Whether any of the tags is among the price rules of the order shown.
     */
    public boolean matchesAnyType(List<FixTags.FixTag> tags) {
        // An empty tag list gives false, as does an order without a price rules list.
        if (abstractOrder != null && abstractOrder.isValid()) {
            List selectedTags = (List) abstractOrder.getPriceRulesList();
            if (selectedTags != null) {
                for (FixTags.FixTag tag : tags) {
                    if (selectedTags.contains(tag.getTag())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** True while no valid order is shown, so the page describes a new order. */
    public boolean isNewOrder() {
        return abstractOrder == null || !abstractOrder.isValid();
    }

    public Account getSelectedAccount() {
        return accountItem != null ? accountItem.getSelectedAccount() : null;
    }

    @Override
    public char getSide() {
        return side;
    }

    /**
     * Fund quantities are formatted by the side: 'S' (sell) allows fractional shares.
     */
    public char getFormatCode() {
        return side;
    }

    /**
     * Follows the order type only: the stop price row applies to the stop types listed in
     * isStopType.
     */
    public boolean isStopPriceVisible() {
        return isStopType();
    }

    public PriceRule getPriceRule() {
        return priceRule;
    }

    /**
     * These raw getters return the editor's value object, not a parsed double, and may be null.
     */
    public Object getTargetPriceRaw() {
        return limitPriceItem.getValue();
    }

    public Object getStopPriceRaw() {
        return stopPriceEditor.getValue();
    }

    public Object getTriggerPriceRaw() {
        return triggerPriceItem.getValue();
    }

    public Object getPriceCapRaw() {
        return priceCapItem.getValue();
    }

    // The order screens and the chart trader reach the page under these names.

    public Object getLimitPrice() {
        return getTargetPriceRaw();
    }

    public Object getLimitPriceObject() {
        return getTargetPriceRaw();
    }

    public Object getStopPrice() {
        return getStopPriceRaw();
    }

    public Object getStopPriceObject() {
        return getStopPriceRaw();
    }

    public Object getTriggerPrice() {
        return getTriggerPriceRaw();
    }

    public Object getTriggerPriceObject() {
        return getTriggerPriceRaw();
    }

    public Object getPriceCap() {
        return getPriceCapRaw();
    }

    public Object getPriceCapObject() {
        return getPriceCapRaw();
    }

    /**
     * The price is set as the editor's default value, not as a user edit, so the row is not marked
     * modified.
     */
    public void setLimitPrice(double price) {
        setTargetPrice(price);
    }

    public void setStopPrice(Double price) {
        setAuxPrice(price);
    }

    public OrderType getOrderType() {
        return getCurrentOrderType();
    }

    public Account getAccount() {
        return getSelectedAccount();
    }

    public Account getCurrentAccount() {
        return getSelectedAccount();
    }

    public char getSideChar() {
        return getSide();
    }

    /**
     * Same test as isEditingLocked, under the name other screens use.
     */
    public boolean isLocked() {
        return isEditingLocked();
    }

    /**
     * @return true when the user changed any row
     */
    public boolean isModified() {
        return hasChanges();
    }

    public boolean isEditable() {
        return hasEditableOrder();
    }

    public boolean isFinalizing() {
        return finalizing;
    }

    public boolean isAttachedExpanded() {
        return isAttachOrdersActive();
    }

    public void setAttachedExpanded(boolean expanded) {
        setAttachOrdersExpanded(expanded);
    }

    public boolean isIbotExpanded() {
        return isAskIbotActive();
    }

    public void setIbotExpanded(boolean expanded) {
        setAskIbotExpanded(expanded);
    }

    public boolean isPreviewExpanded() {
        return isPreviewShown();
    }

    public void setPreviewVisible(boolean visible) {
        setPreviewExpanded(visible);
    }

    public void attachButton(FloatingActionButton button) {
        setupPreviewButton(button);
    }

    /**
     * The slider for a new order and the one for a modification get the same setup.
     */
    public void attachSlider(TwsSlider slider) {
        setupSlider(slider);
    }

    public void attachModifySlider(TwsSlider slider) {
        setupSlider(slider);
    }

    public void updateIbotRow() {
        updateAskIbotRow();
    }

    public void refreshRows() {
        refreshFields();
    }

    public void refreshAll() {
        refreshFields();
    }

    public void refreshVisibility() {
        checkVisibility();
    }

    public void refreshAccountData() {
        updateAccountDataPanel();
    }

    /**
     * Commits text still being typed into a row.
     */
    public void syncFields() {
        commitFocusedEditor();
    }

    public void scrollToBottom() {
        ensureVisibleAfterPreview();
    }

    /**
     * Drops every row's listeners; the page is not used afterwards.
     */
    public void release() {
        clearListeners();
    }

    public boolean isAttachOrdersActive() {
        return attachOrdersToggle.isActive();
    }

    public boolean isAskIbotActive() {
        return askIBotToggle.isActive();
    }

    public boolean isPreviewShown() {
        return previewHeader != null ? previewHeader.isExpanded() : false;
    }

    /**
     * True only while the preview is expanded and its header allows a preview.
     */
    public boolean isPreviewLoading() {
        return isPreviewShown() && previewHeader.isPreviewAllowed();
    }

    /**
     * With adjustment rules, prices for attached legs and order type changes are asked from the
     * server through requestOrderRules instead of being set locally.
     */
    public boolean hasAdjustmentRules() {
        OrderRulesResponse rules = contract.getOrderRulesResponse();
        return rules != null && rules.hasAdjustmentRules();
    }

    public void setAttachOrdersExpanded(boolean expanded) {
        attachOrdersToggle.setExpanded(expanded);
    }

    public void setAskIbotExpanded(boolean expanded) {
        // Ignored unless Ask IBot is allowed; otherwise the toggle and the row are set together.
        if (isAskIBotAllowed()) {
            askIBotToggle.setExpanded(expanded);
            iBotRowView.setVisible(expanded);
        }
    }

    /**
     * Allowed only with the shortcuts feature on, the page in its normal state, and the user
     * preference enabled.
     */
    private boolean isAskIBotAllowed() {
        return TradingControl.getInstance().getFeatures().isIbotShortcuts() && uiState == 1
                && AppPreferences.INSTANCE.isAskIbotInOe();
    }

    public PresetAppliedHolder getPresetHolder() {
        return presetHolder;
    }

    private String getPresetState() {
        return presetHolder.getPresetAppliedHidden();
    }

    public void setSide(char side) {
        this.side = side;
    }

    /**
     * A leg counts only when its switch is both shown and on. Both on gives BRACKET, one gives its
     * own type, and neither gives NONE.
     */
    private static BracketType getBracketType(AttachedOrderSwitch profitTaker, AttachedOrderSwitch stopLoss) {
        Boolean profitTakerOn = profitTaker.isShown() && profitTaker.isActive();
        Boolean stopLossOn = stopLoss.isShown() && stopLoss.isActive();
        return profitTakerOn.booleanValue() && stopLossOn.booleanValue() ? BracketType.BRACKET
                : profitTakerOn.booleanValue() ? BracketType.PROFIT_TAKER
                : stopLossOn.booleanValue() ? BracketType.STOP_LOSS : BracketType.NONE;
    }

    /**
     * Dispatches the second step of valuesListener: the main TIF goes to onTifChanged, the
     * attached TIFs only refresh visibility, the trailing pair recompute the stop price, and any
     * other source is logged as unexpected.
     */
    private void onRowValueChanged(Object source, Object value, Object previousValue) {
        if (source == tifItem) {
            onTifChanged((TimeInForceSpec) value, (TimeInForceSpec) previousValue);
        } else if (source != tifProfitTakerItem && source != tifStopLossItem) {
            if (source == trailingAmountItem) {
                onTrailingAmountChanged((Double) value, (Double) previousValue);
            } else if (source == trailingUnitItem) {
                onTrailingUnitChanged((String) value, (String) previousValue);
            } else {
                LogUtils.logFailure("Unexpected callback from:" + source);
            }
        } else {
            checkVisibility();
        }
    }

    /**
     * @return true while the order entry page is shown
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * @return the entered limit price
     */
    public Double getLimitPriceValue() {
        return limitPriceItem.getDoubleValue();
    }

    public boolean isRulesLoaded() {
        return rulesLoaded;
    }

    protected DialogActivityContract getHolderUi() {
        return contract;
    }

    /**
     * Locked when the selected order type is unsupported, the page is finishing, rules have not
     * arrived, there is no order data, or the order is not editable.
     */
    public boolean isEditingLocked() {
        return !isOrderTypeSupported() || finalizing || !rulesLoaded || abstractOrder == null || !abstractOrder.isEditable();
    }

    /**
     * The panel is shown only with the account data preference on and an allocation group present
     * and loaded; it is created once and dropped whenever the container is hidden.
     */
    public void updateAccountDataPanel() {
        View accountDataContainer = contract.findViewById(AppResources.ViewIds.account_data_container);
        if (accountDataContainer != null) {
            if (AppPreferences.INSTANCE.isOrderEditAccountData()
                    && TradingControl.getInstance().getAllocationHolder().getGroup() != null
                    && TradingControl.getInstance().getAllocationHolder().isLoaded()) {
                accountDataContainer.setVisibility(View.VISIBLE);
                if (accountPanel == null) {
                    accountPanel = new AccountSummaryPanel(accountDataContainer);
                }
            } else {
                accountDataContainer.setVisibility(View.GONE);
                if (accountPanel != null) {
                    accountPanel = null;
                }
            }
        }
    }

    /**
     * Group orders are recognised by the selected account's allocation type, not by the allocation
     * spinner.
     */
    boolean isGroupAccount() {
        Account account;
        if (accountItem != null) {
            account = accountItem.getSelectedAccount();
        } else {
            account = null;
        }
        return account != null && account.getType() == AllocationDetailsHolder.AllocationType.GROUP;
    }

    /**
     * The allocation method counts only for a group account; a single account gives null.
     */
    AllocationMethod getAllocationMethod() {
        return isGroupAccount() ? (AllocationMethod) allocationSpinner.getCurrentValue() : null;
    }

    /**
     * @return true when the order goes to an allocation group rather than a single account
     */
    public boolean hasGroupOrder() {
        return isGroupAccount();
    }

    /**
     * @return the allocation method of a group order, null for a single account
     */
    public AllocationMethod getGroupAccount() {
        return getAllocationMethod();
    }

    /**
     * Re-evaluates which rows show for the current account and order type.
     */
    public void refreshFields() {
        checkVisibility();
    }

    /**
     * Pins every row, so setRowsData keeps applying data to them despite user edits; disables the
     * account and allocation rows, shows status and action, clears the attached prices, resets the
     * order type and moves the page to the disabled state.
     */
    public void disableAll() {
        for (FieldRow<?> row : this) {
            row.setPinned(true);
        }
        if (accountItem != null) {
            accountItem.setDisabled(true);
        }
        allocationSpinner.setDisabled(true);
        pctChangeItem.setDisabled(true);
        optAccItem.setDisabled(true);
        statusItem.setVisible(true);
        actionItem.setVisible(true);
        stopLossLimitPriceItem.setValue((Double) null);
        stopLossPriceItem.setValue((Double) null);
        profitTakerPriceItem.setValue((Double) null);
        iBotRowView.setVisible(false);
        orderTypeItem.reset();
        uiState = 2;
        updateAskIbotRow();
    }

    /**
     * Only when the order type row is disabled and has no filter yet. The filter keeps the type
     * itself plus one fallback: LIMIT and STOP also keep MARKET, and STOP_LIMIT also keeps LIMIT.
     * Example: a STOP field leaves STOP and MARKET in the list.
     */
    public void applyOrderTypeFilter(Object field, boolean reload) {
        if (field instanceof OrderTypeSpec && orderTypeItem.isDisabled() && orderTypeItem.getFilter() == null) {
            OrderType type = ((OrderTypeSpec) field).getOrderType();
            orderTypeItem.setFilter(new Filter() {
                @Override
                public boolean accept(Object element) {
                    OrderType compared = ((OrderTypeSpec) element).getOrderType();
                    return type == compared || type == OrderType.LIMIT && compared == OrderType.MARKET
                            || type == OrderType.STOP && compared == OrderType.MARKET
                            || type == OrderType.STOP_LIMIT && compared == OrderType.LIMIT;
                }
            });
            if (reload) {
                orderTypeItem.setItems((List) null);
            }
        }
    }

    /**
     * Removes whatever filter is set, a TIF-based one included, but only while the order type row
     * is disabled.
     */
    public void clearOrderTypeFilter(boolean reload) {
        if (orderTypeItem.isDisabled() && orderTypeItem.getFilter() != null) {
            orderTypeItem.setFilter((Filter) null);
            if (reload) {
                orderTypeItem.setItems((List) null);
            }
        }
    }

    public boolean canSubmit() {
        return hasEditableOrder() && isModifiable();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        scrollView.setVisibility(this.visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Finds the first row whose tag id matches, sets the value, marks it touched and calls its
     * callback as if the user had changed it, passing the previous value to extended callbacks; no
     * matching row means no change.
     */
    public void setFieldValue(int id, Object value) {
        for (FieldRow<?> row : this) {
            if (row.getFieldTag().getId() != id) {
                continue;
            }
            Object previousValue = row.getCurrentValue();
            ((FieldRow) row).setValue(value);
            row.setTouched(true);
            FieldRow.Listener callback = row.getCallback();
            if (callback instanceof FieldRow.ExtendedCallback) {
                ((FieldRow.ExtendedCallback) callback).onValueReplaced(row, value, previousValue);
            } else {
                callback.onChanged(row, value);
            }
            break;
        }
    }

    /** Applies rules for the side already chosen on the page. */
    public void loadRules(OrderRulesResponse rules) {
        applyOrderRules(rules, side);
    }

    /**
     * Stores the side first because visibility checks of the TIF and order type rows read it. The
     * drop-down rules and data-valid flags go in before rulesLoaded is set, and the price rule is
     * stored only at the end.
     */
    public void applyOrderRules(OrderRulesResponse rules, char side) {
        this.side = side;
        if (accountItem != null) {
            accountItem.applyRules(rules);
        }
        for (FieldRow<?> row : this) {
            if (row instanceof DropDownParamItem) {
                ((DropDownParamItem) row).applyRules(rules);
            }
            // With the rules in, the editors' data is valid: a row changed by the user (active) stays
            // complete, so its editor takes touches and keys again (onDataChanged).
            if (row instanceof EditableParamItem || row instanceof DropDownParamItem) {
                row.setDataValid(true);
            }
        }
        rulesLoaded = true;
        // The row offers the registry's makers and the default one; the registry keeps its own list.
        List<DecisionMakerRegistry.DecisionMaker> makers = DecisionMakerRegistry.INSTANCE.copyMakers();
        makers.add(DecisionMakerRow.defaultDecisionMaker);
        decisionMakerRow.setItems(makers);
        quantityEditor.applySizeRules(rules);
        displaySizeItem.applySizeRules(rules);
        // The same list object goes to all three TIF spinners; toTifList falls back to
        // TimeInForce.DEFAULTS when the rules give none.
        ArrayList<TimeInForceSpec> tifs = toTifList(rules.getTifSpecs());
        tifItem.setItems(tifs);
        tifProfitTakerItem.setItems(tifs);
        tifStopLossItem.setItems(tifs);
        orderTypeItem.setItems(toOrderTypeList(rules.getOrderTypes(true)));
        // A default order type is set only while the page is in its normal state, not when
        // disabled or finishing.
        if (uiState == 1) {
            orderTypeItem.setDefaultValue(new OrderTypeSpec(OrderType.DEFAULT.getName()));
        }
        ObjectVector optAccTypes = rules.getOptAccTypes();
        if (optAccTypes != null && !optAccTypes.isEmpty()) {
            optAccItem.setVisible(true);
            ArrayList<Character> codes = new ArrayList<>();
            for (Character code : (Iterable<Character>) optAccTypes) {
                codes.add(code);
            }
            optAccItem.setItems(codes);
            // A single option leaves nothing to choose, so the row is disabled; a row disabled
            // here stays disabled in updateDisabledState.
            optAccItem.setDisabled(codes.size() <= 1);
        } else {
            optAccItem.setVisible(false);
        }
        limitPriceItem.applyRules(rules);
        priceCapItem.applyRules(rules);
        trailingAmountItem.applyRules(rules);
        stopPriceEditor.applyRules(rules);
        triggerPriceItem.applyRules(rules);
        relOffsetEditor.applyRules(rules);
        profitTakerPriceItem.applyRules(rules);
        stopLossPriceItem.applyRules(rules);
        stopLossLimitPriceItem.applyRules(rules);
        limitOffsetItem.applyRules(rules);
        presetHolder.updateFromOrderRules(rules);
        updateAccountDataPanel();
        priceRule = rules.getPriceRule();
    }

    public void setMainRowsData(OrderDisplay data) {
        setRowsData(data, rows, false, null);
    }

    public void setOrderData(OrderDisplay data) {
        setOrderDataWithContext(data, false, null);
    }

    public void setOrderDataWithContext(OrderDisplay data, boolean presetLoading, OrderChangeType changeType) {
        setRowsData(data, this, presetLoading, changeType);
    }

    private void setRowsData(OrderDisplay data, List<FieldRow<?>> rowsToApply, boolean presetLoading,
            OrderChangeType changeType) {
        // Initial data that carries a Midprice type consumes the Midprice highlight, so loading
        // such an order does not trigger it later from the order type row.
        if (!(data instanceof OrderDisplay.Wrapper) && changeType == OrderChangeType.INITIAL) {
            Object orderType = data.getDescription();
            if (orderType instanceof OrderTypeSpec) {
                consumeMidPriceHighlight(((OrderTypeSpec) orderType).getOrderType());
            } else if (orderType instanceof OrderType) {
                consumeMidPriceHighlight((OrderType) orderType);
            }
        }
        SecType secType = SecType.byCode(getHolderUi().getSettings().getSecTypeCode());
        // Bond and fund orders let the quantity row take new data on a side change, even after the
        // user edited it.
        boolean isBondOrderType = SecType.BOND == secType || SecType.FUND == secType;
        abstractOrder = data;
        if (data != null) {
            for (FieldRow<?> row : rowsToApply) {
                // A row keeps its value when the page is not finishing, the row is not pinned, and
                // it is either forced or modified by the user; the order type row during an order
                // type change, the quantity on a bond side change and the price cap on a cap
                // change take data despite edits. Invalid data skips every row. Example: a typed
                // limit of 10.5 survives incoming data holding 11.
                if (!finalizing && (row.isForced() || !isOrderTypeChangeRow(changeType, row)
                        && !isBondSideChangeRow(changeType, row, isBondOrderType) && !isPriceCapChangeRow(changeType, row)
                        && row.isModified()) && !row.isPinned() || !data.isValid()) {
                    continue;
                }
                row.applyData(data);
            }
        }
        if (accountItem != null && accountItem.getSelectedAccount() != null) {
            disclaimer.updateAccount(accountItem.getSelectedAccount());
        }
        checkVisibility();
        // When the delay is zero this runs behind the visibility pass queued above, so
        // getBracketType sees the rows' new visibility.
        if (presetLoading) {
            post(new Runnable() {
                @Override
                public void run() {
                    OrderPage.this.onBracketChanged(
                            OrderPage.getBracketType(OrderPage.this.profitTakerSwitch, OrderPage.this.stopLossSwitch),
                            OrderEntryCallbackEvent.ON_PRESET_LOADING);
                }
            });
        }
        presetHolder.updateFromAbstractData(data, changeType);
        labelPanel.updateLabels(data);
        // Clamps display size to the new quantity and reports the quantity to the contract.
        updateSizeAndPrice();
    }

    private boolean isOrderTypeChangeRow(OrderChangeType changeType, FieldRow<?> row) {
        return OrderChangeType.ORDER_TYPE_CHANGE == changeType && row == orderTypeItem;
    }

    private boolean isBondSideChangeRow(OrderChangeType changeType, FieldRow<?> row, boolean isBondOrderType) {
        return isBondOrderType && OrderChangeType.SIDE_CHANGE == changeType && row == quantityEditor;
    }

    private boolean isPriceCapChangeRow(OrderChangeType changeType, FieldRow<?> row) {
        return OrderChangeType.isPriceCapChange(changeType) && row == priceCapItem;
    }

    /**
     * The prices come from the presets of the contract's current rules, not of the response; the
     * response's change type only picks which leg to fill.
     */
    public void applyPresetPrices(OrderRulesResponse response) {
        OrderChangeType changeType = response.getChangeType();
        OrderRulesResponse currentRules = contract.getOrderRulesResponse();
        OrderPreset presets;
        if (currentRules != null && currentRules.getOrderRules() != null) {
            presets = currentRules.getOrderRules().getPresets();
        } else {
            presets = null;
        }
        if (presets != null) {
            if (OrderChangeType.ATTACH_PROFIT_TAKER == changeType) {
                OrderPreset profitTaker = presets.getProfitTaker();
                if (profitTaker != null) {
                    profitTakerPriceItem.setValue(profitTaker.getLimitPrice());
                }
            } else if (OrderChangeType.ATTACH_STOP_LOSS == changeType) {
                OrderPreset stopLoss = presets.getStopLoss();
                if (stopLoss != null) {
                    // The stop type is taken from the preset's order type name; the limit and stop
                    // prices are set only when the preset carries them.
                    stopTypeItem.setValue(StopType.fromString(stopLoss.getOrderType().getName()));
                    Double limitPrice = stopLoss.getLimitPrice();
                    if (limitPrice != null) {
                        stopLossLimitPriceItem.setValue(limitPrice);
                    }
                    Double stopPrice = stopLoss.getStopPrice();
                    if (stopPrice != null) {
                        stopLossPriceItem.setValue(stopPrice);
                    }
                }
            }
        }
    }

    public void resetModified() {
        for (FieldRow<?> row : this) {
            row.setModified(false);
            row.updateState();
        }
    }

    /**
     * After reapplying data, each drop-down realigns its wheel and each row goes through
     * onRowValueChanged with no previous value.
     */
    public void reapplyData(OrderDisplay data) {
        setOrderData(data);
        for (FieldRow<?> row : this) {
            if (row instanceof DropDownParamItem) {
                ((DropDownParamItem) row).syncWheel();
            }
            onRowValueChanged(row, row.getValue(), null);
        }
    }

    public void clearTouched() {
        for (FieldRow<?> row : this) {
            row.setTouched(false);
        }
    }

    public boolean hasChanges() {
        return hasChangesExcept(false, false);
    }

    /**
     * onOrderTypeChanged calls this with both flags true, so edits to only the order type and
     * quantity still allow a rule request.
     */
    public boolean hasChangesExcept(boolean exceptOrderType, boolean exceptQuantity) {
        for (FieldRow<?> row : this) {
            if (row.isModified() && (!exceptOrderType || row != orderTypeItem) && (!exceptQuantity || row != quantityEditor)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every row is disabled and destroyed first, then the last order data is applied with
     * finalizing set, so every row shows it; the finishing state is set last.
     */
    public void finish() {
        finalizing = true;
        for (FieldRow<?> row : this) {
            row.setDisabled(true);
            row.destroy();
        }
        setOrderData(abstractOrder);
        uiState = 3;
    }

    public void updateEnabledState() {
        updateDisabledState();
        if (accountItem != null) {
            accountItem.refreshState();
        }
    }

    /**
     * Most editors follow the lock directly; allocation, percent change and option account also
     * keep a disabled flag set earlier. While locked, rows named in the order's price rules are
     * enabled again.
     */
    public void updateDisabledState() {
        boolean disabled = isEditingLocked();
        if (accountItem != null) {
            accountItem.setReadOnlyState(disabled);
        }
        allocationSpinner.setDisabled(disabled || allocationSpinner.isDisabled());
        pctChangeItem.setDisabled(disabled || pctChangeItem.isDisabled());
        quantityEditor.setDisabled(disabled);
        tifItem.setDisabled(disabled);
        tifProfitTakerItem.setDisabled(disabled);
        tifStopLossItem.setDisabled(disabled);
        orderTypeItem.setDisabled(disabled);
        limitPriceItem.setDisabled(disabled);
        priceCapItem.setDisabled(disabled);
        trailingAmountItem.setDisabled(disabled);
        trailingUnitItem.setDisabled(disabled);
        stopPriceEditor.setDisabled(disabled);
        triggerPriceItem.setDisabled(disabled);
        relOffsetEditor.setDisabled(disabled);
        relPctItem.setDisabled(disabled);
        displaySizeItem.setDisabled(disabled);
        optAccItem.setDisabled(disabled || optAccItem.isDisabled());
        limitOffsetItem.setDisabled(disabled);
        if (previewHeader != null) {
        }
        if (disabled) {
            enableRuleFields();
        }
    }

    /**
     * True when the order has price rules and the limit price row's fix tag is among them.
     */
    public boolean containsLimitPriceRule() {
        boolean contains;
        if (abstractOrder != null && abstractOrder.isValid()) {
            List tags = (List) abstractOrder.getPriceRulesList();
            contains = !LogUtils.isNullOrEmpty(tags) && tags.contains(limitPriceItem.getFixTag());
        } else {
            contains = false;
        }
        return contains;
    }

    /**
     * Enables each row whose fix tag appears in the valid order's price rules list; without such a
     * list nothing changes.
     */
    private void enableRuleFields() {
        List tags;
        if (abstractOrder != null && abstractOrder.isValid()) {
            tags = (List) abstractOrder.getPriceRulesList();
        } else {
            tags = null;
        }
        if (tags != null) {
            for (FieldRow<?> row : this) {
                if (tags.contains(row.getFixTag())) {
                    row.setDisabled(false);
                }
            }
        }
    }

    /**
     * Each pass updates rows in list order, so a row that reads another row's isShown depends on
     * the one it reads coming earlier; the switches sit in the main rows and the stop type comes
     * before the stop limit price.
     */
    public void checkVisibility() {
        if (checkVisibilityDelay != 0L) {
            LogUtils.logRecord("OrderEntryDataHolder.checkVisibility() is posted with " + checkVisibilityDelay + "ms delay.");
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                for (FieldRow<?> row : OrderPage.this) {
                    row.updateVisibility();
                }
                OrderPage.this.scrollView.invalidate();
            }
        }, checkVisibilityDelay);
    }

    private void post(Runnable runnable) {
        postDelayed(runnable, 0L);
    }

    /**
     * Without a handler (the view is not attached) the runnable runs at once and the delay is
     * ignored.
     */
    private void postDelayed(Runnable runnable, long delay) {
        Handler handler = scrollView.getHandler();
        if (handler != null) {
            handler.postDelayed(runnable, delay);
        } else {
            runnable.run();
        }
    }

    /**
     * Clamps the display size to the quantity on the handler, or at once without one. Example:
     * display size 500 with quantity 200 becomes 200; a display size of 150 stays.
     */
    public void checkDisplaySize() {
        Handler handler = scrollView.getHandler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Double displaySize = OrderPage.this.displaySizeItem.getNumber();
                Double quantity = (Double) OrderPage.this.quantityEditor.getCurrentValue();
                if (displaySize != null && OrderParamItemNumeric.isValidNumber(displaySize) && displaySize > quantity) {
                    OrderPage.this.displaySizeItem.setValue(quantity);
                }
            }
        };
        if (handler != null) {
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * The order rows are added here is the order of visibility passes and of error listing. The
     * main rows go into rows and then onto the page, followed by the attached leg rows and the
     * limit offset row.
     */
    private void initOrderRows() {
        if (accountItem != null) {
            accountItem.initialize();
        }
        // The relative percent row is formatted by the default price rule and steps by 0.01.
        relPctItem.setFormatter(PriceRule.defaultRule());
        relPctItem.setStep(Double.valueOf(0.01));
        rows.add(statusItem);
        if (accountItem != null) {
            rows.add(accountItem);
        }
        rows.add(actionItem);
        rows.add(decisionMakerRow);
        rows.add(quantityEditor);
        rows.add(tifItem);
        rows.add(orderTypeItem);
        rows.add(orderSubtypeItem);
        rows.add(limitPriceItem);
        rows.add(priceCapItem);
        rows.add(trailingAmountItem);
        rows.add(trailingUnitItem);
        rows.add(stopPriceEditor);
        rows.add(triggerPriceItem);
        rows.add(relOffsetEditor);
        rows.add(relPctItem);
        rows.add(displaySizeItem);
        rows.add(optAccItem);
        rows.add(allocationSpinner);
        rows.add(pctChangeItem);
        rows.add(attachOrdersToggle);
        rows.add(profitTakerSwitch);
        rows.add(stopLossSwitch);
        rows.add(attachEnabler);
        addAll(rows);
        add(tifProfitTakerItem);
        add(profitTakerPriceItem);
        add(stopLossPriceItem);
        add(stopTypeItem);
        add(stopLossLimitPriceItem);
        add(tifStopLossItem);
        add(limitOffsetItem);
        // Status, action and subtype start hidden; disableAll shows status and action again, and
        // the subtype shows once it has text.
        statusItem.setVisible(false);
        actionItem.setVisible(false);
        orderSubtypeItem.setVisible(false);
        // Limit-style types take the amount in the limit price row, Midprice in the cap, stop and
        // trailing stop types in the stop price, and the touched types in the trigger price.
        orderTypeEditors.put(OrderType.LIMIT, limitPriceItem);
        orderTypeEditors.put(OrderType.MIDPRICE, priceCapItem);
        orderTypeEditors.put(OrderType.STOP, stopPriceEditor);
        orderTypeEditors.put(OrderType.STOP_LIMIT, stopPriceEditor);
        orderTypeEditors.put(OrderType.MIT, triggerPriceItem);
        orderTypeEditors.put(OrderType.LIT, triggerPriceItem);
        orderTypeEditors.put(OrderType.TRAILING_STOP, stopPriceEditor);
        orderTypeEditors.put(OrderType.RELATIVE, limitPriceItem);
        orderTypeEditors.put(OrderType.LIMIT_ON_CLOSE, limitPriceItem);
    }

    private static ArrayList<OrderTypeSpec> toOrderTypeList(OrderTypeList specs) {
        ArrayList<OrderTypeSpec> list = new ArrayList<>();
        for (OrderTypeSpec spec : (Iterable<OrderTypeSpec>) specs) {
            list.add(spec);
        }
        return list;
    }

    /**
     * Copies the rule's TIF specs into a list; an empty result is replaced by a spec for each of
     * TimeInForce.DEFAULTS.
     */
    private static ArrayList<TimeInForceSpec> toTifList(ObjectVector specs) {
        ArrayList<TimeInForceSpec> list = new ArrayList<>();
        for (TimeInForceSpec spec : (Iterable<TimeInForceSpec>) specs) {
            list.add(spec);
        }
        if (list.isEmpty()) {
            for (TimeInForce timeInForce : TimeInForce.DEFAULTS) {
                list.add(new TimeInForceSpec(timeInForce.getName()));
            }
        }
        return list;
    }

    /**
     * With no selected spec the type is OrderType.EMPTY, so its isSupported answer decides the
     * lock.
     */
    boolean isOrderTypeSupported() {
        return getCurrentOrderType().isSupported();
    }

    public OrderType getCurrentOrderType() {
        OrderTypeSpec spec = orderTypeItem.getSelectedSpec();
        return spec != null ? spec.getOrderType() : OrderType.EMPTY;
    }

    /**
     * The order types that carry a limit price; applyTrailing only moves the limit price for
     * these.
     */
    boolean hasLimitPrice() {
        OrderType type = getCurrentOrderType();
        return type == OrderType.LIMIT || type == OrderType.LIMIT_ON_CLOSE || type == OrderType.STOP_LIMIT
                || type == OrderType.TRAILING_STOP_LIMIT || type == OrderType.RELATIVE || type == OrderType.LIT
                || type == OrderType.TRAILING_LIT;
    }

    public boolean isMidPrice() {
        return getCurrentOrderType() == OrderType.MIDPRICE;
    }

    public boolean isLimit() {
        return getCurrentOrderType() == OrderType.LIMIT;
    }

    /**
     * The limit price row applies to every order type that carries a limit price.
     */
    public boolean isLimitType() {
        return hasLimitPrice();
    }

    /**
     * The trailing limit types price their limit as an offset, so the limit price may stay empty
     * and the limit offset row applies.
     */
    public boolean isSideChangeType() {
        OrderType type = getCurrentOrderType();
        return type == OrderType.TRAILING_STOP_LIMIT || type == OrderType.TRAILING_LIT;
    }

    public boolean isMarketType() {
        return getCurrentOrderType() == OrderType.MARKET;
    }

    /**
     * The trailing amount and its unit apply to the trailing order types.
     */
    public boolean isStopTypeOrder() {
        return isTrailingType();
    }

    /**
     * The trigger price applies to the if-touched order types, trailing ones included.
     */
    public boolean isTriggerOrderType() {
        return isTouchedType();
    }

    public boolean isRelPctVisible() {
        return isRelative();
    }

    /**
     * @return true when a profit taker, a stop loss or both are attached
     */
    public boolean isBracketOrder() {
        return getBracketType(profitTakerSwitch, stopLossSwitch) != BracketType.NONE;
    }

    /**
     * Checks the selected spec for capability "d"; no selection gives false.
     */
    protected boolean supportsOptionD() {
        OrderTypeSpec spec = orderTypeItem.getSelectedSpec();
        return spec != null && spec.hasCapability("d");
    }

    /**
     * The order types whose request carries the price cap row's value: the Midprice order, whose
     * price is the cap (buildContractDetails, buildRuleRequestJson).
     */
    public boolean hasPriceCap() {
        return isMidPrice();
    }

    protected boolean isStopType() {
        OrderType type = getCurrentOrderType();
        return type == OrderType.STOP || type == OrderType.STOP_LIMIT || type == OrderType.TRAILING_STOP
                || type == OrderType.TRAILING_STOP_LIMIT || type == OrderType.STOP_PROTECT;
    }

    private boolean isTouchedType() {
        OrderType type = getCurrentOrderType();
        return type == OrderType.LIT || type == OrderType.MIT || type == OrderType.TRAILING_LIT
                || type == OrderType.TRAILING_MIT;
    }

    boolean isTrailingType() {
        OrderType type = getCurrentOrderType();
        return type == OrderType.TRAILING_STOP || type == OrderType.TRAILING_STOP_LIMIT || type == OrderType.TRAILING_LIT
                || type == OrderType.TRAILING_MIT;
    }

    protected boolean isIfTouchedType() {
        OrderType type = getCurrentOrderType();
        return type == OrderType.MIT || type == OrderType.LIT;
    }

    protected boolean isRelative() {
        return getCurrentOrderType() == OrderType.RELATIVE;
    }

    boolean isTrailingStopLimit() {
        return getCurrentOrderType() == OrderType.TRAILING_STOP_LIMIT;
    }

    boolean isActiveTrailingStopLimit() {
        return isTrailingStopLimit() && !isModifiable() && isOrderActive();
    }

    /**
     * The profit taker offers outside RTH only while that leg is on and the limit spec and the
     * leg's TIF both allow it.
     */
    private boolean isProfitTakerOutsideRthSupported(OrderTypeSpec spec, TimeInForceSpec tif) {
        BracketType type = getBracketType(profitTakerSwitch, stopLossSwitch);
        return (type == BracketType.PROFIT_TAKER || type == BracketType.BRACKET) && isOutsideRthSupported(spec, tif);
    }

    /**
     * The stop loss offers outside RTH only with a stop type, the leg on, and the spec of the stop
     * type's order type and the leg's TIF both allowing it.
     */
    private boolean isStopLossOutsideRthSupported(StopType stopType, TimeInForceSpec tif) {
        BracketType type = getBracketType(profitTakerSwitch, stopLossSwitch);
        return stopType != null && (type == BracketType.STOP_LOSS || type == BracketType.BRACKET)
                && isOutsideRthSupported(findOrderTypeSpec(stopType.getOrderType()), tif);
    }

    /**
     * Needs the spec's "o" capability and a TIF whose isOutsideRthAllowed is true; a null spec or
     * TIF gives false.
     */
    private boolean isOutsideRthSupported(OrderTypeSpec spec, TimeInForceSpec tif) {
        return spec != null && spec.hasCapability("o") && tif != null && tif.isOutsideRthAllowed();
    }

    /**
     * Needs the price algo feature flag, the spec's "a" capability and a TIF that allows algo.
     */
    private boolean isAlgoSupported(OrderTypeSpec spec, TimeInForceSpec tif) {
        return AllowedFeatures.priceAlgoFlag.isEnabled(false) && spec != null && spec.hasCapability("a") && tif != null
                && tif.isAlgoAllowed();
    }

    /**
     * Searches the order type row's current items, so a type removed by a filter is not found and
     * null is returned.
     */
    private OrderTypeSpec findOrderTypeSpec(OrderType type) {
        if (type != null) {
            for (OrderTypeSpec spec : (List<OrderTypeSpec>) orderTypeItem.getItems()) {
                if (type.equals(spec.getOrderType())) {
                    return spec;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Builds details without requiring an account or the attached orders; an account equal to
     * Account.ALL is cleared before the state is handed to the bot.
     */
    OrderEntryState getOrderInfoForBot() throws InvalidDataException {
        OrderEntryState info = OrderEntryState.fromOrderRequest(buildContractDetails(null, null, null, null, false, null, false));
        Object account = info.getAccount();
        return account != null && LogUtils.equalsIgnoreCase(account.toString(), Account.ALL.getId())
                ? info.setAccount((String) null) : info;
    }

    public ContractDetails buildContractDetails(String replaceOID, Long contractId, String preset, Boolean precautionary,
            boolean requestAttached, String forceAccount) throws InvalidDataException {
        return buildContractDetails(replaceOID, contractId, preset, precautionary, requestAttached, forceAccount, true);
    }

    /**
     * Validates order type and TIF first, so an invalid pair throws before anything is read. The
     * account comes from forceAccount, else the account row, else TradingControl; an unset account
     * throws only when one is required.
     */
    public ContractDetails buildContractDetails(String replaceOID, Long contractId, String preset, Boolean precautionary,
            boolean requestAttached, String forceAccount, boolean accountRequired) throws InvalidDataException {
        OrderTypeSpec orderType = orderTypeItem.getSelectedSpec();
        validateOrderType(orderType, (TimeInForceSpec) tifItem.getCurrentValue());
        String accountId;
        if (forceAccount != null) {
            accountId = forceAccount;
        } else {
            Account account;
            if (accountItem != null) {
                account = accountItem.getSelectedAccount();
            } else {
                account = TradingControl.getInstance().getAccount();
            }
            if (Account.isUnset(account) && accountRequired) {
                throw new InvalidDataException(ResourceLookup.getString(AppResources.StringRes.YOU_MUST_SPECIFY_ACCOUNT));
            }
            accountId = account != null ? account.getId() : null;
        }
        String tif = getTifName(tifItem);
        // Hidden rows send null. The price is the cap for Midprice and otherwise the shown limit
        // price. The relative percent is capped at 100 and divided by 100: 25 becomes 0.25, 150
        // becomes 1.0. A limit offset of Double.MAX_VALUE counts as unset.
        ContractDetails details = new ContractDetails(accountId, replaceOID, side, getQuantityValue(),
                displaySizeItem.isShown() ? displaySizeItem.getNumber() : null, orderType.getOrderType().getName(),
                isMidPrice() ? PriceRule.isUnset(priceCapItem.getDoubleValue()) ? null : priceCapItem.getDoubleValue()
                        : limitPriceItem.isShown() && !PriceRule.isNoValue(limitPriceItem.getDoubleValue())
                        ? limitPriceItem.getDoubleValue() : null,
                getAuxPrice(),
                relOffsetEditor.isShown() ? relOffsetEditor.getDoubleValue() : null,
                relPctItem.isShown() && relPctItem.getCurrentValue() != null
                        ? Double.valueOf(Math.min(100.0, ((Double) relPctItem.getCurrentValue()).doubleValue()) / 100.0)
                        : null,
                trailingAmountItem.isShown() ? trailingAmountItem.getDoubleValue() : null, tif, null, null, contractId,
                tifItem.isOutsideRthAvailable() && tifItem.isOutsideRth(), optAccItem.getCurrentValue(), preset, null,
                precautionary,
                limitOffsetItem.isShown() && limitOffsetItem.getDoubleValue().doubleValue() != Double.MAX_VALUE
                        ? limitOffsetItem.getDoubleValue() : null,
                trailingUnitItem.isShown() && LogUtils.isNotEmpty((CharSequence) trailingUnitItem.getCurrentValue())
                        ? (String) trailingUnitItem.getCurrentValue() : null,
                getDecisionMakerId(), tifItem.isAlgoOn());
        AllocationMethod method = getAllocationMethod();
        details.setAllocationMethod(method != null ? Character.valueOf(method.getCode()) : null);
        // The percent change value is sent only with the PctChange allocation method.
        if (method == AllocationMethod.PctChange) {
            details.setPctChange(pctChangeItem.getDoubleValue());
        }
        // Attached legs are added last because they copy account, quantity, TIF and contract from
        // the finished parent details.
        if (requestAttached) {
            addAttachedOrders(details);
        }
        return details;
    }

    /**
     * Sends the maker's code only while the row is shown and holds a value.
     */
    private String getDecisionMakerId() {
        Object maker = decisionMakerRow.getCurrentValue();
        return decisionMakerRow.isShown() && maker != null ? ((DecisionMakerRegistry.DecisionMaker) maker).getCode() : null;
    }

    /**
     * The if-touched types send the trigger price and the other types the stop price, in both
     * cases only while that row is shown; otherwise null.
     */
    private Double getAuxPrice() {
        Double auxPrice = null;
        if (isIfTouchedType()) {
            if (triggerPriceItem.isShown()) {
                auxPrice = triggerPriceItem.getDoubleValue();
            }
        } else if (stopPriceEditor.isShown()) {
            auxPrice = stopPriceEditor.getDoubleValue();
        }
        return auxPrice;
    }

    /**
     * Returns the JSONObject used to request order rules, or null when the selected order type is invalid.
     */
    public JSONObject buildRuleRequestJson(OrderChangeType changeType, boolean forceTargetPrice) {
        OrderTypeSpec orderTypeSpec = orderTypeItem.getSelectedSpec();
        JSONObject result;
        if (orderTypeItem.isValid(orderTypeSpec)) {
            // The stop subtype is sent only after the user changed a valid stop type; Midprice
            // sends the cap in place of the limit price, and rows without a set value send null.
            StopType stopType = stopTypeItem.getCurrentValue();
            String stopSubType = stopTypeItem.isModified() && stopType != null && stopTypeItem.isValid(stopType)
                    ? stopType.getOrderType().getCode() : null;
            result = OrderRules.buildRequest(changeType, forceTargetPrice, valueIfCurrent(quantityEditor),
                    valueIfCurrent(displaySizeItem), orderTypeSpec.getOrderType().getCode(),
                    valueIfCurrent(isMidPrice() ? priceCapItem : limitPriceItem), valueIfCurrent(stopPriceEditor),
                    valueIfCurrent(triggerPriceItem), valueIfCurrent(relOffsetEditor), valueIfCurrent(trailingAmountItem),
                    tifItem.isValueSet() ? getTifName(tifItem) : null, Boolean.valueOf(tifItem.isOutsideRth()),
                    valueIfCurrent((FieldRow) trailingUnitItem), stopSubType, valueIfCurrent(stopLossPriceItem),
                    valueIfCurrent(stopLossLimitPriceItem));
        } else {
            LogUtils.logFailure("Cannot request order rules as the order type is invalid");
            result = null;
        }
        return result;
    }

    /**
     * Passes a row's value only once it is set, so untouched rows go out as null.
     */
    private Object valueIfCurrent(FieldRow field) {
        return field.isValueSet() ? field.getCurrentValue() : null;
    }

    /**
     * Collects both problems, joined by ", ", and throws one exception holding them all.
     */
    private void validateOrderType(OrderTypeSpec type, TimeInForceSpec tif) throws InvalidDataException {
        StringBuilder problems = new StringBuilder();
        if (OrderTypeSpec.isAnyOrderType(type)) {
            problems.append(INVALID_LABEL).append(" ").append(ResourceLookup.getString(AppResources.StringRes.ORDER_TYPE_2));
        }
        if (tif == null) {
            ViewUtils.appendSeparator(problems, ", ");
            problems.append(INVALID_LABEL).append(" ").append(ResourceLookup.getString(AppResources.StringRes.TIME_IN_FORCE));
        }
        if (problems.length() > 0) {
            throw new InvalidDataException(problems.toString());
        }
    }

    /**
     * Parses the first space-separated part of the preview amount text with parseSuffixed; no
     * preview, no view, no text or a parse error give Double.MAX_VALUE.
     */
    public Double getTargetPriceValue() {
        Double targetPrice = Double.MAX_VALUE;
        if (previewHeader != null) {
            TextView targetPriceView = previewHeader.getAmountView();
            if (targetPriceView != null) {
                StringVector segments = StringUtils.splitToStrings(targetPriceView.getText().toString(), " ");
                if (segments != null && !segments.isEmpty()) {
                    String priceText = segments.getString(0);
                    try {
                        targetPrice = NumberUtils.parseSuffixed(priceText);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return targetPrice;
    }

    /**
     * The order data resolves the row's quantity when present; otherwise the row's value is
     * returned as is.
     */
    public Double getQuantityValue() {
        Double quantity = (Double) quantityEditor.getCurrentValue();
        return abstractOrder != null ? abstractOrder.resolveQuantity(quantity) : quantity;
    }

    /**
     * Puts back the rows saved by buildOrderInfo, as the user left them; rows without saved text
     * keep their value. Restored rows count as modified, so order data does not overwrite them.
     */
    public void restoreState(OrderEntryState state) {
        if (state == null) {
            return;
        }
        restoreRow(orderTypeItem, state.getOrderType());
        restoreRow(quantityEditor, state.getQuantity());
        restoreRow(displaySizeItem, state.getDisplaySize());
        restoreRow(limitPriceItem, state.getLimitPrice());
        restoreRow(priceCapItem, state.getPriceCap());
        restoreRow(stopPriceEditor, state.getStopPrice());
        restoreRow(triggerPriceItem, state.getTriggerPrice());
        restoreRow(trailingAmountItem, state.getTrailingAmount());
        restoreRow(trailingUnitItem, state.getTrailingUnit());
        restoreRow(relOffsetEditor, state.getRelOffset());
        restoreRow(relPctItem, state.getRelPct());
        restoreRow(limitOffsetItem, state.getLimitOffset());
        restoreRow(profitTakerPriceItem, state.getProfitTakerPrice());
        restoreRow(stopLossPriceItem, state.getStopLossPrice());
        restoreRow(stopLossLimitPriceItem, state.getStopLossLimitPrice());
        restoreRow(pctChangeItem, state.getPctChange());
        checkVisibility();
    }

    /**
     * Rows without saved text keep their value; restored rows are marked modified so later order
     * data leaves them alone.
     */
    @SuppressWarnings("unchecked")
    private static void restoreRow(FieldRow row, String text) {
        if (text != null) {
            row.setValue(row.parseValue(text));
            row.setModified(true);
        }
    }

    /**
     * Returns null while the page is hidden. Status text, colour, background and details come from
     * the order data only when it is valid; the status falls back to an empty string and the
     * others to null.
     */
    public OrderEntryState buildOrderInfo() {
        String noValue = null;
        OrderEntryState noInfo = null;
        boolean hasData = abstractOrder != null && abstractOrder.isValid();
        Account account;
        if (accountItem == null) {
            account = TradingControl.getInstance().getAccount();
        } else {
            account = accountItem.getSelectedAccount();
        }
        Double displaySize = displaySizeItem.getNumber();
        OrderTypeSpec orderType = orderTypeItem.getSelectedSpec();
        Boolean outsideRth = tifItem.isOutsideRth();
        Boolean algoOn = tifItem.isAlgoOn();
        TimeInForceSpec tif = (TimeInForceSpec) tifItem.getCurrentValue();
        StopType stopType = stopTypeItem.getCurrentValue();
        TimeInForceSpec profitTakerTif = (TimeInForceSpec) tifProfitTakerItem.getCurrentValue();
        TimeInForceSpec stopLossTif = (TimeInForceSpec) tifStopLossItem.getCurrentValue();
        Boolean profitTakerOutsideRth = tifProfitTakerItem.isOutsideRth();
        Boolean stopLossOutsideRth = tifStopLossItem.isOutsideRth();
        return visible ? new OrderEntryState()
                .setAccount(account != null ? account.getId() : null)
                .setAction(actionItem.getValueString())
                .setDisplaySize(displaySize != null ? displaySize.toString() : null)
                .setLimitPrice(limitPriceItem.getValueString())
                .setPriceCap(priceCapItem.getValueString())
                .setOptAcc(optAccItem.getValueString())
                .setOrderType(OrderTypeSpec.isAnyOrderType(orderType) ? null : orderType.getOrderType().getName())
                .setOrderSubtype(orderSubtypeItem.getValueString())
                .setOutsideRth(outsideRth != null ? outsideRth.toString() : null)
                .setQuantity(quantityEditor.getValueString())
                .setRelOffset(relOffsetEditor.getValueString())
                .setRelPct(relPctItem.getValueString())
                .setStatusBackground(hasData ? (String) abstractOrder.getStatusBackground() : null)
                .setStatusText(statusItem.getValueString())
                .setStatusColor(hasData ? (String) abstractOrder.getStatusColor() : null)
                .setStopPrice(stopPriceEditor.getValueString())
                .setTif(tif != null ? tif.getTimeInForce().getName() : null)
                .setTrailingAmount(trailingAmountItem.getValueString())
                .setStatus(hasData ? (String) abstractOrder.getStatus() : "")
                .setStatusDetails(hasData ? (String) abstractOrder.getStatusDetails() : null)
                .setProfitTakerPrice(profitTakerPriceItem.getValueString())
                .setStopLossPrice(stopLossPriceItem.getValueString())
                .setStopLossType(stopType != null ? stopType.getOrderType().getName() : null)
                .setStopLossLimitPrice(stopLossLimitPriceItem.getValueString())
                .setLimitOffset(limitOffsetItem.getValueString())
                .setTrailingUnit(trailingUnitItem.getValueString())
                .setProfitTakerTif(profitTakerTif != null ? profitTakerTif.getTimeInForce().getName() : null)
                .setStopLossTif(stopLossTif != null ? stopLossTif.getTimeInForce().getName() : null)
                .setProfitTakerOutsideRth(profitTakerOutsideRth.toString())
                .setStopLossOutsideRth(stopLossOutsideRth.toString())
                .setPresetFlag(hasData ? abstractOrder.getPresetFlag() : null)
                .setAllocationMethod(allocationSpinner.getCurrentValue() != null
                        ? String.valueOf(((AllocationMethod) allocationSpinner.getCurrentValue()).getCode()) : null)
                .setPctChange(pctChangeItem.getValueString())
                .setTriggerPrice(triggerPriceItem.getValueString())
                .setProfitTakerAttached(profitTakerSwitch.getValueString())
                .setStopLossAttached(stopLossSwitch.getValueString())
                .setPresetAppliedHidden(getPresetState())
                .setDecisionMaker(decisionMakerRow.getValueString())
                .setAlgoOn(algoOn != null ? algoOn.toString() : noValue) : noInfo;
    }

    /**
     * Builds the legs that getBracketType reports; NONE adds nothing.
     */
    private void addAttachedOrders(ContractDetails details) throws InvalidDataException {
        BracketType type = getBracketType(profitTakerSwitch, stopLossSwitch);
        if (type != null && type != BracketType.NONE) {
            switch (type) {
                case PROFIT_TAKER:
                    addProfitTaker(details);
                    break;
                case STOP_LOSS:
                    addStopLoss(details);
                    break;
                case BRACKET:
                    addBracket(details);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Leg errors are rethrown under the attach order label followed by a newline.
     */
    private void addProfitTaker(ContractDetails details) throws InvalidDataException {
        try {
            details.addAttachedOrder(buildProfitTaker(details));
            return;
        } catch (InvalidDataException e) {
            throw new InvalidDataException(ATTACH_ORDER_LABEL + ":\n" + e.getMessage());
        }
    }

    private void addStopLoss(ContractDetails details) throws InvalidDataException {
        try {
            details.addAttachedOrder(buildStopLoss(details));
            return;
        } catch (InvalidDataException e) {
            throw new InvalidDataException(ATTACH_ORDER_LABEL + ":\n" + e.getMessage());
        }
    }

    /**
     * The stop loss is built first and both legs are tried, so one exception can hold the errors
     * of both legs, joined by ", ".
     */
    private void addBracket(ContractDetails details) throws InvalidDataException {
        StringBuilder errors = new StringBuilder();
        try {
            details.addAttachedOrder(buildStopLoss(details));
        } catch (InvalidDataException e) {
            errors.append(e.getMessage());
        }
        try {
            details.addAttachedOrder(buildProfitTaker(details));
        } catch (InvalidDataException e) {
            ViewUtils.appendSeparator(errors, ", ");
            errors.append(e.getMessage());
        }
        if (errors.length() > 0) {
            throw new InvalidDataException(ATTACH_ORDER_LABEL + ":\n" + errors.toString());
        }
    }

    /**
     * Collects every problem before throwing: stop price, stop loss TIF, stop type and, for
     * STOP_LIMIT, its limit price; hidden price rows are read as Double.MAX_VALUE. A plain stop
     * sends price 0.0, a stop limit sends its limit price, and the leg takes the opposite side.
     */
    private ContractDetails buildStopLoss(ContractDetails details) throws InvalidDataException {
        StringBuilder errors = new StringBuilder();
        double stopPrice;
        if (stopLossPriceItem.isShown()) {
            stopPrice = stopLossPriceItem.getDoubleValue();
        } else {
            stopPrice = Double.MAX_VALUE;
        }
        StopType stopType;
        if (stopTypeItem.isShown()) {
            stopType = stopTypeItem.getCurrentValue();
        } else {
            stopType = null;
        }
        TimeInForceSpec tif = tifStopLossItem.isShown() ? (TimeInForceSpec) tifStopLossItem.getCurrentValue() : null;
        if (LogUtils.isInvalidValue(stopPrice)) {
            errors.append(OrderPage.INVALID_LABEL).append(" ")
                    .append(ResourceLookup.getString(AppResources.StringRes.STOP_LOSS_STOP_PRICE));
        }
        if (tif == null) {
            ViewUtils.appendSeparator(errors, ", ");
            errors.append(OrderPage.INVALID_LABEL).append(" ").append(ResourceLookup.getString(AppResources.StringRes.STOP_LOSS))
                    .append(" ").append(ResourceLookup.getString(AppResources.StringRes.TIME_IN_FORCE));
        }
        double limitPrice;
        if (stopLossLimitPriceItem.isShown()) {
            limitPrice = stopLossLimitPriceItem.getDoubleValue();
        } else {
            limitPrice = Double.MAX_VALUE;
        }
        OrderType orderType;
        if (stopType == null) {
            ViewUtils.appendSeparator(errors, ", ");
            errors.append(OrderPage.INVALID_LABEL).append(" ")
                    .append(ResourceLookup.getString(AppResources.StringRes.STOP_LOSS_TYPE));
            orderType = null;
        } else {
            orderType = stopType.getOrderType();
        }
        boolean stopLimit = orderType == OrderType.STOP_LIMIT;
        double price = stopLimit ? limitPrice : 0.0;
        if (stopLimit && LogUtils.isInvalidValue(limitPrice)) {
            ViewUtils.appendSeparator(errors, ", ");
            errors.append(OrderPage.INVALID_LABEL).append(" ")
                    .append(ResourceLookup.getString(AppResources.StringRes.STOP_LOSS_LIMIT_PRICE));
        }
        if (errors.length() > 0) {
            throw new InvalidDataException(errors.toString());
        }
        // Outside RTH is sent only when the leg's TIF row offers it and it is checked; the algo
        // flag always comes from the main TIF row.
        boolean outsideRth = tifStopLossItem.isOutsideRthAvailable() && tifStopLossItem.isOutsideRth();
        return buildAttachedOrder(details, orderType, oppositeSide(details.getSide()), price, stopPrice, null, tifStopLossItem,
                Boolean.valueOf(outsideRth), Boolean.valueOf(tifItem.isAlgoOn()));
    }

    /**
     * The profit taker is a limit order at its price with aux price 0.0, on the opposite side; a
     * hidden price row or missing TIF throws.
     */
    private ContractDetails buildProfitTaker(ContractDetails details) throws InvalidDataException {
        double limitPrice;
        if (profitTakerPriceItem.isShown()) {
            limitPrice = profitTakerPriceItem.getDoubleValue();
        } else {
            limitPrice = Double.MAX_VALUE;
        }
        TimeInForceSpec tif = tifProfitTakerItem.isShown() ? (TimeInForceSpec) tifProfitTakerItem.getCurrentValue() : null;
        StringBuilder errors = new StringBuilder();
        if (LogUtils.isInvalidValue(limitPrice)) {
            errors.append(OrderPage.INVALID_LABEL).append(" ")
                    .append(ResourceLookup.getString(AppResources.StringRes.PROFIT_TAKER_LIMIT_PRICE));
        }
        if (tif == null) {
            ViewUtils.appendSeparator(errors, ", ");
            errors.append(OrderPage.INVALID_LABEL).append(" ")
                    .append(ResourceLookup.getString(AppResources.StringRes.PROFIT_TAKER)).append(": ").append(TIF_LABEL);
        }
        if (errors.length() > 0) {
            throw new InvalidDataException(errors.toString());
        }
        boolean outsideRth = tifProfitTakerItem.isOutsideRthAvailable() && tifProfitTakerItem.isOutsideRth();
        return buildAttachedOrder(details, LIMIT_TYPE, oppositeSide(details.getSide()), limitPrice, 0.0, null,
                tifProfitTakerItem, Boolean.valueOf(outsideRth), Boolean.valueOf(tifItem.isAlgoOn()));
    }

    /**
     * The parent reference is the contract id when known, otherwise the contract reference; a
     * hidden leg TIF row leaves the leg with the parent's TIF.
     */
    private ContractDetails buildAttachedOrder(ContractDetails details, OrderType orderType, char side, double price,
            double auxPrice, String extra, DropDownParamItem<TimeInForceSpec> tifRow, Boolean outsideRth, Boolean algoOn) {
        Long contractId = details.getContractId();
        String parentRef = contractId != null ? contractId.toString() : details.getContractRef();
        String tif = tifRow.isShown() ? getTifName(tifRow) : details.getTif();
        return ContractDetails.createAttached(details.getAccount(), details.getOrderRef(), details.getQuantity(),
                details.getRouting(), details.getAllocation(), null, orderType, side, price, auxPrice, extra, parentRef, tif,
                Boolean.FALSE, outsideRth, getDecisionMakerId(), algoOn);
    }

    private static String getTifName(DropDownParamItem<TimeInForceSpec> tifRow) {
        TimeInForceSpec tif = tifRow.getCurrentValue();
        TimeInForce timeInForce;
        if (tif != null) {
            timeInForce = tif.getTimeInForce();
        } else {
            timeInForce = null;
        }
        return timeInForce != null ? timeInForce.getName() : null;
    }

    /**
     * 'B' becomes 'S', and any other character becomes 'B'.
     */
    private static char oppositeSide(Character side) {
        return side.charValue() == 'B' ? 'S' : 'B';
    }

    protected void onBracketChanged(BracketType type, OrderEntryCallbackEvent event) {
        updateAttachedPrices(type, event);
        updateAttachedTifs(type, event);
    }

    /**
     * Acts only for ON_ATTACHED_ORDER_TYPE_CHANGE and a submittable order. The base is the stop
     * price for stop types and the limit price for LIMIT, LOC, LIT and REL. For a buy at 100 the
     * profit taker is 101 and the stop and stop limit 99; a sell gives 99 and 101. Prices are
     * rounded by the limit row's rule; without base or rule all three are cleared.
     */
    private void updateAttachedPrices(BracketType type, OrderEntryCallbackEvent event) {
        double minusOne = -1.0;
        if (canSubmit() && OrderEntryCallbackEvent.ON_ATTACHED_ORDER_TYPE_CHANGE.equals(event)) {
            OrderType orderType;
            if (orderTypeItem.getSelectedSpec() != null && type != BracketType.NONE) {
                orderType = getCurrentOrderType();
            } else {
                orderType = null;
            }
            Double basePrice;
            if (orderType != null) {
                if (orderType == OrderType.STOP || orderType == OrderType.STOP_LIMIT) {
                    basePrice = stopPriceEditor.getDoubleValue();
                } else if (orderType == OrderType.LIMIT || orderType == OrderType.LIMIT_ON_CLOSE || orderType == OrderType.LIT
                        || orderType == OrderType.RELATIVE) {
                    basePrice = limitPriceItem.getDoubleValue();
                } else {
                    basePrice = null;
                }
            } else {
                basePrice = null;
            }
            PriceRule rule = limitPriceItem.getPriceRule();
            if (basePrice != null && rule != null) {
                boolean buy = contract.getKeyChar() == 'B';
                double profitTakerPrice = (buy ? 1.0 : -1.0) + basePrice;
                profitTakerPriceItem.setValue(rule.toPrice(profitTakerPrice).getRoundedValue());
                Double stopPrice = rule.toPrice((buy ? -1.0 : 1.0) + basePrice.doubleValue()).getRoundedValue();
                Double stopLimitPrice = rule.toPrice(basePrice.doubleValue() + (!buy ? 1.0 : minusOne)).getRoundedValue();
                stopLossPriceItem.setValue(stopPrice);
                stopLossLimitPriceItem.setValue(stopLimitPrice);
            } else {
                profitTakerPriceItem.setValue((Double) null);
                stopLossPriceItem.setValue((Double) null);
                stopLossLimitPriceItem.setValue((Double) null);
            }
        }
    }

    /**
     * Copies the main TIF to each leg that the bracket type includes; NONE changes nothing.
     */
    private void updateAttachedTifs(BracketType type, OrderEntryCallbackEvent event) {
        if (type != BracketType.NONE) {
            if (type == BracketType.BRACKET) {
                copyTif(tifProfitTakerItem, event);
                copyTif(tifStopLossItem, event);
            } else if (type == BracketType.PROFIT_TAKER) {
                copyTif(tifProfitTakerItem, event);
            } else if (type == BracketType.STOP_LOSS) {
                copyTif(tifStopLossItem, event);
            }
        }
    }

    /**
     * Copies the main TIF and its outside RTH flag only for ON_ATTACHED_ORDER_TYPE_CHANGE.
     */
    private void copyTif(TifSpinner target, OrderEntryCallbackEvent event) {
        if (OrderEntryCallbackEvent.ON_ATTACHED_ORDER_TYPE_CHANGE.equals(event)) {
            target.setValue(tifItem.getCurrentValue());
            target.setOutsideRth(Boolean.valueOf(tifItem.isOutsideRth()));
        }
    }

    /**
     * Stop types give the stop price, LIMIT, LOC, LIT and REL the limit price, and every other
     * type Double.MAX_VALUE, which makes applyAttachPrice do nothing.
     */
    private double getMarketPriceForAttach() {
        OrderType type = getCurrentOrderType();
        return type != OrderType.STOP && type != OrderType.STOP_LIMIT
                ? type != OrderType.LIMIT && type != OrderType.LIMIT_ON_CLOSE && type != OrderType.LIT
                && type != OrderType.RELATIVE ? Double.MAX_VALUE
                : limitPriceItem.getDoubleValue().doubleValue() : stopPriceEditor.getDoubleValue().doubleValue();
    }

    /**
     * The offset sign is buy XOR profit taker: a buy at 50 gives a profit taker of 51 and a stop
     * loss of 49, and a sell gives 49 and 51. Prices of Double.MAX_VALUE and editors without a
     * rule leave the value unchanged.
     */
    private void applyAttachPrice(AbstractValueEditor editor, double price, boolean profitTaker) {
        PriceRule rule = editor.getPriceRule();
        if (price != Double.NaN && price != Double.MAX_VALUE && rule != null) {
            editor.setValue(rule.toPrice((contract.getKeyChar() == 'B' ^ profitTaker ? -1.0 : 1.0) * 1.0 + price)
                    .getRoundedValue());
        }
    }

    /**
     * The leg first takes the main TIF. With adjustment rules a rule request is posted, and sent
     * only if the price row is by then shown, unmodified and empty; otherwise the price is set one
     * unit from the parent price.
     */
    private void updateProfitTakerRow() {
        tifProfitTakerItem.setValue(tifItem.getCurrentValue());
        tifProfitTakerItem.setOutsideRth(Boolean.valueOf(tifItem.isOutsideRth()));
        if (hasAdjustmentRules()) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (OrderPage.this.canAttachProfitTaker()) {
                        OrderPage.this.contract.requestOrderRules(OrderChangeType.ATTACH_PROFIT_TAKER);
                    }
                }
            });
        } else {
            applyAttachPrice(profitTakerPriceItem, getMarketPriceForAttach(), true);
        }
    }

    /**
     * Same as the profit taker, but the local fallback fills both the stop price and the stop
     * limit price.
     */
    private void updateStopLossRow() {
        tifStopLossItem.setValue(tifItem.getCurrentValue());
        tifStopLossItem.setOutsideRth(Boolean.valueOf(tifItem.isOutsideRth()));
        if (hasAdjustmentRules()) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (OrderPage.this.canAttachStopLoss()) {
                        OrderPage.this.contract.requestOrderRules(OrderChangeType.ATTACH_STOP_LOSS);
                    }
                }
            });
        } else {
            double attachPrice = getMarketPriceForAttach();
            applyAttachPrice(stopLossPriceItem, attachPrice, false);
            applyAttachPrice(stopLossLimitPriceItem, attachPrice, false);
        }
    }

    /**
     * Only for modifiable orders. A TIF that restricts order types and excludes the current type
     * is handed to the contract as a conflict without changing the list; otherwise the list is
     * filtered to the allowed types. Example: a TIF allowing LIMIT and MARKET while STOP is
     * selected raises a conflict.
     */
    private void onTifChanged(TimeInForceSpec newTif, TimeInForceSpec previousTif) {
        if (isModifiable()) {
            boolean hasValidOrderType = orderTypeItem.isValid(orderTypeItem.getSelectedSpec());
            ObjectVector orderTypes = newTif.getOrderTypes();
            boolean reload = false;
            if (orderTypes != null && !orderTypes.isEmpty()) {
                OrderType currentType = getCurrentOrderType();
                if (!OrderType.isNone(currentType) && !orderTypes.contains(currentType)) {
                    contract.onTifConflict(new TifConflictHolder(newTif, previousTif, currentType));
                } else {
                    orderTypeItem.setFilter(new TifOrderTypeCriteria(orderTypes));
                    reload = true;
                }
            } else if (orderTypeItem.getFilter() instanceof TifOrderTypeCriteria) {
                orderTypeItem.setFilter((Filter) null);
                reload = true;
            }
            if (reload) {
                // order types are filtered by the selected TIF, so the list has to be reloaded
                orderTypeItem.setItems((List) null);
                // An order type that was already invalid before the reload is cleared instead of
                // being kept.
                if (!hasValidOrderType) {
                    orderTypeItem.setValue((OrderTypeSpec) null);
                }
                checkVisibility();
            }
        }
    }

    /**
     * Accepting keeps the requested TIF and filters order types by it; declining reselects the
     * previous TIF (the list's own instance when an equal one is found) and, after the reload, the
     * conflicting order type.
     */
    public void applyTifConflict(TifConflictHolder holder, boolean acceptRequested) {
        TimeInForceSpec storedTif;
        if (acceptRequested) {
            storedTif = holder.getRequestedTif();
        } else {
            storedTif = holder.getPreviousTif();
        }
        if (storedTif != null) {
            TimeInForceSpec matchingTif = storedTif;
            for (TimeInForceSpec spec : (List<TimeInForceSpec>) tifItem.getItems()) {
                if (LogUtils.equalsNullSafe(spec, storedTif)) {
                    matchingTif = spec;
                    break;
                }
            }
            if (!acceptRequested) {
                tifItem.setValue(matchingTif);
            }
            ObjectVector orderTypes = matchingTif.getOrderTypes();
            TifOrderTypeCriteria orderTypeFilter;
            if (orderTypes.size() > 0) {
                orderTypeFilter = new TifOrderTypeCriteria(orderTypes);
            } else {
                orderTypeFilter = null;
            }
            // The list changes only when the stored TIF restricts order types or a TIF filter must
            // be removed; the page is then refreshed and the contract notified.
            if (orderTypeFilter != null || orderTypeItem.getFilter() instanceof TifOrderTypeCriteria) {
                orderTypeItem.setFilter(orderTypeFilter);
                orderTypeItem.setItems((List) null);
                if (!acceptRequested) {
                    for (OrderTypeSpec spec : (List<OrderTypeSpec>) orderTypeItem.getItems()) {
                        if (LogUtils.equalsNullSafe(spec.getOrderType(), holder.getConflictOrderType())) {
                            orderTypeItem.setValue(spec);
                            break;
                        }
                    }
                }
                checkVisibility();
                getHolderUi().onDataChanged();
            }
        }
    }

    /**
     * Uses the main TIF's allowed types to filter the order type items, or returns all items when
     * the TIF names none.
     */
    public List<OrderTypeSpec> getAllowedOrderTypes() {
        List allowedOrderTypes = ((TimeInForceSpec) tifItem.getCurrentValue()).getOrderTypes();
        List result;
        if (!LogUtils.isNullOrEmpty(allowedOrderTypes)) {
            ArrayList filtered = new ArrayList<>();
            for (OrderTypeSpec spec : (List<OrderTypeSpec>) orderTypeItem.getItems()) {
                if (allowedOrderTypes.contains(spec.getOrderType())) {
                    filtered.add(spec);
                }
            }
            result = filtered;
        } else {
            result = orderTypeItem.getItems();
        }
        return result;
    }

    /**
     * Active means the order's status text is non-empty and not "Inactive": null or empty gives
     * false, "Inactive" gives false, any other text true. This differs from isOrderActive, which
     * asks the display itself.
     */
    private boolean isActiveStatus() {
        boolean active = false;
        if (abstractOrder != null) {
            Object status = abstractOrder.getStatus();
            String statusText;
            if (status != null) {
                statusText = status.toString();
            } else {
                statusText = null;
            }
            active = LogUtils.isNotEmpty((CharSequence) statusText) && !LogUtils.equalsNullSafe("Inactive", statusText);
        }
        return active;
    }

    /** Set while the limit price and the limit offset update each other, so the pair cannot loop. */
    private boolean syncingLimitOffset;

    /**
     * Only for a trailing stop limit with active status and a set limit price. The offset comes
     * from Price.offsetBetween with the side, stop price and limit price. The guard keeps the
     * offset row's own callback from writing the limit price back, and the offset row is marked
     * modified either way.
     */
    private void updateLmtOffset(Double limitPrice) {
        if (limitPrice != null && limitPrice.doubleValue() != Double.MAX_VALUE && isTrailingStopLimit() && isActiveStatus()) {
            double offset = Price.offsetBetween(contract.getKeyChar(), stopPriceEditor.getDoubleValue().doubleValue(),
                    limitPrice.doubleValue());
            if (!syncingLimitOffset) {
                syncingLimitOffset = true;
                try {
                    limitOffsetItem.setValue(Double.valueOf(offset));
                } finally {
                    syncingLimitOffset = false;
                }
            }
            limitOffsetItem.setModified(true);
        }
    }

    /**
     * The reverse of updateLmtOffset: the limit price is the stop price moved by the offset for
     * the side, written under the same guard.
     */
    private void updateLimitFromOffset(Double offset) {
        if (offset != null && offset.doubleValue() != Double.MAX_VALUE && isTrailingStopLimit() && isActiveStatus()) {
            double limitPrice = Price.applyOffset(contract.getKeyChar(), stopPriceEditor.getDoubleValue().doubleValue(),
                    offset.doubleValue());
            if (!syncingLimitOffset) {
                syncingLimitOffset = true;
                try {
                    limitPriceItem.setValue(Double.valueOf(limitPrice));
                } finally {
                    syncingLimitOffset = false;
                }
            }
            limitPriceItem.setModified(true);
        }
    }

    /**
     * A stop price change recomputes the offset only for a trailing stop limit with active status
     * whose display does not report it as active.
     */
    private void refreshOrderTypeFields() {
        if (isTrailingStopLimit() && isActiveStatus() && !isOrderActive()) {
            updateLmtOffset(limitPriceItem.getDoubleValue());
        }
    }

    /**
     * An amount change keeps the unit, so the same unit is passed as new and previous.
     */
    private void onTrailingAmountChanged(Double amount, Double previousAmount) {
        String unit = (String) trailingUnitItem.getCurrentValue();
        applyTrailing(amount, previousAmount, unit, unit);
    }

    /**
     * A unit change keeps the amount, so the same amount is passed as new and previous.
     */
    private void onTrailingUnitChanged(String unit, String previousUnit) {
        Double amount = trailingAmountItem.getDoubleValue();
        applyTrailing(amount, amount, unit, previousUnit);
    }

    /**
     * Only for active, trailing orders with a valid previous amount. When
     * Price.isTrailingApplicable allows it, the previous trailing amount is backed out of the stop
     * price and the new one applied; otherwise the stop price stays.
     */
    private void applyTrailing(Double amount, Double previousAmount, String unit, String previousUnit) {
        if (isActiveStatus() && isTrailingType() && previousAmount != null && !LogUtils.isNullOrInvalid(previousAmount)) {
            Double stopPrice = stopPriceEditor.getDoubleValue();
            char orderSide = contract.getKeyChar();
            Double newStopPrice;
            if (stopPrice != null && !LogUtils.isNullOrInvalid(stopPrice) && previousUnit != null
                    && Price.isTrailingApplicable(stopPrice.doubleValue(), previousAmount.doubleValue(), amount.doubleValue(),
                    previousUnit, unit)) {
                boolean touched = isTouchedType();
                boolean stop = isStopType();
                Double rawStopPrice = Price.trailStopPrice(
                        Price.backOutTrailing(previousAmount.doubleValue(), stopPrice.doubleValue(), previousUnit, stop,
                                touched, orderSide),
                        amount.doubleValue(), unit, stop, touched, orderSide);
                // The raw stop price is formatted by the stop editor's rule and parsed back, so it
                // lands on a price that rule can represent.
                PriceRule rule = stopPriceEditor.getPriceRule();
                Price price = rule.toPrice(rawStopPrice);
                Price parsedPrice;
                if (price != null) {
                    parsedPrice = rule.parsePrice(price.toString());
                } else {
                    parsedPrice = null;
                }
                if (parsedPrice != null) {
                    newStopPrice = parsedPrice.getValue();
                } else {
                    newStopPrice = null;
                }
            } else {
                newStopPrice = stopPrice;
            }
            if (newStopPrice != null && !LogUtils.isNullOrInvalid(newStopPrice)
                    && !LogUtils.equalsNullSafe(stopPrice, newStopPrice)) {
                stopPriceEditor.setValue(newStopPrice);
                stopPriceEditor.setModified(true);
                stopPriceEditor.updateState();
                Double limitPrice = limitPriceItem.getDoubleValue();
                // The limit price follows the new stop: through the limit offset when valid,
                // otherwise by the same shift. Example: stop 100 to 101 with limit 99 and no
                // offset gives limit 100.
                if (hasLimitPrice() && limitPrice != null && limitPrice.doubleValue() != Double.MAX_VALUE) {
                    Double limitOffset = limitOffsetItem.getDoubleValue();
                    double newLimitPrice;
                    if (limitOffset != null && !LogUtils.isNullOrInvalid(limitOffset)) {
                        newLimitPrice = Price.applyOffset(orderSide, newStopPrice.doubleValue(), limitOffset.doubleValue());
                    } else {
                        double limitValue = limitPrice;
                        newLimitPrice = newStopPrice + limitValue - stopPrice;
                    }
                    if (!LogUtils.isInvalidValue(newLimitPrice)
                            && !LogUtils.equalsNullSafe(limitPrice, Double.valueOf(newLimitPrice))) {
                        limitPriceItem.setValue(Double.valueOf(newLimitPrice));
                        limitPriceItem.setModified(true);
                        limitPriceItem.updateState();
                    }
                }
            }
        }
    }

    /**
     * Only for orders without active status. With adjustment rules, and no edits beyond order type
     * and quantity, a rule request is posted and sent only if some shown price row is still empty.
     */
    private void onOrderTypeChanged() {
        if (!isActiveStatus()) {
            if (hasAdjustmentRules()) {
                if (!hasChangesExcept(true, true)) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (OrderPage.this.isOrderTypeChangeNeeded()) {
                                OrderPage.this.contract.requestOrderRules(OrderChangeType.ORDER_TYPE_CHANGE);
                            }
                        }
                    });
                }
            } else if (isIfTouchedType()) {
                // Without adjustment rules, MIT and LIT get a default trigger price from the side
                // and limit price; a result of 0 or less clears the trigger price.
                double triggerPrice = Price.defaultTriggerPrice(contract.getKeyChar(), limitPriceItem.getDoubleValue());
                triggerPriceItem.setValue(triggerPrice <= 0.0 ? null : Double.valueOf(triggerPrice));
            }
        }
    }

    /**
     * These setters change default values only, so the rows are not marked modified.
     */
    public void setTargetPrice(double price) {
        limitPriceItem.setDefaultValue(Double.valueOf(price));
    }

    public void setAuxPrice(Double price) {
        stopPriceEditor.setDefaultValue(price);
    }

    public void setTriggerPrice(Double price) {
        triggerPriceItem.setDefaultValue(price);
    }

    public void setPriceCap(Double price) {
        priceCapItem.setDefaultValue(price);
    }

    /**
     * True when any shown price row still lacks a value, the only case where a new rule request
     * for the order type is worth sending.
     */
    private boolean isOrderTypeChangeNeeded() {
        return limitPriceItem.isShown() && !limitPriceItem.isValueSet()
                || stopPriceEditor.isShown() && !stopPriceEditor.isValueSet()
                || triggerPriceItem.isShown() && !triggerPriceItem.isValueSet()
                || trailingAmountItem.isShown() && !trailingAmountItem.isValueSet()
                || trailingUnitItem.isShown() && !trailingUnitItem.isValueSet()
                || relOffsetEditor.isShown() && !relOffsetEditor.isValueSet()
                || priceCapItem.isShown() && !priceCapItem.isValueSet();
    }

    private void onProfitTakerToggled(Boolean attached) {
        if (attached) {
            updateProfitTakerRow();
        }
    }

    private void onStopLossToggled(Boolean attached) {
        if (attached) {
            updateStopLossRow();
        }
    }

    private void onStopTypeChanged() {
        if (hasAdjustmentRules()) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (OrderPage.this.canAttachStopLoss()) {
                        OrderPage.this.contract.requestOrderRules(OrderChangeType.ATTACH_STOP_LOSS);
                    }
                }
            });
        }
    }

    /**
     * The server fills the profit taker price only while its row is shown, unmodified and empty.
     */
    private boolean canAttachProfitTaker() {
        return !profitTakerPriceItem.isModified() && profitTakerPriceItem.isShown() && !profitTakerPriceItem.isValueSet();
    }

    /**
     * True when either the stop price or the stop limit price row is shown, unmodified and empty.
     */
    private boolean canAttachStopLoss() {
        return !stopLossPriceItem.isModified() && stopLossPriceItem.isShown() && !stopLossPriceItem.isValueSet()
                || !stopLossLimitPriceItem.isModified() && stopLossLimitPriceItem.isShown()
                && !stopLossLimitPriceItem.isValueSet();
    }

    /**
     * Example: display size 300 with quantity 100 becomes 100; an unset or invalid display size is
     * left alone, and the quantity is always reported to the contract.
     */
    private void updateSizeAndPrice() {
        Double displaySize = displaySizeItem.getNumber();
        Double quantity = (Double) quantityEditor.getCurrentValue();
        if (displaySize != null && OrderParamItemNumeric.isValidNumber(displaySize) && displaySize > quantity) {
            displaySizeItem.setValue(quantity);
        }
        contract.onQuantityChanged(quantity);
    }

    /**
     * The view chosen by bracket type only posts the task; the scroll itself always targets the
     * attached orders container, after 200 ms.
     */
    protected void scrollToAttached() {
        BracketType type = getBracketType(profitTakerSwitch, stopLossSwitch);
        View view = scrollView;
        if (type == BracketType.PROFIT_TAKER) {
            view = profitTakerPriceItem.getFocusView();
        } else if (type == BracketType.STOP_LOSS || type == BracketType.BRACKET) {
            if ((StopType) stopTypeItem.getCurrentValue() == StopType.STOP_LIMIT) {
                view = stopLossLimitPriceItem.getFocusView();
            } else {
                view = stopLossPriceItem.getFocusView();
            }
        }
        if (view != null) {
            view.postDelayed(scrollToAttachedTask, 200L);
        }
    }

    protected void scrollToIbot() {
        View view = scrollView;
        if (view != null) {
            view.postDelayed(scrollToIbotTask, 200L);
        }
    }

    /**
     * One failing row gives the formatted singular message, several give the plural heading and
     * one line per row; rows without an error view are left out. The quantity multiple warning
     * follows after a blank line.
     */
    public String getErrorMessage() {
        StringBuilder builder = new StringBuilder();
        List<FieldRow> rowsWithError = getFieldsWithErrors();
        if (!rowsWithError.isEmpty()) {
            int errorsCount = rowsWithError.size();
            if (errorsCount == 1) {
                FieldRow row = rowsWithError.get(0);
                TextView errorView = row.getErrorView();
                if (errorView != null) {
                    builder.append(ResourceLookup.getFormattedString(AppResources.StringRes.CORRECT_ERRORS_BEFORE_SUBMITTING_SINGULAR_V2,
                            errorText(row, errorView)));
                }
            } else if (errorsCount > 1) {
                builder.append(CORRECT_ERRORS_PLURAL_LABEL).append("\n");
                StringBuilder errors = new StringBuilder();
                for (FieldRow row : rowsWithError) {
                    TextView errorView = row.getErrorView();
                    if (errorView != null) {
                        ViewUtils.appendSeparator(errors, "\n");
                        errors.append(errorText(row, errorView));
                    }
                }
                builder.append(errors);
            }
        }
        String warning = quantityEditor.getMultipleError();
        if (warning != null) {
            ViewUtils.appendSeparator(builder, "\n\n");
            builder.append(warning);
        }
        return builder.toString();
    }

    /**
     * Only shown rows are checked, so hidden rows never block submission.
     */
    private List<FieldRow> getFieldsWithErrors() {
        List<FieldRow> rowsWithError = new ArrayList<>();
        for (FieldRow<?> row : this) {
            if (row.isShown() && !((FieldRow) row).isValid(row.getCurrentValue())) {
                rowsWithError.add(row);
            }
        }
        return rowsWithError;
    }

    /**
     * The trailing unit shows its own label instead of error text, and the attached TIF rows
     * prefix their error with the leg name.
     */
    private CharSequence errorText(FieldRow row, TextView errorView) {
        return row == trailingUnitItem ? ResourceLookup.getString(AppResources.StringRes.TRAILING_UNIT)
                : row == tifProfitTakerItem
                ? ResourceLookup.getString(AppResources.StringRes.PROFIT_TAKER) + " " + errorView.getText()
                : row == tifStopLossItem
                ? ResourceLookup.getString(AppResources.StringRes.STOP_LOSS) + " " + errorView.getText()
                : errorView.getText();
    }

    /**
     * Destroys every row, the preview header when present, and hides the disclaimer.
     */
    public void clearListeners() {
        for (FieldRow<?> row : this) {
            row.destroy();
        }
        if (previewHeader != null) {
            previewHeader.destroy();
        }
        if (disclaimer != null) {
            disclaimer.hide();
        }
    }

    /**
     * Returns true only the first time a Midprice is handled while persistent settings exist and
     * the highlight has not been shown; it then records the highlight as shown for good.
     */
    private static boolean consumeMidPriceHighlight(OrderType orderType) {
        boolean consumed = true;
        PersistentSettings settings = UserPersistentStorage.getPersistentSettings();
        if (LogUtils.equalsNullSafe(orderType, OrderType.MIDPRICE) && settings != null && !settings.isHighlightShown()) {
            settings.setHighlightShown(true);
        } else {
            consumed = false;
        }
        return consumed;
    }

    public void updatePreviewData(OrderPreviewMessage.OrderPreviewDetails previewDetails) {
        if (previewHeader != null) {
            previewHeader.updatePreviewData(previewDetails);
        }
    }

    /**
     * Texts and colours follow the contract's key side character: 'B' gives the buy set, anything
     * else the sell set.
     */
    public void setupSlider(TwsSlider slider) {
        boolean buy = 'B' == getHolderUi().getKeyChar();
        slider.setPlaceholderText(ResourceLookup.getString(buy ? AppResources.StringRes.SLIDE_TO_SUBMIT_BUY
                : AppResources.StringRes.SLIDE_TO_SUBMIT_SELL));
        int headerId;
        if (buy) {
            headerId = AppResources.StringRes.TRANSMIT_BUY;
        } else {
            headerId = AppResources.StringRes.TRANSMIT_SELL;
        }
        slider.setHeaderText(ResourceLookup.getString(headerId));
        slider.setDoneText(ResourceLookup.getString(headerId));
        updateSliderColors(slider);
    }

    public void updateSliderColors(TwsSlider slider) {
        boolean buy = 'B' == getHolderUi().getKeyChar();
        int attrId = buy ? AppResources.ColorIds.buy_progress_gradient : AppResources.ColorIds.sell_progress_gradient;
        TypedValue value = new TypedValue();
        // The attribute is resolved without following references, so a reference type leaves a
        // resource id in data.
        slider.getContext().getTheme().resolveAttribute(attrId, value, false);
        // The theme gives the progress as a drawable or as a plain colour.
        Drawable progressDrawable = value.type == TypedValue.TYPE_REFERENCE ? ResourceLookup.getDrawable(value.data)
                : new ColorDrawable(value.data);
        int headerTextColor = buy ? buyTextColor : sellTextColor;
        slider.setTrackDrawable(new ColorDrawable(buy ? buyBackgroundColor : sellBackgroundColor));
        slider.setHeaderTextColor(headerTextColor);
        slider.setSliderProgressDrawable(progressDrawable);
    }

    /**
     * Without a preview header the button is left unchanged; otherwise the chevron mirrors the
     * preview's expanded state.
     */
    public void setupPreviewButton(FloatingActionButton button) {
        if (previewHeader != null) {
            chevron.setExpanded(isPreviewShown());
            button.setImageDrawable(chevron);
            button.invalidate();
            updateChevronColors();
        }
    }

    private void updateChevronColors() {
        if (previewHeader != null) {
            boolean buy = 'B' == getHolderUi().getKeyChar();
            int accentColor = buy ? buyAccentColor : sellAccentColor;
            previewHeader.setAccentColor(accentColor);
            int textColor = buy ? buyTextColor : sellTextColor;
            previewHeader.setHeaderTextColor(textColor);
        }
    }

    /**
     * Expanding waits 200 ms before scrolling to the bottom, giving the preview time to lay out.
     */
    public void setPreviewExpanded(boolean expanded) {
        if (previewHeader != null) {
            previewHeader.setExpanded(expanded);
            if (expanded) {
                placeholderView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        OrderPage.this.ensureVisibleAfterPreview();
                    }
                }, 200L);
            }
        }
    }

    /**
     * Acts only when the content is taller than the scroll view. changeListener drops any callback
     * fired while the app bar collapses and the view scrolls down.
     */
    public void ensureVisibleAfterPreview() {
        View child = scrollView.getChildAt(0);
        if (child != null && child.getHeight() + scrollView.getPaddingTop() + scrollView.getPaddingBottom() > scrollView.getHeight()) {
            changeListener.disable();
            appBarLayout.setExpanded(false);
            scrollView.fullScroll(View.FOCUS_DOWN);
            changeListener.enable();
        }
    }

    /**
     * The toggle shows while Ask IBot is allowed and not yet expanded, the row while it is allowed
     * and expanded, and both hide when it is not allowed.
     */
    public void updateAskIbotRow() {
        boolean allowed = isAskIBotAllowed();
        askIBotToggle.setVisible(allowed && !askIBotToggle.isActive());
        iBotRowView.setVisible(allowed && askIBotToggle.isActive());
    }

    /**
     * The quantity editor always receives the value; the account panel only while it exists.
     */
    public void setEquityWithLoan(String equityWithLoan) {
        quantityEditor.setEquityWithLoan(equityWithLoan);
        if (accountPanel != null) {
            accountPanel.setEquityWithLoan(equityWithLoan);
        }
    }

    public void setExcessLiquidity(String excessLiquidity) {
        if (accountPanel != null) {
            accountPanel.setExcessLiquidity(excessLiquidity);
        }
    }

    /**
     * Writes the amount into the editor mapped for the current type and marks it modified.
     * Example: LIMIT fills the limit price and STOP_LIMIT the stop price, while MARKET has no
     * editor and nothing changes.
     */
    public void applyBaseAmount(double amount) {
        OrderType type = getCurrentOrderType();
        AbstractValueEditor editor;
        if (type != null) {
            editor = orderTypeEditors.get(type);
        } else {
            editor = null;
        }
        if (editor != null) {
            editor.setValue(Double.valueOf(amount));
            editor.setModified(true);
            editor.updateState();
        }
    }

    /**
     * Text still being typed into a focused editor is applied, so reads done afterwards see it.
     */
    public void commitFocusedEditor() {
        for (FieldRow<?> row : this) {
            if (row instanceof EditableParamItem) {
                EditText editText = ((EditableParamItem) row).getEditText();
                if (editText != null && editText.hasFocus()) {
                    ((EditableParamItem) row).applyText(editText.getText().toString());
                }
            }
        }
    }

    public void markPriceCapModified() {
        priceCapItem.setModified(true);
        priceCapItem.updateState();
    }

    /**
     * Selects the list's own instance equal to the desired spec, using the last match, and runs
     * the same follow-up as a user pick; a spec not in the list is only logged.
     */
    @Override
    public void setOrderType(OrderTypeSpec desiredType) {
        List specs = orderTypeItem.getItems();
        int index = specs.lastIndexOf(desiredType);
        if (index >= 0) {
            orderTypeItem.setValue((OrderTypeSpec) specs.get(index));
            orderTypeItem.setModified(true);
            orderTypeItem.onOrderTypeSelected(orderTypeItem.getSelectedSpec());
            checkVisibility();
            onOrderTypeChanged();
            contract.onDataChanged();
        } else {
            LogUtils.logFailure(String.format("OrderEntryDataHolder.setOrderType=\"%s\" failed since is outside of %s",
                    desiredType, specs));
        }
    }

    /**
     * Drives the preset banner. presetAppliedHidden is null before any preset, "false" while a
     * shown banner may still be hidden, and "true" once hidden. One of two banner views is used
     * depending on the ActionDialog suppression check, and a partial application shows the error
     * view instead.
     */
    public static class PresetAppliedHolder {
        /**
         * These shadow the page's yes/no texts; here they are the plain strings "true" and "false"
         * stored in presetAppliedHidden.
         */
        private static final String TRUE_TEXT = Boolean.TRUE.toString();
        private static final String FALSE_TEXT = Boolean.FALSE.toString();
        private String presetAppliedHidden;
        private final DialogActivityContract contract;
        private final View appliedView;
        private final TextView appliedLabel;
        private final View deprioritisedView;
        private final TextView deprioritisedLabel;
        private final View errorView;
        private final TextView errorLabel;

        String getPresetAppliedHidden() {
            return presetAppliedHidden;
        }

        /** The user asked not to see the applied preset banner again; hiding takes effect now. */
        public void setPresetHidden(boolean hidden) {
            presetAppliedHidden = hidden ? TRUE_TEXT : FALSE_TEXT;
            if (hidden) {
                hidePresetViews();
            }
        }

        /**
         * A click on the applied banner or the error banner is passed to the contract.
         */
        PresetAppliedHolder(DialogActivityContract dialogContract) {
            contract = dialogContract;
            appliedView = dialogContract.findViewById(AppResources.ViewIds.preset_applied);
            appliedLabel = (TextView) appliedView.findViewById(AppResources.ViewIds.preset_applied_label);
            deprioritisedView = dialogContract.findViewById(AppResources.ViewIds.preset_applied_deprioritised);
            deprioritisedLabel = (TextView) deprioritisedView.findViewById(AppResources.ViewIds.preset_applied_deprioritised_label);
            errorView = dialogContract.findViewById(AppResources.ViewIds.preset_applied_error);
            errorLabel = (TextView) errorView.findViewById(AppResources.ViewIds.preset_applied_error_label);
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogContract.onPresetClicked();
                }
            };
            appliedView.setOnClickListener(listener);
            errorView.setOnClickListener(listener);
        }

        /**
         * The first change after a preset was applied hides the banner, and only while the state
         * is still "false".
         */
        public void onPresetToggled(boolean changed) {
            if (changed && Boolean.FALSE.toString().equals(presetAppliedHidden)) {
                presetAppliedHidden = Boolean.TRUE.toString();
                hidePresetViews();
            }
        }

        /**
         * Resets the state, then shows the banner only when the rules report no invalid fields and
         * blankPreset is explicitly false. A partial application writes its message to the error
         * label, otherwise the preset label fills both banner labels.
         */
        void updateFromOrderRules(OrderRulesResponse response) {
            presetAppliedHidden = null;
            OrderRules rules = response.getOrderRules();
            boolean show;
            if (rules != null) {
                Set invalidFields = rules.getInvalidFields();
                Boolean blankPreset = rules.isBlankPreset();
                LogUtils.logRecord("updateFromOrderRules() invalidFields=" + invalidFields + "; isBlankPreset=" + blankPreset);
                if (invalidFields != null && !invalidFields.isEmpty() || blankPreset == null || blankPreset) {
                    show = false;
                } else {
                    presetAppliedHidden = Boolean.FALSE.toString();
                    show = true;
                }
                String presetLabel = rules.getPresetLabel();
                if (contract.isOrderPresetsPartial()) {
                    String message = LogUtils.isNotEmpty((CharSequence) presetLabel)
                            ? ResourceLookup.getFormattedString(AppResources.StringRes.PRESET_X_PARTIALLY_APPLIED, new Object[]{presetLabel})
                            : ResourceLookup.getString(AppResources.StringRes.ORDER_PRESETS_PARTIALLY_APPLIED);
                    errorLabel.setText(message);
                } else if (LogUtils.isNotEmpty((CharSequence) presetLabel)) {
                    String message = ResourceLookup.getFormattedString(AppResources.StringRes.PRESET_X_APPLIED, new Object[]{presetLabel});
                    appliedLabel.setText(message);
                    deprioritisedLabel.setText(message);
                }
            } else {
                show = false;
            }
            showPresetViews(show);
            ViewUtils.setVisible(errorView, contract.isOrderPresetsPartial());
        }

        /**
         * A presetsLoaded value other than "true" hides the banner. A price cap change counts as
         * hidden. A banner still in state "false" hides once the data reports it hidden, and the
         * data's value then becomes the state.
         */
        void updateFromAbstractData(OrderDisplay data, OrderChangeType changeType) {
            if (data != null && !data.isReadOnly()) {
                Object presetsLoaded = data.getPresetsLoaded();
                String presetApplied;
                if (changeType == OrderChangeType.PRICE_CAP_CHANGE) {
                    presetApplied = TRUE_TEXT;
                } else {
                    presetApplied = (String) data.getPresetAppliedHidden();
                }
                LogUtils.logRecord("updateFromAbstractData() presetsLoaded=" + presetsLoaded + "; presetAppliedHidden="
                        + presetApplied + "; m_presetAppliedHidden=" + presetAppliedHidden);
                if (presetsLoaded != null && !LogUtils.equalsNullSafe(TRUE_TEXT, presetsLoaded)) {
                    showPresetViews(false);
                } else if (presetApplied != null) {
                    if (FALSE_TEXT.equals(presetAppliedHidden) && TRUE_TEXT.equals(presetApplied)) {
                        showPresetViews(false);
                    } else {
                        showPresetViews(true);
                        if (TRUE_TEXT.equals(presetAppliedHidden)) {
                            hidePresetViews();
                        }
                    }
                    presetAppliedHidden = presetApplied;
                } else if (presetAppliedHidden == null) {
                    showPresetViews(false);
                }
            } else {
                showPresetViews(false);
            }
        }

        private void hidePresetViews() {
            showPresetViews(false);
        }

        /**
         * A partial preset application never shows the applied banner; the view not in use is
         * always gone.
         */
        private void showPresetViews(boolean show) {
            boolean visible;
            if (show && !contract.isOrderPresetsPartial()) {
                visible = true;
            } else {
                visible = false;
            }
            if (ActionDialog.isSuppressed(125)) {
                ViewUtils.setVisible(deprioritisedView, visible);
                appliedView.setVisibility(View.GONE);
            } else {
                ViewUtils.setVisible(appliedView, visible);
                deprioritisedView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Callback events for bracket updates; only ON_ATTACHED_ORDER_TYPE_CHANGE sets prices and
     * TIFs.
     */
    private enum OrderEntryCallbackEvent {
        ON_ATTACHED_ORDER_TYPE_CHANGE,
        ON_PRESET_LOADING
    }

    /**
     * Created by onTifChanged, given to the contract, and passed back to applyTifConflict with the
     * user's choice.
     */
    public static class TifConflictHolder {
        private final TimeInForceSpec requestedTif;
        private final OrderType conflictOrderType;
        private final TimeInForceSpec previousTif;

        public TimeInForceSpec getRequestedTif() {
            return requestedTif;
        }

        public TimeInForceSpec getPreviousTif() {
            return previousTif;
        }

        public OrderType getConflictOrderType() {
            return conflictOrderType;
        }

        private TifConflictHolder(TimeInForceSpec requestedTif, TimeInForceSpec previousTif, OrderType conflictOrderType) {
            this.requestedTif = requestedTif;
            this.conflictOrderType = conflictOrderType;
            this.previousTif = previousTif;
        }

        @Override
        public String toString() {
            return "TifAndConflictedOrderTypeHolder[requestedTif=" + requestedTif + ", previousTif=" + previousTif
                    + ", conflictOrderType=" + conflictOrderType + "]";
        }
    }

    /**
     * Accepts an OrderTypeSpec whose type is in the TIF's list; other elements are logged and
     * rejected, and a null list rejects everything.
     */
    private static class TifOrderTypeCriteria implements Filter {
        private final ObjectVector orderTypes;

        private TifOrderTypeCriteria(ObjectVector orderTypes) {
            this.orderTypes = orderTypes;
        }

        @Override
        public boolean accept(Object element) {
            boolean accepted = false;
            if (!(element instanceof OrderTypeSpec)) {
                LogUtils.logFailure("TifOrdTypeDependencyCriteria: Is expected OrderType, received:" + element);
            } else if (orderTypes != null && orderTypes.contains(((OrderTypeSpec) element).getOrderType())) {
                accepted = true;
            }
            return accepted;
        }
    }
}
