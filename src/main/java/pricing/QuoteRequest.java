package pricing;

import contract.Conidex;

/**
 * A request for the quote of one contract: the contract, its security type and the exchange the
 * quote is wanted from (null for the contract's own).
 */
public class QuoteRequest {
    private final Conidex conidex;
    private final String secType;
    private final String exchange;

    public QuoteRequest(Conidex conidex, String secType, String exchange) {
        this.conidex = conidex;
        this.secType = secType;
        this.exchange = exchange;
    }

    public Conidex conidex() {
        return conidex;
    }

    public String secType() {
        return secType;
    }

    public String exchange() {
        return exchange;
    }
}
