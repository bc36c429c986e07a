/*
 * Base listener for contract replies, with one empty callback per reply shape; subclasses override
 * only the shapes they use, and ContractReplyHandler calls one of them for each reply.
 */
package optionchain;

public abstract class ContractListener {
    /**
     * Called for a reply whose isOk field is present and false, with the reply text and the
     * extracted error code.
     */
    public void onLegQuantity(String error, int code) {
    }

    public void onSingleLeg(String conId, String months, String underlyingIds, String expirationTypeLabel,
                            String period, String exchange, String nextTradingPeriod, String futUnderlyingIds) {
    }

    public void onLegContracts(String conId, String months, String strikesCall, String right,
                               LegContractsReply legStrikeSize) {
    }

    public void onComboLegs(String conId, String months, String right, String strikesCall, String strikesPut,
                            String atmValue, String description1, String description2) {
    }

    public void onLegPrices(String conId, String description2, String maxValue, String exchange, String tradingClass,
                            String symbol) {
    }
}
