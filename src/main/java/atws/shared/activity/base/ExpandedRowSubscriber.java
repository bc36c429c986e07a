/*
 * Attaches and detaches one expanded row's listeners on a MarketRecord, then asks TradingControl
 * to refresh. subscribeRow and unsubscribeRow mirror each other. The parent listener is always
 * subscribed or unsubscribed on the record. For a contract with legs, the second listener is also
 * passed to addToAll or removeFromAll and the legs are refreshed. Otherwise the single record is
 * refreshed.
 */
package atws.shared.activity.base;

import app.LogUtils;

import atws.shared.activity.quotes.QuotesTableRow;

import pricing.MarketRecord;
import pricing.StateListener;
import pricing.TradingControl;

public class ExpandedRowSubscriber {

    public void subscribeRow(MarketRecord mr, StateListener parentListener, StateListener listener, String parentKey) {
        QuotesTableRow.logMessage("ExpRowSubscr.subscrb" + (mr != null ? mr.describe() : "null"));
        mr.subscribe(parentListener, true);
        TradingControl tc = TradingControl.getInstance();
        if (mr.getContract().hasLegs()) {
            mr.addToAll(listener, true);
            tc.refreshLegs(mr);
        } else {
            // A non-empty parent key selects the keyed refreshRecord overload; null or empty uses
            // the plain one.
            if (LogUtils.isNotEmpty(parentKey)) {
                tc.refreshRecord(mr, parentKey);
            } else {
                tc.refreshRecord(mr);
            }
        }
    }

    public void unsubscribeRow(MarketRecord mr, StateListener parentListener, StateListener listener, String parentKey) {
        QuotesTableRow.logMessage("ExpRowSubscr.onUnsub" + (mr != null ? mr.describe() : "null"));
        mr.unsubscribe(parentListener, true);
        TradingControl tc = TradingControl.getInstance();
        if (mr.getContract().hasLegs()) {
            mr.removeFromAll(listener, true);
            tc.refreshLegs(mr);
        } else {
            if (LogUtils.isNotEmpty(parentKey)) {
                tc.refreshRecord(mr, parentKey);
            } else {
                tc.refreshRecord(mr);
            }
        }
    }
}
