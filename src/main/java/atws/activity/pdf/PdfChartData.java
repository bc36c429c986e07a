/*
 * Parses a space-separated list of bar records, each "strike|marketPdf|customPdf", into PdfBar
 * objects for the chart. The constructor builds the bars and then runs formatStrikes before
 * computeRange. That order matters because computeRange parses strike texts lazily and caches
 * them, so blank strikes must be filled in first. Probability values are divided by
 * 10^decimalShift and multiplied by the underlying price. The stored range covers strikes only.
 * Each bar also gets a shift equal to the gap to the next strike.
 */
package atws.activity.pdf;

import android.util.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class PdfChartData {

    /**
     * Locale.US parsing treats '.' as the decimal point and ',' as grouping. NumberFormat.parse
     * reads the longest valid prefix, so trailing junk after a number is ignored rather than
     * rejected.
     */
    private static final NumberFormat NUMBER_FORMAT = NumberFormat.getInstance(Locale.US);
    public static class PdfBar {
        private final String marketPdfText;
        private final String customPdfText;
        private final Double marketPdfRaw;
        /**
         * Scaled value: raw times underlyingPrice, left null when the raw text was empty or
         * unparseable. The same holds for customPdf.
         */
        private Double marketPdf;
        private final Double customPdfRaw;
        private Double customPdf;
        private String strikeText;
        /**
         * Cache filled by getStrike; toString prints null here until getStrike has been called.
         */
        private Double strike;
        /**
         * Gap to the next bar's strike, set by computeRange; the last bar holds underlyingPrice
         * instead.
         */
        private Double shift;

        public String getStrikeText() {
            return strikeText;
        }

        public Double getMarketPdfRaw() {
            return marketPdfRaw;
        }

        public Double getMarketPdf() {
            return marketPdf;
        }

        public Double getCustomPdf() {
            return customPdf;
        }

        public Double getShift() {
            return shift;
        }

        public void setStrikeText(String strikeText) {
            this.strikeText = strikeText;
        }

        public void setShift(double v) {
            shift = v;
        }

        /**
         * The text must have at least three '|'-separated fields; otherwise indexing throws. Empty
         * fields are kept, so "100|25|" has an empty third token. decimalShift is the divisor,
         * already raised as a power of 10.
         */
        public PdfBar(String prop, double decimalShift, double underlyingPrice) {
            String[] tokens = prop.split("\\|", -1);
            strikeText = tokens[0];
            marketPdfText = tokens[1];
            customPdfText = tokens[2];
            // Example: "100|25|" with decimalShift 100 and underlying price 50 gives a raw market
            // value of 0.25, a marketPdf of 12.5, and null custom values.
            marketPdfRaw = parsePdf(marketPdfText, "marketPdf", decimalShift, prop);
            if (marketPdfRaw != null) marketPdf = marketPdfRaw * underlyingPrice;
            customPdfRaw = parsePdf(customPdfText, "customPdf", decimalShift, prop);
            if (customPdfRaw != null) customPdf = customPdfRaw * underlyingPrice;
        }

        public Double getStrike() {
            // Parse failures leave strike null, so the parse is retried on every call until the
            // text becomes parseable.
            if (strike == null) {
                try {
                    strike = new Double(NUMBER_FORMAT.parse(strikeText).doubleValue());
                } catch (Exception ignore) {}
            }
            return strike;
        }

        /**
         * Returns null for null, empty or unparseable text; only the unparseable case is logged,
         * with the whole record for context.
         */
        private static Double parsePdf(String pdfText, String type, double decimalShift, String prop) {
            if (isNotEmpty(pdfText)) {
                try {
                    Number pdf = NUMBER_FORMAT.parse(pdfText);
                    return new Double(pdf.doubleValue() / decimalShift);
                } catch (Exception e) {
                    logError("error parsing " + type + " '" + pdfText + "; prop='" + prop + "'");
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return "PdfBar[strike=" + strike + "; marketPdf=" + marketPdf + "; customPdf=" + customPdf + "]";
        }
    }

    private final PdfBar[] bars;
    private double minStrike;
    private double maxStrike;
    private final double underlyingPrice, referencePrice;

    public double getUnderlyingPrice() {
        return underlyingPrice;
    }

    public double getReferencePrice() {
        return referencePrice;
    }

    public PdfBar[] getBars() {
        return bars;
    }

    public double getMinStrike() {
        return minStrike;
    }

    public double getMaxStrike() {
        return maxStrike;
    }

    public PdfChartData(String props, int decimalShift, double underlyingPrice, double referencePrice) {
        this.underlyingPrice = underlyingPrice;
        this.referencePrice = referencePrice;
        // Example: a decimalShift of 2 gives a divisor of 100.
        double shift = Math.pow(10, decimalShift);
        // Records are split on single spaces.
        String[] propTokens = props.split(" ");
        int len = propTokens.length;
        bars = new PdfBar[len];
        for (int i = 0; i < len; i++) {
            String prop = propTokens[i];
            bars[i] = new PdfBar(prop, shift, underlyingPrice);
        }
        formatStrikes(props);
        computeRange();
    }

    /**
     * Only bars whose strike parses take part. minStrike starts at Double.MAX_VALUE and maxStrike
     * at 0, so those values remain when no strike parses. Example: strikes 100, 105 and 110 with
     * an underlying price of 107 give shifts 5, 5 and 107.
     */
    private void computeRange() {
        int len = bars.length;
        double minMarketPdf = Double.MAX_VALUE, maxMarketPdf = 0;
        double minStrike = Double.MAX_VALUE, maxStrike = 0;
        double minPdf = Double.MAX_VALUE, maxPdf = 0;
        for (int i = 0; i < len; i++) {
            PdfBar bar = bars[i];
            Double pdf = bar.getMarketPdfRaw();
            if (pdf != null) {
                minPdf = Math.min(minPdf, pdf.doubleValue());
                maxPdf = Math.max(maxPdf, pdf.doubleValue());
            }
            pdf = bar.getMarketPdf();
            if (pdf != null) {
                minMarketPdf = Math.min(minMarketPdf, pdf.doubleValue());
                maxMarketPdf = Math.max(maxMarketPdf, pdf.doubleValue());
            }
            Double strike = bar.getStrike();
            if (strike != null) {
                minStrike = Math.min(minStrike, strike.doubleValue());
                maxStrike = Math.max(maxStrike, strike.doubleValue());
                // Sets the previous bar's gap once the current strike is known. A bar whose own
                // strike fails keeps a null shift unless it is the last bar.
                if (i > 0) {
                    PdfBar lastBar = bars[i - 1];
                    Double lastStrike = lastBar.getStrike();
                    if (lastStrike != null) {
                        lastBar.setShift(strike.doubleValue() - lastStrike.doubleValue());
                    }
                }
            }
        }

        if (len > 0) {
            bars[len - 1].setShift(underlyingPrice);
        }

        this.minStrike = minStrike;
        this.maxStrike = maxStrike;
    }

    public double getMaxPdf() {
        return findMaxPdf(bars);
    }

    /**
     * Takes the largest scaled market or custom value across all bars, never below 0; an empty
     * array returns 0.
     */
    public static double findMaxPdf(PdfBar[] bars) {
        double max = 0;
        for (PdfBar bar : bars) {
            Double pdf = bar.getMarketPdf();
            if (pdf != null) {
                max = Math.max(max, pdf);
            }
            pdf = bar.getCustomPdf();
            if (pdf != null) {
                max = Math.max(max, pdf);
            }
        }
        return max;
    }

    /**
     * Fills blank strike texts by continuing the last step between two neighbouring strikes.
     * Example: "100", "105", "", "" become 100, 105, 110, 115, because each filled text becomes
     * lastStrike for the next bar. A blank that follows a single strike repeats that strike, since
     * shift is still 0. Blanks before the first strike stay blank.
     */
    public void formatStrikes(String props) {
        int strikeDecimals = findMaxDecimals(bars);
        // The pattern keeps as many decimals as the most precise strike: 0 decimals gives "0", and
        // 1 decimal gives length 3, "0.0". The pattern string allows at most 18 decimals.
        if (strikeDecimals == 0) {
            strikeDecimals = 1;
        } else {
            strikeDecimals += 2;
        }
        String fmt = "0.000000000000000000".substring(0, strikeDecimals);
        DecimalFormat sf = new DecimalFormat(fmt, new DecimalFormatSymbols(Locale.US));

        String lastStrike = null;
        double shift = 0;
        int len = bars.length;
        for (int i = 0; i < len; i++) {
            PdfBar bar = bars[i];
            String strike = bar.getStrikeText();

            if (isNotEmpty(lastStrike) && isNotEmpty(strike)) {
                Number ns;
                try {
                    ns = NUMBER_FORMAT.parse(lastStrike);
                } catch (Exception e) {
                    logError("error parsing lastStrike '" + lastStrike + "'; i='" + i + "'; props='" + props + "'");
                    // On a parse failure, lastStrike is not advanced, so the next bar is compared
                    // with the older strike.
                    continue;
                }
                Number s;
                try {
                    s = NUMBER_FORMAT.parse(strike);
                } catch (Exception e) {
                    logError("error parsing strike '" + strike + "'; i='" + i + "'; props='" + props + "'");
                    continue;
                }
                shift = s.doubleValue() - ns.doubleValue();
            }

            if (isEmpty(strike) && isNotEmpty(lastStrike)) {
                Number ns;
                try {
                    ns = NUMBER_FORMAT.parse(lastStrike);
                } catch (Exception e) {
                    logError("error parsing lastStrike '" + lastStrike + "'; i='" + i + "'; props='" + props + "'");
                    continue;
                }
                strike = sf.format(ns.doubleValue() + shift);
                bar.setStrikeText(strike);
            }
            lastStrike = strike;
        }
    }

    /**
     * Counts the characters after the first '.'; for example, "102.25" gives 2.
     */
    public static int findMaxDecimals(PdfBar[] bars) {
        int strikeDecimals = 0;
        for (PdfBar bar : bars) {
            String strike = bar.getStrikeText();
            if (isNotEmpty(strike)) {
                int dc = strike.indexOf('.');
                if (dc != -1) {
                    int decimals = strike.length() - dc - 1;
                    strikeDecimals = Math.max(strikeDecimals, decimals);
                }
            }
        }
        return strikeDecimals;
    }

    public static boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static void logError(String s) {
        Log.e("PdfChartData", s);
    }
}
