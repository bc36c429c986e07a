/*
 * Turns a contract info reply into a callback. A reply carrying a contract key becomes a
 * ContractInfo with its security type and symbol; any other reply, or an error text, goes to
 * onFail.
 */
package contract;

import app.LogUtils;
import app.handlers.AbstractFixHandler;
import messages.MessageProxy;
import messages.core.FixTags;

/**
 * Reads the contract info reply: the contract, its security type and its underlying symbol.
 */
public class ContractInfoHandler extends AbstractFixHandler {
    private final ContractInfoCallback callback;

    public ContractInfoHandler(ContractInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void handleMessage(MessageProxy msg) {
        String conidex = FixTags.conidex.getValue(msg.getFields());
        // A reply without a key counts as a failure, and its text tag, which may be absent, is
        // passed as the reason.
        if (LogUtils.isEmpty(conidex)) {
            callback.onFail(FixTags.text.getValue(msg.getFields()));
        } else {
            callback.onContractInfo(new ContractInfo(new Conidex(conidex), FixTags.secType.getValue(msg.getFields()),
                    FixTags.symbol.getValue(msg.getFields())));
        }
    }

    @Override
    protected void handleText(String errorMsg) {
        callback.onFail(errorMsg);
    }
}
