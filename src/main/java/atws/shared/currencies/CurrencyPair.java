/*
 * Represents one tradable currency pair parsed from a group of FIX tokens. fromMessage scans the
 * tokens for the symbol and conidEx tags and splits the symbol at its dot into base and quote
 * currency. It builds a pair only when all four values are present; otherwise it logs and returns
 * null, which the handler skips. involvesCurrency lets CurrencyDataManager test whether a currency
 * appears on either side.
 */
package atws.shared.currencies;

import app.LogUtils;
import app.ObjectVector;

import messages.FixToken;
import messages.core.FixTags;

/**
 * This class represents a Currency Pair in the Available Currency Pairs list
 */
public class CurrencyPair {

    private String pairSymbol;
    private String conidEx;
    private String baseCurrency;
    private String quoteCurrency;

    /**
     * Matches either side, so EUR.USD involves both EUR and USD regardless of direction.
     */
    public boolean involvesCurrency(String currency) {
        return LogUtils.equalsText(currency, baseCurrency) || LogUtils.equalsText(currency, quoteCurrency);
    }

    private CurrencyPair(String pairSymbol, String conidEx, String baseCurrency, String quoteCurrency) {
        this.pairSymbol = pairSymbol;
        this.conidEx = conidEx;
        this.baseCurrency = baseCurrency;
        this.quoteCurrency = quoteCurrency;
    }

    /**
     * Later tokens with the same tag overwrite earlier ones. Example: symbol EUR.USD plus a
     * conidEx token gives base EUR and quote USD. EURUSD or A.B.C splits into 1 or 3 parts, leaves
     * both currencies null, and the method returns null.
     */
    public static CurrencyPair fromMessage(ObjectVector tokens) {
        CurrencyPair result = null;

        String pairSymbol = null;
        String conidEx = null;
        String baseCurrency = null;
        String quoteCurrency = null;

        for (int i = 0; i < tokens.size(); i++) {
            FixToken token = (FixToken) tokens.get(i);
            if (FixTags.symbol.getTag() == token.getTag()) {
                pairSymbol = token.getValue();
                if (pairSymbol != null) {
                    String[] parts = pairSymbol.split("\\."); // '.' is reserved in Java Regular Expression syntax
                    if (parts.length == 2) {
                        baseCurrency = parts[0];
                        quoteCurrency = parts[1];
                    } else {
                        LogUtils.logFailure("Malformed currency pair symbol: " + pairSymbol);
                    }
                }
            } else if (FixTags.conidex.getTag() == token.getTag()) {
                conidEx = token.getValue();
            }
        }

        // A missing conidEx alone rejects the group, even when the symbol is valid.
        if (pairSymbol != null && conidEx != null && baseCurrency != null && quoteCurrency != null) {
            result = new CurrencyPair(pairSymbol, conidEx, baseCurrency, quoteCurrency);
        } else {
            LogUtils.logFailure("Malformed currency pair. symbol=" + pairSymbol + ", conidEx=" + conidEx);
        }

        return result;
    }
}
