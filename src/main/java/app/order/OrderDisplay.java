/*
 * Gives the order entry form one set of order values, both for an order still being drafted and
 * for one that is already live. PreviewOrderDisplay computes its values once in its constructor
 * from an OrderRulesResponse, the chosen price, the buy flag and an account template.
 * OrderDisplayWrapper reads its values from an OrderStatusTracker on each call and parses price
 * strings with the precision rule of its current rules. The form reads through the default
 * getters, and each of them forwards to one abstract getter, so what an abstract getter carries
 * depends on which default getter forwards to it: getStopLossPrice, for example, returns
 * getAccount.
 */
package app.order;

import app.LogUtils;
import app.account.AccountUtils;
import app.allocation.Account;
import app.allocation.AllocationDataHolder;
import app.allocation.AllocationMethod;
import app.allocation.AllocationProperties;
import pricing.Price;
import pricing.TradingControl;
import java.util.ArrayList;
import java.util.List;

/**
 * Getters return Object so that an implementation can hand back different types in the same slot.
 * For example, the wrapper's getAvgPrice gives a parsed Double when it has rules and the raw
 * String when it has none.
 */
public interface OrderDisplay {

    Object getAction();

    Object getPriceValue();

    Object getActionName();

    Object getAccount();

    Object getAlgoStrategy();

    Object getClientId();

    Object getDisplayName();

    boolean isActive();

    Object getFilledQty();

    Object getLastFill();

    Object getNotes();

    Object getSymbol();

    Object getParentId();

    Integer getAttachOrderTypes();

    boolean isValid();

    boolean isEditable();

    boolean isOpen();

    Object getDisplayText();

    Object getSide();

    Object getOrderType();

    Object getAvgPrice();

    Object getLimitDisplay();

    Object getLastPrice();

    Object getSymbolName();

    Object getDescription();

    Object getQuantityText();

    Object getMarginInfo();

    Object getPriceText();

    Object getStatus();

    Object getPercentChange();

    Object getCommissionText();

    Object getMaxQuantity();

    Object getMinQuantity();

    Object getFormattedAvg();

    Object getTypeName();

    Object getCurrencyCode();

    Object getRouteText();

    Object getLabel();

    /**
     * The preview returns the value unchanged. The wrapper adds the order's cumulative fill when
     * that fill is positive.
     */
    Double applyAdjustment(Double newPrice);

    boolean isAllowed();

    Object getCategory();

    Object getCommissionAmount();

    Object getTransmitFlag();

    Object getPnl();

    Object getUnrealizedPnl();

    Object getExpiry();

    Object getAttributes();

    Object getExecutionIds();

    // The order form reads the values under the names below; each is one of the values above.

    default Object getOptAcc() {
        return getSymbolName();
    }

    default Object getOutsideRth() {
        return getQuantityText();
    }

    default Object getTimeInForce() {
        return getTypeName();
    }

    default Object getTrailingAmount() {
        return getCurrencyCode();
    }

    default Object getTrailingUnit() {
        return getRouteText();
    }

    default Object getStatusText() {
        return getLabel();
    }

    default Object getStatusBackground() {
        return getCommissionText();
    }

    default Object getStatusColor() {
        return getMinQuantity();
    }

    default Object getProfitTakerAttached() {
        return getPnl();
    }

    default Object getStopLossAttached() {
        return getUnrealizedPnl();
    }

    default Object getProfitTakerPrice() {
        return getExpiry();
    }

    default Object getStopLossPrice() {
        return getAccount();
    }

    default Object getStopLossType() {
        return getAlgoStrategy();
    }

    default Object getStopLossLimitPrice() {
        return getClientId();
    }

    default Object getProfitTakerTif() {
        return getFilledQty();
    }

    default Object getStopLossTif() {
        return getLastFill();
    }

    default Object getProfitTakerOutsideRth() {
        return getNotes();
    }

    default Object getStopLossOutsideRth() {
        return getSymbol();
    }

    default Object getRules() {
        return getAttributes();
    }

    default Object getPriceRulesList() {
        return getExecutionIds();
    }

    default Object getPresetsLoaded() {
        return getTransmitFlag();
    }

    default Object getTriggerPrice() {
        return null; // the order status carries no trigger price
    }

    default Object getStatusDetails() {
        return null; // the order status carries no status details
    }

    default Object getPresetFlag() {
        return null; // the order status carries no preset flag
    }

    default Object getPresetAppliedHidden() {
        return null; // the order status carries no preset-applied-hidden flag
    }

    /**
     * For a preview this is true exactly when the rules list no supported order types.
     */
    default boolean isReadOnly() {
        return !isEditable();
    }

    /**
     * Same as applyAdjustment: with a wrapper whose order has 3 filled, a quantity of 10 becomes
     * 13.
     */
    default Double resolveQuantity(Double quantity) {
        return applyAdjustment(quantity);
    }

    /** The live order's subtype text (7172), which the form's subtype row shows; none before an order exists. */
    default Object getOrderSubtype() {
        // The preview keeps this null, and OrderDisplayWrapper overrides it to read from the
        // tracked order.
        return null;
    }

    /**
     * Marks a view of a live order, as opposed to one built before any order exists.
     */
    interface Wrapper extends OrderDisplay {
    }

    /**
     * Values are fixed when the object is constructed. The only references it keeps are the order
     * type list and the account template.
     */
    class PreviewOrderDisplay implements OrderDisplay {

        /**
         * Holds only the supported order types, since it comes from getPreviewLines(true).
         * isEditable is true only when this list is not empty.
         */
        private final OrderTypeList orderDisplay;
        private final boolean isBuy;
        private final Account template;
        private final Double price;
        private final Double quantity;
        /**
         * Starts as the account placeholder and is replaced by the size rule name when the presets
         * branch is taken. It is reported as the main time in force and as both attachment times
         * in force.
         */
        private String text = AccountUtils.getDefaultPlaceholder();
        private final Boolean marginInfo;
        private final OrderPreset preset;
        private OrderPreset profitTaker;
        private OrderPreset stopLoss;
        /**
         * True only when the price rules carried presets. getTransmitFlag reports it as the string
         * "true" or "false", and getPresetsLoaded forwards that string.
         */
        private boolean hasPosition = false;

        public PreviewOrderDisplay(OrderRulesResponse rules, Double price, char preset, boolean isBuy, Account orderTemplate) {
            orderDisplay = rules.getPreviewLines(true);
            this.isBuy = isBuy;
            template = orderTemplate;

            OrderPreset orderPreset;
            OrderRules priceRules = rules.getPriceRules();
            // The presets branch needs both preset support in the read-only state and non-null
            // price rules. Otherwise the preset comes from OrderPreset.fromPosition with the
            // preset char.
            if (TradingControl.getInstance().getReadOnlyState().supportsOrderPresets() && priceRules != null) {
                boolean closeOnly = priceRules.isCloseOnly();
                if (this.isBuy) {
                    // For a buy, the caller's price is kept unless the rules are close-only or no
                    // price was given. A price of 50 that is not close-only stays 50, while
                    // close-only takes the rules' size value.
                    Double newValue = closeOnly || price == null ? priceRules.getSizeValue() : price;
                    this.price = newValue;
                } else {
                    // A sell always takes the size value and ignores the price passed in.
                    this.price = priceRules.getSizeValue();
                }
                // A buy that is not close-only gets the rules' price increment. A close-only buy
                // and any sell get the dsz value.
                quantity = this.isBuy
                        ? closeOnly
                        ? priceRules.getDszValue()
                        : rules.getPriceIncrementValue()
                        : priceRules.getDszValue();
                text = priceRules.getSizeRule().getName();
                marginInfo = priceRules.getPmAlgo();
                OrderPreset orderPreset1 = priceRules.getPresets();
                // With presets, the attached profit taker and stop loss come from them. Otherwise
                // a freshly built OrderPreset is used and no attachments are set.
                if (orderPreset1 != null) {
                    orderPreset = orderPreset1;
                    profitTaker = orderPreset.getProfitTaker();
                    stopLoss = orderPreset.getStopLoss();
                    hasPosition = true;
                } else {
                    orderPreset = new OrderPreset();
                }
            } else {
                orderPreset = OrderPreset.fromPosition(rules, preset);
                // A null price falls back to the rules' default order size. The margin flag is
                // false in this branch.
                this.price = price == null ? rules.getOrderSizeValue() : price;
                quantity = rules.getPriceIncrementValue();
                text = AccountUtils.getDefaultPlaceholder();
                marginInfo = false;
            }
            this.preset = orderPreset;
        }

        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        public boolean isEditable() {
            return !orderDisplay.isEmpty();
        }

        @Override
        public boolean isOpen() {
            return false;
        }

        @Override
        public Object getDisplayText() {
            return template;
        }

        @Override
        public Object getSide() {
            return null;
        }

        @Override
        public Object getOrderType() {
            // Returns the quantity computed in the constructor, not an order type.
            return quantity;
        }

        @Override
        public Object getAvgPrice() {
            return preset.getLimitPrice();
        }

        @Override
        public Object getLimitDisplay() {
            return preset.getPercentChange();
        }

        @Override
        public Object getLastPrice() {
            return preset.getTrailType();
        }

        @Override
        public Object getSymbolName() {
            // A preview always reports the option account code 'c' through getOptAcc.
            return new Character('c');
        }

        @Override
        public Object getDescription() {
            return preset.getOrderType();
        }

        @Override
        public Object getActionName() {
            return null;
        }

        @Override
        public Object getQuantityText() {
            return preset.isOrth();
        }

        @Override
        public Object getMarginInfo() {
            return marginInfo;
        }

        @Override
        public Object getPriceText() {
            return price;
        }

        @Override
        public Object getStatus() {
            return preset.getRefOffset();
        }

        @Override
        public Object getPercentChange() {
            return 0D;
        }

        @Override
        public Object getCommissionText() {
            return null;
        }

        @Override
        public Object getMaxQuantity() {
            return null;
        }

        @Override
        public Object getMinQuantity() {
            return null;
        }

        @Override
        public Object getFormattedAvg() {
            return preset.getStopPrice();
        }

        @Override
        public Object getTypeName() {
            return text;
        }

        @Override
        public Object getCurrencyCode() {
            return preset.getTrailAmount();
        }

        @Override
        public Object getRouteText() {
            return preset.getTrailUnit();
        }

        @Override
        public Object getLabel() {
            return "";
        }

        @Override
        public Double applyAdjustment(Double newPrice) {
            return newPrice;
        }

        @Override
        public boolean isAllowed() {
            return false;
        }

        @Override
        public Object getCategory() {
            return null;
        }

        @Override
        public Object getCommissionAmount() {
            return null;
        }

        /**
         * Returns a String, not a Boolean.
         */
        @Override
        public Object getTransmitFlag() {
            return Boolean.toString(hasPosition);
        }

        @Override
        public Object getPnl() {
            // The attach status is based on the preset's order type only for a sell that has a
            // preset profit taker. A buy, or a missing profit taker, passes null to forOrderType.
            return AttachOrderDisplayStatus.forOrderType(!isBuy && profitTaker != null ? profitTaker.getOrderType() : null);
        }

        @Override
        public Object getUnrealizedPnl() {
            return AttachOrderDisplayStatus.forOrderType(!isBuy && stopLoss != null ? stopLoss.getOrderType() : null);
        }

        @Override
        public Object getExpiry() {
            return profitTaker != null ? profitTaker.getLimitPrice() : null;
        }

        @Override
        public Object getAccount() {
            return stopLoss != null ? stopLoss.getStopPrice() : null;
        }

        @Override
        public Object getAlgoStrategy() {
            // Without a stop-loss preset, the name of StopType.STOP's order type is reported, so
            // the stop-loss type slot still has a value.
            OrderType orderType = stopLoss != null ? stopLoss.getOrderType() : StopType.STOP.getOrderType();
            return orderType != null ? orderType.getName() : null;
        }

        @Override
        public Object getClientId() {
            return stopLoss != null ? stopLoss.getLimitPrice() : null;
        }

        @Override
        public Object getDisplayName() {
            return null;
        }

        @Override
        public boolean isActive() {
            return false;
        }

        /**
         * Both attachment time-in-force slots take the same text as the main time in force.
         */
        @Override
        public Object getFilledQty() {
            return text;
        }

        @Override
        public Object getLastFill() {
            return text;
        }

        /**
         * The outside-regular-hours flags of the attachments are false when no attachment preset
         * exists.
         */
        @Override
        public Object getNotes() {
            return profitTaker != null && profitTaker.isOrth();
        }

        @Override
        public Object getSymbol() {
            return stopLoss != null && stopLoss.isOrth();
        }

        @Override
        public Object getParentId() {
            return null;
        }

        @Override
        public Integer getAttachOrderTypes() {
            return null;
        }

        @Override
        public Object getAction() {
            // A buy is reported as PctChange. A sell takes the template's allocation method, or
            // null when there is no template or allocation.
            AllocationMethod value = null;
            if (isBuy) {
                value = AllocationMethod.PctChange;
            } else {
                AllocationProperties allocation = template != null ? template.getAllocation() : null;
                if (allocation != null) {
                    value = allocation.getMethod();
                }
            }
            return value;
        }

        @Override
        public Object getPriceValue() {
            // A buy pairs -100 with PctChange, and a sell reports null.
            return isBuy ? -100D : null;
        }

        @Override
        public Object getAttributes() {
            return null;
        }

        @Override
        public Object getExecutionIds() {
            return null;
        }
    }

    /**
     * Each getter checks isValid first, so a null tracker or an absent order yields null or false
     * instead of reading the tracker.
     */
    class OrderDisplayWrapper implements Wrapper {

        /**
         * isActive compares the order's working indicator with this mark.
         */
        private static char ACTIVE_MARK = 'Y';

        private final OrderStatusTracker order;
        /**
         * May be null, and then price strings are returned unparsed. setRules can replace it at
         * any time, which affects later getter calls.
         */
        private OrderRulesResponse rules;
        /**
         * Set by markStored and never cleared. While set, getLimitDisplay reads the stored presets
         * instead of the live order.
         */
        private boolean fromStoredRules;

        public OrderDisplayWrapper(OrderStatusTracker order, OrderRulesResponse rules) {
            this.order = order;
            this.rules = rules;
        }

        public void setRules(OrderRulesResponse rules) {
            this.rules = rules;
        }

        public void markStored() {
            fromStoredRules = true;
        }

        @Override
        public boolean isValid() {
            return order != null && order.isPresent();
        }

        @Override
        public boolean isEditable() {
            // A null not-editable flag counts as editable, so only an explicit true blocks
            // editing.
            return isValid() && (order.getNotEditable() == null || !order.getNotEditable());
        }

        @Override
        public boolean isOpen() {
            // True only when the tracker's cannot-cancel flag is set.
            return isValid() && LogUtils.orDefault(order.getCannotCancel(), false);
        }

        @Override
        public Object getDisplayText() {
            String accountName = isValid() ? order.getAccount() : null;
            // An order with no account name falls back to TradingControl's current account.
            // Otherwise the allocation with that name is returned.
            return LogUtils.isEmpty(accountName) ? TradingControl.getInstance().getAccount() : AllocationDataHolder.getAllocationByName(accountName);
        }

        @Override
        public Object getSide() {
            return isValid() ? order.getSide() : null;
        }

        @Override
        public Object getOrderType() {
            return isValid() ? order.getDisplaySize() : null;
        }

        @Override
        public Object getAvgPrice() {
            String limit = isValid() ? order.getLimit() : null;
            // With rules, "12.5" is parsed through the precision rule to 12.5, or to null when it
            // cannot be parsed. Without rules, the raw string is returned.
            return limit == null ? null : rules != null ? parsePrice(limit) : limit;
        }

        @Override
        public Object getLimitDisplay() {
            if (fromStoredRules) {
                OrderRules priceRules = rules != null ? rules.getPriceRules() : null;
                OrderPreset presets = priceRules != null ? priceRules.getPresets() : null;
                return presets != null ? presets.getPercentChange() : null;
            } else {
                String limitPrice = isValid() ? order.getLimitPrice() : null;
                return limitPrice == null ? null : rules != null ? parsePrice(limitPrice) : limitPrice;
            }
        }

        @Override
        public Object getLastPrice() {
            return null;
        }

        @Override
        public Object getSymbolName() {
            return isValid() ? order.getOptionAcct() : null;
        }

        @Override
        public Object getDescription() {
            String type = isValid() ? order.getType() : null;
            OrderTypeSpec orderTypeSpec = null;
            if (!LogUtils.isEmpty(type)) {
                // The type token is looked up among all order types, including unsupported ones. A
                // new spec is made from the token when there are no rules or no match, and an
                // empty type yields null.
                OrderTypeSpec spec = rules == null ? new OrderTypeSpec(type) : rules.getPreviewLines(false).findByToken(type);
                orderTypeSpec = spec == null ? new OrderTypeSpec(type) : spec;
            }
            return orderTypeSpec;
        }

        @Override
        public Object getOrderSubtype() {
            return isValid() ? order.getOrderSubtype() : null;
        }

        @Override
        public Object getActionName() {
            // Returns the raw algo attributes text, the same text that getExecutionIds splits into
            // numbers.
            return getRawSymbol();
        }

        public String getRawSymbol() {
            return isValid() ? order.getAlgoAttributes() : null;
        }

        @Override
        public Object getQuantityText() {
            return isValid() ? order.getOutsideRth() : null;
        }

        @Override
        public Object getMarginInfo() {
            return isValid() ? order.getUsePriceManagementAlgo() : null;
        }

        @Override
        public Object getPriceText() {
            Number size = isValid() ? order.getSize() : null;
            // A size of 100 as an integer becomes 100.0.
            return size != null ? size.doubleValue() : null;
        }

        @Override
        public Object getAction() {
            return getTriggerAction();
        }

        public AllocationMethod getTriggerAction() {
            Character allocationMethod = isValid() ? order.getAllocationMethod() : null;
            // The allocation char is mapped through AllocationMethod.fromCode. An absent char
            // gives null.
            return allocationMethod != null ? AllocationMethod.fromCode(allocationMethod) : null;
        }

        @Override
        public Object getPriceValue() {
            return getRawPrice();
        }

        public Double getRawPrice() {
            return isValid() ? order.getAllocationPercentage() : null;
        }

        @Override
        public Object getStatus() {
            return isValid() ? order.getOffsetAmount() : null;
        }

        @Override
        public Object getPercentChange() {
            Double offsetPercent = isValid() ? order.getOffsetPercent() : null;
            // The fraction is scaled to a percent: 0.025 becomes 2.5.
            return offsetPercent != null ? offsetPercent * 100.0 : null;
        }

        @Override
        public Object getCommissionText() {
            return isValid() ? order.getBgColor() : null;
        }

        @Override
        public Object getMaxQuantity() {
            return isValid() ? order.getCumFill() : null;
        }

        @Override
        public Object getMinQuantity() {
            return isValid() ? order.getFgColor() : null;
        }

        @Override
        public Object getFormattedAvg() {
            String stop = isValid() ? order.getStop() : null;
            return stop == null ? null : rules != null ? parsePrice(stop) : stop;
        }

        @Override
        public Object getTypeName() {
            return isValid() ? order.getTif() : null;
        }

        @Override
        public Object getCurrencyCode() {
            return isValid() ? order.getTrailingAmount() : null;
        }

        @Override
        public Object getRouteText() {
            return isValid() ? order.getTrailingAmountUnit() : null;
        }

        @Override
        public Object getLabel() {
            return isValid() ? order.getOrdStatus() : null;
        }

        @Override
        public Double applyAdjustment(Double quantity) {
            // A null quantity stays null. Only a positive fill is added, so 10 with 4 filled gives
            // 14, and 10 with no fill stays 10.
            if (quantity != null && isValid()) {
                Number usedQuantity = order.getCumFill();
                if (usedQuantity != null) {
                    double used = usedQuantity.doubleValue();
                    if (used > 0) {
                        quantity += used;
                    }
                }
            }
            return quantity;
        }

        @Override
        public boolean isAllowed() {
            Boolean active = isValid() ? order.getOrderActive() : null;
            // A missing active flag counts as allowed, so only an explicit false disallows.
            return active == null || active;
        }

        @Override
        public Object getCategory() {
            return isValid() ? order.getParentOrderId() : null;
        }

        @Override
        public Object getCommissionAmount() {
            return null;
        }

        @Override
        public Object getTransmitFlag() {
            return null;
        }

        @Override
        public Object getPnl() {
            return null;
        }

        @Override
        public Object getUnrealizedPnl() {
            return null;
        }

        @Override
        public Object getExpiry() {
            return null;
        }

        @Override
        public Object getAccount() {
            return null;
        }

        @Override
        public Object getAlgoStrategy() {
            return null;
        }

        @Override
        public Object getClientId() {
            return null;
        }

        @Override
        public Object getDisplayName() {
            return isValid() ? order.getLmtPriceOffset() : null;
        }

        @Override
        public boolean isActive() {
            Character workingIndicator = isValid() ? order.getWorkingIndicator() : null;
            // The Character is unboxed and compared with ACTIVE_MARK. A null indicator is never
            // active.
            return workingIndicator != null && workingIndicator == ACTIVE_MARK;
        }

        @Override
        public Object getFilledQty() {
            return null;
        }

        @Override
        public Object getLastFill() {
            return null;
        }

        @Override
        public Object getNotes() {
            return null;
        }

        @Override
        public Object getSymbol() {
            return null;
        }

        @Override
        public Object getParentId() {
            return null;
        }

        /**
         * Returns null when there are no rules or when the rule cannot parse the text.
         */
        private Double parsePrice(String limit) {
            Price price = rules != null ? rules.getPrecisionRules().parse(limit) : null;
            return price != null ? price.getBoxedValue() : null;
        }

        @Override
        public Integer getAttachOrderTypes() {
            return isValid() ? order.getAttachOrderTypes() : null;
        }

        @Override
        public Object getAttributes() {
            return isValid() ? order.getAttributes() : null;
        }

        @Override
        public Object getExecutionIds() {
            String algo = isValid() ? order.getAlgoAttributes() : null;
            List<Integer> parts = null;
            // Empty text, or text that is only the separator, yields null. Otherwise each
            // separated part is read as an int: "3", separator, "7" gives [3, 7]. A non-numeric
            // part throws NumberFormatException.
            if (LogUtils.isNotEmpty(algo) && !LogUtils.isSameText(algo, "\u001e")) {
                String[] split = algo.split("\u001e");
                int length = split.length;
                if (length > 0) {
                    parts = new ArrayList<>();
                    for (String part : split) {
                        parts.add(Integer.parseInt(part));
                    }
                }
            }
            return parts;
        }
    }
}
