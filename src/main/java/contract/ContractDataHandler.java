/*
 * Routes a contract search reply. When any of the symbol, company name, description2 or company
 * header fields is present, the reply is parsed into a ContractResponse and passed to onResponse.
 * Otherwise onFail gets the text field if isOk is not set, and the reply is only logged if it is
 * set.
 */
package contract;

import app.LogUtils;
import app.handlers.CommandListener;
import messages.MessageProxy;
import messages.core.FixTags;

public class ContractDataHandler implements CommandListener {
    private final ClientSession callback;

    public ContractDataHandler(ClientSession callback) {
        this.callback = callback;
    }

    @Override
    public void handle(MessageProxy proxy) {
        if (FixTags.symbol.lookup(proxy.getFields()) == null && FixTags.companyName.lookup(proxy.getFields()) == null && FixTags.contractDescription2.lookup(proxy.getFields()) == null && FixTags.companyHeader.lookup(proxy.getFields()) == null) {
            if (!FixTags.isOk.isSetIn(proxy.getFields())) {
                this.callback.onFail(FixTags.text.lookup(proxy.getFields()));
            } else {
                LogUtils.logVerbose("Can't recognize response [" + proxy + "]");
            }
        } else {
            this.callback.onResponse(ContractResponse.parse(proxy));
        }
    }
}
