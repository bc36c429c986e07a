/*
 * Holds order entry values as text in one Bundle keyed by fixed strings, so the whole state
 * parcels as that single Bundle and comes back through CREATOR. Each setter stores one key and
 * returns the same object, which lets fromOrderRequest chain the fields it reads from a
 * ContractDetails into a new instance. The side is the only value kept as a char; all others are
 * strings, and a value never set or set to null reads back as null. The OrderData getters are
 * aliases that read the same keys under the names the bot request uses.
 */
package atws.shared.activity.orderentry;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.order.ContractDetails;
import app.order.OrderType;

import atws.shared.util.ViewUtils;

import java.math.BigDecimal;

/**
 * Snapshot of the order entry rows as displayed text, kept across activity re-creation; the bot is
 * handed one read from the order request (fromOrderRequest). A value not set is null.
 */
public class OrderEntryState implements OrderData {
    /**
     * Each key names one Bundle slot; keys must stay distinct, since two setters sharing a key
     * would overwrite each other's value. Many of them, such as the status and stop loss keys, are
     * written only through their own setter and never by fromOrderRequest.
     */
    private static final String ACCOUNT = "account";
    private static final String ACTION = "action";
    private static final String DISPLAY_SIZE = "displaySize";
    private static final String LIMIT_PRICE = "limitPrice";
    private static final String PRICE_CAP = "priceCap";
    private static final String OPT_ACC = "optAcc";
    private static final String ORDER_TYPE = "orderType";
    private static final String ORDER_SUBTYPE = "orderSubtype";
    private static final String OUTSIDE_RTH = "outsideRth";
    private static final String QUANTITY = "quantity";
    private static final String REL_OFFSET = "relOffset";
    private static final String REL_PCT = "relPct";
    private static final String STATUS_BACKGROUND = "statusBackground";
    private static final String STATUS_TEXT = "statusText";
    private static final String STATUS_COLOR = "statusColor";
    private static final String STOP_PRICE = "stopPrice";
    private static final String TIF = "tif";
    private static final String TRAILING_AMOUNT = "trailingAmount";
    private static final String STATUS = "status";
    private static final String STATUS_DETAILS = "statusDetails";
    private static final String PROFIT_TAKER_PRICE = "profitTakerPrice";
    private static final String STOP_LOSS_PRICE = "stopLossPrice";
    private static final String STOP_LOSS_TYPE = "stopLossType";
    private static final String STOP_LOSS_LIMIT_PRICE = "stopLossLimitPrice";
    private static final String LIMIT_OFFSET = "limitOffset";
    private static final String TRAILING_UNIT = "trailingUnit";
    private static final String PROFIT_TAKER_TIF = "profitTakerTif";
    private static final String STOP_LOSS_TIF = "stopLossTif";
    private static final String PROFIT_TAKER_OUTSIDE_RTH = "profitTakerOutsideRth";
    private static final String STOP_LOSS_OUTSIDE_RTH = "stopLossOutsideRth";
    private static final String ALLOCATION_METHOD = "allocationMethod";
    private static final String PCT_CHANGE = "pctChange";
    private static final String TRIGGER_PRICE = "triggerPrice";
    private static final String PROFIT_TAKER_ATTACHED = "profitTakerAttached";
    private static final String STOP_LOSS_ATTACHED = "stopLossAttached";
    private static final String PRESET_APPLIED_HIDDEN = "presetAppliedHidden";
    private static final String DECISION_MAKER = "decisionMaker";
    private static final String ALGO_ON = "algoOn";
    private static final String SIDE = "side";
    private static final String PRESET_FLAG = "presetFlag";

    /**
     * Rebuilds a state from the single Bundle that writeToParcel writes, passing this class's
     * loader for reading the Bundle's contents.
     */
    public static final Parcelable.Creator<OrderEntryState> CREATOR = new Parcelable.Creator<OrderEntryState>() {
        @Override
        public OrderEntryState createFromParcel(Parcel in) {
            return new OrderEntryState(in.readBundle(OrderEntryState.class.getClassLoader()));
        }

        @Override
        public OrderEntryState[] newArray(int size) {
            return new OrderEntryState[size];
        }
    };

    /**
     * All state lives here; the private constructor keeps the Bundle it is given without copying
     * it, so a Bundle read by CREATOR becomes this object's storage directly.
     */
    private final Bundle values;

    public OrderEntryState() {
        this(new Bundle());
    }

    private OrderEntryState(Bundle values) {
        this.values = values;
    }

    /**
     * Storing null keeps the key with a null value, and get then returns null just as for a key
     * never set.
     */
    private OrderEntryState put(String key, String value) {
        values.putString(key, value);
        return this;
    }

    private String get(String key) {
        return values.getString(key);
    }

    /**
     * The values the bot reads, taken from a built order request. The request keeps the order's
     * fields in the slots FieldMappings writes them from: the aux price is the trigger price of
     * if-touched orders and the stop price of the others, and the offset percent is a fraction.
     */
    public static OrderEntryState fromOrderRequest(ContractDetails request) {
        // The order type is read before the chain because it decides which of two keys receives
        // the aux price.
        String orderType = request.getCurrency();
        // True only when the type text equals the name of MIT or LIT. In that case the aux price
        // is stored as the trigger price and the stop price is put as null; for any other type,
        // null included, it is the reverse.
        boolean ifTouched = OrderType.MIT.getName().equals(orderType) || OrderType.LIT.getName().equals(orderType);
        // The fraction becomes percent text. 0.015 gives 1.5 after movePointRight(2). 0.1 gives
        // 10, which stripTrailingZeros turns into 1E+1, so toPlainString is needed to print "10".
        // BigDecimal.valueOf starts from the double's short decimal text, so 0.015 is not expanded
        // into its binary digits.
        Double relPct = request.getHigh();
        Character side = request.getSide();
        Character allocationMethod = request.getRouting();
        // Every Double goes through text, so a request value that is missing stays null instead of
        // becoming formatted text. Boolean and Character values become text through toString only
        // when present, which makes outsideRth either "true", "false" or null.
        OrderEntryState info = new OrderEntryState().setAccount(request.getAccount())
                .setQuantity(text(request.getQuantity()))
                .setTif(request.getTif())
                .setOrderType(orderType)
                .setDisplaySize(text(request.getMultiplier()))
                .setLimitPrice(text(request.getBid()))
                .setStopPrice(ifTouched ? null : text(request.getAsk()))
                .setTriggerPrice(ifTouched ? text(request.getAsk()) : null)
                .setRelOffset(text(request.getLast()))
                .setRelPct(relPct != null ? BigDecimal.valueOf(relPct).movePointRight(2).stripTrailingZeros().toPlainString() : null)
                .setTrailingAmount(text(request.getLow()))
                .setTrailingUnit(request.getSector())
                .setOutsideRth(request.isHalted() != null ? request.isHalted().toString() : null)
                .setAllocationMethod(allocationMethod != null ? allocationMethod.toString() : null)
                .setPctChange(text(request.getAllocation()));
        // Side is put only when it is known: setSide takes a primitive char, and leaving the key
        // absent is what makes getSide return null.
        return side != null ? info.setSide(side.charValue()) : info;
    }

    /**
     * Null-safe formatter shared by the request's Double fields; the text kept is whatever
     * ViewUtils.formatValue makes of the value.
     */
    private static String text(Double value) {
        return value != null ? ViewUtils.formatValue(value) : null;
    }

    public OrderEntryState setAccount(String value) {
        return put(ACCOUNT, value);
    }

    public String getAccount() {
        return get(ACCOUNT);
    }

    public OrderEntryState setAction(String value) {
        return put(ACTION, value);
    }

    public String getAction() {
        return get(ACTION);
    }

    public OrderEntryState setDisplaySize(String value) {
        return put(DISPLAY_SIZE, value);
    }

    public String getDisplaySize() {
        return get(DISPLAY_SIZE);
    }

    public OrderEntryState setLimitPrice(String value) {
        return put(LIMIT_PRICE, value);
    }

    public String getLimitPrice() {
        return get(LIMIT_PRICE);
    }

    public OrderEntryState setPriceCap(String value) {
        return put(PRICE_CAP, value);
    }

    public String getPriceCap() {
        return get(PRICE_CAP);
    }

    public OrderEntryState setOptAcc(String value) {
        return put(OPT_ACC, value);
    }

    public String getOptAcc() {
        return get(OPT_ACC);
    }

    public OrderEntryState setOrderType(String value) {
        return put(ORDER_TYPE, value);
    }

    public String getOrderType() {
        return get(ORDER_TYPE);
    }

    public OrderEntryState setOrderSubtype(String value) {
        return put(ORDER_SUBTYPE, value);
    }

    public String getOrderSubtype() {
        return get(ORDER_SUBTYPE);
    }

    /**
     * fromOrderRequest stores "true" or "false" here, or null when the request has no value.
     */
    public OrderEntryState setOutsideRth(String value) {
        return put(OUTSIDE_RTH, value);
    }

    public String getOutsideRth() {
        return get(OUTSIDE_RTH);
    }

    public OrderEntryState setQuantity(String value) {
        return put(QUANTITY, value);
    }

    public String getQuantity() {
        return get(QUANTITY);
    }

    public OrderEntryState setRelOffset(String value) {
        return put(REL_OFFSET, value);
    }

    public String getRelOffset() {
        return get(REL_OFFSET);
    }

    /**
     * Holds percent text such as "1.5", not the fraction the request carries.
     */
    public OrderEntryState setRelPct(String value) {
        return put(REL_PCT, value);
    }

    public String getRelPct() {
        return get(REL_PCT);
    }

    public OrderEntryState setStatusBackground(String value) {
        return put(STATUS_BACKGROUND, value);
    }

    public String getStatusBackground() {
        return get(STATUS_BACKGROUND);
    }

    public OrderEntryState setStatusText(String value) {
        return put(STATUS_TEXT, value);
    }

    public String getStatusText() {
        return get(STATUS_TEXT);
    }

    public OrderEntryState setStatusColor(String value) {
        return put(STATUS_COLOR, value);
    }

    public String getStatusColor() {
        return get(STATUS_COLOR);
    }

    /**
     * fromOrderRequest sets this from the aux price for every order type other than MIT and LIT.
     */
    public OrderEntryState setStopPrice(String value) {
        return put(STOP_PRICE, value);
    }

    public String getStopPrice() {
        return get(STOP_PRICE);
    }

    public OrderEntryState setTif(String value) {
        return put(TIF, value);
    }

    public String getTif() {
        return get(TIF);
    }

    public OrderEntryState setTrailingAmount(String value) {
        return put(TRAILING_AMOUNT, value);
    }

    public String getTrailingAmount() {
        return get(TRAILING_AMOUNT);
    }

    public OrderEntryState setStatus(String value) {
        return put(STATUS, value);
    }

    public String getStatus() {
        return get(STATUS);
    }

    public OrderEntryState setStatusDetails(String value) {
        return put(STATUS_DETAILS, value);
    }

    public String getStatusDetails() {
        return get(STATUS_DETAILS);
    }

    public OrderEntryState setProfitTakerPrice(String value) {
        return put(PROFIT_TAKER_PRICE, value);
    }

    public String getProfitTakerPrice() {
        return get(PROFIT_TAKER_PRICE);
    }

    public OrderEntryState setStopLossPrice(String value) {
        return put(STOP_LOSS_PRICE, value);
    }

    public String getStopLossPrice() {
        return get(STOP_LOSS_PRICE);
    }

    public OrderEntryState setStopLossType(String value) {
        return put(STOP_LOSS_TYPE, value);
    }

    public String getStopLossType() {
        return get(STOP_LOSS_TYPE);
    }

    public OrderEntryState setStopLossLimitPrice(String value) {
        return put(STOP_LOSS_LIMIT_PRICE, value);
    }

    public String getStopLossLimitPrice() {
        return get(STOP_LOSS_LIMIT_PRICE);
    }

    public OrderEntryState setLimitOffset(String value) {
        return put(LIMIT_OFFSET, value);
    }

    public String getLimitOffset() {
        return get(LIMIT_OFFSET);
    }

    public OrderEntryState setTrailingUnit(String value) {
        return put(TRAILING_UNIT, value);
    }

    public String getTrailingUnit() {
        return get(TRAILING_UNIT);
    }

    public OrderEntryState setProfitTakerTif(String value) {
        return put(PROFIT_TAKER_TIF, value);
    }

    public String getProfitTakerTif() {
        return get(PROFIT_TAKER_TIF);
    }

    public OrderEntryState setStopLossTif(String value) {
        return put(STOP_LOSS_TIF, value);
    }

    public String getStopLossTif() {
        return get(STOP_LOSS_TIF);
    }

    public OrderEntryState setProfitTakerOutsideRth(String value) {
        return put(PROFIT_TAKER_OUTSIDE_RTH, value);
    }

    public String getProfitTakerOutsideRth() {
        return get(PROFIT_TAKER_OUTSIDE_RTH);
    }

    public OrderEntryState setStopLossOutsideRth(String value) {
        return put(STOP_LOSS_OUTSIDE_RTH, value);
    }

    public String getStopLossOutsideRth() {
        return get(STOP_LOSS_OUTSIDE_RTH);
    }

    public OrderEntryState setAllocationMethod(String value) {
        return put(ALLOCATION_METHOD, value);
    }

    public String getAllocationMethod() {
        return get(ALLOCATION_METHOD);
    }

    /**
     * fromOrderRequest fills this from the request's allocation value, and getAllocationPercent
     * reads it back.
     */
    public OrderEntryState setPctChange(String value) {
        return put(PCT_CHANGE, value);
    }

    public String getPctChange() {
        return get(PCT_CHANGE);
    }

    /**
     * fromOrderRequest fills this only for MIT and LIT orders; OrderData exposes it as getTtValue.
     */
    public OrderEntryState setTriggerPrice(String value) {
        return put(TRIGGER_PRICE, value);
    }

    public String getTriggerPrice() {
        return get(TRIGGER_PRICE);
    }

    public OrderEntryState setProfitTakerAttached(String value) {
        return put(PROFIT_TAKER_ATTACHED, value);
    }

    public String getProfitTakerAttached() {
        return get(PROFIT_TAKER_ATTACHED);
    }

    public OrderEntryState setStopLossAttached(String value) {
        return put(STOP_LOSS_ATTACHED, value);
    }

    public String getStopLossAttached() {
        return get(STOP_LOSS_ATTACHED);
    }

    public OrderEntryState setPresetAppliedHidden(String value) {
        return put(PRESET_APPLIED_HIDDEN, value);
    }

    public String getPresetAppliedHidden() {
        return get(PRESET_APPLIED_HIDDEN);
    }

    public OrderEntryState setDecisionMaker(String value) {
        return put(DECISION_MAKER, value);
    }

    public String getDecisionMaker() {
        return get(DECISION_MAKER);
    }

    public OrderEntryState setAlgoOn(String value) {
        return put(ALGO_ON, value);
    }

    public String getAlgoOn() {
        return get(ALGO_ON);
    }

    /**
     * Stores the preset flag as text; null clears it.
     */
    public OrderEntryState setPresetFlag(Object flag) {
        // Accepts any object but keeps only its toString text, so getPresetFlag returns a String,
        // not the object that was passed in.
        return put(PRESET_FLAG, flag != null ? flag.toString() : null);
    }

    public String getPresetFlag() {
        return get(PRESET_FLAG);
    }

    /**
     * @param side 'B' for buy, 'S' for sell
     */
    public OrderEntryState setSide(char side) {
        // Stored with putChar rather than as text, so it bypasses put and the string keys.
        values.putChar(SIDE, side);
        return this;
    }

    // OrderData: the names the bot request reads the same values by

    @Override
    public Character getSide() {
        // containsKey is needed because getChar returns the char 0 for a missing key, which would
        // look the same as a stored 0.
        return values.containsKey(SIDE) ? Character.valueOf(values.getChar(SIDE)) : null;
    }

    /**
     * The OrderData getters below add no keys. Each returns the value of a matching setter, so
     * getSize is the quantity text and getAllocationId is the account.
     */
    @Override
    public String getSize() {
        return getQuantity();
    }

    @Override
    public String getTimeInForce() {
        return getTif();
    }

    @Override
    public String getTtValue() {
        return getTriggerPrice();
    }

    @Override
    public String getRelativeOffsetAmount() {
        return getRelOffset();
    }

    @Override
    public String getRelativeOffsetPercent() {
        return getRelPct();
    }

    @Override
    public String getAllocationId() {
        return getAccount();
    }

    @Override
    public String getAllocationPercent() {
        return getPctChange();
    }

    @Override
    public int describeContents() {
        // The Bundle holds only strings and a char, so no file descriptors are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole state is this one Bundle, matching what CREATOR reads back. Adding a value
        // means adding a key, not changing the parcel layout.
        dest.writeBundle(values);
    }

    @Override
    public String toString() {
        // Appends the Bundle's own text form after the class name.
        return "OrderEntryState" + values;
    }
}
