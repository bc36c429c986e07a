/*
 * Formats and parses chart prices with a price rule, rounding to the increment given by order
 * rules. Each constructor replaces one of the two and carries the other over from the previous
 * formatter, so a new formatter can be built as each piece arrives. A null previous leaves the
 * other piece null. Without a price rule, formatPrice falls back to Double.toString.
 */
package atws.shared.chart;

import atws.shared.activity.orderentry.AbstractValueEditor;
import pricing.Price;
import pricing.PriceRule;
import app.order.OrderRulesResponse;
import app.LogUtils;

public class ChartPriceFormatter {
    private final PriceRule priceRule;
    private final OrderRulesResponse orderRules;

    public PriceRule getPriceRule() {
        return priceRule;
    }

    ChartPriceFormatter(PriceRule prPriceRule, ChartPriceFormatter previous) {
        priceRule = prPriceRule;
        orderRules = previous == null ? null : previous.orderRules;
    }

    ChartPriceFormatter(final OrderRulesResponse ordRules, ChartPriceFormatter previous) {
        orderRules = ordRules;
        priceRule = previous == null ? null : previous.priceRule;
    }

    public Double parsePrice(String priceText) {
        try {
            // A NumberFormatException is logged and turned into null, the same result as text that
            // parses to no price.
            Price price = priceRule.parseSilently(priceText, true);
            return price != null ? price.getValue() : null;
        } catch (NumberFormatException e) {
            LogUtils.logVerbose("price '" + priceText + "' parsing error : " + e);
            return null;
        }
    }

    public String formatPrice(final double pIncomingPrice) {
        String res;
        if (priceRule == null) {
            res = Double.toString(pIncomingPrice);
            LogUtils.logFailure("no price rule - using Double formatter: " + res);
        } else {
            final double price = roundToIncrement(pIncomingPrice);
            res = priceRule.toPrice(price).toString();
        }
        return res;
    }

    private double roundToIncrement(final double pIncomingPrice) {
        double price = pIncomingPrice;
        if (orderRules != null) {
            final String priceIncrementStr = orderRules.formatThreshold(price);
            double priceIncrement = priceRule.parseAuto(priceIncrementStr).getValue();
            // Snaps to the nearest multiple of the increment. For example, increment 0.05 and
            // price 10.07: 10.07 / 0.05 = 201.4, rint gives 201, so the result is about 10.05.
            price = priceIncrement * Math.rint(price / priceIncrement);
            if (ChartTraderModel.isDebug())
                LogUtils.logRecord("round price=" + pIncomingPrice + "; priceIncrementStr=" + priceIncrementStr + "; rounded=" + price);
        }
        return price;
    }

    /**
     * Chart trading is offered only for contracts whose prices stay positive (no combos, see
     * ChartTraderModel.isContractSupported), so a line dragged below zero stops at zero.
     */
    boolean isNegativeAllowed() {
        return false;
    }

    double normalizePrice(final double pIncomingPrice) {
        double price = pIncomingPrice;
        // None and unset markers pass through unchanged. Other prices make a round trip through
        // text, so the result is a value the rule can represent.
        if (!PriceRule.isNone(price) && !PriceRule.isUnset(price)) {
            String priceStr = AbstractValueEditor.formatPrice(roundToIncrement(price), priceRule).trim();
            Price normalized = priceRule.parse(priceStr);
            // Text that no longer parses yields UNSET_VALUE rather than the input price.
            price = (normalized != null) ? normalized.getValue() : PriceRule.UNSET_VALUE;
        }
        return price;
    }

    public boolean isInverse() {
        return priceRule.isInverse();
    }
}
