/*
 * Models a contract read from a server string of the form
 * "<conid>@<text>;<secType>;<exchange>;<legs>", where the legs part is a comma separated list of
 * "<conid>@<text>/<ratio>" entries, each parsed into a ComboLeg that wraps a nested ComboContract.
 * The string constructor strips a "SMART" segment by default, then parseConId reads the leading
 * number, extractExchange takes the text after '@' and stores it as the symbol, and
 * extractTradingClass reads what follows ":CF:". serialize writes the same ';' layout back with
 * signed ratios. The leg list is created lazily by getLegs, and equals and hashCode both compare
 * conid, symbol and full name without regard to case.
 */
package contract;

import app.LogUtils;
import app.StringUtils;
import com.connection.util.FieldTokenizer;
import java.util.ArrayList;
import java.util.List;

public class ComboContract {
    /**
     * Integer.MAX_VALUE is also what parseConId returns when no id can be read.
     */
    public static final ComboContract EMPTY = new ComboContract(Integer.MAX_VALUE, (String) null);
    /**
     * Stays null until getLegs is first called; hasLegs tests for null so that checking does not
     * allocate a list.
     */
    private List<ComboLeg> legs;
    private final int conId;
    private final String symbol;
    private String fullName;
    private final String secType;
    private final String exchange;
    private String tradingClass;

    public static class ComboLeg {
        private final ComboContract leg;
        private final int ratio;

        public ComboContract getLeg() {
            return this.leg;
        }

        public int getRatio() {
            return this.ratio;
        }

        public ComboContract contract() {
            return this.leg;
        }

        public ComboLeg(ComboContract leg, int ratio) {
            this.leg = leg;
            this.ratio = ratio;
        }

        /**
         * The text before the first '/' becomes the leg contract, through the one-argument
         * constructor and so with SMART stripping, and the text after it is the ratio. A value
         * with no '/' makes substring(0, -1) throw.
         */
        public ComboLeg(String value) {
            int ai = value.indexOf('/');
            this.leg = new ComboContract(value.substring(0, ai));
            String staticData = value.substring(ai + 1);
            // The ratio stays Integer.MAX_VALUE when neither parse succeeds, after the format has
            // been logged.
            int r = Integer.MAX_VALUE;
            try {
                r = Integer.parseInt(staticData);
            } catch (NumberFormatException e) {
                if (staticData.startsWith("+")) {
                    try {
                        r = Integer.parseInt(staticData.substring(1));
                    } catch (NumberFormatException x) {
                        LogUtils.logError("Wrong COMBO leg ratio format " + value, x);
                    }
                } else {
                    LogUtils.logFailure("Wrong COMBO leg ratio format " + value);
                }
            }
            this.ratio = r;
        }
    }

    public int getConId() {
        return this.conId;
    }

    public String getSymbol() {
        return this.symbol;
    }

    public String getSecType() {
        return this.secType;
    }

    public String getExchange() {
        return this.exchange;
    }

    public String getFullName() {
        return this.fullName;
    }

    public int conid() {
        return this.conId;
    }

    /**
     * The contract as the server writes it, for example "265598@SMART".
     */
    public String conidEx() {
        return this.fullName;
    }

    public List<ComboLeg> legs() {
        return getLegs();
    }

    /**
     * A spread is a contract made of legs.
     */
    public boolean isSpread() {
        return hasLegs();
    }

    public boolean isCombo() {
        // Unlike isSpread, this is also true for a "BAG" security type that has no legs.
        return hasLegs() || "BAG".equals(this.secType);
    }

    /**
     * The exchange the contract is written with ("CME" of "563947738@CME"), as a future's spreads are asked for.
     */
    public String comboDescription() {
        return this.symbol;
    }

    /**
     * The symbol, or the full name when there is none.
     */
    public String getDisplayName() {
        return LogUtils.isNotEmpty(this.symbol) ? this.symbol : this.fullName;
    }

    public boolean hasLegs() {
        return this.legs != null && this.legs.size() > 0;
    }

    public boolean hasTradingClass() {
        return LogUtils.isNotEmpty(this.tradingClass);
    }

    /**
     * No security type, exchange, trading class or legs are set, so a contract built here
     * serializes with empty type and exchange fields.
     */
    public ComboContract(int conId, String symbol) {
        this.conId = conId;
        this.symbol = symbol;
        this.fullName = StringUtils.withQualifier(this.conId, this.symbol);
        this.secType = null;
        this.exchange = null;
        this.tradingClass = null;
    }

    public ComboContract(String s) {
        // Strips "SMART" by default.
        this(s, true);
    }

    public ComboContract(String s, boolean stripSmart) {
        // The id and symbol come from the stripped name, but the trading class is read from the
        // raw string.
        this.fullName = stripSmart ? stripSmart(s) : s;
        this.conId = parseConId(this.fullName);
        this.symbol = extractExchange(this.fullName);
        this.tradingClass = extractTradingClass(s);
        // The first token is the id part and is skipped; when more follow, they are the security
        // type, the exchange and the leg list, in that order.
        FieldTokenizer tz = new FieldTokenizer(this.fullName, ";", true);
        tz.nextToken();
        if (tz.hasMoreTokens()) {
            this.secType = tz.nextToken();
            this.exchange = tz.nextToken();
            // nullToEmpty turns a null leg token into an empty string before it is split on ','.
            FieldTokenizer tz2 = new FieldTokenizer(LogUtils.nullToEmpty(tz.nextToken()), ",");
            while (tz2.hasMoreTokens()) {
                ComboLeg leg = new ComboLeg(tz2.nextToken());
                getLegs().add(leg);
            }
            return;
        }
        this.secType = null;
        this.exchange = null;
    }

    public static String stripSmart(String s) {
        String s2 = s.toUpperCase();
        String p = "SMART";
        int idx = s2.indexOf(p.toUpperCase());
        // removes "SMART" together with the separator in front of it
        return idx <= 0 ? s : s.replace(s.substring(idx - 1, p.length() + idx), "");
    }

    /**
     * The legs, under the name the portfolio rows use.
     */
    public List<ComboLeg> getTags() {
        return getLegs();
    }

    /**
     * The list is created on demand, so legs, getTags, serialize and containsLegFor can add to it
     * or iterate without a null check; calling this allocates, hasLegs does not.
     */
    public List<ComboLeg> getLegs() {
        if (this.legs == null) {
            this.legs = new ArrayList();
        }
        return this.legs;
    }

    @Override
    public String toString() {
        return this.fullName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ComboContract that = (ComboContract) o;
        // The conid must match exactly; symbol and full name are compared ignoring case, with null
        // treated as "".
        if (getConId() != that.conId) {
            return false;
        }
        if (!LogUtils.nullToEmpty(this.symbol).equalsIgnoreCase(LogUtils.nullToEmpty(that.symbol))) {
            return false;
        }
        if (!LogUtils.nullToEmpty(this.fullName).equalsIgnoreCase(LogUtils.nullToEmpty(that.fullName))) {
            return false;
        }
        return true;
    }

    /**
     * This hash ignores case in the strings, as equals does.
     */
    @Override
    public int hashCode() {
        int result = this.conId;
        int hashCode = (31 * result) + caseInsensitiveHash(this.symbol);
        return (31 * hashCode) + caseInsensitiveHash(this.fullName);
    }

    /**
     * Folds each character through upper case and then lower case, so strings that
     * equalsIgnoreCase treats as equal hash the same; null and "" both hash to 0, which matches
     * the nullToEmpty handling in equals.
     */
    private static int caseInsensitiveHash(String s) {
        int h = 0;
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                h = (31 * h) + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
            }
        }
        return h;
    }

    /**
     * Legs are matched by conid only; a null contract gives false.
     */
    public boolean containsLegFor(ComboContract contract) {
        if (contract != null) {
            for (ComboLeg l : getLegs()) {
                if (contract.getConId() == l.getLeg().getConId()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes the qualified id, the security type, the exchange and then the legs, separated by
     * ';'; null type and exchange are written as empty. Leg ratios 1, -2 and 0 come out as "/+1",
     * "/-2" and "/0".
     */
    public static String serialize(ComboContract m) {
        StringBuilder b = new StringBuilder(StringUtils.withQualifier(m.getConId(), m.getSymbol())).append(";");
        b.append(LogUtils.nullToEmpty(m.getSecType())).append(";");
        b.append(LogUtils.nullToEmpty(m.getExchange())).append(";");
        List<ComboLeg> legs = m.getLegs();
        for (int i = 0; i < legs.size(); i++) {
            ComboLeg leg = legs.get(i);
            ComboContract c = leg.getLeg();
            b.append(i > 0 ? "," : "").append(StringUtils.withQualifier(c.getConId(), c.getSymbol()));
            int ratio = leg.getRatio();
            b.append(String.valueOf('/')).append(ratio > 0 ? "+" + String.valueOf(ratio) : String.valueOf(ratio));
        }
        return b.toString();
    }

    public static int parseConId(String value) {
        if (LogUtils.isEmpty((CharSequence) value)) {
            return Integer.MAX_VALUE;
        }
        StringBuilder b = new StringBuilder();
        int l = value.length();
        for (int i = 0; i < l; i++) {
            char c = value.charAt(i);
            if (!Character.isDigit(c) && (i != 0 || c != '-')) {
                break;
            }
            b.append(c);
        }
        int conId = Integer.MAX_VALUE;
        try {
            return Integer.parseInt(b.toString());
        } catch (NumberFormatException e) {
            return conId;
        }
    }

    /**
     * Returns the text after the first '@', ending at the first ';' when the string contains one.
     * For example, "563947738@CME;FUT" gives "CME", and a string with no '@' gives "".
     */
    public static String extractExchange(String value) {
        if (LogUtils.isEmpty((CharSequence) value)) {
            return "";
        }
        // 64 is the character code of '@'.
        int ex_index = value.indexOf(64);
        if (ex_index <= -1) {
            return "";
        }
        int delim = 65535;
        if (value.contains(";")) {
            delim = 59;
        }
        StringBuilder b = new StringBuilder();
        for (int i = ex_index + 1; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == delim) {
                break;
            }
            b.append(c);
        }
        String b2 = b.toString();
        return b2 == null ? "" : b2;
    }

    /**
     * Returns null unless ":CF:" occurs. Otherwise the string is cut at the first '@' and whatever
     * follows ":CF:" is returned, so "123:CF:ES@CME" gives "ES", and a ":CF:" that only occurs
     * after the '@' gives "".
     */
    public static String extractTradingClass(String s) {
        if (LogUtils.isEmpty((CharSequence) s) || s.indexOf(":CF:") == -1) {
            return null;
        }
        int p = s.indexOf(64);
        if (p >= 0) {
            s = s.substring(0, p);
        }
        int p2 = s.indexOf(":CF:");
        return p2 >= 0 ? s.substring(p2 + ":CF:".length()) : "";
    }
}
