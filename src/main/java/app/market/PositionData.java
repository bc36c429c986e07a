/*
 * Holds one position order together with the security type and combo contract derived from it, and
 * works out the name shown for a position. setPosition fills all three fields at once. getSymbol
 * and getDisplayName dereference the order, so setPosition must be called before them.
 */
package app.market;

import app.LogUtils;
import contract.ComboContract;
import contract.ContractDetails;
import contract.SecType;
import pricing.MarketRecord;
import pricing.TradingControl;

public class PositionData {
    private Order position;
    /**
     * Stays NONE until setPosition derives the type from the order's primary code.
     */
    private SecType secType = SecType.NONE;
    private ComboContract conidEx;

    public ComboContract getConidEx() {
        return conidEx;
    }

    public Order getPosition() {
        return position;
    }

    public Order getOrder() {
        return getPosition();
    }

    public SecType getSecType() {
        return secType;
    }

    @Override
    public String toString() {
        return "PositionData" + "[" + "conidEx=" + conidEx + "; " + "secType=" + secType + "; " + "position=" + position + "]";
    }

    public void setPosition(Order position) {
        this.position = position;
        this.secType = SecType.fromCode(position.getPrimaryCode());
        // An order with an empty id gets no contract, so getConidEx returns null for it.
        this.conidEx = position.isIdEmpty() ? null : new ComboContract(position.getKey());
    }

    public String getSymbol() {
        // BILL positions have no symbol; every other type uses the order's secondary code.
        return SecType.BILL == secType ? null : position.getSecondaryCode();
    }

    public String getDisplayName() {
        return resolveDisplayName(position, secType);
    }

    /**
     * Chooses a name by order kind and security type; when the chosen branch yields an empty
     * result, the order key is used.
     */
    public static String resolveDisplayName(Order position, SecType secType) {
        String result = null;
        // Copies use their description and fall back to the contract's underlying when the
        // description is empty and contract details exist.
        if (position.isCopy()) {
            result = position.getDescriptionText();
            if (LogUtils.isEmpty(result)) {
                MarketRecord contract = position.getContract();
                ContractDetails contractDetails = (contract != null) ? contract.getContractDetails() : null;
                result = (contractDetails != null) ? contractDetails.getUnderlying() : null;
            }
        } else {
            boolean repo = TradingControl.getInstance().getReadOnlyState().isDescriptionPreferred();
            // Futures (unless descriptions are preferred) and forex take the symbol, falling back
            // to the time stamp. A FOREX position therefore never shows its description.
            boolean showCusipName = SecType.FUTURE == secType && !repo || SecType.FOREX == secType;
            String descriptionText = position.getDescriptionText();
            if (showCusipName || LogUtils.isEmpty(descriptionText)) {
                result = position.getSymbol();
                if (!LogUtils.isNotEmpty(result)) {
                    result = position.getTimeStamp();
                }
            } else {
                // Reached only when the description is non-empty. If descriptions are preferred,
                // the description is kept; otherwise a non-empty time stamp replaces it.
                String cusipName = position.getTimeStamp();
                result = position.getDescriptionText();
                if (repo) {
                    if (LogUtils.isEmpty(result)) {
                        result = cusipName;
                    }
                } else {
                    if (!LogUtils.isEmpty(cusipName)) {
                        result = cusipName;
                    }
                }
            }
        }
        // Final fallback for every branch, including copies with no description and no contract
        // details.
        if (LogUtils.isEmpty(result)) {
            result = position.getKey();
        }
        return result;
    }
}
