/*
 * Key made of symbol, price and exchange for hashed lookups. Symbols and exchanges match after
 * normalization, and prices match by numeric value.
 */
package atws.shared.activity.orderentry;

import app.LogUtils;

import java.util.Objects;

public class SymbolPriceKey {
    private final String symbol;
    private final String price;
    private final String exchange;

    public String getSymbol() {
        return symbol;
    }

    public String getPrice() {
        return price;
    }

    public String getExchange() {
        return exchange;
    }

    public SymbolPriceKey(String symbol, String price, String exchange) {
        this.symbol = symbol;
        this.price = price;
        this.exchange = exchange;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof SymbolPriceKey) {
            SymbolPriceKey sp = (SymbolPriceKey) other;
            // hashCode uses only symbol and exchange, so numeric price matching stays consistent.
            return LogUtils.normalize(symbol).equals(LogUtils.normalize(sp.getSymbol())) &&
                    LogUtils.normalize(exchange).equals(LogUtils.normalize(sp.getExchange())) &&
                    pricesEqual(price, sp.getPrice());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Example: "2" and "2.0" hash alike, because only the normalized symbol and exchange are
        // hashed.
        return Objects.hash(LogUtils.normalize(symbol), LogUtils.normalize(exchange));
    }

    /**
     * Two blank prices match, and one blank price does not. Otherwise both must parse as doubles
     * of the same value, so "1.50" equals "1.5"; a value that fails to parse makes the prices
     * unequal.
     */
    private boolean pricesEqual(String p1, String p2) {
        if (LogUtils.isNotBlank(p1) && LogUtils.isNotBlank(p2)) {
            try {
                return Double.parseDouble(p1) == Double.parseDouble(p2);
            } catch (NumberFormatException ignored) {
            }
        } else {
            if (LogUtils.isBlank(p1) && LogUtils.isBlank(p2)) {
                return true;
            }
        }
        return false;
    }
}
