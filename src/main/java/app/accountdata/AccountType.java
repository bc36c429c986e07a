/*
 * Fixed set of four account data kinds, each with a translated label, a one-letter code passed to
 * loadAccountData, and a precomputed title shown while its data loads. Instances are compared by
 * identity, and ALL_TYPES lists them in display order. Translation runs once, when the class is
 * initialized.
 */
package app.accountdata;

import app.StringUtils;
import app.i18n.AppStrings;

public class AccountType {
    public static final AccountType KEY_TYPE = new AccountType(AppStrings.translate(AppStrings.MKT_VALUE), "K");
    public static final AccountType FUTURES_TYPE = new AccountType(AppStrings.translate(AppStrings.FUNDS), "F");
    public static final AccountType MARGIN_TYPE = new AccountType(AppStrings.translate(AppStrings.MARGINS), "M");
    public static final AccountType BALANCE_TYPE = new AccountType(AppStrings.translate(AppStrings.BALANCES), "B");
    public static final AccountType[] ALL_TYPES = new AccountType[]{BALANCE_TYPE, MARGIN_TYPE, FUTURES_TYPE, KEY_TYPE};
    private final String code;
    private final String label;
    private final String title;

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    protected AccountType(String title, String code) {
        this.code = code;
        this.label = title;

        // The title is built once from the translated LOADING text, a space, the label and "...",
        // giving for example "<Loading> <Balances>...".
        this.title = StringUtils.concat(AppStrings.translate(AppStrings.LOADING), " ", getLabel(), "...");
    }

    public String getTitle() {
        return title;
    }
}
