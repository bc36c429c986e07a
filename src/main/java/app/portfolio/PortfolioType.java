/*
 * Fixed set of portfolio type codes held as list items and compared by their code text.
 */
package app.portfolio;

import app.LogUtils;
import app.store.ListItem;

public class PortfolioType extends ListItem {
    public static final PortfolioType OPEN = new PortfolioType("O");
    public static final PortfolioType EXCHANGE = new PortfolioType("X");
    public static final PortfolioType PRIVATE = new PortfolioType("P");
    public static final PortfolioType OPEN_EXCHANGE = new PortfolioType("OE");

    private PortfolioType(String code) {
        super(code);
    }

    /**
     * True only for the four built-in codes, each checked with LogUtils.equalsText.
     */
    public static boolean isKnown(String ptCode) {
        return LogUtils.equalsText(OPEN.getId(), ptCode) || LogUtils.equalsText(EXCHANGE.getId(), ptCode) || LogUtils.equalsText(PRIVATE.getId(), ptCode) || LogUtils.equalsText(OPEN_EXCHANGE.getId(), ptCode);
    }

    /**
     * Agrees with equals, which compares ids alone; a null id hashes to 31.
     */
    @Override
    public int hashCode() {
        int i = getId() == null ? 0 : getId().hashCode();
        return i + 31;
    }

    /**
     * The getClass check means a PortfolioType equals only another PortfolioType with the same id.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result;
        if (this == obj) {
            result = true;
        } else if (obj == null || getClass() != obj.getClass()) {
            result = false;
        } else {
            result = LogUtils.equalsText(getId(), ((PortfolioType) obj).getId());
        }
        return result;
    }

    @Override
    public String toString() {
        return "code=" + getId() + ", text=" + LogUtils.quote(super.toString());
    }
}
