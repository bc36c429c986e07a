/*
 * Holds a price notation made of decimal places, a fractional denominator and fine-tick digits
 * written after a tick mark, plus inverse and enabled flags, and turns numbers and text into Price
 * objects in that notation. Rules come from createDefault, createFromSpec or copyOf and are then
 * adjusted through the setters. toPrice hands the rule's settings to each new Price, so a setter
 * called later leaves prices already made unchanged. Parsing takes one of three paths, chosen by
 * which settings are non-zero, and two sentinel doubles mark an unset value and an explicit
 * "none".
 */
package pricing;

import app.LogUtils;
import chart.RuleProvider;
import app.i18n.AppStrings;

public class PriceRule implements RuleProvider {
    /**
     * A parsed "none" becomes this value; isNone and isNoValue test for it with equals.
     */
    public static final Double NONE_VALUE = Double.MIN_VALUE;
    /**
     * Marks a value that is not set. Price formats it as an empty string, and Price's delta and
     * nudge helpers pass it through unchanged.
     */
    public static final Double UNSET_VALUE = Double.MAX_VALUE;
    /**
     * This is the translated text for "none", and isSentinel compares text against it.
     */
    public static final String SENTINEL_TEXT = AppStrings.translate(AppStrings.NONE);
    private int decimals;
    private int denominator;
    private int digitsInLastPosition;
    private boolean inverse;
    /**
     * New rules start disabled, and copyOf leaves this false on the copy.
     */
    private boolean enabled = false;

    public void setDecimals(int decimals) {
        this.decimals = decimals;
    }

    public void setDenominator(int denominator) {
        this.denominator = denominator;
    }

    public void setDigitsInLastPosition(int digitsInLastPosition) {
        this.digitsInLastPosition = digitsInLastPosition;
    }

    public void setInverse(boolean inverse) {
        this.inverse = inverse;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getDenominator() {
        return denominator;
    }

    public int getDecimals() {
        return decimals;
    }

    public int getDigitsInLastPosition() {
        return digitsInLastPosition;
    }

    public boolean hasLastDigit() {
        return digitsInLastPosition != 0;
    }

    /**
     * Fractional means a denominator with no fine-tick digits; a rule with both set is the mixed
     * kind.
     */
    public boolean isFractional() {
        return denominator != 0 && !hasLastDigit();
    }

    public boolean isInverse() {
        return inverse;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public static PriceRule createDefault() {
        PriceRule rule = new PriceRule();
        rule.setDecimals(2);
        return rule;
    }

    @Override
    public String toString() {
        return "PriceRule[decimals=" + decimals
                + ", denominator=" + denominator
                + ", digitsInLastPosition=" + digitsInLastPosition + "]";
    }

    /**
     * A Price starts with 2 decimals, and the rule overrides that only when its own decimals are
     * non-zero. A rule with 0 decimals therefore still yields two-decimal prices.
     */
    public Price toPrice(double value) {
        Price p;
        // Only call the two arg constructor if we have a denominator
        if (denominator == 0) {
            p = new Price(value);
        } else {
            p = new Price(value, denominator);
        }

        // apply this rule's formatting settings
        if (decimals != 0) {
            p.setDecimals(decimals);
        }
        if (digitsInLastPosition != 0) {
            p.setDigitsInLastPosition(digitsInLastPosition);
        }
        return p;
    }

    /**
     * The price of this rule nearest to the value: a whole number of 1/denominator steps for a
     * fractional rule, of fine ticks for a mixed rule, otherwise the value rounded to the rule's
     * decimals.
     */
    public Price nearestPrice(double value) {
        double snapped = value;
        if (denominator != 0) {
            // Take denominator 32 and 2 fine-tick digits: steps is 64, so 8.13 becomes
            // Math.round(520.32) / 64 = 520 / 64 = 8.125.
            int steps = hasLastDigit() ? denominator * digitsInLastPosition : denominator;
            snapped = Math.round(value * steps) / (double) steps;
        } else if (decimals > 0) {
            double scale = Math.pow(10, decimals);
            // With 2 decimals, 3.14159 becomes Math.round(314.159) / 100 = 3.14; with 0 decimals
            // and no denominator the value passes through as is.
            snapped = Math.round(value * scale) / scale;
        }
        return toPrice(snapped);
    }

    /**
     * The price of the value in this rule's notation.
     */
    public Price priceOf(double value) {
        return toPrice(value);
    }

    public Price toPriceOrNull(Double value) {
        return value == null? null:toPrice(value);
    }

    public Price parse(String text) {
        return parseSilently(text, false);
    }

    /**
     * Returns null for empty text or for any exception during parsing. The failure is logged
     * unless inputFieldMode is set or LogUtils.equalsIgnoreEmpty matches the text against a single
     * space.
     */
    public Price parseSilently(String value, boolean inputFieldMode) {
        Price p = null;
        if (!LogUtils.isEmpty((CharSequence) value)) {
            try {
                // The mixed check must come first, because a mixed rule also has a non-zero
                // denominator and would otherwise be parsed as a plain fraction.
                if (digitsInLastPosition != 0) {
                    p = parseMixed(value);
                } else if (denominator != 0) {
                    p = parseFraction(value);
                } else {
                    p = parseWithDenominator(value, decimals);
                }

            } catch (Exception ee) {
                if (!LogUtils.equalsIgnoreEmpty(" ", value)
                        && !inputFieldMode) {
                    LogUtils.logError(String.format("Failed to parse '%s'", value), ee);
                }
            }
        }
        return p;
    }

    private static Price parseWithDenominator(String value, int decimals) {
        // The word "none", in any letter case, becomes NONE_VALUE. Any other text goes to
        // Double.parseDouble, which throws NumberFormatException on non-numeric input.
        Price price = new Price(value.equalsIgnoreCase("none") ? PriceRule.NONE_VALUE :
                Double.parseDouble(value));
        price.setDecimals(decimals);
        return price;
    }

    /**
     * Handles converting 8 4/32 into 8.125
     * 8 = whole
     * 4 = numerator
     * 32 = denominator
     */
    private Price parseFraction(String value) {
        int whole = 0;
        int end;
        int start;

        // A space separates the whole part from the fraction. Without a space, the text is either
        // a bare whole number or a bare fraction such as "4/32".
        int fraction = value.indexOf(' ');
        boolean valueOnlyIsWhole = fraction == -1;

        long divisor;
        long dividend = 0;
        if (valueOnlyIsWhole) {
            start = fraction = 0;
            end = value.indexOf('/', start);
            divisor = denominator;
        } else {
            start = fraction;
            end = value.indexOf('/', start);
            divisor = denominator;
        }

        // This branch handles a bare whole number such as "8", which has neither a space nor a
        // slash.
        if (valueOnlyIsWhole && end < 0) {
            whole = Integer.parseInt(value);

            return new Price(whole, denominator);
        } else {
            // Without a slash the numerator is divided by the rule's own denominator, so "8 4"
            // under 32nds is 8.125. With a slash, the divisor written in the text wins.
            if (end == -1) {
                end = value.length();
            } else {
                divisor = Integer.parseInt(value.substring(end + 1));
            }

            //check if negative and subtract if negative
            int multiplier = value.startsWith("-") ? -1 : 1;

            // Take "-8 4/32": the space is at index 2 and the slash at 4, so the whole text is
            // substring(1, 2) = "8". The numerator then starts at index 3, giving "4".
            String wholeValue = fraction == 0 ? null : value.substring(multiplier == -1 ? 1 : 0, fraction);
            fraction = fraction == 0 ? multiplier != -1 ? 0 : 1 :
                    fraction + 1; // bump up if we stripped the negative

            String decimalValue = value.substring(fraction, end);
            long whole2 = LogUtils.isEmpty((CharSequence) wholeValue) ? 0 : Long.parseLong(wholeValue);
            dividend = Long.parseLong(decimalValue.trim());
            // This yields 8 + 4/32 = 8.125, which the sign turns into -8.125. A bare "-4/32" has
            // no whole part and reads its numerator from index 1, giving -0.125.
            double p2 = whole2 + (dividend / (double) divisor);
            p2 *= multiplier;
            return new Price(p2, denominator);
        }
    }

    private Price parseMixed(String value) {
        int tick = value.indexOf('\'');
        int len = value.length();
        int multiplier = value.startsWith("-") ? -1 : 1;
        int wholePart = 0;
        if (tick != 0) {
            // The whole part is the text before the tick, or all of the text when there is no
            // tick, truncated to an int. A tick at index 0 leaves it at 0.
            String wholeValue = value.substring(0, tick == -1 ? len : tick);
            wholePart = new Double(Double.parseDouble(wholeValue)).intValue();
        }

        double fracTemp = 0;
        // Fine-tick digits are read only when a tick exists and is not the last character.
        if (tick != -1 && tick != len -1) {
            double diff = 1 / (double) (denominator * digitsInLastPosition);
            // number of digits a formatted fine tick takes after the tick mark
            int len2 = toPrice(diff).getFractionPart().replace("'", "").length();

            int start = tick + 1;
            int end = Math.min(start + len2, len);

            // At most len2 digits after the tick are read as one integer.
            int ppple = Integer.parseInt(value.substring(start, end));
            // round to the nearest fine tick
            fracTemp = ((int) Math.floor(ppple / 10.0 / (double) denominator / diff + .5)) * diff;
        }
        // The sign is applied once to the absolute whole part, so "-12'045" becomes -(12 +
        // fraction) and not -12 + fraction.
        double p2 = Math.abs(wholePart) + fracTemp;
        p2 *= multiplier;

        Price p = new Price(p2, denominator);
        p.setDigitsInLastPosition(digitsInLastPosition);
        return p;
    }

    /**
     * This chooses by the text rather than by the rule: a slash means fraction parsing, and
     * anything else is parsed as a decimal. Unlike parse, it lets exceptions reach the caller.
     */
    public Price parseAuto(String value) {
        int idx = value.indexOf('/');
        Price price;
        if (idx == -1) {
            price = parseWithDenominator(value, decimals);
        } else {
            price = parseFraction(value);
        }
        return price;
    }

    /**
     * This needs a positive denominator. Each price adds one 1/denominator step to the previous
     * value, so denominator 4 gives 0, 0.25, 0.5 and 0.75, stopping below 1.
     */
    public Price[] createEvenTicks() {
        Price[] prices = new Price[denominator];

        //zero should always be the low water mark
        prices[0] = toPrice(0);
        double offset = 1d / denominator;
        for (int i = 1; i < denominator; i++) {
            prices[i] = toPrice(prices[i - 1].getValue() + offset);
        }

        return prices;
    }

    public Price[] createFineTicks() {
        // Denominator 32 with 2 fine-tick digits gives 64 prices that step by 1/64.
        int len = denominator * digitsInLastPosition;
        Price[] prices = new Price[len];
        double offset = 1d / len;
        prices[0] = toPrice(0);
        for (int i = 1; i < len; i++) {
            prices[i] = toPrice(prices[i - 1].getValue() + offset);
        }

        return prices;
    }

    /**
     * Helper method that takes a ratio (numerator over denominator) and converts
     * it into this model's representation as a price.
     */
    @Override
    public String format(long numerator, long denominator) {
        // A numerator of 3 over a denominator of 8 becomes 0.375, which is then formatted in this
        // rule's notation.
        double value = numerator / (double) denominator;
        return toPrice(value).toString();
    }

    public Price format(double value) {
        return toPrice(value);
    }

    public Price parsePrice(String text) {
        return parse(text);
    }

    public int getDigits() {
        return decimals;
    }

    public static PriceRule defaultRule() {
        return createDefault();
    }

    /**
     * No value: unset (null), or the "none" marker.
     */
    public static boolean isNoValue(Double value) {
        // Only null and NONE_VALUE count here; UNSET_VALUE is not included, and isUnset tests for
        // that instead.
        return value == null || isNone(value);
    }

    /**
     * kind picks the notation and parts carries its numbers, while a null kind, empty parts or an
     * unlisted kind keep two decimals. Kinds 2 and 3 both set only the denominator. Kind 4 expects
     * "digits,denominator", so "2,32" gives 2 fine-tick digits over 32nds. Non-numeric parts throw
     * NumberFormatException.
     */
    public static PriceRule createFromSpec(final Integer kind, final String parts) {
        PriceRule rule = new PriceRule();
        rule.setDecimals(2);
        if (!(kind == null || LogUtils.isEmpty((CharSequence) parts))) {
            switch (kind) {
                case 0: // default
                    break;
                case 1://decimal
                    rule.setDecimals(Integer.parseInt(parts));
                    break;
                case 2: // fraction:
                    rule.setDenominator(Integer.parseInt(parts));
                    break;
                case 3:// just fraction:
                    rule.setDenominator(Integer.parseInt(parts));
                    break;
                case 4: // mixed
                    int ticks = parts.indexOf(',');
                    int digitsInLastPosition = Integer.parseInt(parts.substring(0, ticks));
                    int denominator = Integer.parseInt(parts.substring(ticks + 1));
                    rule.setDenominator(denominator);
                    rule.setDigitsInLastPosition(digitsInLastPosition);
                    break;
            }
        }
        return rule;
    }

    /**
     * The copy takes the decimals, denominator, digits and inverse flag, while enabled starts at
     * false.
     */
    public static PriceRule copyOf(PriceRule source) {
        PriceRule rule = new PriceRule();
        rule.setDecimals(source.decimals);
        rule.setDenominator(source.denominator);
        rule.setDigitsInLastPosition(source.digitsInLastPosition);
        rule.setInverse(source.inverse);
        return rule;
    }

    public static boolean isUnset(Double value) {
        // Double.equals compares the values, so a null argument gives false.
        return PriceRule.UNSET_VALUE.equals(value);
    }

    public static boolean isNone(Double value) {
        return PriceRule.NONE_VALUE.equals(value);
    }

    public static boolean isSentinel(CharSequence value) {
        return SENTINEL_TEXT.equals(value);
    }
}
