/*
 * Holds the order entry rules that fromMessage parses from one server reply: prices, sizes,
 * increments, order types, time-in-force entries, option account codes, exchanges and JSON
 * adjustment rules. Price increment thresholds and their texts are kept in two parallel sequences
 * that addIncrement fills by index, and formatThreshold picks the text for a given price from
 * them. Prices are read with a PriceRule that is built lazily from the display rule and value, so
 * those two must be set before getPrecisionRules is first called. Several getters are aliases of
 * others, and static helpers format prices for display.
 */
package app.order;

import app.LogUtils;
import app.ObjectVector;
import app.StringVector;
import app.allocation.AllocationDataHolder;
import atws.shared.activity.orderentry.OrderEntryDataHolder;
import com.connection.util.FieldTokenizer;
import contract.SecType;
import messages.FixFieldMap;
import messages.MessageParser;
import messages.MessageProxy;
import messages.core.FixTags;
import pricing.PriceRule;
import pricing.TradingControl;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class OrderRulesResponse {
    /**
     * Uses three decimals and US symbols, so 12.5 always prints as "12.500" with a dot whatever
     * the default locale.
     */
    public static final DecimalFormat PRICE_FORMAT = new DecimalFormat("0.000", new DecimalFormatSymbols(Locale.US));
    private Double limitPrice;
    private Double stopPrice;
    private Integer priceDisplayRule;
    private String priceDisplayValue;
    private Integer sizeIncrement;
    private Double orderSize;
    private Double priceIncrement;
    private Integer requiredMultiple;
    private String optAccounts;
    private String orderTypes;
    private ObjectVector timeInForce;
    /**
     * formatThreshold stops at the first threshold above the price, so it expects these in
     * ascending order.
     */
    private double[] incrementThresholds;
    private OrderRules adjustmentRules;
    private OrderChangeType changeType;
    private MuniComplianceResponse priceCap;
    /**
     * Built on the first getPrecisionRules call and then reused.
     */
    private PriceRule precisionRules;

    private String currency;
    private String displayText;

    private List<String> exchanges = new ArrayList<>();

    private final StringVector increments = new StringVector();

    public Double getLimitPrice() {
        return limitPrice;
    }

    public Double getStopPrice() {
        return stopPrice;
    }

    public Integer getSizeIncrementValue() {
        return sizeIncrement;
    }

    public Double getOrderSizeValue() {
        return orderSize;
    }

    public Double getPriceIncrementValue() {
        return priceIncrement;
    }

    public Integer getRequiredMultipleValue() {
        return requiredMultiple;
    }

    public String formatIncrement(int index) {
        return increments.getString(index);
    }

    public boolean hasIncrements() {
        return increments != null && increments.size() > 0;
    }

    public ObjectVector getTimeInForceList() {
        return timeInForce;
    }

    public List<String> getExchanges() {
        return exchanges;
    }

    public OrderRules getPriceRules() {
        return adjustmentRules;
    }

    public OrderChangeType getChangeTypeValue() {
        return changeType;
    }

    /**
     * The default order size as a whole quantity, or null when the rules give none.
     */
    public Integer getQuantity() {
        // A fractional size is truncated, so 2.7 gives 2.
        return orderSize != null ? Integer.valueOf(orderSize.intValue()) : null;
    }

    /**
     * Snaps the value to the nearest multiple of the price increment; without an increment the
     * value is returned as is.
     */
    public double nearestValue(double value) {
        if (priceIncrement == null || priceIncrement.doubleValue() <= 0) {
            return value;
        }
        double increment = priceIncrement.doubleValue();
        // With an increment of 0.05, 1.23 becomes round(24.6) × 0.05, about 1.25. A null or
        // non-positive increment returns the input.
        return Math.round(value / increment) * increment;
    }

    public OrderChangeType getChangeType() {
        return getChangeTypeValue();
    }

    /**
     * Marks the rules as the answer to the given change of the order.
     */
    public void applyChangeType(OrderChangeType type) {
        setChangeType(type);
    }

    public OrderRules getOrderRules() {
        return getPriceRules();
    }

    public ObjectVector getTifSpecs() {
        return getTimeInForceList();
    }

    /**
     * The option account type codes allowed for the order, as Characters.
     */
    public ObjectVector getOptAccTypes() {
        // Returns one Character for each character of the option accounts text.
        return getOrderTypeList();
    }

    public OrderTypeList getOrderTypes(boolean visibleOnly) {
        return getPreviewLines(visibleOnly);
    }

    public PriceRule getPriceRule() {
        return getPrecisionRules();
    }

    /**
     * The price typed by the user, read in the notation of the price rule (decimals or
     * fractions); NaN when there is no rule or the text is no price.
     */
    public double parseInput(String text) {
        PriceRule rule = getPriceRule();
        pricing.Price price = rule != null ? rule.parse(text) : null;
        return price != null ? price.getValue() : Double.NaN;
    }

    public boolean hasAdjustmentRules() {
        // True only when adjustment rules exist and are scale-only.
        return adjustmentRules != null && adjustmentRules.isScaleOnly();
    }

    public MuniComplianceResponse getPriceCap() {
        return priceCap;
    }

    public String getCurrencyValue() {
        return currency;
    }

    public String getDisplayTextValue() {
        return displayText;
    }

    public void setLimitPrice(Double limitPrice) {
        this.limitPrice = limitPrice;
    }

    public void setStopPrice(Double stopPrice) {
        this.stopPrice = stopPrice;
    }

    public void setPriceDisplayRule(Integer priceDisplayRule) {
        this.priceDisplayRule = priceDisplayRule;
    }

    public void setPriceDisplayValue(String priceDisplayValue) {
        this.priceDisplayValue = priceDisplayValue;
    }

    public void setSizeIncrement(Integer sizeIncrement) {
        this.sizeIncrement = sizeIncrement;
    }

    public void setOrderSize(Double orderSize) {
        this.orderSize = orderSize;
    }

    public void setPriceIncrement(Double priceIncrement) {
        this.priceIncrement = priceIncrement;
    }

    public void setRequiredMultiple(Integer requiredMultiple) {
        this.requiredMultiple = requiredMultiple;
    }

    public void setOptAccounts(String opt_accounts) {
        this.optAccounts = opt_accounts;
    }

    public void setOrderTypes(String orderType) {
        this.orderTypes = orderType;
    }

    public void setTimeInForce(String tif) {
        // The text is parsed at once. Unknown tokens are logged and dropped.
        this.timeInForce = parseTimeInForce(tif);
    }

    public void setAdjustmentRules(OrderRules orderRules) {
        this.adjustmentRules = orderRules;
    }

    public void setChangeType(OrderChangeType change_type_value) {
        this.changeType = change_type_value;
    }

    public void setPriceCap(MuniComplianceResponse priceCap) {
        this.priceCap = priceCap;
    }

    public void setCurrency(String currency_value) {
        this.currency = currency_value;
    }

    public void setDisplayText(String displayTextValue) {
        this.displayText = displayTextValue;
    }

    /**
     * The index must lie inside the array that fromMessage or createDefault allocated. Texts are
     * appended, not stored at the index, so calls must come in index order for the two sequences
     * to line up.
     */
    public void addIncrement(double threshold, String increment, int index) {
        incrementThresholds[index] = threshold;
        increments.add(increment);
    }

    public String formatPriceIncrement(String price) {
        double value = getPrecisionRules().parse(price).getValue();
        return formatThreshold(value);
    }

    /**
     * With thresholds [0, 1, 10], a price of 5 picks index 1 and a price of 20 picks index 2. A
     * price below the first threshold still picks index 0.
     */
    public String formatThreshold(double currentPrice) {
        int foundIndex = 0;
        for (int i = 0; i < incrementThresholds.length; i++) {
            if (currentPrice >= incrementThresholds[i]) {
                foundIndex = i;
            } else {
                break;
            }
        }
        return formatIncrement(foundIndex);
    }

    public OrderTypeList getPreviewLines(boolean visibleOnly) {
        OrderTypeList result = new OrderTypeList();
        if (LogUtils.isNotEmpty(orderTypes)) {
            FieldTokenizer tok = new FieldTokenizer(orderTypes, ";");
            while (tok.hasMoreTokens()) {
                String token = tok.nextToken();
                OrderTypeSpec spec = new OrderTypeSpec(token);
                // With visibleOnly, only order types whose type is supported are kept.
                if (!visibleOnly || spec.getOrderType().isSupported()) {
                    result.add(spec);
                }
            }
        }
        return result;
    }

    private static ObjectVector parseTimeInForce(String angular) {
        ObjectVector result = new ObjectVector();
        if (LogUtils.isNotEmpty(angular)) {
            FieldTokenizer t = new FieldTokenizer(angular, ";");
            while (t.hasMoreTokens()) {
                String token = t.nextToken();
                TimeInForceSpec tififSpec = new TimeInForceSpec(token);
                if (tififSpec.getTimeInForce() != null) {
                    result.add(tififSpec);
                } else {
                    LogUtils.logFailure("Not found TimeInForce with key='" + token + "'");
                }
            }
        }
        return result;
    }

    public ObjectVector getOrderTypeList() {
        ObjectVector result = new ObjectVector();
        if (LogUtils.isNotEmpty(optAccounts)) {
            for (int i = 0, len = optAccounts.length(); i < len; i++) {
                result.add(new Character(optAccounts.charAt(i)));
            }
        }
        return result;
    }

    public static OrderRulesResponse fromMessage(MessageProxy message) {
        OrderRulesResponse response = new OrderRulesResponse();
        FixFieldMap fields = MessageParser.parseFields(message.getNormalized());

        response.setLimitPrice(FixTags.limitPriceDecimal.get(fields, 0));
        response.setStopPrice(FixTags.stopPriceDecimal.get(fields, 0));
        response.setPriceDisplayRule(FixTags.priceDisplayRule.get(fields, 0));
        response.setPriceDisplayValue(FixTags.priceDisplayValue.get(fields, 0));
        response.setSizeIncrement(FixTags.sizeIncrement.get(fields, 0));
        Number orderSize = FixTags.size.get(fields, 0);
        response.setOrderSize(orderSize != null ? orderSize.doubleValue() : null);
        response.setPriceIncrement(LogUtils.toDouble(FixTags.displaySize.get(fields, 0)));
        response.setRequiredMultiple(FixTags.requiredMultiple.get(fields, 0));
        response.setOptAccounts(FixTags.optAccounts.get(fields, 0));
        response.setOrderTypes(FixTags.orderType.get(fields, 0));
        response.setTimeInForce(FixTags.tif.get(fields, 0));
        response.setCurrency(FixTags.sizeDisplayFormatter.get(fields, 0));
        response.setDisplayText(FixTags.sizeDisplayName.get(fields, 0));
        String allowedExchanges = FixTags.allowedAllocations.read(message.getFields());
        if (!LogUtils.isEmpty(allowedExchanges)) {
            // The exchange list separator depends on the read-only state: the allocation id
            // separator or a comma.
            String sep = TradingControl.getInstance().getReadOnlyState().usesIdSeparator() ? AllocationDataHolder.ID_SEPARATOR : ",";
            response.exchanges.addAll(Arrays.asList(allowedExchanges.split(sep)));
        }

        StringVector lowEdges = fields.getGroup(FixTags.lowEdge.getId());
        StringVector priceIncrements = fields.getGroup(FixTags.priceIncrement.getId());
        int size = lowEdges.size();
        // Sized by the count of low edges. The increments group is read at the same indexes.
        response.incrementThresholds = new double[size];

        PriceRule priceRule = response.getPrecisionRules();
        for (int i = 0; i < size; i++) {
            // Each edge is read with parseAuto of the precision rule, so the display rule and
            // value must already be set above.
            response.addIncrement(priceRule.parseAuto(lowEdges.getString(i)).getValue(), priceIncrements.getString(i), i);
        }

        // The JSON adjustment rules are parsed with the same price rule as the thresholds.
        response.setAdjustmentRules(OrderRules.parse(FixTags.jsonPayload.get(fields, 0), priceRule));

        // Empty increment rules are logged, but the response is still returned.
        if (size == 0) {
            LogUtils.logFailure("Empty price increment rules received:" + message);
        }
        String compliance = FixTags.muniCompliance.get(fields);
        if (compliance != null) {
            response.setPriceCap(MuniComplianceResponse.parse(compliance));
        }
        return response;
    }

    public static OrderRulesResponse createDefault() {
        OrderRulesResponse response = new OrderRulesResponse();
        // A single threshold of 1 with increment "1". formatThreshold then always returns "1",
        // because index 0 is chosen even below the threshold.
        response.incrementThresholds = new double[1];
        response.addIncrement(1D, "1", 0);
        return response;
    }

    public PriceRule getPrecisionRules() {
        if (precisionRules == null) {
            // Built once, so later setPriceDisplayRule or setPriceDisplayValue calls do not
            // rebuild it.
            this.precisionRules = PriceRule.createFromSpec(priceDisplayRule, priceDisplayValue);
        }

        return precisionRules;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("OrderRulesResponse[limitPrice=");
        buf.append(limitPrice);
        buf.append(", stopPrice=");
        buf.append(stopPrice);
        buf.append(", orderSize=");
        buf.append(orderSize);
        buf.append(", sizeIncrement=");
        buf.append(sizeIncrement);
        buf.append(", orderTypes=");
        buf.append(orderTypes);
        buf.append(", optAccounts=");
        buf.append(optAccounts);
        buf.append(", priceDisplayRule=");
        buf.append(priceDisplayRule);
        buf.append(", priceDisplayValue=");
        buf.append(priceDisplayValue);
        if (requiredMultiple != null) {
            buf.append(", requiredMultiple=");
            buf.append(requiredMultiple);
        }
        buf.append(", priceIncrement=");
        buf.append(hasIncrements() ? formatIncrement(0) : "NOT AVAILABLE");
        buf.append("]");
        return buf.toString();
    }

    public boolean isNotMultipleOf(double customQuanity) {
        // True only for a non-zero multiple and a positive quantity that is not divisible by it.
        // With a multiple of 100, 250 gives true, and 0 or 300 gives false.
        if (requiredMultiple != null && requiredMultiple.intValue() != 0 && customQuanity > 0 && customQuanity % requiredMultiple != 0) {
            return true;
        }
        return false;
    }

    public static String formatPriceValue(Double price, boolean isPctChange, String displayRule, SecType type, OrderEntryDataHolder dataHolder) {
        String result = formatPriceFor(price, type, dataHolder);
        // The display rule is used as a String.format pattern around the formatted price. It is
        // skipped for percent-change prices and for empty rules.
        return !isPctChange && LogUtils.isNotEmpty(displayRule) ? String.format(displayRule, result) : result;
    }

    public static String formatPriceFor(double value, SecType type, OrderEntryDataHolder dataHolder) {
        // A FUND whose data holder format code is 'S' gets three decimals. Everything else gets
        // the plain form.
        return SecType.FUND == type && dataHolder.getFormatCode() == 'S' ? PRICE_FORMAT.format(value) : toPlainString(value);
    }

    public static String toPlainString(double value) {
        // Whole values drop the ".0", so 5.0 gives "5" and 5.25 gives "5.25".
        return value == ((long) value) ? Long.toString((long) value) : Double.toString(value);
    }
}
