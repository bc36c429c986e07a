package contract;

import app.LogUtils;
import messages.Message2;
import messages.core.FixTags;
import pricing.TradingControl;

/**
 * Asks for the details of one contract. A request made for a contract through
 * TradingControl.contractDetails is sent with request().
 */
public class ContractDetailsRequest extends Message2 {

    /**
     * How much of the details is wanted.
     */
    public enum Mode {
        BASIC("B"), FULL("F");

        private final String code;

        Mode(String code) {
            this.code = code;
        }

        public String code() {
            return code;
        }
    }

    private final String conidex;
    private final boolean underlying;
    private final Mode mode;
    private final String exchange;
    private final String fields;

    private ContractDetailsRequest(String conidex, boolean underlying, Mode mode, String exchange, String fields) {
        super("h");
        this.conidex = conidex;
        this.underlying = underlying;
        this.mode = mode;
        this.exchange = exchange;
        this.fields = fields;
    }

    /**
     * With underlying, the details of the contract's underlying are sent instead.
     */
    public static ContractDetailsRequest create(String conidex, boolean underlying, Mode mode, String exchange) {
        return create(conidex, underlying, mode, exchange, null);
    }

    /**
     * With fields (a Base64 column mask), only those detail columns are asked for.
     */
    public static ContractDetailsRequest create(String conidex, boolean underlying, Mode mode, String exchange, String fields) {
        ContractDetailsRequest request = new ContractDetailsRequest(conidex, underlying, mode, exchange, fields);
        request.assignId();
        return request;
    }

    /**
     * A basic request for the contract, to be sent with request().
     */
    public static ContractDetailsRequest forContract(String conidex) {
        return create(conidex, false, Mode.BASIC, null);
    }

    /**
     * Sends a request like this one, for the exchange given (or this one's when null), and hands
     * the reply to the handler.
     */
    public void request(OcraHandler handler, String exchange) {
        ContractDetailsRequest request = create(conidex, underlying, mode, exchange != null ? exchange : this.exchange, fields);
        TradingControl.getInstance().sendRequest(request, new ContractDetailsHandler(handler));
    }

    @Override
    protected void appendBody(StringBuffer msg) {
        FixTags.conidex.append(msg, conidex);
        FixTags.subType.append(msg, mode != null ? mode.code() : Mode.BASIC.code());
        if (underlying) {
            FixTags.underConid.append(msg, 1);
        }
        if (LogUtils.isNotEmpty(exchange)) {
            FixTags.exchange.append(msg, exchange);
        }
        if (LogUtils.isNotEmpty(fields)) {
            FixTags.dataFlagsExtended.append(msg, fields);
        }
    }
}
