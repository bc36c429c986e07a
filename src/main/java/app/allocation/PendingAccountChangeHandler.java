package app.allocation;

import app.LogUtils;
import messages.MessageProxy;
import messages.core.FixTags;
import pricing.TradingControl;

public class PendingAccountChangeHandler {
    /** Reports the pending account list of the message to the trading control. */
    public static void handlePendingAccountChange(MessageProxy message) {
        // The raw list, even when null or empty, is logged and passed on unchanged.
        String pendingAccountList = FixTags.pendingAccountList.get(message.getFields());
        LogUtils.logValue("PendingAccountChange:" + pendingAccountList, true);
        TradingControl.getInstance().onPendingAccountChange(pendingAccountList);
    }
}
