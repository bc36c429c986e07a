package app.order;

/**
 * Labels of the option account types an order can carry (the option_acct field): the maker type
 * labels under the name order entry uses.
 */
public class OptAccLabels extends MakerTypeLabels {
    public static final char[] TYPE_CODES = typeCodes;

    /**
     * The label of a type code; null (no type) as an empty text.
     */
    public static String describeCode(Character code) {
        return code == null ? "" : describeCode(code.charValue());
    }
}
