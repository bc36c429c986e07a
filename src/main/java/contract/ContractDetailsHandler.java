/*
 * Routes a contract details reply. When isOk is not set and no symbol is present, onFail gets the
 * text field. Otherwise a reply with a company name is parsed into ContractDetails for onDetails,
 * and any other reply is only logged.
 */
package contract;

import app.LogUtils;
import app.handlers.CommandListener;
import messages.MessageProxy;
import messages.core.FixTags;

public class ContractDetailsHandler implements CommandListener {
    private final OcraHandler callback;

    public ContractDetailsHandler(OcraHandler callback) {
        this.callback = callback;
    }

    @Override
    public void handle(MessageProxy proxy) {
        String companyName = FixTags.companyName.lookup(proxy.getFields());
        String underlying = FixTags.symbol.lookup(proxy.getFields());
        // A reply that lacks isOk but has a symbol is not treated as a failure; it falls through
        // to the company name check.
        if (!FixTags.isOk.isSetIn(proxy.getFields()) && LogUtils.isEmpty((CharSequence) underlying)) {
            this.callback.onFail(FixTags.text.lookup(proxy.getFields()));
        } else if (companyName != null) {
            this.callback.onDetails(ContractDetails.parse(proxy));
        } else {
            LogUtils.logVerbose("can't recognize response [" + proxy + "]");
        }
    }
}
