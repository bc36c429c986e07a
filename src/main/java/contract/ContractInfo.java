package contract;

/**
 * What a quote or an order needs to know of a contract: the contract, its security type and the
 * symbol of its underlying.
 */
public class ContractInfo {
    private final Conidex conidex;
    private final String secType;
    private final String underlying;

    public ContractInfo(Conidex conidex, String secType, String underlying) {
        this.conidex = conidex;
        this.secType = secType;
        this.underlying = underlying;
    }

    public Conidex conidex() {
        return conidex;
    }

    public String secType() {
        return secType;
    }

    public String getUnderlying() {
        return underlying;
    }

    public boolean hasLegs() {
        return conidex != null && conidex.hasLegs();
    }

    @Override
    public String toString() {
        return "ContractInfo[" + conidex + ", " + secType + ", " + underlying + "]";
    }
}
