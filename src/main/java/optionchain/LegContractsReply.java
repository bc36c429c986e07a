/*
 * Collects LegContractDescription objects from a reply. Repeated groups keyed by the strike tag
 * come first. When there are none, a stock secType falls back to groups keyed by the leg conidex
 * tag, and failing that to one description built from the whole message. Any other reply leaves
 * the list empty, and ContractReplyHandler uses that to choose a different callback.
 */
package optionchain;

import app.LogUtils;
import app.ObjectVector;

import contract.SecType;

import messages.FixFieldMap;
import messages.MessageParser;
import messages.MessageProxy;

import messages.core.FixTags;

/**
 * Helper class to parse leg contracts from a reply message.
 */
public class LegContractsReply {
    // Helper to find duplicated tag
    private static final int[] contractFieldIds = new int[]{FixTags.strike.tag()};
    /**
     * Group key for the leg groups of a stock reply, used only when no strike groups exist.
     */
    private static final int[] legFieldIds = new int[]{FixTags.legConidex.tag()};

    public ObjectVector getContracts() {
        return contracts;
    }

    /**
     * Never null; it is filled only in the constructor.
     */
    private final ObjectVector contracts = new ObjectVector();

    public boolean isEmpty() {
        return contracts.isEmpty();
    }

    public LegContractsReply(MessageProxy msg) {
        // Try to find strikes in group container
        ObjectVector strikes = MessageParser.groupByTags(contractFieldIds, msg.getNormalized());
        // With no strike groups, nothing is added unless the secType is non-empty and matches
        // stock.
        if (strikes.size() == 0) {
            // Is it SinglePriceMessage?
            FixFieldMap map = msg.getFields();
            String secType = FixTags.secType.extract(map);
            if (LogUtils.isNotEmpty(secType)) {
                if (SecType.STOCK.matchesCode(secType)) {
                    // It's single price
                    ObjectVector legs = MessageParser.groupByTags(legFieldIds, msg.getNormalized());
                    if (legs.size() > 0) {
                        addContracts(legs);
                    } else {
                        // Single price message
                        contracts.add(new LegContractDescription(map));
                    }
                }
            }
        } else {
            addContracts(strikes);
        }
    }

    /**
     * Each group element is cast to FixFieldMap and wrapped, keeping the reply order.
     */
    private void addContracts(ObjectVector strikes) {
        for (int i = 0; i < strikes.size(); i++) {
            FixFieldMap map = (FixFieldMap) strikes.get(i);
            contracts.add(new LegContractDescription(map));
        }
    }

    @Override
    public String toString() {
        return "LegContractsReply[contracts=" + contracts + ']';
    }
}
