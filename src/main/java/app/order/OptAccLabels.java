package app.order;

/**
 * Labels of the option account types an order can carry (the option_acct field).
 */
public class OptAccLabels {
    public static final char CUSTOMER = 'c';
    public static final char FIRM = 'f';
    public static final char MARKET_MAKER = 'm';

    public static final char[] TYPE_CODES = {CUSTOMER, FIRM, MARKET_MAKER};

    /**
     * The label of a type code; an unknown code is shown as itself, null as an empty text.
     */
    public static String describeCode(Character code) {
        if (code == null) {
            return "";
        }
        switch (code.charValue()) {
            case CUSTOMER:
                return "Customer";
            case FIRM:
                return "Firm";
            case MARKET_MAKER:
                return "Market Maker";
            default:
                return String.valueOf(code.charValue());
        }
    }
}
