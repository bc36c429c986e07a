/*
 * Read-only view over a received execution message, where each getter reads one FixTags field from
 * the message itself. A value is therefore whatever ExecutionFields parsing or filling added, and
 * the second group of getters are aliases that delegate to the first group.
 */
package app.execution;

import messages.Message2;
import messages.core.FixTags;

public class Execution extends Message2 {

    /**
     * The "?" type code goes to Message2, and this constructor adds no fields; instances are
     * filled by add calls from ExecutionFields.
     */
    public Execution() {
        super("?");
    }

    public String getExecutionId() {
        return FixTags.executionId.getValue(this);
    }

    public String getSymbol() {
        return FixTags.symbol.getValue(this);
    }

    public Character getSide() {
        return FixTags.side.getValue(this);
    }

    public String getFullActionName() {
        return FixTags.formattedSide.getValue(this);
    }

    public String getInvestTradeName() {
        return FixTags.investTradeName.getValue(this);
    }

    public String getLastTradeTime() {
        return FixTags.tradeTime.getValue(this);
    }

    /**
     * Unlike the other getters this one uses getAsString, so the size comes back as text rather
     * than as the tag's own value type.
     */
    public String getLastSize() {
        return FixTags.size.getAsString(this);
    }

    public String getFormattedSize() {
        return FixTags.formattedSize.getValue(this);
    }

    public String getPrice() {
        return FixTags.price.getValue(this);
    }

    public Double getRealPnl() {
        return FixTags.realPnl.getValue(this);
    }

    public String getExchange() {
        return FixTags.exchange.getValue(this);
    }

    public Double getCommission() {
        return FixTags.commission.getValue(this);
    }

    public Double getNetAmount() {
        return FixTags.netAmount.getValue(this);
    }

    public String getAccount() {
        return FixTags.account.getValue(this);
    }

    public String getCompanyName() {
        return FixTags.companyName.getValue(this);
    }

    public String getContractDescription1() {
        return FixTags.contractDescription1.getValue(this);
    }

    public String getContractDescription2() {
        return FixTags.contractDescription2.getValue(this);
    }

    public String getSecurityType() {
        return FixTags.secType.getValue(this);
    }

    public String getListingExchange() {
        return FixTags.listingExchange.getValue(this);
    }

    public String getExchExecId() {
        return FixTags.exchExecId.getValue(this);
    }

    public String getExchOrderId() {
        return FixTags.exchOrderId.getValue(this);
    }

    public String getIntOrderId() {
        return FixTags.ccpOrderId.getValue(this);
    }

    /**
     * Every alias from here on returns exactly what its target returns, so changing a target
     * changes both names.
     */
    public Character getSideCode() {
        return getSide();
    }

    public String getAction() {
        return getFullActionName();
    }

    public String getSize() {
        return getLastSize();
    }

    public String getFullSize() {
        return getFormattedSize();
    }

    public String getTime() {
        return getLastTradeTime();
    }

    public String getDisplayName() {
        return getCompanyName();
    }

    /**
     * Returns contract description 1, not the order description tag that ExecutionFields registers
     * under "description".
     */
    public String getDescription() {
        return getContractDescription1();
    }

    public String getSecType() {
        return getSecurityType();
    }

    public String getExchangeExecId() {
        return getExchExecId();
    }

    public String getExchangeOrderId() {
        return getExchOrderId();
    }

    public String getOrderId() {
        return getIntOrderId();
    }
}
