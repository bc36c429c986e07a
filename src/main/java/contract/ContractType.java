/*
 * Defines three fixed contract types that register themselves by code in a static table when the
 * class loads. fromCode looks up that table and returns STOCK for an empty or unknown code. As
 * written, STOCK is keyed by SecType.OPTION's code, OPTION by SecType.FUTURE's and FUTURE by
 * SecType.FUTURE_OPTION's, and each type's description is its translated name.
 */
package contract;

import app.LogUtils;
import app.i18n.AppStrings;
import java.util.Hashtable;

public class ContractType {
    private static final Hashtable<String, ContractType> registry;
    public static final ContractType STOCK;
    public static final ContractType OPTION;
    public static final ContractType FUTURE;
    private final String code;
    private final String name;
    private final String description;

    static {
        // The table must exist before the constants are built, because each constructor puts
        // itself into it.
        registry = new Hashtable();
        STOCK = new ContractType(SecType.OPTION.getCode(), AppStrings.translate(AppStrings.OPTION_CHAIN_COMBO_BUILDER));
        OPTION = new ContractType(SecType.FUTURE.getCode(), AppStrings.translate(AppStrings.FUTURES_SPREAD));
        FUTURE = new ContractType(SecType.FUTURE_OPTION.getCode(), AppStrings.translate(AppStrings.FUTURES_OPTION_CHAIN));
    }

    public String getCode() {
        return this.code;
    }

    public String getDescription() {
        return this.description;
    }

    private ContractType(String s, String name) {
        this(s, name, name);
    }

    private ContractType(String code, String name, String description) {
        this.code = code;
        this.name = name;
        this.description = description;
        // A second type with the same code would replace the first in the table.
        registry.put(code, this);
    }

    public static ContractType fromCode(String code) {
        if (LogUtils.isEmpty((CharSequence) code)) {
            return STOCK;
        }
        ContractType c = registry.get(code);
        if (c == null) {
            c = STOCK;
        }
        return c;
    }

    @Override
    public String toString() {
        return this.code;
    }

    /**
     * equals is not overridden, so this is an identity check against the constant.
     */
    public boolean isOption() {
        return OPTION.equals(this);
    }

    public boolean isFuture() {
        return FUTURE.equals(this);
    }
}
