/*
 * Chooses and applies text formats for fixed-point longs whose real number is value / multiplier.
 * chooseFormatter and chooseLargeFormatter pick a suffix format (K, M, B, T) for large magnitudes,
 * and for small ones either the given PriceRule used as a RuleProvider or a decimal format.
 * formatValue writes the sign itself and formats the magnitude with chooseLargeFormatter. All
 * suffix and whole formats truncate by long division.
 */
package chart;

import pricing.PriceRule;

public class ValueFormats {

    /**
     * Each constant wraps one static format method in the RuleProvider interface so a formatter
     * can be chosen and stored at run time.
     */
    public static final RuleProvider FORMAT_4_DECIMALS = new RuleProvider() {
        @Override
        public String format(long value, long multiplier) {
            return format4Decimals(value, multiplier);
        }
    };

    public static final RuleProvider FORMAT_3_DECIMALS = new RuleProvider() {
        @Override
        public String format(long value, long multiplier) {
            return format3Decimals(value, multiplier);
        }
    };

    public static final RuleProvider FORMAT_2_DECIMALS = new RuleProvider() {
        @Override
        public String format(long value, long multiplier) {
            return format2Decimals(value, multiplier);
        }
    };

    public static final RuleProvider FORMAT_WHOLE = new RuleProvider() {
        @Override
        public String format(long value, long multiplier) {
            return formatWhole(value, multiplier);
        }
    };

    public static final RuleProvider FORMAT_THOUSANDS = new RuleProvider() {
        @Override
        public String format(long value, long multiplier) {
            return formatThousands(value, multiplier);
        }
    };

    public static final RuleProvider FORMAT_MILLIONS = new RuleProvider() {
        @Override
        public String format(long value, long multiplier) {
            return formatMillions(value, multiplier);
        }
    };

    public static final RuleProvider FORMAT_BILLIONS = new RuleProvider() {
        @Override
        public String format(long value, long multiplier) {
            return formatBillions(value, multiplier);
        }
    };

    public static final RuleProvider FORMAT_TRILLIONS = new RuleProvider() {
        @Override
        public String format(long value, long multiplier) {
            return formatTrillions(value, multiplier);
        }
    };

    /**
     * Compares the real number against thresholds: above 1e12 gives T, and at least 1e9, 1e6 or
     * 1e3 gives B, M or K. Example: value 2500000 with multiplier 100 is 25000, so K. Below 1000 a
     * given PriceRule wins. Otherwise 4 decimals apply when the number is at most 0.01 and the
     * multiplier is at least 10000, 3 decimals at most 0.1 with a multiplier of at least 1000, 2
     * decimals at most 1, and whole numbers above that. Negative values fall through to the
     * small-number branch.
     */
    public static RuleProvider chooseFormatter(long value, long multiplier, PriceRule chartIndicators) {
        RuleProvider formatter = chartIndicators;
        double value2 = value;
        double threshold = value2 / multiplier;
        if (threshold > 1000000000000.0d) {
            formatter = FORMAT_TRILLIONS;
        } else if (threshold >= 1.0E9d) {
            formatter = FORMAT_BILLIONS;
        } else if (threshold >= 1000000.0d) {
            formatter = FORMAT_MILLIONS;
        } else if (threshold >= 1000.0d) {
            formatter = FORMAT_THOUSANDS;
        } else if (chartIndicators == null) {
            formatter = threshold <= 0.01d && multiplier >= 10000 ? FORMAT_4_DECIMALS
                    : threshold <= 0.1d && multiplier >= 1000 ? FORMAT_3_DECIMALS
                    : threshold <= 1.0d ? FORMAT_2_DECIMALS
                    : FORMAT_WHOLE;
        }
        return formatter;
    }

    /**
     * Uses thresholds 100 times higher and strict, so numbers up to 100000 print in full. Example:
     * 150000 gives K, while 50000 prints whole when no PriceRule is given. Below 100 with a
     * multiplier of at least 1000 gives 3 decimals, and below 1000 gives 2.
     */
    public static RuleProvider chooseLargeFormatter(long value, long multiplier, PriceRule chartIndicators) {
        RuleProvider formatter = chartIndicators;
        double value2 = value;
        double threshold = value2 / multiplier;
        if (threshold > 1.0E13d) {
            formatter = FORMAT_TRILLIONS;
        } else if (threshold > 1.0E10d) {
            formatter = FORMAT_BILLIONS;
        } else if (threshold > 1.0E7d) {
            formatter = FORMAT_MILLIONS;
        } else if (threshold > 100000.0d) {
            formatter = FORMAT_THOUSANDS;
        } else if (chartIndicators == null) {
            formatter = threshold < 100.0d && multiplier >= 1000L ? FORMAT_3_DECIMALS
                    : threshold < 1000.0d ? FORMAT_2_DECIMALS
                    : FORMAT_WHOLE;
        }
        return formatter;
    }

    public static String formatTrillions(long value, long multiplier) {
        // Example: value 2500000000000 with multiplier 1 gives "2T", with the fraction dropped.
        return String.valueOf(value / multiplier / 1000000000000L) + "T";
    }

    public static String formatBillions(long value, long multiplier) {
        return String.valueOf(value / multiplier / 1000000000) + "B";
    }

    public static String formatMillions(long value, long multiplier) {
        return String.valueOf(value / multiplier / 1000000) + "M";
    }

    public static String formatThousands(long value, long multiplier) {
        return String.valueOf(value / multiplier / 1000) + "K";
    }

    public static String formatWhole(long value, long multiplier) {
        return Long.toString(value / multiplier);
    }

    public static String format2Decimals(long value, long multiplier) {
        return formatFixed(2, 100, value, multiplier);
    }

    public static String format3Decimals(long value, long multiplier) {
        return formatFixed(3, 1000, value, multiplier);
    }

    public static String format4Decimals(long value, long multiplier) {
        return formatFixed(4, 10000, value, multiplier);
    }

    /**
     * The integer part comes from long division, and the fraction from a float product truncated
     * and reduced mod scale, then left-padded to decimalDigits. Example with 4 digits: value 10625
     * and multiplier 10000 give 1, then 625, padded to "1.0625".
     */
    private static String formatFixed(int decimalDigits, int scale, long value, long multiplier) {
        long absValue = Math.abs(value);
        StringBuilder sb = new StringBuilder();
        if (value < 0) {
            sb.append('-');
        }
        sb.append(absValue / multiplier);
        sb.append('.');
        String fracPart = Long.toString((long) (((float) absValue) / ((float) multiplier) * scale) % scale);
        int pad = decimalDigits - fracPart.length();
        for (int i = 0; i < pad; i++) {
            sb.append('0');
        }
        sb.append(fracPart);
        return sb.toString();
    }

    /**
     * The sign is removed so the chooser sees the magnitude and then prefixed again. Example:
     * -250000000 with multiplier 100 is 2500000, above 1e5, so K gives "-2500K".
     */
    public static String formatValue(long value, long multiplier, PriceRule chartIndicators) {
        String formatted;
        if (value < 0) {
            long absValue = Math.abs(value);
            RuleProvider formatter = chooseLargeFormatter(absValue, multiplier, chartIndicators);
            formatted = formatter.format(absValue, multiplier);
            formatted = "-" + formatted;
        } else {
            RuleProvider formatter2 = chooseLargeFormatter(value, multiplier, chartIndicators);
            formatted = formatter2.format(value, multiplier);
        }
        return formatted;
    }

}
