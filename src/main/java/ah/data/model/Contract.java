package ah.data.model;

/**
 * One contract of a futures spread chain: a regular contract (a leg) or a spread of legs, named
 * by its left and right descriptions and, for a spread, its strategy.
 */
public class Contract {
    private final String conid;
    private final String rightDescription;
    private final String leftDescription;
    private final boolean regular;
    private final String strategy;

    public Contract(String conid, String rightDescription, String leftDescription, boolean regular, String strategy) {
        this.conid = conid;
        this.rightDescription = rightDescription;
        this.leftDescription = leftDescription;
        this.regular = regular;
        this.strategy = strategy;
    }

    public String getConid() {
        return conid;
    }

    /** A regular contract is a single leg; the others are spreads. */
    public boolean isLeg() {
        return regular;
    }

    public String getStrategy() {
        return strategy;
    }

    public String getTitle() {
        return leftDescription;
    }

    /** The strategy of a spread; a leg has none. */
    public String getSubtitle() {
        return strategy;
    }

    public String getLeftText() {
        return leftDescription;
    }

    public String getRightText() {
        return rightDescription;
    }

    @Override
    public String toString() {
        return "Contract[" + conid + ", " + leftDescription + " / " + rightDescription + (regular ? "" : ", " + strategy) + "]";
    }
}
