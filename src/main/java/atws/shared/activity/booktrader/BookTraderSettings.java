/*
 * Holds one book-trader order preset and persists a list of them as a single preference string.
 * Each record serializes as eight semicolon-separated fields, and records are joined with '|'.
 * loadAll splits that string and parses each record with the text constructor, while saveAll
 * rewrites the whole string from a list.
 */
package atws.shared.activity.booktrader;

import atws.shared.persistent.AppPreferences;
import contract.SecType;
import app.order.OrderRulesResponse;
import app.order.OrderType;
import properties.TextSerializable;

import java.util.ArrayList;

public class BookTraderSettings implements TextSerializable {
    private String symbol;

    private double price;

    private double multiplier;
    private double factor;
    private String exchange;
    private double offset;
    private boolean enabled;
    private boolean active;

    public String getSymbol() {
        return symbol;
    }

    public double getPrice() {
        return price;
    }

    public double getMultiplier() {
        return multiplier;
    }

    public double getFactor() {
        return factor;
    }

    public double getOffset() {
        return offset;
    }

    public String getExchange() {
        return exchange;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isActive() {
        return active;
    }

    /** The editor stores its complex mode in the enabled field. */
    public boolean isComplexMode() {
        return enabled;
    }

    /** The editor stores whether the ladder starts flipped in the active field. */
    public boolean isDefaultFlipped() {
        return active;
    }

    /** The order type name, kept in the exchange field; OrderType.fromToken reads it back. */
    public String getOrderTypeToken() {
        return exchange;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setMultiplier(double multiplier) {
        this.multiplier = multiplier;
    }

    public void setFactor(double factor) {
        this.factor = factor;
    }

    public void setOffset(double offset) {
        this.offset = offset;
    }

    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Defaults: the symbol comes from the security type code, the price from the order size value,
     * multiplier and factor are 1, the type is stop, the offset is 0, enabled is false and active
     * is true.
     */
    public BookTraderSettings(SecType secType, OrderRulesResponse order) {
        symbol = secType.getCode();
        price = order.getOrderSizeValue();
        multiplier = 1d;
        factor = 1d;
        exchange = OrderType.STOP.getName();
        offset = 0;
        enabled = false;
        active = true;
    }

    /**
     * Expects at least eight fields in serialize() order; fewer throw
     * ArrayIndexOutOfBoundsException and a non-numeric number field throws NumberFormatException.
     * Booleans are true only for "true" in any letter case, so "ABC;10.0;1.0;1.0;X;0.0;false;true"
     * gives enabled false and active true.
     */
    public BookTraderSettings(String text) {
        String[] data = text.split(";");
        this.symbol = data[0];
        this.price = Double.parseDouble(data[1]);
        this.multiplier = Double.parseDouble(data[2]);
        this.factor = Double.parseDouble(data[3]);
        this.exchange = data[4];
        this.offset = Double.parseDouble(data[5]);
        this.enabled = Boolean.parseBoolean(data[6]);
        this.active = Boolean.parseBoolean(data[7]);
    }

    @Override
    public String serialize() {
        // The field order here must match the indexes read by the text constructor.
        return symbol + ";" + price + ";" + multiplier + ";" + factor + ";" + exchange + ";" + offset + ";" + enabled + ";" + active;
    }

    /**
     * Used by loadAll to find records that do not follow the semicolon format.
     */
    private static boolean containsEquals(String data) {
        return data.indexOf('=') != -1;
    }

    /**
     * Returns an empty list when nothing is stored. Parsing stops at the first record containing
     * '=', which is discarded along with every record after it, and empty segments are skipped.
     */
    public static ArrayList<BookTraderSettings> loadAll() {
        ArrayList<BookTraderSettings> result = new ArrayList<BookTraderSettings>();

        String text = AppPreferences.instance.getBookTraderOrderParams();
        if (text != null) {
            // '|' is escaped because split takes a regular expression, where a bare '|' would
            // match the empty string.
            String[] data = text.split("\\|");

            for (String s : data) {
                if (containsEquals(s)) {
                    break;
                } else if (!s.isEmpty()) {
                    final BookTraderSettings r = new BookTraderSettings(s);
                    result.add(r);
                }
            }
        }

        return result;
    }

    /**
     * Replaces the whole stored text; an empty list stores an empty string, which loadAll reads
     * back as no records.
     */
    public static void saveAll(ArrayList<BookTraderSettings> settings) {
        StringBuilder result = new StringBuilder();

        for (int y = 0; y < settings.size(); y++) {
            final BookTraderSettings r = settings.get(y);
            // Every record gets a trailing '|'; split drops the final empty segment and loadAll
            // skips any others.
            result.append(r.serialize()).append("|");
        }

        AppPreferences.instance.setBookTraderOrderParams(result.toString());
    }
}
