/*
 * Keeps a static map from placeholder tokens to brand text, filled once when the class loads.
 * Later calls to setToken and setCompanyName overwrite entries in place, and getTokens hands out
 * the live map, so other classes in the package see each change.
 */
package app.i18n;

import static app.StringUtils.isNotEmpty;

import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import pricing.TradingControl;

import java.util.HashMap;

/**
 * Maps placeholder tokens in text to brand-specific values; filled once at class load and changed
 * later by setToken and setCompanyName.
 */
public class BrandTokens {

    private static final HashMap<String, String> tokens = new HashMap<String, String>();

    static {
        // The first non-empty literal wins, so ${companyName} starts as "EM".
        final String companyName;
        if (isNotEmpty("EM")) {
            companyName = "EM";
        } else if (isNotEmpty("Example Markets")) {
            companyName = "Example Markets";
        } else {
            companyName = "EMKT Go";
        }

        putToken("${companyName}", companyName);

        putToken("${mobileTws}", "EMKT Go");
        putToken("IB TWS", "EMKT Go");
        
        final boolean isReleaseBuild = TradingControl.isReleaseBuild();
        // A release build maps %TWS_ACCOUNT to the translated trading-account text, and any other
        // build to the TWS-account text.
        putToken("%TWS_ACCOUNT", AppStrings.translate(isReleaseBuild ? AppStrings.TRADING_ACCOUNT : AppStrings.TWS_ACCOUNT));

        putToken("${keyApp}", "EM Authenticator");
        putToken("${companyNameLong}", "Example Markets");
        putToken("${companyNameShort}", "EM");
        putToken("${supportContacts}", ResourceLookup.getString(AppResources.StringRes.support_contacts__));
        // Written with tokens.put directly, so putToken's checks are not applied to this entry.
        tokens.put("${companyEmail}", isReleaseBuild ? "support@clients.example" : "support@markets.example");
    }

    static HashMap<String, String> getTokens() {
        return tokens;
    }

    static void putToken(String key, String value) {
        // An empty key, a null value or a value equal to its key leaves the map unchanged; an
        // existing key is overwritten.
        if (isNotEmpty(key) && value != null && !key.equals(value)) {
            tokens.put(key, value);
        }
    }

    /**
     * Sets one token; the same checks as putToken apply.
     */
    public static void setToken(String key, String value) {
        putToken(key, value);
    }

    public static void setCompanyName(String companyName) {
        // An empty name is ignored; otherwise all three company tokens get the same text.
        if (isNotEmpty(companyName)) {
            putToken("${companyName}", companyName);
            putToken("${companyNameLong}", companyName);
            putToken("${companyNameShort}", companyName);
        }
    }
}
