/*
 * Builds an order preset from a JSON object whose keys name preset fields, and records the ids of
 * fields whose value is the "invalid" marker. The private constructor reads each PresetField
 * through readDoubleField or readStringField, which use the shared priceRule and attachType, so
 * those two are assigned first. Only a top-level preset (null attach type) also reads the nested
 * "PTOD" and "SLOD" objects, one level deep, as profit-taker and stop-loss presets. The setters
 * for these attached presets copy their invalid ids into this preset's set. fromPosition instead
 * fills defaults from an OrderRulesResponse without any JSON.
 */
package app.order;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.LogUtils;
import pricing.Price;
import pricing.PriceRule;

public class OrderPreset {

    /**
     * LIMIT reports id 1 on the main order, 9 on a profit taker and 12 on a stop loss. Fields
     * built with the two-argument constructor have null attached ids, so an invalid value in an
     * attached order records nothing for them.
     */
    protected static final PresetField LIMIT = new PresetField("LP", 1, 9, 12);
    protected static final PresetField PERCENT_CHANGE = new PresetField("PC", 19);
    /**
     * STOP_PRICE has no profit-taker id, so an invalid stop price inside a profit taker is not
     * recorded.
     */
    protected static final PresetField STOP_PRICE = new PresetField("SP", 5, null, 10);
    protected static final PresetField TRAIL_AMOUNT = new PresetField("TA", 4);
    protected static final PresetField TRAIL_UNIT = new PresetField("TU", 17);
    protected static final PresetField REF_OFFSET = new PresetField("ROA", 6);
    protected static final PresetField TRAIL_TYPE = new PresetField("TT", 18);

    private OrderPreset profitTaker;
    private OrderPreset stopLoss;
    /**
     * Insertion-ordered and without duplicates; ids are only ever added here, never removed.
     */
    private Set<Integer> invalidFields = new LinkedHashSet<Integer>();
    /**
     * When null, numeric fields are read with Double.parseDouble instead of through the rule.
     */
    private PriceRule priceRule;
    private OrderType orderType;
    /**
     * Null for a top-level preset; it selects which id markInvalid records and whether nested
     * attached orders are read.
     */
    private AttachType attachType;
    private boolean orth;
    private Double limitPrice;
    private Double percentChange;
    private Double stopPrice;
    private Double trailAmount;
    private String trailUnit;
    private Double refOffset;
    private Double trailType;

    public OrderPreset() {}

    public OrderType getOrderType() {
        return orderType;
    }

    public boolean isOrth() {
        return orth;
    }

    public Double getLimitPrice() {
        return limitPrice;
    }

    public Double getPercentChange() {
        return percentChange;
    }
    public Double getStopPrice() {
        return stopPrice;
    }

    public Double getTrailAmount() {
        return trailAmount;
    }

    public String getTrailUnit() {
        return trailUnit;
    }

    public Double getRefOffset() {
        return refOffset;
    }

    public Double getTrailType() {
        return trailType;
    }

    public OrderPreset getProfitTaker() {
        return profitTaker;
    }

    public OrderPreset getStopLoss() {
        return stopLoss;
    }

    /**
     * Returns the live set, so callers such as OrderRules add ids to it directly.
     */
    public Set<Integer> getInvalidFields() {
        return invalidFields;
    }


    public void setOrderType(OrderType orderType) {
        this.orderType = orderType;
    }

    public void setOrth(boolean orth) {
        this.orth = orth;
    }

    public void setLimitPrice(final Double value) {
        this.limitPrice = value;
    }

    public void setPercentChange(final Double percentChange) {
        this.percentChange = percentChange;
    }

    public void setStopPrice(final Double value) {
        this.stopPrice = value;
    }

    public void setTrailAmount(final Double trailAmount) {
        this.trailAmount = trailAmount;
    }

    public void setTrailUnit(final String trailUnit) {
        this.trailUnit = trailUnit;
    }

    public void setRefOffset(final Double refOffset) {
        this.refOffset = refOffset;
    }

    public void setTrailType(final Double trailType) {
        this.trailType = trailType;
    }

    /**
     * Stores the argument as given, null included, after merging its invalid ids into this
     * preset's set.
     */
    public void setProfitTaker(OrderPreset profitTaker) {
        this.profitTaker = copyInvalidFields(profitTaker);
    }

    public void setStopLoss(OrderPreset stopLoss) {
        this.stopLoss = copyInvalidFields(stopLoss);
    }

    /**
     * Both the "invalid" and "empty" markers yield PriceRule.UNSET_VALUE, but only "invalid"
     * records an id. A value that fails to parse, or that the price rule turns into a null Price,
     * leaves the result null.
     */
    private Double readDoubleField(JSONObject json, PresetField field) {
        Double ret = null;
        String value = json.optString(field.getKey());
        if (isInvalid(value)) {
            markInvalid(field);
            ret = PriceRule.UNSET_VALUE;
        } else if (isEmpty(value)) {
            ret = PriceRule.UNSET_VALUE;
        } else {
            try {
                if (priceRule != null) {
                    final Price price = priceRule.parse(value);
                    if (price != null) {
                        ret = price.getBoxedValue();
                    }
                } else {
                    ret = Double.parseDouble(value);
                }
            } catch (NumberFormatException ex) {
                // ignore
            }
        }
        return ret;
    }

    private String readStringField(JSONObject json, PresetField field) {
        // The raw text is returned even when it is the "invalid" marker, so trailUnit can hold
        // that marker.
        String value = json.optString(field.getKey());
        if (isInvalid(value)) {
            markInvalid(field);
        }
        return value;
    }

    private void markInvalid(final PresetField field) {
        // The id depends on attachType; for example STOP_PRICE in a profit taker yields null, and
        // nothing is added.
        final Integer id = field.forAttachType(attachType);
        if (id != null) {
            invalidFields.add(id);
        }
    }

    /**
     * Reads a top-level preset, so the nested attached orders are parsed as well. It logs and
     * returns null when the order type or JSON is null.
     */
    public static OrderPreset fromJson(OrderType orderType, JSONObject orderJson, PriceRule priceRule) throws JSONException {
        return create(orderType, orderJson, null, priceRule);
    }

    private static OrderPreset create(OrderType orderType, JSONObject orderJson, AttachType attachType, PriceRule priceRule) throws JSONException {
        OrderPreset ret = null;
        if (orderType != null && orderJson != null) {
            ret = new OrderPreset(orderType, orderJson, attachType, priceRule);
        } else {
            LogUtils.logFailure("Could not create OrderPreset. orderType or json are null.");
        }
        return ret;
    }

    private OrderPreset(OrderType _orderType, JSONObject _orderJson, AttachType _attachType, PriceRule _priceRule) throws JSONException {
        priceRule = _priceRule;
        orderType = _orderType;
        attachType = _attachType;
        orth = _orderJson.optBoolean("ORTH", false);
        limitPrice = readDoubleField(_orderJson, LIMIT);
        percentChange = readDoubleField(_orderJson, PERCENT_CHANGE);
        stopPrice = readDoubleField(_orderJson, STOP_PRICE);
        trailAmount = readDoubleField(_orderJson, TRAIL_AMOUNT);
        trailUnit = readStringField(_orderJson, TRAIL_UNIT);
        refOffset = readDoubleField(_orderJson, REF_OFFSET);
        trailType = readDoubleField(_orderJson, TRAIL_TYPE);
        // Attached presets are created with a non-null attach type, so they never read nested
        // orders of their own.
        if (_attachType == null) {
            JSONObject pt = _orderJson.optJSONObject("PTOD");
            if (pt != null) {
                setProfitTaker(parseAttached(pt, AttachType.PROFIT_TAKER, priceRule));
            }
            JSONObject sl = _orderJson.optJSONObject("SLOD");
            if (sl != null) {
                setStopLoss(parseAttached(sl, AttachType.STOP_LOSS, priceRule));
            }
        }
    }

    /**
     * Only the first key returned by the nested object is used. It is the order type's alias, and
     * its value holds that order's fields. The ids for an invalid empty order go into this
     * parent's set: 11 for a stop loss, Integer.MAX_VALUE for a profit taker. A nested object with
     * no keys yields null.
     */
    private OrderPreset parseAttached(JSONObject nestedJson, AttachType attachType, PriceRule priceRule) throws JSONException {
        OrderPreset orderPreset;
        Iterator<String> allKeys = nestedJson.keys();
        if (allKeys.hasNext()) {
            String key = allKeys.next();
            final OrderType orderType = OrderType.fromAlias(key);
            if (OrderType.EMPTY.equals(orderType)) {
                orderPreset = new OrderPreset();
                orderPreset.setOrderType(OrderType.EMPTY);
                if (isInvalid(key)) {
                    if (LogUtils.sameValue(AttachType.STOP_LOSS, attachType)) {
                        invalidFields.add(11);
                    } else {
                        invalidFields.add(Integer.MAX_VALUE);
                    }
                }
            } else {
                // getJSONObject throws JSONException when the value is not an object, and that
                // exception ends the whole parse.
                JSONObject attachedJson = nestedJson.getJSONObject(key);
                orderPreset = OrderPreset.create(orderType, attachedJson, attachType, priceRule);
            }
        } else {
            orderPreset = null;
        }
        return orderPreset;
    }

    private OrderPreset copyInvalidFields(OrderPreset source) {
        if (source != null) {
            invalidFields.addAll(source.getInvalidFields());
        }
        return source;
    }

    /**
     * Limit price comes from the rules, or 0 when absent. The stop price comes from the rules, or
     * else is nudged up from the limit. The trail type is nudged down from the limit. Percent
     * change is set to UNSET_VALUE and the order type to LIMIT.
     */
    public static OrderPreset fromPosition(final OrderRulesResponse rules, final char type) {
        OrderPreset defaults = new OrderPreset();
        Double price = rules.getLimitPrice();
        Double limitPrice = price != null ? price : 0d;
        Double stopPrice1 = rules.getStopPrice();
        defaults.setLimitPrice(limitPrice);
        defaults.setPercentChange(PriceRule.UNSET_VALUE);
        defaults.setOrderType(OrderType.LIMIT);
        defaults.setOrth(Boolean.FALSE);
        final boolean useRelative = rules.getPreviewLines(true).findByType(OrderType.RELATIVE) != null;
        // The reference offset is 0.01 only when the preview lines offer a RELATIVE order; the int
        // 0 in the other branch becomes 0.0.
        defaults.setRefOffset(useRelative ? 0.01 : 0);
        defaults.setStopPrice(stopPrice1 == null ? Price.nudgeUp(type, limitPrice) : stopPrice1);
        defaults.setTrailAmount(1d);
        defaults.setTrailUnit("amt");
        defaults.setTrailType(Price.nudgeDown(type, limitPrice));
        return defaults;
    }

    public enum AttachType {
        PROFIT_TAKER, STOP_LOSS
    }

    /**
     * Matches the marker text "invalid", as judged by LogUtils.equalsIgnoreEmpty.
     */
    protected static boolean isInvalid(String value) {
        return LogUtils.equalsIgnoreEmpty("invalid", value);
    }

    protected static boolean isEmpty(String value) {
        return LogUtils.equalsIgnoreEmpty("empty", value);
    }

    /**
     * A preset field read by its JSON key, with the field ids reported as
     * invalid for the main order and for each attached order.
     */
    static final class PresetField extends FieldTag {

        private final String key;
        private final Integer profitTakerId;
        private final Integer stopLossId;

        String getKey() {
            return key;
        }

        /**
         * A null type selects the main-order id. An attached type selects its own id, which may be
         * null.
         */
        Integer forAttachType(final AttachType type) {
            final Integer value;
            if (type == null) {
                value = getId();
            } else {
                switch (type) {
                    case PROFIT_TAKER:
                        value = profitTakerId;
                        break;
                    case STOP_LOSS:
                        value = stopLossId;
                        break;
                    default:
                        value = getId();
                        break;
                }
            }
            return value;
        }

        PresetField(String key, Integer id) {
            this(key, id, null, null);
        }

        PresetField(String key, Integer id, Integer profitTakerId, Integer stopLossId) {
            // The name is null, so getName and getDescription return null for preset fields.
            super(id, null);
            this.key = key;
            this.profitTakerId = profitTakerId;
            this.stopLossId = stopLossId;
        }
    }
}
