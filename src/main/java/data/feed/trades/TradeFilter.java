package data.feed.trades;

import app.orders.Ticker;

/**
 * Which trades to show: those of a symbol, of one contract (by conidex), or of the days in a day
 * mask. A day mask has bit n set for the day n days ago, so 1 is today and 4 is two days ago.
 */
public class TradeFilter extends Ticker {
    /**
     * The days a symbol or contract filter covers: today and the six days before.
     */
    static final int ALL_DAYS = 7;

    private final int mask;
    private final String conidex;

    private TradeFilter(String symbol, int mask, String conidex) {
        super(symbol);
        this.mask = mask;
        this.conidex = conidex;
    }

    public static TradeFilter ofMask(int mask) {
        return new TradeFilter(null, mask, null);
    }

    public static TradeFilter fromMask(int mask) {
        return ofMask(mask);
    }

    /**
     * A filter for the single day whose bit is the flag.
     */
    public static TradeFilter forFlag(int flag) {
        return ofMask(flag);
    }

    public static TradeFilter ofText(String symbol) {
        return new TradeFilter(symbol, 0, null);
    }

    public static TradeFilter of(String symbol) {
        return ofText(symbol);
    }

    /**
     * The contract's conidex stands as the filter's text.
     */
    public static TradeFilter fromConidExchange(String conidex) {
        return new TradeFilter(conidex, 0, conidex);
    }

    public static boolean isSymbolFilter(TradeFilter filter) {
        return isValid(filter);
    }

    public static boolean isDayFilter(TradeFilter filter) {
        return filter != null && !isValid(filter) && filter.mask != 0;
    }

    /**
     * How many days back the filter reaches: a day filter up to its oldest day, others all days.
     */
    int days() {
        return mask != 0 && !isValid(this) ? Integer.SIZE - Integer.numberOfLeadingZeros(mask) : ALL_DAYS;
    }

    String symbol() {
        return conidex == null ? getValue() : null;
    }

    String conidex() {
        return conidex;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TradeFilter) || !super.equals(obj)) {
            return false;
        }
        TradeFilter other = (TradeFilter) obj;
        return mask == other.mask && (conidex == null ? other.conidex == null : conidex.equals(other.conidex));
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + mask;
    }

    @Override
    public String toString() {
        return "TradeFilter[" + getValue() + ", mask=" + mask + ", conidex=" + conidex + "]";
    }
}
